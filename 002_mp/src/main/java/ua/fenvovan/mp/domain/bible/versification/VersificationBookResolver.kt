/*
 * Maps book abbreviations to book numbers. The factory builds the lookup from abbreviation records
 * filtered by language and rejects conflicts, and requireBookNumber turns a missing entry into a
 * compile exception.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.domain.bible.reference.BibleReferenceBookAbbreviation

fun interface VersificationBookResolver {
    fun bookNumberOrNull(abbreviation: String): Int?

    fun requireBookNumber(abbreviation: String): Int =
        bookNumberOrNull(abbreviation)
            ?: throw VersificationCompileException("Unknown book abbreviation: $abbreviation")

    companion object {
        fun fromAbbreviations(
            abbreviations: List<BibleReferenceBookAbbreviation>,
            languages: Set<String> = setOf("en")
        ): VersificationBookResolver {
            val byAbbreviation = linkedMapOf<String, Int>()
            abbreviations.asSequence()
                .filter { it.language in languages }
                .forEach { abbreviation ->
                    val existing = byAbbreviation[abbreviation.abbreviation]
                    // Repeating an abbreviation with the same book number is allowed; only a
                    // different number for the same abbreviation fails.
                    if (existing != null && existing != abbreviation.bookNumber) {
                        throw VersificationCompileException(
                            "Ambiguous book abbreviation '${abbreviation.abbreviation}': $existing vs ${abbreviation.bookNumber}"
                        )
                    }
                    byAbbreviation[abbreviation.abbreviation] = abbreviation.bookNumber
                }
            // Throws IllegalArgumentException when the language filter leaves no records, for
            // example when languages is empty.
            require(byAbbreviation.isNotEmpty()) {
                "No book abbreviations for languages ${languages.sorted()}"
            }
            // The resolver looks up the captured map, so an unknown abbreviation gives null.
            return VersificationBookResolver(byAbbreviation::get)
        }
    }
}
