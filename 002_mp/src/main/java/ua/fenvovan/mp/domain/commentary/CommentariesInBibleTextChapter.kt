/*
 * Holds one chapter's commentary items for the book title, the chapter heading and each verse, and
 * can return a copy where each of these groups is merged by collapsedIfMultiple.
 */
package ua.fenvovan.mp.domain.commentary

data class CommentariesInBibleTextChapter(
    val bookTitle: List<CommentaryInBibleTextItem> = emptyList(),
    val chapterHeading: List<CommentaryInBibleTextItem> = emptyList(),
    val itemsByNativeVerse: Map<Int, List<CommentaryInBibleTextItem>> = emptyMap(),
) {
    val isEmpty: Boolean
        get() = bookTitle.isEmpty() && chapterHeading.isEmpty() && itemsByNativeVerse.isEmpty()

    fun withCollapsedMultipleLinks(
        enabled: Boolean,
        linkText: String,
    ): CommentariesInBibleTextChapter {
        // A disabled setting or a blank label returns the same instance, so a merged item never
        // gets a blank label.
        if (!enabled || linkText.isBlank()) return this

        // Each group is merged on its own, so links of different verses never end up in one item.
        return copy(
            bookTitle = bookTitle.collapsedIfMultiple(linkText),
            chapterHeading = chapterHeading.collapsedIfMultiple(linkText),
            itemsByNativeVerse = itemsByNativeVerse.mapValues { (_, items) ->
                items.collapsedIfMultiple(linkText)
            },
        )
    }

    companion object {
        val EMPTY = CommentariesInBibleTextChapter()
    }
}
