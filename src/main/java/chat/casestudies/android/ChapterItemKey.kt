/*
 * Maps a list index to the key function's result for that chapter.
 */
package chat.casestudies.android

class ChapterItemKey(
    private val key: (NativeReaderChapter) -> Any,
    private val items: List<NativeReaderChapter>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
