package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_1_finger_swipe_left_action
import ua.fenvovan.mp.shared.generated.resources.label_1_finger_swipe_right_action
import ua.fenvovan.mp.shared.generated.resources.label_2_finger_swipe_left_action
import ua.fenvovan.mp.shared.generated.resources.label_2_finger_swipe_right_action

// Contents of the Bible interaction entries: gesture recognition, swipe actions,
// Bible window tap, scroll by tap and lookup of tapped ancillary words.
internal fun settingEntries(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): List<@Composable (SettingsEntryContext) -> Unit> =
    listOf<@Composable (SettingsEntryContext) -> Unit>(
        { context ->
            SettingsRecognizeGesturesContent(profilePrefs, context, onEvent)
        },
        { context ->
            SettingsHorizontalSwipeActionContent(
                context,
                Res.string.label_1_finger_swipe_left_action,
                profilePrefs.bible.interaction.swipe1LeftAction,
                profilePrefs.bible.interaction.recognizeGestures,
                { action -> onEvent(WorkspaceSettingsUiEvent.Swipe1LeftActionChanged(action)) },
            )
        },
        { context ->
            SettingsHorizontalSwipeActionContent(
                context,
                Res.string.label_1_finger_swipe_right_action,
                profilePrefs.bible.interaction.swipe1RightAction,
                profilePrefs.bible.interaction.recognizeGestures,
                { action -> onEvent(WorkspaceSettingsUiEvent.Swipe1RightActionChanged(action)) },
            )
        },
        { context ->
            SettingsHorizontalSwipeActionContent(
                context,
                Res.string.label_2_finger_swipe_left_action,
                profilePrefs.bible.interaction.swipe2LeftAction,
                profilePrefs.bible.interaction.recognizeGestures,
                { action -> onEvent(WorkspaceSettingsUiEvent.Swipe2LeftActionChanged(action)) },
            )
        },
        { context ->
            SettingsHorizontalSwipeActionContent(
                context,
                Res.string.label_2_finger_swipe_right_action,
                profilePrefs.bible.interaction.swipe2RightAction,
                profilePrefs.bible.interaction.recognizeGestures,
                { action -> onEvent(WorkspaceSettingsUiEvent.Swipe2RightActionChanged(action)) },
            )
        },
        { context ->
            SettingsBibleWindowTapActionContent(profilePrefs, context, onEvent)
        },
        { context ->
            SettingsBibleScrollByTapAndQuartersContent(profilePrefs, context, onEvent)
        },
        { context ->
            SettingsLookupTappedAncillaryWordsContent(profilePrefs, context, onEvent)
        },
    )
