/*
 * Key function that ignores its item and always returns null.
 */
package chat.casestudies.android

private class DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
