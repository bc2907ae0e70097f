package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs

@Composable
fun SettingsTtsPhrasesAcrossVersesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // The switch is driven only by profilePrefs.tts.phrasesAcrossVerses; toggling just emits
    // UpdateTtsReadingRule, so the row shows the new state only once updated prefs come back.
    SettingsSwitchRow(
        checked = profilePrefs.tts.phrasesAcrossVerses,
        onCheckedChange = {
            onEvent(
                WorkspaceSettingsUiEvent.UpdateTtsReadingRule(
                    enabled = it
                )
            )
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        title = { SettingsEntryTitle(entryContext = entryContext) },
    )
}

@Composable
fun SettingsTtsCommentaryHyperlinksContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // Same pattern for commentaryLinks via UpdateTtsCommentaryRule; vertical padding is zero,
    // horizontal follows dialogHorizontalPadding().
    SettingsSwitchRow(
        checked = profilePrefs.tts.commentaryLinks,
        onCheckedChange = {
            onEvent(
                WorkspaceSettingsUiEvent.UpdateTtsCommentaryRule(
                    enabled = it
                )
            )
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        title = { SettingsEntryTitle(entryContext = entryContext) },
    )
}
