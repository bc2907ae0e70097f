package ua.fenvovan.mp.feature.bible.position

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads the book descriptors and the module language in parallel; neither depends on the other.
// A failed load falls back to an empty book list or an empty language.
internal suspend fun BiblePositionSelectionViewModel.loadBooksAndLanguage(
    moduleAbbreviation: String,
) = coroutineScope {
    val booksDeferred = async {
        runCatching { moduleStructureRepository.listBookDescriptors(moduleAbbreviation) }
            .getOrElse { emptyList() }
    }
    val languageDeferred = async {
        runCatching { moduleCatalogRepository.bibleModuleLanguage(moduleAbbreviation) }
            .getOrElse { "" }
    }
    // Overlay the active book abbreviation sets onto the loaded books. When the resolver is
    // null, or the overlay yields nothing, the loaded set is kept unchanged.
    val loadedBooks = booksDeferred.await()
    // Still runs when the book load failed, so the overlay receives an empty list rather than
    // being skipped.
    val books = bookAbbreviationResolver?.overlayDescriptors(
        moduleAbbreviation,
        loadedBooks,
        profilePrefs.bookAbbreviation.activeSetNames,
    ) ?: loadedBooks
    // Awaited only after the overlay, so the language load keeps running while the overlay is
    // applied.
    val moduleLanguage = languageDeferred.await()
    // Both fields change in one update, so the new books never appear alongside the old language.
    updateState { it.copy(moduleLanguage = moduleLanguage, books = books) }
}
