/*
 * Holds an archive's identifier, display title and an integer count.
 */
package chat.casestudies.android

data class Archive(val id: String, val title: String, val count: Int)
