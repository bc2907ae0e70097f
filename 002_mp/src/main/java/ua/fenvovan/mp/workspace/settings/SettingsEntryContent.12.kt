package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.tts.TtsEngineDisplay
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuRows
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_open_footnotes_in_balloon
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_tts_engine_voice

/**
 * Shows the engine and voice pickers from state.ttsEngineVoice. The lists come only from the
 * request event below, so the first frames draw whatever the state holds before that request is
 * answered.
 */
@Composable
fun SettingsTtsEngineVoiceContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val styleColors = interfaceStyleColors()
    // Ask for the engine and voice lists once when the entry is shown
    LaunchedEffect(Unit) {
        // The Unit key means leaving and re-entering the composition sends the request again, but
        // recomposition alone does not.
        onEvent(WorkspaceSettingsUiEvent.TtsEngineVoiceListsRequested)
    }
    val lists = state.ttsEngineVoice

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_tts_engine_voice)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = styleColors.foreground,
        )

        val data = lists
        val ttsShowEngineSelection = state.ttsShowEngineSelection
        val ttsShowVoiceSelection = state.ttsShowVoiceSelection
        TtsEngineVoiceSubmenuRows(
            data = data,
            ttsShowEngineSelection = ttsShowEngineSelection,
            ttsShowVoiceSelection = ttsShowVoiceSelection,
            ttsEngineCurrentEngineSummary = TtsEngineDisplay.engineLabel(lists.selectedEngineId, lists.engines, ""),
            ttsEngineCurrentVoicePreview = TtsEngineDisplay.voiceLabel(lists.selectedVoiceId, lists.voices, ""),
            onEngineSelected = remember(onEvent) { { engineId -> onEvent(WorkspaceSettingsUiEvent.TtsEngineSelected(engineId)) } },
            onVoiceSelected = remember(onEvent) { { voiceId -> onEvent(WorkspaceSettingsUiEvent.TtsVoiceSelected(voiceId)) } },
        )
    }
}

/**
 * The switch holds no state of its own. A toggle only sends BalloonFootnoteChanged, and the shown
 * value moves only when a new profilePrefs arrives.
 */
@Composable
fun SettingsBalloonFootnoteContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonFootnote,
        stem = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_footnotes_in_balloon)),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        onCheckedChange = remember(onEvent) { { checked -> onEvent(WorkspaceSettingsUiEvent.BalloonFootnoteChanged(checked)) } },
    )
}
