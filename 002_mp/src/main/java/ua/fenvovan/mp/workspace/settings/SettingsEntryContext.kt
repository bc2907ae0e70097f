/*
 * Holds the settings search query and turns entry labels into text with the query's matches
 * highlighted.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.ui.text.AnnotatedString
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches

data class SettingsEntryContext(
    val highlightQuery: String = "",
) {
    /**
     * A blank or whitespace-only query skips matching and returns plain text.
     */
    fun highlightedLabel(text: String): AnnotatedString =
        if (highlightQuery.isBlank()) AnnotatedString(text) else text.withHighlightedSearchMatches(highlightQuery)
}
