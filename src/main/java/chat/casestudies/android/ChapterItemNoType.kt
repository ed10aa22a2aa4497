/*
 * A function object that ignores its argument and always returns null.
 */
package chat.casestudies.android

class ChapterItemNoType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
