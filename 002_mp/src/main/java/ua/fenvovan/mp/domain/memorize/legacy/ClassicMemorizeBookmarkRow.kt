package ua.fenvovan.mp.domain.memorize.legacy

/**
 * One row of the legacy **Classic Memorize** bookmark table. These bookmarks
 * store a verse range reference.
 */
data class ClassicMemorizeBookmarkRow(
    val classicId: Int,
    val bookNumber: Int,
    val startChapter: Int,
    val startVerse: Int,
    val endChapter: Int,
    val endVerse: Int,
    val bibleModuleAbbr: String,
    val isSelected: Boolean = false,
    val tags: List<String> = emptyList(),
    val program: ClassicMemorizeProgramRow? = null,
    val dateAdded: String? = null,
    val dateMemorized: String? = null,
    val isForRussianNumbering: Boolean? = null,
)
