/*
 * Renders parts of the workspace settings screen: three integer stepper rows for text-to-speech
 * settings, plus two option groups, one for the balloon toolbar buttons and one for how remark
 * editing starts. Values flow one way. The stepper functions receive a number and a prebuilt label
 * and pass every change to a callback. The two group entries read what is shown as selected from
 * ProfilePrefs and report each tap as a WorkspaceSettingsUiEvent through onEvent. None of these
 * composables keeps its own remembered state, so what they display changes only when the caller
 * recomposes them with new values or prefs.
 */
package ua.fenvovan.mp.workspace.settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_settings_tts_commentary_hyperlinks
import ua.fenvovan.mp.shared.generated.resources.check_box_settings_tts_phrases_across_verses
import ua.fenvovan.mp.shared.generated.resources.check_box_show_menu_tab
import ua.fenvovan.mp.shared.generated.resources.check_box_show_menu_tab_subtitle
import androidx.compose.runtime.remember
import ua.fenvovan.mp.shared.generated.resources.check_box_exit_full_screen_button
import ua.fenvovan.mp.shared.generated.resources.check_box_reading_places_connected_to_bible_modules
import ua.fenvovan.mp.shared.generated.resources.check_box_show_exit_full_screen_button_subtitle
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_strong_usage_in_navigation_history
import ua.fenvovan.mp.shared.generated.resources.check_box_show_window_resize_grips
import ua.fenvovan.mp.shared.generated.resources.check_box_take_module_into_account_in_navigation_history
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionButtonAction
import ua.fenvovan.mp.shared.generated.resources.check_box_confirm_app_exit
import ua.fenvovan.mp.shared.generated.resources.check_box_navigation_verse_selection
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_cross_references_in_navigation_history
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_item_in_navigation_history_ancillary
import ua.fenvovan.mp.shared.generated.resources.label_bible_position_selection
import ua.fenvovan.mp.workspace.exit.systemExitConfirmationLabel
import androidx.compose.foundation.layout.Arrangement
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.shared.generated.resources.settings_interface_language
import ua.fenvovan.mp.shared.generated.resources.settings_interface_particular_language
import ua.fenvovan.mp.shared.generated.resources.settings_interface_system_language
import ua.fenvovan.mp.shared.generated.resources.settings_select_interface_language
import ua.fenvovan.mp.shared.generated.resources.check_box_long_touch_starts_selection
import ua.fenvovan.mp.shared.generated.resources.check_box_long_touch_starts_selection_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_pinch_changes_content_scale
import ua.fenvovan.mp.shared.generated.resources.check_box_pinch_changes_content_scale_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_use_gestures
import ua.fenvovan.mp.shared.generated.resources.check_box_use_national_digits
import ua.fenvovan.mp.shared.generated.resources.check_box_use_national_digits_ancillary
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction
import ua.fenvovan.mp.shared.generated.resources.check_box_lookup_tapped_ancillary_window_words
import ua.fenvovan.mp.shared.generated.resources.check_box_scroll_bible_window_by_tap
import ua.fenvovan.mp.shared.generated.resources.label_activate_as_hyperlink
import ua.fenvovan.mp.shared.generated.resources.label_activate_hyperlink_or_word_by
import ua.fenvovan.mp.shared.generated.resources.check_box_repeated_word_tap_having_special_action
import ua.fenvovan.mp.shared.generated.resources.label_activate_as_hyperlink_with_extra_tap
import ua.fenvovan.mp.shared.generated.resources.label_rub_horizontally
import ua.fenvovan.mp.shared.generated.resources.label_circular_gesture
import ua.fenvovan.mp.shared.generated.resources.settings_word_actions_open_windows_note
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.shared.generated.resources.label_scroll_by_screen_quarters_tap
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_ancillary_pitch
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_bible_pitch
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_pause_between_units
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_rate
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_chapters
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_chapters_always
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_in_minutes
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_intro
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_auto_off_minutes
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.domain.tts.TtsEngineDisplay
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuRows
import ua.fenvovan.mp.shared.generated.resources.check_box_open_footnotes_in_balloon
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_tts_engine_voice
import ua.fenvovan.mp.shared.generated.resources.check_box_balloon_limited_to_window
import ua.fenvovan.mp.shared.generated.resources.check_box_balloon_limited_to_window_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_open_commentary_in_balloon
import ua.fenvovan.mp.shared.generated.resources.check_box_open_strong_number_in_balloon
import ua.fenvovan.mp.shared.generated.resources.check_box_open_strong_number_in_balloon_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_open_word_in_balloon
import ua.fenvovan.mp.shared.generated.resources.check_box_open_word_in_balloon_ancillary
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_add_share
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_all
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_copy
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_dictionaries
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_highlight_control_colored
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_highlight_control_palette
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_none
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_notes
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_select
import ua.fenvovan.mp.shared.generated.resources.cb_balloon_show_toolbar_switch_translations
import ua.fenvovan.mp.shared.generated.resources.check_box_auto_mark_selected_dictionary_as_preferred
import ua.fenvovan.mp.shared.generated.resources.check_box_auto_mark_selected_dictionary_as_preferred_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_show_copy_tapped_word
import ua.fenvovan.mp.shared.generated.resources.settings_balloon_control_buttons_ancillary
import ua.fenvovan.mp.shared.generated.resources.settings_label_balloon_control_buttons
import ua.fenvovan.mp.shared.generated.resources.check_box_show_cognate_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.check_box_show_related_strong_numbers_ancillary
import ua.fenvovan.mp.shared.generated.resources.check_box_show_synonymous_strong_numbers
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_hint
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_keep_combined
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_same_all
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_show_where_differs
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_split_combined
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.shared.generated.resources.check_box_book_order_defined_by_module
import ua.fenvovan.mp.shared.generated.resources.check_box_book_order_defined_by_module_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books_fallback_ancillary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_cancel_individual_words_selection_mode_after_usage
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_capitalize_sentences
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_capitalize_sentences_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_recognize_module_abbreviations_in_references
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_recognize_module_abbreviations_in_references_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_via_long_tap_on_remark_indicator
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_via_showing_keyboard
import ua.fenvovan.mp.shared.generated.resources.workspace_versesSharingSettings
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_auto_hyperlink_bible_references_as_you_type
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification
import ua.fenvovan.mp.shared.generated.resources.interface_combo_proceeds_to_label
import ua.fenvovan.mp.shared.generated.resources.interface_combo_searches_label
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.shared.generated.resources.radio_button_custom_screen_off_time
import ua.fenvovan.mp.shared.generated.resources.radio_button_default_screen_off_time
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.shared.generated.resources.label_automatic_screen_off
import ua.fenvovan.mp.shared.generated.resources.label_milliseconds
import ua.fenvovan.mp.shared.generated.resources.label_never
import ua.fenvovan.mp.shared.generated.resources.label_smooth_scroll_duration
import ua.fenvovan.mp.shared.generated.resources.action_beginning_of_chapter_or_previous_chapter
import ua.fenvovan.mp.shared.generated.resources.action_navigate_backward
import ua.fenvovan.mp.shared.generated.resources.action_navigate_forward
import ua.fenvovan.mp.shared.generated.resources.action_next_book
import ua.fenvovan.mp.shared.generated.resources.action_next_chapter
import ua.fenvovan.mp.shared.generated.resources.action_next_verse
import ua.fenvovan.mp.shared.generated.resources.action_none
import ua.fenvovan.mp.shared.generated.resources.action_previous_book
import ua.fenvovan.mp.shared.generated.resources.action_previous_verse
import ua.fenvovan.mp.shared.generated.resources.item_navigation_history
import ua.fenvovan.mp.shared.generated.resources.item_no_action
import ua.fenvovan.mp.shared.generated.resources.item_screen_back
import ua.fenvovan.mp.shared.generated.resources.item_screen_forward
import kotlin.math.roundToInt
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries_and_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_dictionaries_then_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_nowhere
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_strong_lexicons
import ua.fenvovan.mp.shared.generated.resources.word_action_look_up_strong_lexicons_then_dictionaries
import ua.fenvovan.mp.common.ui.control.SettingsRowLabel
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.shared.generated.resources.radio_activate_hyperlink_by_double_tap
import ua.fenvovan.mp.shared.generated.resources.radio_activate_hyperlink_by_tap
import ua.fenvovan.mp.shared.generated.resources.settings_radio_particular_language
import ua.fenvovan.mp.shared.generated.resources.settings_radio_system_language
import ua.fenvovan.mp.shared.generated.resources.settings_radio_system_language_ancillary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.checkbox_automatically_mark_selected_dictionary_as_preferred
import ua.fenvovan.mp.shared.generated.resources.checkbox_cancel_individual_words_selection_mode_after_usage
import ua.fenvovan.mp.shared.generated.resources.checkbox_capitalize_sentences
import ua.fenvovan.mp.shared.generated.resources.checkbox_copy_tapped_word_to_clipboard
import ua.fenvovan.mp.shared.generated.resources.checkbox_make_script_show_versification_where_differs
import ua.fenvovan.mp.shared.generated.resources.checkbox_show_cognate_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.checkbox_show_synonymous_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.radio_hide_control_buttons_until_explicitly_called
import ua.fenvovan.mp.shared.generated.resources.radio_module_defined
import ua.fenvovan.mp.shared.generated.resources.radio_show_control_buttons_under_balloon
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books_standard
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_verse_copying_and_sharing
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.feature.bible.markup.editor.RemarkSelectionEditMenu
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_by_double_tap
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_by_long_touch
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_menu_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_remark_editing_menu_only
import ua.fenvovan.mp.shared.generated.resources.label_screen_off_minutes
import ua.fenvovan.mp.shared.generated.resources.label_settings_tts_pause_between_units_seconds
import ua.fenvovan.mp.shared.generated.resources.label_smooth_scroll_duration_ms

