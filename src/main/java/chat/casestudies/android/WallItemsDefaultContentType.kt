/*
 * A content-type function that ignores its item and always returns null.
 */
package chat.casestudies.android

private object WallItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
