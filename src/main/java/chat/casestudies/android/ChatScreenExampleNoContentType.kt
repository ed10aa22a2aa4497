/*
 * A single shared instance that can be passed wherever a one-argument function returning a
 * nullable value is accepted.
 */
package chat.casestudies.android

/**
 * Always returns null and ignores the item it is given.
 */
object ChatScreenExampleNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
