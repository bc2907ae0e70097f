package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings

// Custom content of the word-action, gesture, balloon and scrolling setting entries.
private fun wordActionHyperlinkEntryContent(
    wordActions: BibleWordActionSettings,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionHyperlinkContent(
        wordActions = wordActions,
        context = context,
        onEvent = onEvent,
    )
}

/**
 * Returns a composable lambda instead of composing directly, so the entry can be built outside
 * composition and invoked later with its own context.
 */
private fun repeatedWordTapEntryContent(
    wordActions: BibleWordActionSettings,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsRepeatedWordTapContent(
        wordActions = wordActions,
        context = context,
        onEvent = onEvent,
    )
}

private fun wordActionHyperlinkExtraTapEntryContent(
    wordActions: BibleWordActionSettings,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionHyperlinkExtraTapContent(
        wordActions = wordActions,
        context = context,
        onEvent = onEvent,
    )
}

/**
 * Needs only ProfilePrefs, unlike the hyperlink and tap entries, which take the word-action
 * settings passed in separately.
 */
private fun recognizeGesturesWordActionsEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsRecognizeGesturesWordActionsContent(profilePrefs, context, onEvent)
}

/**
 * recognizeGestures is read inside the lambda from the ProfilePrefs captured here, so a different
 * prefs instance takes effect only after this entry is rebuilt.
 */
private fun wordActionHorizontalRubEntryContent(
    profilePrefs: ProfilePrefs,
    wordActions: BibleWordActionSettings,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionHorizontalRubContent(
        wordActions = wordActions,
        context = context,
        onEvent = onEvent,
        recognizeGestures = profilePrefs.bible.interaction.recognizeGestures,
    )
}

/**
 * Takes the gesture flag from the same setting as the horizontal-rub entry.
 */
private fun wordActionCirclingEntryContent(
    profilePrefs: ProfilePrefs,
    wordActions: BibleWordActionSettings,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionCirclingContent(
        wordActions = wordActions,
        context = context,
        onEvent = onEvent,
        recognizeGestures = profilePrefs.bible.interaction.recognizeGestures,
    )
}

private fun balloonDictionaryWordActionsEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonDictionaryWordActionsContent(profilePrefs, context, onEvent)
}

private fun balloonStrongEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonStrongContent(profilePrefs, context, onEvent)
}

private fun bibleScrollByTapAndQuartersEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBibleScrollByTapAndQuartersContent(profilePrefs, context, onEvent)
}

/**
 * The lambda ignores its SettingsEntryContext. The duration content depends only on the prefs and
 * the event sink, so no context is passed through.
 */
private fun smoothScrollDurationEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = {
    SettingsSmoothScrollDurationContent(profilePrefs, onEvent)
}

private fun balloonFootnoteEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonFootnoteContent(profilePrefs, context, onEvent)
}

private fun balloonCommentaryEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonCommentaryContent(profilePrefs, context, onEvent)
}

private fun balloonDictionaryEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonDictionaryContent(profilePrefs, context, onEvent)
}

/**
 * Renders the same SettingsBalloonStrongContent as balloonStrongEntryContent with the same
 * arguments, so both entries show and edit identical state.
 */
private fun balloonStrongSecondEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonStrongContent(profilePrefs, context, onEvent)
}
