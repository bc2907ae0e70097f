/*
 * Describes one module's abbreviation, language and book abbreviations; bookNumber returns the
 * book number of the first exact, case-sensitive match, or 0 when nothing matches.
 */
package ua.fenvovan.mp.domain.bible.reference

data class BibleReferenceModuleInfo(
    val moduleAbbreviation: String,
    val language: String,
    val bookAbbreviations: List<BibleReferenceBookAbbreviation>
) {
    fun bookNumber(bookAbbreviation: String): Int =
        bookAbbreviations.firstOrNull { it.abbreviation == bookAbbreviation }?.bookNumber ?: 0
}