/**
 * The label arrives already built as an AnnotatedString, so any styling inside it comes from the
 * caller.
 */
@Composable
private fun TtsPauseBetweenUnitsStepper(pauseMs: Int, label: AnnotatedString, onSecondsChange: (Int) -> Unit) {
    // Colors are read once per composition and used in both slots below. The label uses foreground
    // and the seconds suffix uses ancillaryText, so the unit looks secondary to the label.
    val colors = workspaceColors()
    // pauseMs goes to the stepper as given, and onValueChange is the caller's onSecondsChange
    // itself. Each new Int the stepper reports reaches the caller unchanged, because this function
    // neither clamps nor converts it. The label's Modifier.weight(1f) makes it take the width left
    // over by the stepper's other parts, which pushes the value and the suffix to the row's end.
    // That modifier only compiles because SettingStepperRow runs the label slot in a scope that
    // provides weight.
    SettingStepperRow(
        value = pauseMs,
        onValueChange = onSecondsChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        // Unit shown next to the stepper value
        valueSuffix = {
            Text(
                text = stringResource(Res.string.label_settings_tts_pause_between_units_seconds),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.ancillaryText,
            )
        },
    )
}

/**
 * Has the same shape as the pause stepper, but there is no valueSuffix slot. The chapter count
 * appears as a bare number, so the label the caller passes is the only thing that tells the user
 * what the number counts.
 */
