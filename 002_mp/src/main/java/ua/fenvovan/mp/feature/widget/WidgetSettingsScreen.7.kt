package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_entire_sentence
import ua.fenvovan.mp.shared.generated.resources.widget_first_verse_of_chapter
import ua.fenvovan.mp.shared.generated.resources.widget_in_books
import ua.fenvovan.mp.shared.generated.resources.widget_in_chapter

@Composable
private fun RandomVerseSettings(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    // Each callback that copies prefs is remembered with prefs as a key. Keyed on onEvent alone,
    // it would keep the first snapshot, and a later click would send back stale values for the
    // other fields.
    val prefs = state.instance.randomVerse
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        // One boolean drives both radio rows, so exactly one of the books and chapter options is
        // selected. The book set chip and the first-verse checkbox follow the books choice.
        val booksEnabled = !prefs.inSingleChapter
        SettingsRadioRow(
            selected = booksEnabled,
            label = stringResource(Res.string.widget_in_books),
            onClick = remember(onEvent, prefs) {
                { onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(inSingleChapter = false))) }
            },
        )
        BookSetSelectionChip(
            bookSetName = prefs.bookSet,
            customBookSets = state.profilePrefs.bookSets.customBookSets,
            moduleBookSets = null,
            allBooks = state.bookInfos,
            onOpenBookSets = remember(onEvent) { { onEvent(WidgetSettingsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.SELECTOR)) } },
            onOpenIndividual = remember(onEvent) { { onEvent(WidgetSettingsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.INDIVIDUAL)) } },
            modifier = Modifier.padding(start = UiDimensions.spaceXl),
            enabled = booksEnabled,
        )
        // Indented one step past the chip so it reads as nested under it. It is disabled along
        // with the chip when a single chapter is chosen.
        SettingsCheckboxRow(
            checked = prefs.firstVerseOfRandomChapter,
            label = stringResource(Res.string.widget_first_verse_of_chapter),
            onCheckedChange = remember(onEvent, prefs) {
                { checked -> onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(firstVerseOfRandomChapter = checked))) }
            },
            modifier = Modifier.padding(start = UiDimensions.spaceXl + UiDimensions.spaceLg),
            enabled = !prefs.inSingleChapter,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this row the spare width, keeping the picker button at the end.
            SettingsRadioRow(
                selected = prefs.inSingleChapter,
                label = stringResource(Res.string.widget_in_chapter),
                onClick = remember(onEvent, prefs) {
                    { onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(inSingleChapter = true))) }
                },
                modifier = Modifier.weight(1f),
            )
            // Usable only while the single-chapter option is selected.
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(WidgetSettingsUiEvent.OpenChapterPicker) } },
                enabled = prefs.inSingleChapter,
            ) {
                secondaryActionContent(state)
            }
        }
        // Not gated by either option, so it applies in both modes.
        SettingsCheckboxRow(
            checked = prefs.fromSentenceBeginning,
            label = stringResource(Res.string.widget_entire_sentence),
            onCheckedChange = remember(onEvent, prefs) {
                { checked -> onEvent(WidgetSettingsUiEvent.SetRandomVerse(prefs.copy(fromSentenceBeginning = checked))) }
            },
        )
    }
}

@Composable
private fun RowScope.secondaryActionContent(state: WidgetSettingsState) {
    // A blank label shows an ellipsis so the button never renders empty. Long labels are cut to
    // one line.
    Text(
        text = state.currentVerseLabel.ifBlank { "…" },
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
