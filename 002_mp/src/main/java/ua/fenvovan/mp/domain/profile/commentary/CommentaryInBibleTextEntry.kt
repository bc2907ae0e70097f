package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.bookset.BookSetSelection

/**
 * A commentary module for Bible text, with the book set it applies to.
 */
data class CommentaryInBibleTextEntry(
    val moduleAbbreviation: String,
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
) {
    /**
     * Trims the abbreviation so padded input matches. The book set normalizes itself.
     */
    fun normalized(): CommentaryInBibleTextEntry = copy(
        moduleAbbreviation = moduleAbbreviation.trim(),
        bookSet = bookSet.normalized(),
    )
}
