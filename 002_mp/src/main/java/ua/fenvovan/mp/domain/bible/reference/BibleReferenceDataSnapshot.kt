/*
 * Holds the lookup data for checking Bible references: modules, module and book abbreviations, and
 * chapter and verse limits. A snapshot is never changed in place. Each with... method returns an
 * adjusted copy, so callers chain these before querying. The query methods compare strings
 * exactly. A book or chapter missing from a limit map counts as a limit of 0, so every number for
 * it is invalid.
 */
package ua.fenvovan.mp.domain.bible.reference

import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodeForBook

/**
 * knownModuleAbbreviations defaults to the abbreviations of the modules given here; copy keeps the
 * existing value rather than deriving it again.
 */
data class BibleReferenceDataSnapshot(
    val modules: List<BibleReferenceModuleInfo> = emptyList(),
    val knownModuleAbbreviations: Set<String> = modules.map { it.moduleAbbreviation }.toSet(),
    val knownBookAbbreviations: List<BibleReferenceBookAbbreviation> = emptyList(),
    val maxChapterNumberByBook: Map<Int, Int> = emptyMap(),
    val maxVerseNumberByBookAndChapter: Map<BibleBookChapter, Int> = emptyMap(),
) {
    fun withPreferredModuleFirst(moduleAbbreviation: String?): BibleReferenceDataSnapshot =
        if (moduleAbbreviation.isNullOrBlank()) {
            this
        } else {
            copy(
                modules = modules.sortedBy {
                    if (it.moduleAbbreviation.equals(moduleAbbreviation, ignoreCase = true)) 0 else 1
                },
            )
        }

    fun withUserBookAbbreviations(activeSets: List<BookAbbreviationSet>): BibleReferenceDataSnapshot {
        if (activeSets.isEmpty()) {
            return this
        }
        // Only books that already have an abbreviation in the module can receive a user one, and
        // the language code is worked out per book from the module language.
        val modulesWithUserAbbreviations = modules.map { module ->
            val userAbbreviations = module.bookAbbreviations
                .map { it.bookNumber }
                .distinct()
                .mapNotNull { bookNumber ->
                    val languageCode = moduleLanguageCodeForBook(module.language, bookNumber)
                    // Sets earlier in activeSets take priority: the first non-null result wins, it
                    // is trimmed, and a blank result drops that book.
                    val userAbbreviation = activeSets.firstNotNullOfOrNull {
                        it.abbreviationFor(languageCode, bookNumber)
                    }?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    BibleReferenceBookAbbreviation(
                        abbreviation = userAbbreviation,
                        language = module.language,
                        bookNumber = bookNumber,
                    )
                }
                .filter { !module.bookAbbreviations.contains(it) }
            // Entries already in the module's list were filtered out, so a module with nothing new
            // is returned as it was.
            if (userAbbreviations.isEmpty()) {
                module
            } else {
                module.copy(
                    bookAbbreviations = module.bookAbbreviations + userAbbreviations,
                )
            }
        }
        return copy(modules = modulesWithUserAbbreviations)
    }

    // The match is exact and case-sensitive, unlike withPreferredModuleFirst.
    fun isBibleModuleAbbreviation(abbreviationCandidate: String): Boolean =
        knownModuleAbbreviations.contains(abbreviationCandidate)

    // For example, a limit of 50 accepts 1 to 50 and rejects 0 and 51; an unknown book rejects
    // everything.
    fun isValidChapterNumber(
        bookNumber: Int,
        chapterNumber: Int,
    ): Boolean = chapterNumber > 0 && chapterNumber <= (maxChapterNumberByBook[bookNumber] ?: 0)

    // Same rule as chapters, keyed by book and chapter together.
    fun isValidVerseNumber(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): Boolean =
        verseNumber > 0 &&
            verseNumber <= (maxVerseNumberByBookAndChapter[BibleBookChapter(bookNumber, chapterNumber)] ?: 0)

    // Returns 0 when the abbreviation is unknown or matches more than one book.
    fun univocalBookNumber(bookAbbreviationCandidate: String): Int =
        knownBookAbbreviations
            .asSequence()
            .filter { it.abbreviation == bookAbbreviationCandidate }
            .map { it.bookNumber }
            .distinct()
            .toList()
            .singleOrNull()
            ?: 0

    // Unlike univocalBookNumber, this keeps every match in list order, including the same book in
    // several languages, and returns an empty list for an unknown abbreviation.
    fun bookNumberInLanguages(bookAbbreviationCandidate: String): List<BibleReferenceBookNumberInLanguage> =
        knownBookAbbreviations
            .asSequence()
            .filter { it.abbreviation == bookAbbreviationCandidate }
            .map {
                BibleReferenceBookNumberInLanguage(
                    bookNumber = it.bookNumber,
                    language = it.language,
                )
            }
            .toList()
}
