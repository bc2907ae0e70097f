/*
 * Draws a stateless header bar for browsing note folders, with one or two rows whose contents
 * depend on the show flags. The first row holds either the search filter or the folder path, then
 * an optional count and an up-navigation button. The second row appears when it has the path or
 * the nested-content toggle to show. Every value comes in as a parameter, and every change goes
 * out through a callback, so the caller owns all state.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_show_content_from_nested_folders
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.notes_browser_navigate_up_cd

/**
 * The count label never gets narrower than this width, so short counts keep the same column width
 * and the centered text does not shift.
 */
private val NotesSelectCountMinWidth = 72.dp

@Composable
fun NotesFolderBrowserBar(
    filterText: String,
    countLabel: String,
    folderPathLabel: String,
    showNested: Boolean,
    canNavigateUp: Boolean,
    onFilterTextChanged: (String) -> Unit,
    onShowNestedChanged: (Boolean) -> Unit,
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
    applyHorizontalPadding: Boolean = true,
    showCount: Boolean = true,
    showFilter: Boolean = true,
    showNestedToggle: Boolean = true,
) {
    val colors = interfaceStyleColors()
    // When the filter field takes the first row, the folder path moves to the second row.
    val showPathOnSecondRow = showFilter
    // Only the second row can hold the nested toggle, so the row is needed if either the path or
    // the toggle must appear there; with showFilter and showNestedToggle both false, only the
    // first row is drawn, and it carries the path.
    val showSecondRow = showPathOnSecondRow || showNestedToggle

    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (applyHorizontalPadding) Modifier.padding(horizontal = dialogHorizontalPadding()) else Modifier)
            .padding(bottom = UiDimensions.spaceSm),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        ) {
            // The weighted first slot holds either the filter or the path, so the path is shown
            // exactly once: here when there is no filter, on the second row otherwise.
            if (showFilter) {
                SearchFilterTextField(
                    value = filterText,
                    onValueChange = onFilterTextChanged,
                    clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                    modifier = Modifier.weight(1f),
                )
            } else {
                Text(
                    text = folderPathLabel,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    color = colors.foreground,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The count sits between the weighted slot and the button, so hiding it just gives its
            // width to the weighted slot.
            if (showCount) {
                Text(
                    text = countLabel,
                    modifier = Modifier.widthIn(min = NotesSelectCountMinWidth),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.foreground,
                    textAlign = TextAlign.Center,
                )
            }
            // The up button is always drawn to keep the layout stable; canNavigateUp only enables
            // or disables it, and clicks go straight to onNavigateUp.
            SquareIconButton(
                imageVector = FenvoVanIcons.arrowUpward,
                contentDescription = stringResource(Res.string.notes_browser_navigate_up_cd),
                enabled = canNavigateUp,
                onClick = onNavigateUp,
            )
        }

        if (showSecondRow) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            ) {
                if (showPathOnSecondRow) {
                    Text(
                        text = folderPathLabel,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.foreground,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // The weighted spacer fills the free width when the path is not on this row,
                    // which keeps the toggle at the end.
                    Spacer(modifier = Modifier.weight(1f))
                }

                if (showNestedToggle) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox passes its requested new value directly to
                        // onShowNestedChanged; showNested only changes when the caller updates it.
                        Checkbox(
                            checked = showNested,
                            onCheckedChange = onShowNestedChanged,
                        )
                        // Keyed on showNested and the callback, this lambda is rebuilt whenever
                        // either changes, so it always negates the current value: with showNested
                        // false, a tap sends true.
                        val onNestedClick = remember(showNested, onShowNestedChanged) {
                            { onShowNestedChanged(!showNested) }
                        }
                        Text(
                            text = stringResource(Res.string.check_box_show_content_from_nested_folders),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.foreground,
                            modifier = Modifier.nonFocusableCombinedClickable(
                                onClick = onNestedClick,
                            ),
                        )
                    }
                }
            }
        }
    }
}