@Composable
private fun TtsAutoOffChaptersStepper(chapters: Int, label: AnnotatedString, onChaptersChange: (Int) -> Unit) {
    // Only foreground is used here, for the label text. The row has no suffix, so ancillaryText is
    // never needed.
    val colors = workspaceColors()
    // Nothing in this function rejects zero or negative counts. Whatever value SettingStepperRow
    // emits is handed straight to onChaptersChange, so any lower or upper bound must come from the
    // stepper or from the caller's event handling. For example, with chapters = 3, a step up that
    // the stepper reports as 4 reaches the caller as 4, and the row shows 4 only after the caller
    // passes 4 back in.
    SettingStepperRow(
        value = chapters,
        onValueChange = onChaptersChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

/**
 * Apart from parameter names, this is identical to the chapters stepper: a weighted bodyLarge
 * label in foreground color and no suffix. The three steppers in this file build their labels the
 * same way. If one label's style or weight changes, the other two need the same change to keep the
 * rows looking alike.
 */
@Composable
private fun TtsAutoOffMinutesStepper(minutes: Int, label: AnnotatedString, onMinutesChange: (Int) -> Unit) {
    // Read per composition, like the other steppers. Only the label's foreground color comes from
    // it.
    val colors = workspaceColors()
    // minutes is passed through unchanged, and onMinutesChange gets each value the stepper reports
    // without any rounding or bounds applied here. The displayed number only moves once the caller
    // supplies the new minutes on recomposition.
    SettingStepperRow(
        value = minutes,
        onValueChange = onMinutesChange,
        label = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
    )
}

/**
 * Settings entry for which buttons the balloon toolbar shows. Each row reads its selected state
 * from profilePrefs, not from local state, so a row changes only after onEvent updates the prefs
 * and the screen recomposes.
 */
@Composable
fun SettingsBalloonShowControlButtonsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // This entry reads its colors from interfaceStyleColors(), while the steppers above use
    // workspaceColors(). Here the colors serve only the ancillary note at the bottom. The rows
    // inside the group get their appearance from SettingsChoiceRow itself.
    val colors = interfaceStyleColors()
    // Stacks the labeled group and the note vertically from the top, aligned to the start edge,
    // and the full width lets the note's padding line up with the group. Because the note follows
    // the group inside this Column, it always sits below every row, whatever number of rows the
    // group holds.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the group label goes through highlightedLabel. The option titles are shown as plain
        // strings.
        SettingsLabeledRadioGroup(
            label = entryContext.highlightedLabel(stringResource(Res.string.settings_label_balloon_control_buttons)),
        ) {
            // NONE and ALL are presets applied through applyTo. All the other rows flip a single
            // flag, so this group is not a true radio group and several rows can be selected at
            // once.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_none),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.none,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        balloonControlButtons = SettingsBalloonShowControlButtonsChoice.NONE.applyTo(selected)
                    })
                },
            )
            // Applied the same way as NONE. Its selected state comes from the all flag, not from
            // checking every other row.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_all),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.all,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        balloonControlButtons = SettingsBalloonShowControlButtonsChoice.ALL.applyTo(selected)
                    })
                },
            )
            // Each toggle row inverts only its own flag and keeps the rest. Tapping a row twice
            // brings the flags back to where they were.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_add_share),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.addShare,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(addShare = !addShare)
                    })
                },
            )
            // Follows the same pattern as the share row. A worked case: if the flags are addShare
            // = true and switchTranslations = false, tapping here yields a copy with
            // switchTranslations = true while addShare stays true. The none and all fields are not
            // named in the copy call, so they keep their values, and the NONE and ALL rows keep
            // whatever selected state they showed before.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_switch_translations),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.switchTranslations,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(switchTranslations = !switchTranslations)
                    })
                },
            )
            // The row calls onEvent with whatever
            // WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value returns. That call
            // receives both onEvent and the update lambda. Inside the lambda, notes on the right
            // of the assignment is read from the lambda's receiver, so the new value is the
            // inverse of the receiver's current notes flag. The notes value in the selected line
            // above does not feed into it.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_notes),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.notes,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(notes = !notes)
                    })
                },
            )
            // The colored highlight control and the palette highlight control below are separate
            // flags. Each row inverts only its own, so both can be on, both off, or one of each.
            // Nothing in this group makes them exclude each other.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_highlight_control_colored),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.highlightControlColored,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(highlightControlColored = !highlightControlColored)
                    })
                },
            )
            // The palette counterpart of the colored highlight row. Tapping it leaves
            // highlightControlColored as it was. With highlightControlColored = true and
            // highlightControlPalette = false, one tap here turns both on.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_highlight_control_palette),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.highlightControlPalette,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(highlightControlPalette = !highlightControlPalette)
                    })
                },
            )
            // The selected state is read straight from the dictionaries field in the prefs. After
            // a tap, the row shows the new state only once onEvent has caused the prefs to change
            // and this entry recomposes with them.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_dictionaries),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.dictionaries,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(dictionaries = !dictionaries)
                    })
                },
            )
            // In copy(copy = !copy), the argument name is the copy flag and !copy reads the
            // receiver's property. The outer call is still the data-class copy.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_copy),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.copy,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(copy = !copy)
                    })
                },
            )
            // This is the last row, and the order of the rows in this block is their order on
            // screen. Adding a flag means adding a row here with its own selected field and its
            // own copy(...) inversion, in the same pattern as the rows above.
            SettingsChoiceRow(
                optionTitle = stringResource(Res.string.cb_balloon_show_toolbar_select),
                selected = profilePrefs.readingPresentationProfile.tapTargetPresentation.balloonControlButtons.select,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.SetBalloonShowControlButtons.value(onEvent) { selected ->
                        copy(select = !select)
                    })
                },
            )
        }
        // This text sits outside the group, so it shows once below all the rows. It uses the
        // dialog's horizontal padding to line up with the group.
        Text(
            text = stringResource(Res.string.settings_balloon_control_buttons_ancillary),
            style = MaterialTheme.typography.bodySmall,
            color = colors.ancillaryText,
            modifier = Modifier.padding(
                start = dialogHorizontalPadding(),
                top = UiDimensions.spaceSm,
                end = dialogHorizontalPadding(),
            ),
        )
    }
}

