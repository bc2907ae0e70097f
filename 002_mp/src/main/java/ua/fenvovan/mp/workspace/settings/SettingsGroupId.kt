/*
 * Lists the settings groups, each linked to a title resource and an optional help title and help
 * text. Only KEYBOARD sets help resources. Every other entry passes just a title, so both of its
 * help fields stay null. SettingsGroupHelpDialog takes non-null title and text, so a caller must
 * have both help fields to open it for a group. A group with only one of them set could not open
 * the dialog.
 */
package ua.fenvovan.mp.workspace.settings

import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.hint_frequent_action_shortcuts
import ua.fenvovan.mp.shared.generated.resources.settings_group_balloons
import ua.fenvovan.mp.shared.generated.resources.settings_group_bible_window_gestures
import ua.fenvovan.mp.shared.generated.resources.settings_group_dictionaries
import ua.fenvovan.mp.shared.generated.resources.settings_group_full_screen
import ua.fenvovan.mp.shared.generated.resources.settings_group_keyboard
import ua.fenvovan.mp.shared.generated.resources.settings_group_localization
import ua.fenvovan.mp.shared.generated.resources.settings_group_navigation_and_control_panel
import ua.fenvovan.mp.shared.generated.resources.settings_group_notes_and_remarks
import ua.fenvovan.mp.shared.generated.resources.settings_group_screen_off
import ua.fenvovan.mp.shared.generated.resources.settings_group_scrolling
import ua.fenvovan.mp.shared.generated.resources.settings_group_selection_and_sharing
import ua.fenvovan.mp.shared.generated.resources.settings_group_tapping
import ua.fenvovan.mp.shared.generated.resources.settings_group_tts
import ua.fenvovan.mp.shared.generated.resources.settings_group_versification
import ua.fenvovan.mp.shared.generated.resources.settings_group_word_actions
import ua.fenvovan.mp.shared.generated.resources.settings_group_workspace
import ua.fenvovan.mp.shared.generated.resources.title_frequent_action_shortcuts

/** Identifiers for Settings groups, with an optional help title and text per group. */
enum class SettingsGroupId(
    val title: StringResource,
    val helpTitle: StringResource? = null,
    val helpText: StringResource? = null,
) {
    /**
     * Declaration order sets each entry's ordinal and its place in entries. Moving an entry
     * changes both for any code that relies on them.
     */
    WORKSPACE(Res.string.settings_group_workspace),
    NAVIGATION(Res.string.settings_group_navigation_and_control_panel),
    TAPPING(Res.string.settings_group_tapping),
    BIBLE_WINDOW_GESTURES(Res.string.settings_group_bible_window_gestures),
    WORD_ACTIONS(Res.string.settings_group_word_actions),
    BALLOONS(Res.string.settings_group_balloons),
    DICTIONARIES(Res.string.settings_group_dictionaries),
    SCROLLING(Res.string.settings_group_scrolling),
    SELECTION_AND_SHARING(Res.string.settings_group_selection_and_sharing),
    NOTES_AND_REMARKS(Res.string.settings_group_notes_and_remarks),
    FULL_SCREEN(Res.string.settings_group_full_screen),
    VERSIFICATION(Res.string.settings_group_versification),
    LOCALIZATION(Res.string.settings_group_localization),
    SCREEN_OFF(Res.string.settings_group_screen_off),
    TTS(Res.string.settings_group_tts),
    /**
     * Named arguments set both help fields together. Its help resources describe frequent action
     * shortcuts and are separate from its group title resource, so the dialog header can differ
     * from the group's name.
     */
    KEYBOARD(
        title = Res.string.settings_group_keyboard,
        helpTitle = Res.string.title_frequent_action_shortcuts,
        helpText = Res.string.hint_frequent_action_shortcuts,
    ),
}
