/*
 * Holds a private function object that ignores its argument and always returns null.
 */
package chat.casestudies.android

private object WallContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
