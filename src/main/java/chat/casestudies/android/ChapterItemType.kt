/*
 * Maps a list index to the contentType function's result for that chapter.
 */
package chat.casestudies.android

class ChapterItemType(
    private val contentType: (NativeReaderChapter) -> Any?,
    private val items: List<NativeReaderChapter>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
