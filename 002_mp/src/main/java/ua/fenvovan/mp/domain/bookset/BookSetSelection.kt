package ua.fenvovan.mp.domain.bookset

/**
 * A book set selection. Three complementary choice shapes:
 * - a built-in [preset], with [customSetId] = null and [individualBookNumbers] empty.
 * - the [BookSetPreset.INDIVIDUAL] preset with [individualBookNumbers]: an arbitrary hand-picked
 *   set of books.
 * - a saved custom set by [customSetId], with [preset] null and [individualBookNumbers] empty.
 *
 * [BookSetPreset.ENTIRE_BIBLE] is the default preset.
 *
 * Build values through the helpers ([entireBible], [preset], [individual], [custom]) or
 * [normalized]; they canonicalize [individualBookNumbers] (sorted, de-duplicated, positive) so
 * equality is stable.
 */
data class BookSetSelection(
    val preset: BookSetPreset? = BookSetPreset.ENTIRE_BIBLE,
    val customSetId: String? = null,
    /**
     * Book numbers of an individual set; after [normalized] empty unless [preset] is
     * [BookSetPreset.INDIVIDUAL], and then sorted, de-duplicated and positive.
     */
    val individualBookNumbers: List<Int> = emptyList()
) {
    /**
     * A blank id counts as not custom, matching normalized(), which gives precedence only to a
     * non-blank id.
     */
    val isCustom: Boolean get() = !customSetId.isNullOrBlank()

    /** Canonical form: a non-blank [customSetId] takes precedence and clears the preset and any numbers. */
    fun normalized(): BookSetSelection = when {
        // Wins over every preset, even INDIVIDUAL with numbers, so the preset becomes null here.
        !customSetId.isNullOrBlank() -> copy(preset = null, individualBookNumbers = emptyList())
        // Drops zero and negative numbers, then duplicates, then sorts: [3, 0, 1, 3] becomes [1,
        // 3]. A blank id is cleared to null.
        preset == BookSetPreset.INDIVIDUAL -> copy(
            customSetId = null,
            individualBookNumbers = individualBookNumbers.filter { it > 0 }.distinct().sorted()
        )
        else -> copy(customSetId = null, individualBookNumbers = emptyList(), preset = preset ?: BookSetPreset.ENTIRE_BIBLE)
    }

    /** Returns this selection with a deleted custom set replaced by the entire Bible. */
    fun remappedIfCustomSetDeleted(deletedId: String): BookSetSelection =
        if (customSetId == deletedId) entireBible else this

    companion object {
        /**
         * Already canonical, so it equals its own normalized() form.
         */
        val entireBible = BookSetSelection(BookSetPreset.ENTIRE_BIBLE, null, emptyList())
        fun preset(preset: BookSetPreset): BookSetSelection =
            BookSetSelection(preset, null, emptyList()).normalized()

        /** An individual selection over the given books. */
        fun individual(bookNumbers: List<Int>): BookSetSelection =
            BookSetSelection(BookSetPreset.INDIVIDUAL, null, bookNumbers).normalized()
        /**
         * The ENTIRE_BIBLE argument is discarded by normalized(); a blank id instead yields the
         * entire Bible with customSetId null.
         */
        fun custom(customSetId: String): BookSetSelection =
            BookSetSelection(BookSetPreset.ENTIRE_BIBLE, customSetId, emptyList()).normalized()
        /** Selection of the current book; returned as is, not normalized. */
        fun currentBook(): BookSetSelection =
            BookSetSelection(BookSetPreset.CURRENT_BOOK, null, emptyList())
    }
}
