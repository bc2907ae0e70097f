/*
 * Describes a verse range chosen for memorization, with its module, tags, dates and optional
 * program. It formats the range as a label, compares ranges, and keeps the memorized date in step
 * with program progress.
 */
package ua.fenvovan.mp.domain.memorize

data class MemorizePassage(
    val id: String,
    val bookNumber: Int,
    val startChapter: Int,
    val startVerse: Int,
    val endChapter: Int,
    val endVerse: Int,
    val bibleModuleAbbr: String,
    val versificationId: String? = null,
    val tags: List<String> = emptyList(),
    val dateAdded: String? = null,
    val dateMemorized: String? = null,
    val program: MemorizeProgram? = null,
) {
    val isMemorized: Boolean get() = !dateMemorized.isNullOrBlank()

    /**
     * Only the start can be overridden for display. The single-verse test and the end part use the
     * stored bounds, so 3:16–3:18 with bookLabel "X" gives "X 3:16–3:18".
     */
    fun coordinateLabel(bookLabel: String, displayedStartChapter: Int = startChapter, displayedStartVerse: Int = startVerse): String {
        val bookPrefix = bookLabel.ifBlank { bookNumber.toString() }
        val start = "$bookPrefix $displayedStartChapter:$displayedStartVerse"
        val isSingleVerse = startChapter == endChapter && startVerse == endVerse
        return if (isSingleVerse) start else "$start–$endChapter:$endVerse"
    }

    /**
     * Id, module, tags, dates and program are ignored, so the same verses under another module
     * compare equal.
     */
    fun sameRangeAs(other: MemorizePassage): Boolean =
        bookNumber == other.bookNumber &&
            startChapter == other.startChapter &&
            startVerse == other.startVerse &&
            endChapter == other.endChapter &&
            endVerse == other.endVerse &&
            versificationId == other.versificationId

    /**
     * Aligns [dateMemorized] with program completion: set on first completion, cleared if the
     * program is no longer completed.
     */
    fun withProgramMemorizedFlag(progress: MemorizeProgramProgress?, now: String): MemorizePassage {
        if (program == null) return this
        // Missing progress counts as not completed, which clears the date.
        val completed = progress?.isCompleted() == true
        return copy(
            dateMemorized =
                if (completed) {
                    // An existing non-blank date is kept; a null or blank one becomes now.
                    dateMemorized?.ifBlank { null } ?: now
                } else {
                    null
                },
        )
    }
}
