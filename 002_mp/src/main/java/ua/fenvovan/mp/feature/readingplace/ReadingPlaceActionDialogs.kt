/*
 * Shows the prompt-driven dialogs for the reading-place actions without holding any state of its
 * own. The filter text and the selected id come in through the prompt, and each edit or tap goes
 * back out through a callback, so the caller must pass in an updated prompt before the change
 * appears. In the picker branch, the places are narrowed locally by parsing the filter and
 * matching it against each place's name. The narrowed list then feeds a single-choice list of
 * rows.
 */
package ua.fenvovan.mp.feature.readingplace

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.feature.readingplace.SpecChoiceDialogButton.Cancel
import ua.fenvovan.mp.feature.readingplace.SpecChoiceDialogButton.Next
import ua.fenvovan.mp.feature.readingplace.SpecChoiceDialogButton.Ok
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.reading_place_covering_no_covering_message
import ua.fenvovan.mp.shared.generated.resources.reading_place_covering_title
import ua.fenvovan.mp.shared.generated.resources.reading_place_picker_title

/** The dialogs of the reading-place actions. A `null`
 *  [ReadingPlaceActionPrompt] renders nothing; NoCovering shows a
 *  single-button notice; the picker shows a filter field over a radio
 *  list of the places, with **Next** / **Cancel** buttons. **Next** is
 *  enabled only while a place is selected. */
@Composable
fun ReadingPlaceActionDialogs(
    prompt: ReadingPlaceActionPrompt?,
    onDismiss: () -> Unit,
    onPickerFilterChanged: (String) -> Unit,
    onPickerSelectionChanged: (String) -> Unit,
    onPickerConfirmed: () -> Unit,
) {
    // Each branch emits at most one dialog. Tapping outside the dialog and pressing the
    // dismiss-type button both route to the same onDismiss.
    when (prompt) {
        null -> {}
        ReadingPlaceActionPrompt.NoCovering ->
            AppAlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { SecondaryActionButton(onClick = onDismiss) { specChoiceDialogButtonLabel(Ok) } },
                title = { Text(stringResource(Res.string.reading_place_covering_title)) },
                text = { Text(stringResource(Res.string.reading_place_covering_no_covering_message)) },
            )
        is ReadingPlaceActionPrompt.Picker -> {
            // The parse and filter step is cached on the places and the filter only, so a change
            // of selection recomposes the rows without filtering again. A selected place that the
            // filter hides still keeps Next enabled, because enablement reads selectedId rather
            // than the filtered list.
            val filtered = remember(prompt.places, prompt.filter) {
                // The lambda supplies the searchable strings for each place, and here that is only
                // its name.
                SearchQuery.parse(prompt.filter).filter(prompt.places) { listOf(it.name) }
            }
            // The confirm callback carries no id. Whoever handles it must read the selection from
            // the state it already passed in as the prompt.
            AppAlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    PrimaryActionButton(
                        onClick = onPickerConfirmed,
                        enabled = prompt.selectedId != null,
                    ) { specChoiceDialogButtonLabel(Next) }
                },
                dismissButton = { SecondaryActionButton(onClick = onDismiss) { specChoiceDialogButtonLabel(Cancel) } },
                title = { Text(stringResource(Res.string.reading_place_picker_title)) },
                // A filter field over the radio list, both inside the body column.
                text = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Filter the places.
                        SearchFilterTextField(
                            value = prompt.filter,
                            onValueChange = onPickerFilterChanged,
                            clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The 320.dp ceiling makes a long list scroll inside the dialog body
                        // rather than growing the dialog. The selectableGroup modifier presents
                        // the rows to accessibility services as one radio group.
                        LazyColumn(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 320.dp)
                                    .selectableGroup(),
                        ) {
                            // Keying by id keeps each row's identity stable as the filter adds or
                            // removes rows. Ids must be unique, because Compose rejects duplicate
                            // keys in a lazy list.
                            items(filtered, key = { it.id }) { place ->
                                val isSelected = place.id == prompt.selectedId
                                // A tap through selectable and a long click both report the same
                                // place id, so either gesture selects the row. Only the row whose
                                // id equals selectedId is marked, which keeps the choice single.
                                // The empty reference label and the false moduleMissing are fixed
                                // values for every row in this picker.
                                ReadingPlaceFilledRow(
                                    place = place,
                                    referenceLabel = "",
                                    moduleMissing = false,
                                    selectedForApply = isSelected,
                                    searchQuery = prompt.filter,
                                    onLongClick = { onPickerSelectionChanged(place.id) },
                                    modifier =
                                        Modifier.selectable(
                                            selected = isSelected,
                                            role = Role.RadioButton,
                                            onClick = { onPickerSelectionChanged(place.id) },
                                        ),
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}