/**
 * Shows how remark editing starts as a two-option group, driven by the single flag
 * profilePrefs.bible.remarkEditing.shouldBeActivatedViaShowingKeyboard. There is no wrapping
 * Column or ancillary note, so the layout comes entirely from SettingsLabeledRadioGroup. Traced:
 * with the flag true, the keyboard option shows checked. Tapping the long-tap option sends
 * SetRemarkEditingShouldBeActivatedViaShowingKeyboard(false). The check mark moves only after the
 * prefs passed in carry false and this entry recomposes. Both radios pass a plain Modifier, so
 * their width and padding come from SettingsButtonRadio.
 */
@Composable
fun SettingsRemarkEditingTriggerContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Only the group label is highlighted for search; the option labels are plain strings.
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_remark_editing)),
    ) {
        // Selecting an option sends a fixed value rather than a toggle, so tapping the option that
        // is already checked just resends the current value.
        SettingsButtonRadio(
            checked = profilePrefs.bible.remarkEditing.shouldBeActivatedViaShowingKeyboard,
            label = stringResource(Res.string.workspace_settings_remark_editing_via_showing_keyboard),
            onChecked = {
                onEvent(WorkspaceSettingsUiEvent.SetRemarkEditingShouldBeActivatedViaShowingKeyboard(true))
            },
            modifier = Modifier,
        )
        // Both radios read the same flag, and this one inverts it, so exactly one of the pair is
        // always shown checked. A third option would need a preference that is not a boolean.
        SettingsButtonRadio(
            checked = !profilePrefs.bible.remarkEditing.shouldBeActivatedViaShowingKeyboard,
            label = stringResource(Res.string.workspace_settings_remark_editing_via_long_tap_on_remark_indicator),
            onChecked = {
                onEvent(WorkspaceSettingsUiEvent.SetRemarkEditingShouldBeActivatedViaShowingKeyboard(false))
            },
            modifier = Modifier,
        )
    }
}

