/*
 * A Compose dialog for entering one or several Strong numbers as text, choosing whether they
 * combine with AND or OR, toggling numbers from a recent-history list and replacing the text with
 * the cognate provider's result. The single `topic` text state drives the rest: the history rows'
 * "+" marks, the clear icon, and whether the cognate button is enabled, which an effect recomputes
 * after each change. On Find, each number that `StrongNumberUsageQuery.parseTopics` returns from
 * the text goes to `onRememberStrongNumber`, and then `onConfirm` receives the upper-cased text
 * and the chosen mode.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_cognate
import ua.fenvovan.mp.shared.generated.resources.action_find
import ua.fenvovan.mp.shared.generated.resources.label_enter_one_or_several_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.label_last_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.radio_button_strong_numbers_by_and
import ua.fenvovan.mp.shared.generated.resources.radio_button_strong_numbers_by_or
import ua.fenvovan.mp.shared.generated.resources.title_multi_strong_numbers_entry

@Composable
internal fun StrongNumberEntryDialog(
    initialTopic: String,
    initialCombineWithAnd: Boolean,
    historyItems: List<StrongNumberEntryHistoryItem>,
    cognateProvider: suspend (String) -> String,
    onDismiss: () -> Unit,
    onConfirm: (topic: String, combineWithAnd: Boolean) -> Unit,
    onClearHistory: () -> Unit,
    onRememberStrongNumber: (String) -> Unit,
) {
    // Keyed on `initialTopic`, so the canonical text is recomputed only when the caller passes a
    // different initial value.
    val initialText = remember(initialTopic) { StrongNumberUsageQuery.canonicalTopicsString(initialTopic) }
    // Keyed on `initialText`, so a new initial value from the caller discards whatever the user
    // has typed.
    var topic by remember(initialText) { mutableStateOf(initialText) }
    var combineWithAnd by remember(initialCombineWithAnd) { mutableStateOf(initialCombineWithAnd) }
    // Keyed on `topic`, so every edit resets this to false and the cognate button stays disabled
    // until the effect below finishes for the new text.
    var cognateEnabled by remember(topic) { mutableStateOf(false) }
    // A local copy lets the clear button empty the list at once without waiting for the caller to
    // pass a new `historyItems`; the plain `remember` never re-reads the parameter, so the effect
    // below keeps it in sync.
    var localHistoryItems by remember { mutableStateOf(historyItems) }
    val scope = rememberCoroutineScope()
    val colors = interfaceStyleColors()

    // Overwrites the local copy whenever the caller supplies a different list, including after a
    // clear.
    LaunchedEffect(historyItems) {
        localHistoryItems = historyItems
    }

    // Restarts on each text change, cancelling a provider call that is still running for older
    // text; the button is enabled only when the provider's result for the current text contains a
    // space.
    LaunchedEffect(topic) {
        cognateEnabled = cognateProvider(topic).contains(' ')
    }

    // The empty lambda ignores the dialog's own dismiss requests, so in this code only the Cancel
    // button calls `onDismiss`.
    StandardDialog(onDismissRequest = {}) {
        Column(modifier = Modifier.padding(UiDimensions.spaceXl)) {
            StandardDialogTitle(stringResource(Res.string.title_multi_strong_numbers_entry))
            Column(
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            ) {
                Text(
                    text = stringResource(Res.string.label_enter_one_or_several_strong_numbers),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Both rows read the single `combineWithAnd` flag, so exactly one of them is shown
                // as selected.
                Column {
                    SettingsRadioRow(
                        selected = combineWithAnd,
                        label = stringResource(Res.string.radio_button_strong_numbers_by_and),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        onClick = { combineWithAnd = true },
                    )
                    SettingsRadioRow(
                        selected = !combineWithAnd,
                        label = stringResource(Res.string.radio_button_strong_numbers_by_or),
                        textStyle = MaterialTheme.typography.bodyMedium,
                        onClick = { combineWithAnd = false },
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = UiDimensions.spaceSm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = stringResource(Res.string.label_last_strong_numbers),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Empties the local list first, so the rows disappear and this button disables
                    // right away, then tells the caller to clear its stored history.
                    SecondaryActionButton(
                        enabled = localHistoryItems.isNotEmpty(),
                        onClick = {
                            localHistoryItems = emptyList()
                            onClearHistory()
                        },
                    ) {
                        Text("x")
                    }
                }
                // Height is capped at 120.dp, so longer histories scroll inside the list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = UiDimensions.spaceXl)
                        .heightIn(max = 120.dp),
                ) {
                    // Rows are keyed by `strongNumber`, so each number must appear only once in
                    // the list; Compose rejects duplicate keys.
                    items(
                        localHistoryItems,
                        key = { it.strongNumber },
                    ) { item ->
                        val prefix = if (item.strongNumber in selectedStrongNumbers(topic)) "+" else " "
                        // Tapping a row adds its number to the text or removes it; the "+" prefix
                        // marks numbers that `parseTopics` already finds in the current text.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { topic = toggleStrongNumberInTopic(topic, item.strongNumber) }
                                .padding(vertical = UiDimensions.spaceXs),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                        ) {
                            Text(
                                modifier = Modifier.weight(1f),
                                text = "$prefix ${item.strongNumber} - ${item.info}",
                                color = colors.foreground,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Clear icon is shown only when the field is non-empty and is excluded
                // from focus traversal.
                val clearIcon = if (topic.isNotEmpty()) {
                    @Composable {
                        SquareIconButton(
                            onClick = { topic = "" },
                            imageVector = FenvoVanIcons.clearField,
                            contentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                            tint = colors.ancillaryText,
                            iconSize = UiDimensions.fieldClearIconSize,
                            buttonSize = UiDimensions.iconButtonSize,
                            modifier = Modifier.focusProperties { canFocus = false },
                        )
                    }
                } else null
                // Each edit is upper-cased before it is stored, so typed text stays upper case;
                // the clear icon is passed only while the text is non-empty.
                OutlinedTextField(
                    value = topic,
                    onValueChange = { topic = it.uppercase() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = UiDimensions.spaceLg)
                        .trackSoftwareKeyboardFocus(),
                    singleLine = true,
                    trailingIcon = clearIcon,
                )
                // Runs the provider in the dialog's coroutine scope and writes its result into
                // `topic`, which resets `cognateEnabled` and starts the check above again.
                SecondaryActionButton(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = cognateEnabled,
                    onClick = { scope.launch { topic = cognateProvider(topic) } },
                ) {
                    Text(stringResource(Res.string.action_cognate))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SecondaryActionButton(onClick = onDismiss) {
                        Text(stringResource(Res.string.action_cancel))
                    }
                    // Each parsed number is remembered before `onConfirm` runs, so the caller's
                    // history is updated even if confirming closes the dialog.
                    PrimaryActionButton(
                        onClick = {
                            StrongNumberUsageQuery.parseTopics(topic).forEach(onRememberStrongNumber)
                            onConfirm(topic.uppercase(), combineWithAnd)
                        },
                    ) {
                        Text(stringResource(Res.string.action_find))
                    }
                }
            }
        }
    }
}

/**
 * Converting to a set collapses repeated numbers and keeps them in first-seen order.
 */
private fun selectedStrongNumbers(topic: String): Set<String> {
    return StrongNumberUsageQuery.parseTopics(topic).toSet()
}

/**
 * Toggles one number and rebuilds the text from the parsed numbers joined by single spaces. If
 * `parseTopics` yields [G1, G2], toggling G3 gives "G1 G2 G3" and toggling G1 gives "G2". Any part
 * of the text that `parseTopics` does not return is dropped.
 */
internal fun toggleStrongNumberInTopic(currentTopic: String, strongNumber: String): String {
    val selection = selectedStrongNumbers(currentTopic).toMutableSet()
    // `add` returns false when the number is already present, and in that case it is removed
    // instead.
    if (!selection.add(strongNumber)) {
        selection.remove(strongNumber)
    }
    return selection.joinToString(" ")
}
