/*
 * Strips one listed technical suffix from a commentary module abbreviation, giving the text that
 * CommentaryHyperlinkData.hyperlinkText returns.
 */
@file:JvmName("CommentaryHyperlinkIndexKt")

package ua.fenvovan.mp.domain.commentary

private val abbreviationTechnicalSuffixes = listOf(
    "-c",
    "-к",
    "-p",
    "-d",
    "-ч",
)

internal fun removeAbbreviationTechnicalSuffix(abbreviation: String): String {
    if (abbreviation.isEmpty()) {
        return abbreviation
    }
    // The first match in list order wins and only that suffix is removed, so "ab-c" becomes "ab".
    for (suffix in abbreviationTechnicalSuffixes) {
        if (abbreviation.endsWith(suffix)) {
            return abbreviation.removeSuffix(suffix)
        }
    }
    return abbreviation
}
