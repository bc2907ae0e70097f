/*
 * Sealed set of Bible window errors; each names the module abbreviation, and the missing-book case
 * also names the book.
 */
package ua.fenvovan.mp.feature.bible.window

sealed interface BibleWindowError {
    data class SelectedBibleModuleNotAvailable(
        val moduleAbbreviation: String,
    ) : BibleWindowError

    data class SelectedBibleBookNotInModule(
        val moduleAbbreviation: String,
        val bookName: String,
    ) : BibleWindowError

    data class AwaitingCloudModuleRestore(
        val moduleAbbreviation: String,
    ) : BibleWindowError
}
