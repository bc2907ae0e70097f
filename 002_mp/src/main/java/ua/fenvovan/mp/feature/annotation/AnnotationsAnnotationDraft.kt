/*
 * Holds the editable fields of one annotation: where it applies, its category, its comment and its
 * timestamps. Every field has a default, so a draft can be built with no arguments.
 */
package ua.fenvovan.mp.feature.annotation

data class AnnotationsAnnotationDraft(
    val id: String? = null,
    val categoryId: String = "default",
    val comment: String = "",
    val commentIsPreceding: Boolean = false,
    val bookNumber: Int = 0,
    val startChapter: Int = 0,
    val startVerse: Int = 0,
    val endChapter: Int = 0,
    val endVerse: Int = 0,
    val versificationId: String? = null,
    val createdAt: String? = null,
    val modifiedAt: String? = null,
) {
    /**
     * Matches only on the location fields, so a draft with a changed comment or category still
     * counts as the same range. A null versificationId matches only another null.
     */
    fun hasSameVerseRangeAs(other: AnnotationsAnnotationDraft): Boolean =
        bookNumber == other.bookNumber &&
            startChapter == other.startChapter &&
            startVerse == other.startVerse &&
            endChapter == other.endChapter &&
            endVerse == other.endVerse &&
            versificationId == other.versificationId
}
