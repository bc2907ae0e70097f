package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceMenuProps
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuRows
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_filter_from_beginning_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_filter_label

/**
 * Filter field, "match from beginning" toggle and match count in one row; all state is owned by
 * the caller.
 */
@Composable
private fun WordPronunciationListFilterRow(
    filterText: String,
    filterFromBeginning: Boolean,
    filteredCount: Int,
    totalCount: Int,
    onFilterTextChanged: (String) -> Unit,
    onFilterFromBeginningChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = interfaceStyleColors()
    // A blank or whitespace-only filter shows just the total, e.g. "120"; otherwise the matching
    // count over the total, e.g. "3 / 120".
    val countText = if (filterText.isBlank()) {
        totalCount.toString()
    } else {
        "$filteredCount / $totalCount"
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the field take whatever width the button and count leave.
        SearchFilterTextField(
            value = filterText,
            onValueChange = onFilterTextChanged,
            clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
            modifier = Modifier.weight(1f),
            placeholderText = stringResource(Res.string.tts_pronunciation_dialog_filter_label)
        )
        // Each click passes the inverted current flag, so the caller must store it for the next
        // click to toggle back; the selection tint marks the "from beginning" mode as on.
        SquareIconButton(
            onClick = { onFilterFromBeginningChanged(!filterFromBeginning) },
            iconKey = FenvoVanIcons.firstPage,
            contentDescription = stringResource(Res.string.tts_pronunciation_dialog_filter_from_beginning_cd),
            tint = if (filterFromBeginning) colors.selectionForeground else colors.foreground
        )
        // The minimum width keeps the text from shrinking below 56 dp as the count gains or loses
        // digits.
        Text(
            text = countText,
            modifier = Modifier.widthIn(min = 56.dp),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

// Accessors for the dialog's IPA keyboard state holders.
private fun getWordPronunciationDialogIpaKeyboardVisible(ipaKeyboardVisibleState: MutableState<Boolean>): Boolean =
    ipaKeyboardVisibleState.value

private fun setWordPronunciationDialogIpaKeyboardVisible(ipaKeyboardVisibleState: MutableState<Boolean>, value: Boolean) {
    ipaKeyboardVisibleState.value = value
}

private fun getWordPronunciationDialogIpaKeyboardModeTabId(ipaKeyboardModeTabIdState: MutableState<String>): String =
    ipaKeyboardModeTabIdState.value

private fun setWordPronunciationDialogIpaKeyboardModeTabId(ipaKeyboardModeTabIdState: MutableState<String>, value: String) {
    ipaKeyboardModeTabIdState.value = value
}

private fun getWordPronunciationDialogIpaKeyboardFullCategoryId(ipaKeyboardFullCategoryIdState: MutableState<String>): String =
    ipaKeyboardFullCategoryIdState.value

private fun setWordPronunciationDialogIpaKeyboardFullCategoryId(
    ipaKeyboardFullCategoryIdState: MutableState<String>,
    value: String
) {
    ipaKeyboardFullCategoryIdState.value = value
}

private fun wordPronunciationDialogOnExpandedChange(
    showTtsEngineVoiceMenu: Boolean,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps,
    expanded: Boolean
) {
    // Submenu data is prepared only when the menu opens and the engine/voice menu is shown;
    // collapsing it does nothing.
    if (expanded && showTtsEngineVoiceMenu) {
        ttsEngineVoiceMenu.onPrepareSubmenuData()
    }
}

@Composable
private fun ColumnScope.wordPronunciationDialogTtsEngineVoiceMenu(
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps
) {
    // Forwards the menu props field by field, with no changes.
    TtsEngineVoiceSubmenuRows(
        submenuData = ttsEngineVoiceMenu.submenuData,
        showEngineSelection = ttsEngineVoiceMenu.showEngineSelection,
        showVoiceSelection = ttsEngineVoiceMenu.showVoiceSelection,
        engineName = ttsEngineVoiceMenu.engineName,
        voiceName = ttsEngineVoiceMenu.voiceName,
        onSelectEngine = ttsEngineVoiceMenu.onSelectEngine,
        onSelectVoice = ttsEngineVoiceMenu.onSelectVoice
    )
}
