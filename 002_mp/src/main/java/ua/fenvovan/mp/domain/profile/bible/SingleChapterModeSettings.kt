/*
 * Models a single-chapter setting as an enabled flag, a mode and a book set. normalized and
 * toggled keep enabled false whenever the mode is ENTIRE_BOOK_ALWAYS, and pass mode and book set
 * through their own normalization. appliesTo then answers per book, checking SELECTED_BOOKS
 * against the book set with custom sets supplied by the caller.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class SingleChapterModeSettings(
    val enabled: Boolean = false,
    val mode: SingleChapterMode,
    val bookSet: BookSetSelection,
) {
    companion object {
        val DEFAULT_SELECTED_BOOKS: BookSetSelection = BookSetSelection.individual(listOf(230, 240))
        val DEFAULT: SingleChapterModeSettings
            get() = ProfilePrefsDefaults.common.bible.interaction.singleChapterMode
    }

    /**
     * The ENTIRE_BOOK_ALWAYS check reads the raw mode, before normalizedForStorage converts it.
     */
    fun normalized(): SingleChapterModeSettings = copy(
        enabled = enabled && mode != SingleChapterMode.ENTIRE_BOOK_ALWAYS,
        mode = mode.normalizedForStorage(),
        bookSet = bookSet.normalized(),
    )

    fun remappedIfCustomSetDeleted(deletedId: String): SingleChapterModeSettings = copy(
        bookSet = bookSet.remappedIfCustomSetDeleted(deletedId),
    )

    /**
     * Because normalized runs after the flip, enabling a setting whose normalized mode is
     * ENTIRE_BOOK_ALWAYS still yields enabled = false.
     */
    fun toggled(): SingleChapterModeSettings = copy(
        enabled = !enabled,
        mode = mode.normalizedForStorage(),
    ).normalized()

    fun appliesTo(
        bookNumber: Int,
        customBookSets: List<CustomBookSet>,
    ): Boolean = enabled && when (mode.normalizedForStorage()) {
        SingleChapterMode.ENTIRE_BOOK_ALWAYS -> false
        SingleChapterMode.SINGLE_CHAPTER_ALWAYS -> true
        // The tested book is also passed as the current book.
        SingleChapterMode.SELECTED_BOOKS -> BookSetResolver.contains(
            bookNumber = bookNumber,
            selection = bookSet,
            customBookSets = customBookSets,
            currentBookNumber = bookNumber,
        )
    }
}
