/*
 * Renders one row of the book abbreviation editor's lazy list, looking up the row by index and
 * reading its draft abbreviation by book number. The row shows the module names in a left column
 * and the abbreviation on the right. Tapping anywhere on the row sends PromptAbbreviation with
 * that book number through onEvent.
 */
package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Implements the lazy item-content function type, so an instance can be passed directly as a
 * list's item builder.
 */
private class BookAbbreviationItemContent(
    private val items: List<BookAbbreviationEditorBookRow>,
    private val editor: BookAbbreviationsEditorDraft,
    private val onEvent: (BookAbbreviationsUiEvent) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index comes straight from the lazy list, so the list's item count must not exceed
        // items.size.
        val row = items[index]
        // A book with no draft entry shows an empty string rather than null.
        val desired = editor.abbreviationByBookNumber[row.bookNumber].orEmpty()
        // The long name is shown only when it adds something beyond the short name.
        val longModuleName = row.moduleLongName.trim().takeIf {
            // For example, a long name of " kjv " with the short name "KJV" trims to "kjv",
            // matches ignoring case, and becomes null.
            it.isNotEmpty() && !it.equals(row.moduleShortName, ignoreCase = true)
        }
        // clickable comes before padding, so the padded area also responds to taps, and heightIn
        // keeps the row at least touch-target tall.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onEvent(BookAbbreviationsUiEvent.PromptAbbreviation(row.bookNumber)) }
                    .heightIn(min = UiDimensions.minimumTouchTargetSize)
                    .padding(dialogListItemPadding()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 2f and 1f weights split the row's width two to one between the names and the
            // abbreviation.
            Column(
                modifier = Modifier.weight(2f),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            ) {
                Text(
                    text = row.moduleShortName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = interfaceStyleColors().foreground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                longModuleName?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = interfaceStyleColors().ancillaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(
                text = desired,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = interfaceStyleColors().foreground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
