package chat.casestudies.android

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // Index must lie within items; List.get throws IndexOutOfBoundsException otherwise.
    return key.invoke(items.get(index = index))
  }
}
