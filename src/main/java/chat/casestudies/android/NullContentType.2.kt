package chat.casestudies.android

/**
 * Gives every item the same null content type, whatever the item.
 */
private object NullContentType : (Any?) -> Any? { override fun invoke(ignored: Any?): Any? = null }
