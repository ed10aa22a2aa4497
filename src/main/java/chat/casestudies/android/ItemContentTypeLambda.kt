/*
 * Turns a per-item content-type function into one taking a list index; an out-of-range index
 * throws.
 */
package chat.casestudies.android

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
