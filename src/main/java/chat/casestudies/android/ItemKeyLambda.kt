/*
 * Maps a list index to its item, then applies the key function to that item.
 */
package chat.casestudies.android

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return key.invoke(items[index])
  }
}
