package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Each wrapper takes its source, then onEvent, then context, and passes them to its content
 * composable with context ahead of onEvent. Keep this order when adding an entry.
 */
@Composable
private fun settingEntriesLambda49(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsCapitalizeSentencesContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda50(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsRemarkEditingTriggerContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda51(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsRecognizeModuleAbbreviationsContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda52(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsAutoHyperlinkReferencesContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda53(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsRateContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda54(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsBiblePitchContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda55(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsAncillaryPitchContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda56(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsPauseBetweenUnitsContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda57(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsPhrasesAcrossVersesContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda58(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsCommentaryHyperlinksContent(profilePrefs, context, onEvent)
}

@Composable
private fun settingEntriesLambda59(profilePrefs: ProfilePrefs, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsAutoOffContent(profilePrefs, context, onEvent)
}

/**
 * Unlike the entries above, this one is given the whole WorkspaceSettingsState rather than
 * ProfilePrefs.
 */
@Composable
private fun settingEntriesLambda60(state: WorkspaceSettingsState, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsEngineVoiceContent(state, context, onEvent)
}

/**
 * Only state.actionShortcuts is passed on, so this content receives no other part of the settings
 * state.
 */
@Composable
private fun settingEntriesLambda61(state: WorkspaceSettingsState, onEvent: (WorkspaceShellEvent) -> Unit, context: SettingsEntryContext) {
    SettingsFrequentActionShortcutsContent(state.actionShortcuts, context, onEvent)
}
