/*
 * Renders one row of an entry picker inside a lazy list, taking the entry at the given index.
 * Tapping the row calls the dismiss callback first, then passes the entry's id to onEntryAdded.
 * The label, and the description when there is one, go through withForegroundOnlySearchMatches
 * with the current search query and the foreground and ancillary colours from the shared style.
 * The query lives in shared MutableState, so every row reads the same value.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.withForegroundOnlySearchMatches
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

class AddEntryPickerItemContent(
    private val items: List<AppearanceStyleAutoSelectEntry>,
    private val onDismissRequest: () -> Unit,
    private val onEntryAdded: (String) -> Unit,
    private val colors: InterfaceStyleColors,
    private val abbreviationColumnWidth: Dp,
    private val searchQuery: MutableState<String>,
) {
    /**
     * Reading searchQuery.value during composition subscribes this row to the state, so each
     * change to the query recomposes it with fresh highlighting.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when the index is outside the list, so the lazy list's item count
        // must not exceed items.size.
        val entry = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The dismiss callback has already run by the time onEntryAdded receives the
                    // id.
                    onDismissRequest()
                    onEntryAdded(entry.id)
                }
                .heightIn(min = UiDimensions.minimumTouchTargetSize)
                .padding(horizontal = UiDimensions.spaceMd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A description that is empty or only whitespace shows the bold label alone; otherwise
            // ModuleComboRow gets the label, the description and the shared column width.
            if (entry.description.isBlank()) {
                Text(
                    text = entry.label.withForegroundOnlySearchMatches(
                        searchQuery.value,
                        colors.foreground,
                        colors.ancillaryText,
                    ),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                ModuleComboRow(
                    abbreviation = entry.label.withForegroundOnlySearchMatches(
                        searchQuery.value,
                        colors.foreground,
                        colors.ancillaryText,
                    ),
                    description = entry.description.withForegroundOnlySearchMatches(
                        searchQuery.value,
                        colors.foreground,
                        colors.ancillaryText,
                    ),
                    abbreviationColumnWidth = abbreviationColumnWidth,
                )
            }
        }
    }
}
