/*
 * Merges a list of commentary items into at most one item that keeps the first item's hyperlink
 * fields and lists every distinct module abbreviation.
 */
package ua.fenvovan.mp.domain.commentary

const val COMMENTARY_HYPERLINK_WORD_NUMBER_BASE = 20000

// Replaces several hyperlinks with a single one listing all distinct module abbreviations.
internal fun List<CommentaryInBibleTextItem>.collapsedIfMultiple(
    linkText: String,
): List<CommentaryInBibleTextItem> {
    if (size <= 1) return this

    val moduleAbbreviations = map { it.hyperlink.moduleAbbreviation.trim() }
        .filter(String::isNotEmpty)
        .distinct()

    // If every abbreviation is blank after trimming, the list is returned unchanged rather than
    // merged.
    if (moduleAbbreviations.isEmpty()) return this

    // Example: abbreviations "A", "B", "A" give one item with abbreviation "A", the list ["A",
    // "B"] and label linkText, marked preceding only when every input was.
    return listOf(
        CommentaryInBibleTextItem(
            hyperlink = first().hyperlink.copy(
                moduleAbbreviation = moduleAbbreviations.first(),
                preceding = all { it.hyperlink.preceding },
                moduleIndexForHyperlinks = 0,
                forVerseModuleAbbreviations = moduleAbbreviations,
            ),
            label = linkText,
        ),
    )
}
