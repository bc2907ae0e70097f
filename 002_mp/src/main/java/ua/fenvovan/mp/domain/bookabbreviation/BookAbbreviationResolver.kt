/*
 * Replaces a module's book abbreviations with ones from named abbreviation sets. The active set
 * names sit in a volatile field set by updateActiveSetNames and serve as the default for each
 * overlay method. An empty name list makes each of them return its input unchanged.
 * overlayForModule loads the sets and the module's per-book languages and passes both to
 * BookAbbreviationSet.overlayMap, while resolve and overlayDescriptors wrap it for one book and
 * for descriptor lists.
 */
package ua.fenvovan.mp.domain.bookabbreviation

import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodeForBook

class BookAbbreviationResolver(
    private val repository: BookAbbreviationSetRepository,
    private val loadModuleLanguages: suspend (moduleAbbreviation: String) -> ModuleLanguages = {
        ModuleLanguages()
    },
) {
    // Volatile so a list swapped in on one thread is seen by coroutines reading it on another.
    @Volatile
    private var activeSetNames: List<String> = emptyList()

    fun updateActiveSetNames(names: List<String>) {
        activeSetNames = names
    }

    suspend fun loadActiveSets(): List<BookAbbreviationSet> {
        // Read once so a concurrent update cannot change the list between the empty check and the
        // load.
        val names = activeSetNames
        if (names.isEmpty()) return emptyList()
        return repository.loadSets(names)
    }

    /** @param activeSetNames defaults to the names set by [updateActiveSetNames]. */
    suspend fun overlayForModule(
        moduleAbbreviation: String,
        bookAbbreviationByNumber: Map<Int, String>,
        activeSetNames: List<String> = this.activeSetNames,
    ): Map<Int, String> {
        if (activeSetNames.isEmpty() || bookAbbreviationByNumber.isEmpty()) {
            return bookAbbreviationByNumber
        }
        val sets = repository.loadSets(activeSetNames)
        // If the repository returns no sets, module languages are never loaded.
        if (sets.isEmpty()) return bookAbbreviationByNumber
        val moduleLanguages = loadModuleLanguages(moduleAbbreviation)
        return BookAbbreviationSet.overlayMap(
            moduleLanguages::forBook,
            bookAbbreviationByNumber,
            sets,
        )
    }

    suspend fun resolve(
        moduleAbbreviation: String,
        bookNumber: Int,
        moduleShortName: String,
        activeSetNames: List<String> = this.activeSetNames,
    ): String {
        if (activeSetNames.isEmpty()) return moduleShortName
        val map = overlayForModule(
            moduleAbbreviation = moduleAbbreviation,
            bookAbbreviationByNumber = mapOf(bookNumber to moduleShortName),
            activeSetNames = activeSetNames,
        )
        // Falls back to the module's short name if the overlaid map has no entry for the book.
        return map[bookNumber] ?: moduleShortName
    }

    suspend fun overlayDescriptors(
        moduleAbbreviation: String,
        books: List<BiblePositionBookDescriptor>,
        activeSetNames: List<String> = this.activeSetNames,
    ): List<BiblePositionBookDescriptor> {
        if (books.isEmpty() || activeSetNames.isEmpty()) return books
        // A blank abbreviation enters as the title, so a book with abbreviation "" and title
        // "Genesis" comes back abbreviated "Genesis" even if no set matches it.
        val defaultByNumber = books.associate { descriptor ->
            descriptor.bookNumber to descriptor.abbreviation.ifBlank { descriptor.title }
        }
        val overlaid = overlayForModule(moduleAbbreviation, defaultByNumber, activeSetNames)
        return books.map { descriptor ->
            val abbreviation = overlaid[descriptor.bookNumber] ?: descriptor.abbreviation
            // Unchanged descriptors are returned as the same instance.
            if (abbreviation == descriptor.abbreviation) descriptor else descriptor.copy(abbreviation = abbreviation)
        }
    }

    class ModuleLanguages(
        private val default: String? = null,
        private val byBookNumber: Map<Int, String> = emptyMap(),
    ) {
        fun forBook(bookNumber: Int): String? {
            // A per-book language overrides the module default; both may be absent, and null is
            // then passed on.
            val moduleLanguage = byBookNumber[bookNumber] ?: default
            return moduleLanguageCodeForBook(moduleLanguage, bookNumber)
        }
    }
}
