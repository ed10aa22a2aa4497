/*
 * Returns null for every item, giving all items one content type.
 */
package chat.casestudies.android

object NullContentType : (Any?) -> Any? {
    override fun invoke(i: Any?): Nothing? = null
}
