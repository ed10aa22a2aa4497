package chat.casestudies.android

/** Default content type for lazy items: none. */
object NoItemContentType : Function1<Any?, Nothing?> {
  /**
   * Returns null for any item, so every item reports the same content type.
   */
  override fun invoke(obj: Any?): Nothing? {
    return null
  }
}
