/*
 * Builds the rows of a workspace settings screen with Compose: switches, radio groups, dropdown
 * combo boxes and number steppers for workspace, Bible interaction, balloon, dictionary,
 * versification, book order, remark editing, text-to-speech and screen-off preferences. Most rows
 * read one value from ProfilePrefs or WorkspaceSettingsState, pass their label through
 * SettingsEntryContext.highlightedLabel, and report a change only by calling onEvent with a
 * WorkspaceSettingsUiEvent. No preference is written here, so a new value appears only once the
 * caller recomposes with updated prefs. Private building blocks below share the layout: a labeled
 * radio group, dropdown rows for word and swipe actions, a screen-quarter action cell, and
 * steppers that clamp the incoming value before showing it and clamp each step before emitting it.
 * Enum-to-label mappers and one-line event helpers sit at the end.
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
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionOpenTarget
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.shared.generated.resources.check_box_confirm_app_exit
import ua.fenvovan.mp.shared.generated.resources.check_box_navigation_verse_selection
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_cross_references_in_navigation_history
import ua.fenvovan.mp.shared.generated.resources.check_box_show_last_item_in_navigation_history_ancillary
import ua.fenvovan.mp.shared.generated.resources.label_bible_position_selection
import ua.fenvovan.mp.shared.generated.resources.action_bible_position_keyboard_entry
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

// Settings rows for national digits, gesture recognition, long-touch selection and
// pinch-to-scale content, plus a word-actions wrapper around the gesture row. Each row reads
// one interaction flag from the profile and routes toggles back through the event callback.

// This part of the settings entry content file holds the helpers for the
// language, digit, gesture, tap, word action and screen quarter settings rows:
// the composable row builders and the callbacks that forward each change as an event.

private const val SMOOTH_SCROLL_DURATION_MIN_MS = 0

/**
 * Upper bound of the smooth scroll duration in milliseconds. It is the same 2000 ms that
 * SmoothScrollDurationStepper clamps to, where its plus button turns off.
 */
private const val SMOOTH_SCROLL_DURATION_MAX_MS = 2_000

/**
 * Step of the smooth scroll duration in milliseconds. It matches the 50 ms that
 * SmoothScrollDurationStepper snaps to and adds or subtracts per tap.
 */
private const val SMOOTH_SCROLL_DURATION_STEP_MS = 50

/**
 * Longest pause between spoken units, in whole seconds. TtsPauseBetweenUnitsStepper keeps its
 * seconds within 0..60, and 60 seconds is 60000 ms once converted back.
 */
private const val TTS_PAUSE_BETWEEN_UNITS_MAX_SECONDS = 60

/**
 * Highest chapter count for the text-to-speech auto-off. TtsAutoOffChaptersStepper keeps the count
 * within 1..99.
 */
private const val TTS_AUTO_OFF_MAX_CHAPTERS = 99

/**
 * Highest minute count for the text-to-speech auto-off. TtsAutoOffMinutesStepper keeps the count
 * within 1..600, which is ten hours.
 */
private const val TTS_AUTO_OFF_MAX_MINUTES = 600

/**
 * Pitch step size. TtsPitchStepper moves by the same 0.1 within 0.5..2.0, so there are fifteen
 * steps from the lowest pitch to the highest.
 */
private const val TTS_PITCH_STEP = 0.1f

/**
 * Two decimals for the speech rate, because the rate moves in 0.05 steps and a value such as 1.05
 * needs the second digit to differ from its neighbours 1.00 and 1.10.
 */
private const val TTS_RATE_DISPLAY_DECIMAL_PLACES = 2

/**
 * One decimal for the pitch, enough for its 0.1 steps: 1.1 is shown as "1.1".
 */
private const val TTS_PITCH_DISPLAY_DECIMAL_PLACES = 1

/**
 * Gap between a group's label and its first radio row. It is shared by SettingsLabeledRadioGroup,
 * the versification radios and the book-order fallback radios, so changing it moves all three.
 */
private val SettingsRadioGroupTopSpacing = UiDimensions.spaceLg

/**
 * Puts a bodyLarge label over a column of radio rows that the caller supplies as content. The
 * inner column carries selectableGroup, so accessibility services treat the rows as one group of
 * exclusive choices. Which row is marked selected is decided entirely inside content.
 */
@Composable
private fun SettingsLabeledRadioGroup(
    label: AnnotatedString,
    modifier: Modifier = Modifier,
    indentRadios: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Colors are read once here and used only for the label text; the radio rows inside content
    // pick their own colors.
    val colors = interfaceStyleColors()
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.foreground,
        )
        // The inner column gets the shared top spacing and optional indent before selectableGroup,
        // so the group's semantics cover exactly the supplied rows.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = SettingsRadioGroupTopSpacing)
                    .then(
                        if (indentRadios) {
                            // With indentation on, the radios move right by the same inset that
                            // other settings rows use to align under a switch or radio label.
                            Modifier.padding(start = UiDimensions.settingsBinaryControlLabelInset)
                        } else {
                            // A bare Modifier adds nothing, so then() leaves the chain unchanged
                            // when indentRadios is false.
                            Modifier
                        },
                    )
                    .selectableGroup(),
        ) {
            // Content runs inside the grouped column, so any radio rows it emits become members of
            // this selectable group.
            content()
        }
    }
}

/**
 * Switch for the workspace menu-tab flag. A toggle goes through onShowMenuTabChecked, which sends
 * ShowMenuTabChanged with the new checked value, and the row shows its subtitle resource as an
 * explanation under the label.
 */
@Composable
fun SettingsShowMenuTabContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Read once per composition; the switch shows the new value only after the caller passes
    // updated prefs.
    val showMenuTab = profilePrefs.workspace.showMenuTab
    SettingsSwitchRow(
        checked = showMenuTab,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_show_menu_tab)),
        onCheckedChange = { checked -> onShowMenuTabChecked(onEvent, checked) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        explanation = stringResource(Res.string.check_box_show_menu_tab_subtitle),
    )
}

/**
 * Switch bound to workspace.showMaximizedBibleNormalizationButton, labeled with the
 * exit-full-screen resources. The lambda is remembered on onEvent, so SettingsSwitchRow keeps the
 * same instance until the event sink changes.
 */
@Composable
internal fun SettingsShowMaximizedBibleNormalizationButtonContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()

    SettingsSwitchRow(
        checked = profilePrefs.workspace.showMaximizedBibleNormalizationButton,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_exit_full_screen_button)),
        onCheckedChange = remember(onEvent) { { newValue: Boolean -> onEvent(WorkspaceSettingsUiEvent.ShowMaximizedBibleNormalizationButtonChanged(newValue)) } },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        explanation = stringResource(Res.string.check_box_show_exit_full_screen_button_subtitle),
    )
}

/**
 * Switch for workspace.showWindowResizeGrips, without an explanation line. Each toggle sends
 * ShowWindowResizeGripsChanged with the new value.
 */
@Composable
internal fun SettingsShowWindowResizeGripsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.workspace.showWindowResizeGrips,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_show_window_resize_grips)),
        onCheckedChange = remember(onEvent) { { newValue: Boolean -> onEvent(WorkspaceSettingsUiEvent.ShowWindowResizeGripsChanged(newValue)) } },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Switch bound to the interaction flag for taking the module into account in navigation history.
 * Toggling sends TakingIntoAccountModuleInNavigationHistoryChanged.
 */
@Composable
internal fun SettingsModuleInNavigationHistoryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.takingIntoAccountModuleInNavigationHistory,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_take_module_into_account_in_navigation_history)),
        onCheckedChange = remember(onEvent) { { newValue: Boolean -> onEvent(WorkspaceSettingsUiEvent.TakingIntoAccountModuleInNavigationHistoryChanged(newValue)) } },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Switch for readingPlace.connectedToBibleModules, reporting changes as
 * ReadingPlacesConnectedToBibleModulesChanged.
 */
@Composable
internal fun SettingsReadingPlacesConnectedToBibleModulesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.readingPlace.connectedToBibleModules,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_reading_places_connected_to_bible_modules)),
        onCheckedChange = remember(onEvent) { { newValue: Boolean -> onEvent(WorkspaceSettingsUiEvent.ReadingPlacesConnectedToBibleModulesChanged(newValue)) } },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Uses the shared navigation-history switch so it gets the same explanation text as the
 * cross-references row; only the stored flag, title and event differ.
 */
@Composable
internal fun SettingsLastStrongUsageInNavigationHistoryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsNavigationHistoryLastItemCheckbox(
        checked = profilePrefs.bible.interaction.showLastStrongUsageInNavigationHistory,
        title = stringResource(Res.string.check_box_show_last_strong_usage_in_navigation_history),
        entryContext = entryContext,
        onCheckedChange = remember(onEvent) { { newValue: Boolean -> onEvent(WorkspaceSettingsUiEvent.ShowLastStrongUsageInNavigationHistoryChanged(newValue)) } },
    )
}

/**
 * Second user of SettingsNavigationHistoryLastItemCheckbox, bound to the last cross-references
 * flag and its own change event.
 */
@Composable
fun SettingsLastCrossReferencesInNavigationHistoryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    SettingsNavigationHistoryLastItemCheckbox(
        checked = profilePrefs.bible.interaction.showLastCrossReferencesInNavigationHistory,
        title = stringResource(Res.string.check_box_show_last_cross_references_in_navigation_history),
        entryContext = entryContext,
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(WorkspaceSettingsUiEvent.ShowLastCrossReferencesInNavigationHistoryChanged(checked))
            }
        }
    )
}

/**
 * Shared body of both "last item in navigation history" switches. Callers supply the flag, title
 * and callback, and this helper fixes the padding and the common explanation resource, so both
 * rows read the same below their titles.
 */
@Composable
private fun SettingsNavigationHistoryLastItemCheckbox(
    checked: Boolean,
    title: String,
    entryContext: SettingsEntryContext,
    onCheckedChange: (Boolean) -> Unit
) {
    interfaceStyleColors()
    // Padding is built once and handed to the switch row, matching the horizontal dialog padding
    // used by the other rows.
    val contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
    SettingsSwitchRow(
        checked = checked,
        label = entryContext.highlightedLabel(title),
        onCheckedChange = onCheckedChange,
        contentPadding = contentPadding,
        explanation = stringResource(Res.string.check_box_show_last_item_in_navigation_history_ancillary)
    )
}

/**
 * Switch for workspace.confirmAppExit. Its lambda is remembered on onEvent and sends
 * ConfirmAppExitChanged with the checked value.
 */
@Composable
fun SettingsConfirmAppExitContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    SettingsSwitchRow(
        checked = profilePrefs.workspace.confirmAppExit,
        // A platform-specific label takes precedence over the common one when present.
        label = entryContext.highlightedLabel(
            stringResource(systemExitConfirmationLabel() ?: Res.string.check_box_confirm_app_exit)
        ),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.ConfirmAppExitChanged(checked)) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
    )
}

/**
 * Switch for the interaction flag that controls suggesting verse selection. A toggle emits
 * SuggestingVerseSelectionChanged.
 */
@Composable
fun SettingsSuggestingVerseSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.suggestingVerseSelection,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_navigation_verse_selection)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.SuggestingVerseSelectionChanged(checked)) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
    )
}

/**
 * Radio group for the Bible position button. Clicking any row emits
 * BiblePositionButtonActionChanged with that row's action, even when the row is already selected.
 */
@Composable
fun SettingsBiblePositionSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // Stored action compared against each enum entry below; only the equal entry is drawn as
    // selected.
    val selected = profilePrefs.bible.position.buttonAction
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_bible_position_selection))
    ) {
        // One row per BiblePositionButtonAction entry, in declaration order, labeled with what a
        // tap opens and, below it, what a long touch opens (as the position button's tip reads).
        // Exactly one row is marked selected, the one equal to the stored action.
        val targetText = { target: BiblePositionOpenTarget ->
            if (target == BiblePositionOpenTarget.SELECTION) Res.string.label_bible_position_selection else Res.string.action_bible_position_keyboard_entry
        }
        // The label joins the tap line and the long-touch line with a newline. When
        // actionForLongPress() is null, targetText is skipped and null goes to longTouchTipText;
        // if that also yields null, listOfNotNull drops it and the label is the tap line alone.
        BiblePositionButtonAction.entries.forEach { action ->
            SettingsRadioRow(
                selected = action == selected,
                label = listOfNotNull(
                    stringResource(targetText(action.actionForTap())),
                    longTouchTipText(action.actionForLongPress()?.let(targetText)),
                ).joinToString("\n"),
                onClick = { onEvent(WorkspaceSettingsUiEvent.BiblePositionButtonActionChanged(action)) }
            )
        }
    }
}

// Interface language section: a radio row for the system language, a radio row for a
// particular language and a combo box that is enabled only when a particular language is chosen.
@Composable
internal fun SettingsInterfaceLanguageContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Trimming plus takeIf turns null, "" and whitespace-only values into null, so a blank stored
    // code counts as following the system language. For example " de " becomes "de" and selects
    // the particular-language radio.
    val localizationLanguage = state.profilePrefs.localizationLanguage?.trim()?.takeIf(String::isNotEmpty)
    // This flag drives both radios and whether the combo box is enabled, so the three controls
    // never disagree.
    val particularSelected = localizationLanguage != null
    // Options offered by the combo box; the list may be empty, which the null-tolerant lookups
    // below allow for.
    val availableInterfaceLanguages = state.availableUiLanguages
    // Code in effect: the stored one, or the system's effective code when none is stored. The
    // particular-language radio sends this code, so switching to it keeps the language that is
    // already showing.
    val interfaceLanguageCode = localizationLanguage ?: state.effectiveSystemUiLanguageCode
    // Case-insensitive match, so a stored "DE" finds an option coded "de". Without a match the
    // first option is used, and with an empty list the result is null.
    val selectedInterfaceLanguage = availableInterfaceLanguages.firstOrNull { option ->
        option.code.equals(interfaceLanguageCode, ignoreCase = true)
    } ?: availableInterfaceLanguages.firstOrNull()
    // Colors for the section title and the particular-language label.
    val colors = interfaceStyleColors()
    // selectableGroup on the outer column groups both radio rows for accessibility; the title and
    // combo box sit in the same column, spaced by spaceMd.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Section title, highlighted through the entry context like the other labels.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.settings_interface_language)),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        // System-language radio. Clicking it sends null as the language, which clears the stored
        // code and yields particularSelected false on the next composition.
        SettingsRadioRow(
            selected = !particularSelected,
            onClick = {
                onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected(null))
            },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            label = {
                Text(
                    text = entryContext.highlightedLabel(stringResource(Res.string.settings_interface_system_language)),
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
        )
        // Particular-language radio. It sends interfaceLanguageCode, which is the system code when
        // nothing is stored yet.
        SettingsRadioRow(
            selected = particularSelected,
            onClick = {
                onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected(interfaceLanguageCode))
            },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            label = {
                Text(
                    text = entryContext.highlightedLabel(stringResource(Res.string.settings_interface_particular_language)),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
        )
        // Stays visible while disabled, so the user still sees which language is in effect. A pick
        // sends the option's code directly; with no match selectedText falls back to an empty
        // string through orEmpty.
        InterfaceComboBox(
            options = availableInterfaceLanguages,
            selectedOption = selectedInterfaceLanguage,
            onOptionSelected = { option ->
                onEvent(WorkspaceSettingsUiEvent.LocalizationLanguageSelected(option.code))
            },
            optionLabel = { it.displayName },
            label = AnnotatedString(stringResource(Res.string.settings_select_interface_language)),
            enabled = particularSelected,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(start = UiDimensions.settingsBinaryControlLabelInset),
            selectedText = selectedInterfaceLanguage?.displayName.orEmpty(),
        )
    }
}

/**
 * Switch for the national-digits flag with an explanation line. Each toggle sends
 * UsingNationalDigitsChanged with the enabled value, through a lambda remembered on onEvent.
 */
@Composable
internal fun SettingsUseNationalDigitsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Source key: check_box_use_national_digits.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.usingNationalDigits,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_use_national_digits)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(
                    WorkspaceSettingsUiEvent.UsingNationalDigitsChanged(
                        enabled = checked,
                    ),
                )
            }
        },
        contentPadding = PaddingValues(
            horizontal = dialogHorizontalPadding(),
        ),
        explanation = stringResource(Res.string.check_box_use_national_digits_ancillary),
    )
}

/**
 * Switch for the gesture-recognition flag. contentPadding defaults to horizontal dialog padding;
 * the word-actions wrapper overrides it to add space above.
 */
@Composable
internal fun SettingsRecognizeGesturesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    contentPadding: PaddingValues =
        PaddingValues(horizontal = dialogHorizontalPadding()),
) {
    // Source key: check_box_use_gestures.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.recognizeGestures,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_use_gestures)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(
                    WorkspaceSettingsUiEvent.RecognizeGesturesChanged(
                        enabled = checked,
                    ),
                )
            }
        },
        contentPadding = contentPadding,
    )
}

/**
 * Switch for whether a long touch starts selection, with its explanation line. A toggle emits
 * LongTouchStartsSelectionChanged.
 */
@Composable
internal fun SettingsLongTouchStartsSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Source key: check_box_long_touch_starts_selection.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.longTouchStartsSelection,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_long_touch_starts_selection)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(
                    WorkspaceSettingsUiEvent.LongTouchStartsSelectionChanged(
                        enabled = checked,
                    ),
                )
            }
        },
        contentPadding = PaddingValues(
            horizontal = dialogHorizontalPadding(),
        ),
        explanation = stringResource(Res.string.check_box_long_touch_starts_selection_ancillary),
    )
}

/**
 * The gesture switch placed in the word-actions section. It differs from
 * SettingsRecognizeGesturesContent only by the spaceXl top padding, so the stored flag and event
 * stay shared.
 */
@Composable
internal fun SettingsRecognizeGesturesWordActionsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsRecognizeGesturesContent(
        profilePrefs = profilePrefs,
        entryContext = entryContext,
        onEvent = onEvent,
        contentPadding = PaddingValues(
            start = dialogHorizontalPadding(),
            top = UiDimensions.spaceXl,
            end = dialogHorizontalPadding(),
        ),
    )
}

/**
 * Switch for whether pinching changes content scale, with its explanation. A toggle sends
 * PinchChangesContentScaleChanged.
 */
@Composable
internal fun SettingsPinchChangesContentScaleContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Source key: check_box_pinch_changes_content_scale.
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.pinchChangesContentScale,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_pinch_changes_content_scale)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean ->
                onEvent(
                    WorkspaceSettingsUiEvent.PinchChangesContentScaleChanged(
                        enabled = checked,
                    ),
                )
            }
        },
        contentPadding = PaddingValues(
            horizontal = dialogHorizontalPadding(),
        ),
        explanation = stringResource(Res.string.check_box_pinch_changes_content_scale_ancillary),
    )
}

/**
 * Dropdown for a horizontal swipe action that reads no prefs itself. The caller passes the label
 * resource, current action, enabled state and callback, so one composable serves any swipe
 * setting.
 */
@Composable
fun SettingsHorizontalSwipeActionContent(
    entryContext: SettingsEntryContext,
    label: StringResource,
    selectedAction: HorizontalSwipeAction,
    enabled: Boolean,
    onActionSelected: (HorizontalSwipeAction) -> Unit,
) {
    // The label resource is resolved and highlighted here before the shared dropdown row draws it.
    HorizontalSwipeActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(label)),
        selectedAction = selectedAction,
        enabled = enabled,
        onActionSelected = onActionSelected,
    )
}

/**
 * Radio group that chooses between single-tap and double-tap activation of hyperlinks or words.
 */
@Composable
fun SettingsBibleWindowTapActionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The whole tap-action value is read so the radios can keep its other fields intact when they
    // change only the single-tap part.
    val tapAction = profilePrefs.bible.interaction.bibleWindowTapAction
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(
            stringResource(Res.string.label_activate_hyperlink_or_word_by),
        ),
    ) {
        // Both radios are emitted inside the labeled group, so they share its indent and
        // selectable-group semantics.
        SettingsBibleWindowTapActionContentLambda(tapAction, onEvent)
    }
}

/**
 * Switch for looking up tapped words in ancillary windows. A toggle goes through
 * SettingsLookupTappedAncillaryWordsChanged.
 */
@Composable
fun SettingsLookupTappedAncillaryWordsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
        label = entryContext.highlightedLabel(
            stringResource(Res.string.check_box_lookup_tapped_ancillary_window_words),
        ),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> SettingsLookupTappedAncillaryWordsChanged(onEvent, checked) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Switch for scrolling the Bible window by tap, followed by the screen-quarter grid it controls.
 * The switch state comes from the shared tap-action value rather than from a separate flag.
 */
@Composable
fun SettingsBibleScrollByTapAndQuartersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The same BibleWindowTapAction that holds the single-tap setting also carries the
    // scroll-by-tap setting.
    val tapAction = profilePrefs.bible.interaction.bibleWindowTapAction
    // Derived flag that both checks the switch and enables the quarter grid below.
    val checked = tapAction.scrollsBibleWindowByTap()

    // The lambda is remembered on tapAction as well as onEvent. Without that key it would keep the
    // first tapAction it captured, and withScrollBibleWindowByTap would rebuild from a stale value
    // and undo other tap-action changes made since.
    SettingsSwitchRow(
        checked = checked,
        label = entryContext.highlightedLabel(
            stringResource(Res.string.check_box_scroll_bible_window_by_tap),
        ),
        onCheckedChange = remember(onEvent, tapAction) {
            { isChecked: Boolean -> SettingsBibleScrollByTapChanged(onEvent, tapAction, isChecked) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
    // The grid stays visible but is disabled while tap scrolling is off, so its cells cannot open
    // their menus.
    SettingsScreenQuartersTapContent(profilePrefs, entryContext, onEvent, enabled = checked)
}

/**
 * Dropdown for the action taken when a word is activated as a hyperlink. It passes no enabled
 * flag, so the row stays enabled.
 */
@Composable
fun SettingsWordActionHyperlinkContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Every change goes through SettingsWordActionHyperlinkChanged, which wraps the action in
    // BibleWordActionHyperlinkChanged.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_activate_as_hyperlink)),
        selectedAction = settings.hyperlink,
        onActionSelected = remember(onEvent) {
            { action: BibleWordAction -> SettingsWordActionHyperlinkChanged(onEvent, action) }
        },
    )
}

/** Switch control for enabling special repeated-word tap actions. */
@Composable
internal fun SettingsRepeatedWordTapContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Remembered on onEvent so the switch row gets the same callback instance on each
    // recomposition while the event sink is unchanged.
    val onToggle = remember(onEvent) {
        { checked: Boolean -> SettingsRepeatedWordTapChanged(onEvent, checked) }
    }
    // Checked state comes from BibleWordActionSettings, which the caller passes in, not from
    // ProfilePrefs directly.
    SettingsSwitchRow(
        checked = settings.repeatedWordTapHavingSpecialAction,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_repeated_word_tap_having_special_action)),
        onCheckedChange = onToggle,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/** Dropdown control for selecting the action of a hyperlink extra tap. */
@Composable
internal fun SettingsWordActionHyperlinkExtraTapContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Stable callback forwarding to BibleWordActionHyperlinkExtraTapChanged.
    val onActionSelected = remember(onEvent) {
        { action: BibleWordAction -> SettingsWordActionHyperlinkExtraTapChanged(onEvent, action) }
    }
    // Always enabled, because the default enabled of the dropdown row is kept.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_activate_as_hyperlink_with_extra_tap)),
        selectedAction = settings.hyperlinkExtraTap,
        onActionSelected = onActionSelected,
    )
}

/** Dropdown control for selecting a horizontal-rub action. */
@Composable
internal fun SettingsWordActionHorizontalRubContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    enabled: Boolean = true,
) {
    // The enabled parameter is not a remember key here because BibleWordActionDropdownRow applies
    // the enabled guard itself.
    val onActionSelected = remember(onEvent) {
        { action: BibleWordAction -> SettingsWordActionHorizontalRubChanged(onEvent, action) }
    }
    // When enabled is false the label dims and both the combo box and the row's own guard ignore
    // picks.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_rub_horizontally)),
        selectedAction = settings.horizontalRub,
        onActionSelected = onActionSelected,
        enabled = enabled,
    )
}

/** Dropdown control for selecting a circling-gesture action. */
@Composable
internal fun SettingsWordActionCirclingContent(
    settings: BibleWordActionSettings,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    enabled: Boolean = true,
) {
    // Stable callback forwarding to BibleWordActionCirclingChanged.
    val onActionSelected = remember(onEvent) {
        { action: BibleWordAction -> SettingsWordActionCirclingChanged(onEvent, action) }
    }
    // Same dropdown as the horizontal-rub row, bound to settings.circling.
    BibleWordActionDropdownRow(
        label = entryContext.highlightedLabel(stringResource(Res.string.label_circular_gesture)),
        selectedAction = settings.circling,
        onActionSelected = onActionSelected,
        enabled = enabled,
    )
}

/** Small note text about word actions and open windows. */
@Composable
internal fun SettingsWordActionsOpenWindowsNoteContent(
    entryContext: SettingsEntryContext,
) {
    // Shown in small ancillary-colored text, and still highlighted, so search matches inside the
    // note can be marked.
    Text(
        text = entryContext.highlightedLabel(
            stringResource(Res.string.settings_word_actions_open_windows_note),
        ),
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors().ancillaryText,
    )
}

// Lays out the four screen-quarter tap action cells as a 2x2 grid under a highlighted label.
@Composable
internal fun SettingsScreenQuartersTapContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    enabled: Boolean = true,
) {
    // Colors serve the label, the grid border and the grid background.
    val colors = interfaceStyleColors()
    // Holds four separate actions, one per quarter, read as leftTop, rightTop, leftBottom and
    // rightBottom below.
    val tapActions = profilePrefs.bible.interaction.screenQuartersTapActions

    // The label uses the ancillary color while the grid is disabled, matching the disabled cells.
    Text(
        text = entryContext.highlightedLabel(stringResource(Res.string.label_scroll_by_screen_quarters_tap)),
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        color = if (enabled) colors.foreground else colors.ancillaryText,
        style = MaterialTheme.typography.bodyLarge,
    )

    // The grid container: padded like other rows, then bordered with a 1 dp separator line, with 1
    // dp gaps between its two rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = UiDimensions.spaceSm)
            .padding(horizontal = dialogHorizontalPadding())
                .border(
                width = 1.dp,
                color = colors.separator,
            )
                .background(colors.background),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Top row. Each cell takes weight 1f, so the two cells split the width evenly apart from
        // the 1 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each cell's callback tags the chosen action with its quarter, so one event type
            // serves all four cells.
            ScreenQuarterActionCell(
                action = tapActions.leftTop,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.LEFT_TOP, it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
            // Right-top cell, reported with ScreenQuarter.RIGHT_TOP.
            ScreenQuarterActionCell(
                action = tapActions.rightTop,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.RIGHT_TOP, it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
        }
        // Bottom row, built the same way as the top row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left-bottom cell, reported with ScreenQuarter.LEFT_BOTTOM.
            ScreenQuarterActionCell(
                action = tapActions.leftBottom,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.LEFT_BOTTOM, it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
            // Right-bottom cell, reported with ScreenQuarter.RIGHT_BOTTOM.
            ScreenQuarterActionCell(
                action = tapActions.rightBottom,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.RIGHT_BOTTOM, it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
        }
    }
}

/**
 * Stepper for the smooth scroll duration. It takes no entry context, so its label is plain text
 * and not highlighted.
 */
@Composable
internal fun SettingsSmoothScrollDurationContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The stored value goes in raw; the stepper clamps and snaps it and emits the stepped value in
    // milliseconds.
    SmoothScrollDurationStepper(
        valueMs = profilePrefs.bible.interaction.smoothScrollDurationMs,
        onValueChange = { onEvent(WorkspaceSettingsUiEvent.SmoothScrollDurationMsChanged(it)) },
    )
}

/**
 * Speech-rate stepper with a highlighted label. It emits TtsRateChanged with the stepped float.
 */
@Composable
internal fun SettingsTtsRateContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Rate clamping and formatting happen inside TtsRateStepper, not here.
    TtsRateStepper(
        rate = profilePrefs.tts.rate,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_rate)),
        onRateChange = { onEvent(WorkspaceSettingsUiEvent.TtsRateChanged(it)) },
    )
}

/**
 * Pitch stepper for Bible text. It shares TtsPitchStepper with the ancillary pitch but reads
 * biblePitch and sends its own event.
 */
@Composable
internal fun SettingsTtsBiblePitchContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Stepped values arrive already clamped to 0.5..2.0.
    TtsPitchStepper(
        pitch = profilePrefs.tts.biblePitch,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_bible_pitch)),
        onPitchChange = { onEvent(WorkspaceSettingsUiEvent.TtsBiblePitchChanged(it)) },
    )
}

/**
 * Pitch stepper for ancillary text, bound to tts.ancillaryPitch and TtsAncillaryPitchChanged.
 */
@Composable
internal fun SettingsTtsAncillaryPitchContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    TtsPitchStepper(
        pitch = profilePrefs.tts.ancillaryPitch,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_ancillary_pitch)),
        onPitchChange = { onEvent(WorkspaceSettingsUiEvent.TtsAncillaryPitchChanged(it)) },
    )
}

/**
 * Pause stepper that works in whole seconds while the pref is stored in milliseconds.
 */
@Composable
internal fun SettingsTtsPauseBetweenUnitsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The stepper reports seconds and this lambda multiplies by 1000 before sending, so choosing 3
    // sends 3000. The event name says seconds, but the value it carries is milliseconds.
    TtsPauseBetweenUnitsStepper(
        pauseMs = profilePrefs.tts.pauseBetweenUnitsMs,
        label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_pause_between_units)),
        onSecondsChange = { sec -> onEvent(WorkspaceSettingsUiEvent.TtsPauseBetweenUnitsSecondsChanged(sec * 1_000)) },
    )
}

/**
 * Switch for letting spoken phrases run across verse boundaries. It has zero vertical padding and
 * no explanation line, and sends TtsPhrasesAcrossVersesChanged.
 */
@Composable
fun SettingsTtsPhrasesAcrossVersesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // This lambda is not remembered, so the switch row receives a new instance on each
    // recomposition.
    SettingsSwitchRow(
        checked = profilePrefs.tts.phrasesAcrossVerses,
        onCheckedChange = {
            onEvent(
                WorkspaceSettingsUiEvent.TtsPhrasesAcrossVersesChanged(
                    enabled = it
                )
            )
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_settings_tts_phrases_across_verses)),
    )
}

/**
 * Switch for the commentary-links flag of text-to-speech, built like the phrases-across-verses
 * row.
 */
@Composable
fun SettingsTtsCommentaryHyperlinksContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // Sends TtsCommentaryLinksChanged with the new checked value.
    SettingsSwitchRow(
        checked = profilePrefs.tts.commentaryLinks,
        onCheckedChange = {
            onEvent(
                WorkspaceSettingsUiEvent.TtsCommentaryLinksChanged(
                    enabled = it
                )
            )
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_settings_tts_commentary_hyperlinks)),
    )
}

// Text-to-speech auto-off section: an intro, then a switch and a stepper each for the
// chapter-based and the time-based auto-off.
@Composable
fun SettingsTtsAutoOffContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) {
    // Colors for the intro text and both switch labels.
    val colors = interfaceStyleColors()
    // All four auto-off controls read from this one TTS prefs object.
    val tts = profilePrefs.tts
    // spaceXs keeps the intro, switches and steppers close together as one section.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
    ) {
        // The intro is small ancillary text, yet still highlighted so search matches in it show.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_intro)),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall
        )
        // Switch for the chapter-count auto-off that is always applied, labeled through the
        // trailing content lambda instead of a label argument.
        SettingsSwitchRow(
            checked = tts.autoOffNumChaptersAlways,
            onCheckedChange = remember(onEvent) {
                { checked: Boolean ->
                    onEvent(WorkspaceSettingsUiEvent.TtsAutoOffNumChaptersAlwaysChanged(checked))
                }
            },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
        ) {
            // This Text is the switch row's content slot; it gets the foreground color but not the
            // bodyLarge style other labels set.
            Text(
                text = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_chapters_always)),
                color = colors.foreground
            )
        }
        // Setting the chapter count also clears the "always" flag of the switch above.
        TtsAutoOffChaptersStepper(
            chapters = tts.autoOffNumChapters,
            label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_chapters)),
            onChaptersChange = remember(onEvent) {
                { chapters: Int ->
                    onEvent(WorkspaceSettingsUiEvent.TtsAutoOffNumChaptersAlwaysChanged(false))
                    // Sent after the flag event, through the same onEvent, so the handler sees the
                    // switch cleared before the new count arrives.
                    onEvent(WorkspaceSettingsUiEvent.TtsAutoOffNumChaptersChanged(chapters))
                }
            }
        )
        // Switch for the time-based auto-off. Unlike the chapter stepper, the minute stepper below
        // does not change this flag.
        SettingsSwitchRow(
            checked = tts.autoOffInMinutes,
            onCheckedChange = remember(onEvent) {
                { checked: Boolean ->
                    onEvent(WorkspaceSettingsUiEvent.TtsAutoOffInMinutesChanged(checked))
                }
            },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding())
        ) {
            Text(
                text = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_in_minutes)),
                color = colors.foreground
            )
        }
        // Emits only TtsAutoOffMinutesChanged, so changing the minutes leaves the time-based
        // switch as it was.
        TtsAutoOffMinutesStepper(
            minutes = tts.autoOffMinutes,
            label = entryContext.highlightedLabel(stringResource(Res.string.label_settings_tts_auto_off_minutes)),
            onMinutesChange = remember(onEvent) {
                { minutes: Int -> onEvent(WorkspaceSettingsUiEvent.TtsAutoOffMinutesChanged(minutes)) }
            }
        )
    }
}

@Composable
fun SettingsTtsEngineVoiceContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Colors for the section title only; the submenu rows draw themselves.
    val styleColors = interfaceStyleColors()
    // Ask for the engine and voice lists once when the entry is shown
    LaunchedEffect(Unit) {
        onEvent(WorkspaceSettingsUiEvent.TtsEngineVoiceListsRequested)
    }
    // Lists come from state, which the request event above is meant to fill. Until then they hold
    // whatever the state starts with.
    val lists = state.ttsEngineVoice

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title in titleMedium and SemiBold, so it reads as a heading above the engine and voice
        // rows.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_tts_engine_voice)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = styleColors.foreground,
        )

        // Whether each selector is shown is decided by the caller's state, not by the lists
        // themselves.
        val ttsShowEngineSelection = state.ttsShowEngineSelection
        val ttsShowVoiceSelection = state.ttsShowVoiceSelection
        // Engine and voice names are resolved from the selected ids through TtsEngineDisplay, with
        // an empty default when no match is found. Picks are sent as TtsEngineSelected or
        // TtsVoiceSelected with the chosen id.
        TtsEngineVoiceSubmenuRows(
            data = lists,
            showEngineSelection = ttsShowEngineSelection,
            showVoiceSelection = ttsShowVoiceSelection,
            engineName = TtsEngineDisplay.engineLabel(lists.selectedEngineId, lists.engines, ""),
            voiceName = TtsEngineDisplay.voiceLabel(lists.selectedVoiceId, lists.voices, ""),
            onSelectEngine = remember(onEvent) { { engineId: String -> onEvent(WorkspaceSettingsUiEvent.TtsEngineSelected(engineId)) } },
            onSelectVoice = remember(onEvent) { { voiceId: String -> onEvent(WorkspaceSettingsUiEvent.TtsVoiceSelected(voiceId)) } },
        )
    }
}

/**
 * Switch for opening footnotes in a balloon, with zero vertical padding and no explanation line.
 */
@Composable
fun SettingsBalloonFootnoteContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Toggling sends OpeningInBalloonFootnoteChanged through a lambda remembered on onEvent.
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonFootnote,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_footnotes_in_balloon)),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        onCheckedChange = remember(onEvent) { { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.OpeningInBalloonFootnoteChanged(checked)) } },
    )
}

@Composable
internal fun SettingsBalloonCommentaryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Built before the row so SettingsSwitchRow receives a stable instance.
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.OpeningInBalloonCommentaryChanged(checked)) }
    }
    // Bound to balloon.openingInBalloonCommentary; no explanation line.
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonCommentary,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_commentary_in_balloon)),
        onCheckedChange = checkedChanged,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Switch for opening dictionary topics in a balloon. The contentPadding parameter lets the
 * word-actions section reuse it with extra top space.
 */
@Composable
internal fun SettingsBalloonDictionaryContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    contentPadding: PaddingValues = PaddingValues(horizontal = dialogHorizontalPadding()),
) {
    // Stable callback sending OpeningInBalloonDictionaryTopicChanged.
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.OpeningInBalloonDictionaryTopicChanged(checked)) }
    }
    // The explanation resource is fixed here, so both placements show the same explanation line.
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonDictionaryTopic,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_word_in_balloon)),
        onCheckedChange = checkedChanged,
        contentPadding = contentPadding,
        explanation = stringResource(Res.string.check_box_open_word_in_balloon_ancillary),
    )
}

/**
 * Same dictionary-balloon switch as SettingsBalloonDictionaryContent, only with spaceXl above it
 * to match the gesture switch in the same section.
 */
@Composable
internal fun SettingsBalloonDictionaryWordActionsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsBalloonDictionaryContent(
        profilePrefs = profilePrefs,
        entryContext = entryContext,
        onEvent = onEvent,
        contentPadding = PaddingValues(
            start = dialogHorizontalPadding(),
            end = dialogHorizontalPadding(),
            top = UiDimensions.spaceXl,
        ),
    )
}

/**
 * Switch for opening Strong's number topics in a balloon, with its own explanation line.
 */
@Composable
internal fun SettingsBalloonStrongContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Stable callback sending OpeningInBalloonStrongTopicChanged.
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.OpeningInBalloonStrongTopicChanged(checked)) }
    }
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.openingInBalloonStrongTopic,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_open_strong_number_in_balloon)),
        onCheckedChange = checkedChanged,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        explanation = stringResource(Res.string.check_box_open_strong_number_in_balloon_ancillary),
    )
}

/**
 * Switch for keeping balloons within the window, with an explanation line.
 */
@Composable
internal fun SettingsBalloonLimitedToWindowContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Stable callback sending BalloonLimitedToWindowChanged.
    val checkedChanged = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.BalloonLimitedToWindowChanged(checked)) }
    }
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.limitedToWindow,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_balloon_limited_to_window)),
        onCheckedChange = checkedChanged,
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        explanation = stringResource(Res.string.check_box_balloon_limited_to_window_ancillary),
    )
}

/**
 * Whether the balloon control buttons are shown under the balloon. The switch reads the stored flag
 * and a toggle only sends ShowControlButtonsUnderBalloonChanged.
 */
@Composable
fun SettingsBalloonShowControlButtonsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
        label = entryContext.highlightedLabel(stringResource(Res.string.settings_label_balloon_control_buttons)),
        onCheckedChange = remember(onEvent) {
            { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.ShowControlButtonsUnderBalloonChanged(checked)) }
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        explanation = stringResource(Res.string.settings_balloon_control_buttons_ancillary),
    )
}

/**
 * Switch for automatically marking a selected dictionary as preferred, read from
 * profilePrefs.dictionary.
 */
@Composable
fun SettingsAutoMarkSelectedDictionaryAsPreferredContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // The lambda sends AutoMarkingSelectedDictionaryAsPreferredChanged and is rebuilt on each
    // recomposition because it is not remembered.
    SettingsSwitchRow(
        checked = profilePrefs.dictionary.autoMarkingSelectedAsPreferred,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_auto_mark_selected_dictionary_as_preferred)),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        explanation = stringResource(Res.string.check_box_auto_mark_selected_dictionary_as_preferred_ancillary),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.AutoMarkingSelectedDictionaryAsPreferredChanged(checked))
        },
    )
}

/**
 * Switch for copying a tapped word to the clipboard, reported as
 * CopyingTappedWordToClipboardChanged.
 */
@Composable
fun SettingsCopyTappedWordToClipboardContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsSwitchRow(
        checked = profilePrefs.dictionary.copyingTappedWordToClipboard,
        label = entryContext.highlightedLabel(stringResource(Res.string.check_box_show_copy_tapped_word)),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.CopyingTappedWordToClipboardChanged(checked))
        },
    )
}

/**
 * Expression-bodied wrapper over SettingsRelatedStrongNumbersCheckbox for cognate Strong's
 * numbers. It only picks the flag, title and event.
 */
@Composable
internal fun SettingsShowCognateStrongNumbersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) = SettingsRelatedStrongNumbersCheckbox(
    checked = profilePrefs.bible.strongShowing.showCognates,
    title = stringResource(Res.string.check_box_show_cognate_strong_numbers),
    entryContext = entryContext,
    onCheckedChange = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.ShowingCognateStrongNumbersChanged(checked)) }
    },
)

/**
 * Same shared switch bound to the synonym flag and ShowingSynonymousStrongNumbersChanged.
 */
@Composable
internal fun SettingsShowSynonymousStrongNumbersContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit
) = SettingsRelatedStrongNumbersCheckbox(
    checked = profilePrefs.bible.strongShowing.showSynonyms,
    title = stringResource(Res.string.check_box_show_synonymous_strong_numbers),
    entryContext = entryContext,
    onCheckedChange = remember(onEvent) {
        { checked: Boolean -> onEvent(WorkspaceSettingsUiEvent.ShowingSynonymousStrongNumbersChanged(checked)) }
    },
)

/**
 * Common body of the cognate and synonym switches, giving both the same padding and explanation
 * about related Strong's numbers.
 */
@Composable
private fun SettingsRelatedStrongNumbersCheckbox(
    checked: Boolean,
    title: String,
    entryContext: SettingsEntryContext,
    onCheckedChange: (Boolean) -> Unit
) {
    interfaceStyleColors()
    // The dialog padding is read once and used for the horizontal content padding.
    val padding = dialogHorizontalPadding()
    SettingsSwitchRow(
        checked = checked,
        label = entryContext.highlightedLabel(title),
        onCheckedChange = onCheckedChange,
        contentPadding = PaddingValues(horizontal = padding),
        explanation = stringResource(Res.string.check_box_show_related_strong_numbers_ancillary),
    )
}

/**
 * Versification section: a hint, three radio rows for the mode, and for the same-for-all mode a
 * dropdown of versification ids plus a switch. Each control sends its own event; nothing here
 * changes two settings at once.
 */
@Composable
fun SettingsVersificationContent(
    state: WorkspaceSettingsState,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Prefs come from the full state because the available versification ids live on the state,
    // not in ProfilePrefs.
    val prefs = state.profilePrefs
    // The stored mode decides which radio is selected and whether the extra controls appear.
    val mode = prefs.workspace.versificationMode
    val isSameAllMode = mode == VersificationMode.SAME_FOR_ALL
    // Ids offered by the dropdown; may be empty.
    val availableIds = state.availableVersificationIds
    // Fallback chain for the shown id: the stored id, else the first available id, else the
    // literal default. For example, null stored with ids listed as A and B shows A.
    val currentId = prefs.workspace.versificationId ?: availableIds.firstOrNull() ?: "KJV+"
    // Hint in small ancillary text above the radios, highlighted for search matches.
    Text(
        text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_versification_hint)),
        color = interfaceStyleColors().ancillaryText,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        style = MaterialTheme.typography.bodySmall,
    )
    // The radio column carries the shared top spacing and selectableGroup; its rows have no extra
    // indent.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SettingsRadioGroupTopSpacing)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Each radio sends VersificationModeChanged with its own mode, even when that mode is
        // already selected.
        SettingsRadioRow(
            selected = mode == VersificationMode.MODULE_KEEP_COMBINED,
            onClick = { onEvent(WorkspaceSettingsUiEvent.VersificationModeChanged(VersificationMode.MODULE_KEEP_COMBINED)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ) {
            Text(stringResource(Res.string.workspace_settings_versification_keep_combined))
        }
        // Split-combined mode radio, selected when the stored mode equals MODULE_SPLIT_COMBINED.
        SettingsRadioRow(
            selected = mode == VersificationMode.MODULE_SPLIT_COMBINED,
            onClick = { onEvent(WorkspaceSettingsUiEvent.VersificationModeChanged(VersificationMode.MODULE_SPLIT_COMBINED)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ) {
            Text(stringResource(Res.string.workspace_settings_versification_split_combined))
        }
        // Same-for-all radio; its selection uses the isSameAllMode flag that also gates the block
        // below.
        SettingsRadioRow(
            selected = isSameAllMode,
            onClick = { onEvent(WorkspaceSettingsUiEvent.VersificationModeChanged(VersificationMode.SAME_FOR_ALL)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        ) {
            Text(stringResource(Res.string.workspace_settings_versification_same_all))
        }
    }
    // The dropdown and switch are composed only in same-for-all mode, so they disappear, not just
    // disable, in the other modes.
    if (isSameAllMode) {
        // Indented by the binary-control inset so these controls line up under the radio labels.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(start = UiDimensions.settingsBinaryControlLabelInset),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // currentId is never null here, so the dropdown always has a selected value even with
            // no stored id.
            VersificationDropdown(
                selectedId = currentId,
                availableIds = availableIds,
                onIdSelected = { id -> onEvent(WorkspaceSettingsUiEvent.VersificationIdChanged(id)) },
            )
            // No contentPadding is given, so the switch uses SettingsSwitchRow's default inside
            // this already padded column.
            SettingsSwitchRow(
                checked = prefs.workspace.showModuleVersificationWhereDiffers,
                label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_versification_show_where_differs)),
                onCheckedChange = { checked -> onEvent(WorkspaceSettingsUiEvent.ShowModuleVersificationWhereDiffersChanged(checked)) },
            )
        }
    }
}

// Settings block for the order of books: its labels, the module-defined switch and the fallback radio rows.
@Composable
fun SettingsOrderOfBooksContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Colors for the titles, the ancillary note and the standard-order label.
    val colors = interfaceStyleColors()
    // The fallback order is stored separately from the module-defined flag, and the radios below
    // change only the fallback.
    val fallback = profilePrefs.bookSets.booksOrderFallback
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Section title over the switch and the fallback radios.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_order_of_books)),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.foreground,
        )
        // Switch for following the module's own book order; toggling sends
        // ModuleDefinedBooksOrderChanged.
        SettingsSwitchRow(
            checked = profilePrefs.bookSets.moduleDefinedBooksOrder,
            label = entryContext.highlightedLabel(stringResource(Res.string.check_box_book_order_defined_by_module)),
            onCheckedChange = { checked ->
                onEvent(WorkspaceSettingsUiEvent.ModuleDefinedBooksOrderChanged(checked))
            },
            explanation = stringResource(Res.string.check_box_book_order_defined_by_module_ancillary),
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        )
        // Note above the fallback radios, spaced by spaceMd from the switch.
        Text(
            text = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_order_of_books_fallback_ancillary)),
            modifier = Modifier
                .padding(horizontal = dialogHorizontalPadding())
                .padding(top = UiDimensions.spaceMd),
            style = MaterialTheme.typography.bodySmall,
            color = colors.ancillaryText,
        )
        // Fallback radios, indented by the binary-control inset and grouped with selectableGroup.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SettingsRadioGroupTopSpacing)
                .padding(start = UiDimensions.settingsBinaryControlLabelInset)
                .selectableGroup(),
        ) {
            // Selected when the stored fallback is STANDARD; a click sends
            // BooksOrderFallbackChanged(STANDARD).
            SettingsRadioRow(
                selected = fallback == BibleBooksOrderFallback.STANDARD,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.BooksOrderFallbackChanged(BibleBooksOrderFallback.STANDARD))
                },
                label = {
                    Text(
                        text = "Standard",
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.foreground,
                    )
                },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
            // Selected when the stored fallback is EASTERN; a click sends
            // BooksOrderFallbackChanged(EASTERN).
            SettingsRadioRow(
                selected = fallback == BibleBooksOrderFallback.EASTERN,
                onClick = {
                    onEvent(WorkspaceSettingsUiEvent.BooksOrderFallbackChanged(BibleBooksOrderFallback.EASTERN))
                },
                label = {
                    Text(
                        text = "Eastern",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
        }
    }
}

/**
 * Switch for leaving individual-words selection mode after it is used, with an explanation line.
 * It reads profilePrefs.bible.selectionMode.
 */
@Composable
fun SettingsCancelIndividualWordsSelectionContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Sends CancelIndividualWordsSelectionModeAfterUsageChanged with the checked value.
    SettingsSwitchRow(
        checked = profilePrefs.bible.selectionMode.cancelIndividualWordsSelectionModeAfterUsage,
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.CancelIndividualWordsSelectionModeAfterUsageChanged(checked))
        },
        explanation = stringResource(Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Full-width text button that reads no prefs; a tap only emits OpenVersesSharingSettings for the
 * caller to act on.
 */
@Composable
fun SettingsOpenVersesSharingSettingsContent(
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The content color is set from the interface style, so the button text matches the
    // surrounding rows.
    TextButton(
        onClick = { onEvent(WorkspaceSettingsUiEvent.OpenVersesSharingSettings) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        colors = ButtonDefaults.textButtonColors(contentColor = interfaceStyleColors().foreground),
    ) {
        Text(entryContext.highlightedLabel(stringResource(Res.string.workspace_versesSharingSettings)))
    }
}

/**
 * Switch for capitalizing sentences while editing remarks, reading
 * profilePrefs.bible.remarkEditing.
 */
@Composable
fun SettingsCapitalizeSentencesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Sends CapitalizeSentencesChanged with the checked value.
    SettingsSwitchRow(
        checked = profilePrefs.bible.remarkEditing.capitalizeSentences,
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_capitalize_sentences)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.CapitalizeSentencesChanged(checked))
        },
        explanation = stringResource(Res.string.workspace_settings_capitalize_sentences_ancillary),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Labeled radio group whose rows come from remarkEditingTriggerBody, which decides which start
 * modes are offered.
 */
@Composable
fun SettingsRemarkEditingTriggerContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    SettingsLabeledRadioGroup(
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_remark_editing)),
    ) {
        // The body runs inside the group's selectable column, so its radios share the indent and
        // grouping.
        remarkEditingTriggerBody(profilePrefs, onEvent)
    }
}

/**
 * Switch for recognizing module abbreviations inside references while editing remarks.
 */
@Composable
fun SettingsRecognizeModuleAbbreviationsContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // Sends RecognizeModuleAbbreviationsInReferencesChanged directly rather than through
    // recognizeModuleAbbreviationsChanged.
    SettingsSwitchRow(
        checked = profilePrefs.bible.remarkEditing.recognizeModuleAbbreviationsInReferences,
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_recognize_module_abbreviations_in_references)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.RecognizeModuleAbbreviationsInReferencesChanged(checked))
        },
        explanation = stringResource(Res.string.workspace_settings_recognize_module_abbreviations_in_references_ancillary),
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Switch for turning Bible references into hyperlinks while typing, with zero vertical padding and
 * an explanation line.
 */
@Composable
fun SettingsAutoHyperlinkReferencesContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    interfaceStyleColors()
    val setting = profilePrefs.bible.remarkEditing.autoHyperlinkBibleReferencesAsYouType
    // Sends AutoHyperlinkBibleReferencesAsYouTypeChanged with the checked value.
    SettingsSwitchRow(
        checked = setting,
        label = entryContext.highlightedLabel(stringResource(Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type)),
        onCheckedChange = { checked ->
            onEvent(WorkspaceSettingsUiEvent.AutoHyperlinkBibleReferencesAsYouTypeChanged(checked))
        },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding(), vertical = 0.dp),
        explanation = stringResource(Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary),
    )
}

/**
 * Two-line radio label: a bodyLarge title over a smaller ancillary detail line, with spaceSm below
 * the pair.
 */
@Composable
internal fun VersificationRadioLabel(
    title: String,
    detail: String,
) {
    Column(
        modifier = Modifier.padding(bottom = UiDimensions.spaceSm),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        // Title line in the foreground color.
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = interfaceStyleColors().foreground,
        )
        // Detail line in the ancillary color.
        Text(
            text = detail,
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
    }
}

/**
 * Combo box of versification ids, labeled with the versification resource. Labels come from
 * versificationItemText, which returns the id unchanged.
 */
@Composable
private fun VersificationDropdown(
    selectedId: String,
    availableIds: List<String>,
    onIdSelected: (String) -> Unit,
) {
    // An empty id list becomes a single-entry list holding the selected id, so the combo box
    // always has the shown value among its options.
    val ids = availableIds.ifEmpty { listOf(selectedId) }
    // A pick calls onIdSelected with the raw id; the caller turns it into VersificationIdChanged.
    InterfaceComboBox(
        selectedOption = selectedId,
        options = ids,
        optionLabel = { id -> versificationItemText(id) },
        onOptionSelected = onIdSelected,
        label = AnnotatedString(stringResource(Res.string.workspace_settings_versification)),
        selectedText = versificationItemText(selectedId),
    )
}

/**
 * Label over a combo box listing every BibleWordAction in declaration order. The selected action's
 * label resource fills the closed box. When disabled, the label dims and picks are dropped.
 */
@Composable
private fun BibleWordActionDropdownRow(
    label: AnnotatedString,
    selectedAction: BibleWordAction,
    onActionSelected: (BibleWordAction) -> Unit,
    enabled: Boolean = true
) {
    // Colors only for the label above the combo box.
    val styleColors = interfaceStyleColors()

    // Label and combo box stack with spaceSm between them inside the dialog's horizontal padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        // The ancillary color marks the row as disabled, alongside the combo box's own enabled
        // state.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) styleColors.foreground else styleColors.ancillaryText,
        )
        // Each option label goes through labelRes, so adding a BibleWordAction entry requires a
        // new branch in that mapper before this compiles.
        InterfaceComboBox(
            selectedText = stringResource(selectedAction.labelRes()),
            options = BibleWordAction.entries.toList(),
            selectedOption = selectedAction,
            optionLabel = { action -> stringResource(action.labelRes()) },
            label = AnnotatedString(stringResource(Res.string.interface_combo_searches_label)),
            enabled = enabled,
            onOptionSelected = remember(enabled, onActionSelected) {
                { action: BibleWordAction ->
                    if (enabled) {
                        // Reached only while enabled; remembering on enabled keeps this guard
                        // reading the current value instead of the first one captured.
                        onActionSelected(action)
                    }
                }
            },
        )
    }
}

/**
 * Same layout as BibleWordActionDropdownRow, listing every HorizontalSwipeAction and using the
 * proceeds-to combo label. It has no default for enabled, so callers must pass it.
 */
@Composable
private fun HorizontalSwipeActionDropdownRow(
    label: AnnotatedString,
    selectedAction: HorizontalSwipeAction,
    enabled: Boolean,
    onActionSelected: (HorizontalSwipeAction) -> Unit,
) {
    // Colors for the label only.
    val styleColors = interfaceStyleColors()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Dimmed label while disabled.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) styleColors.foreground else styleColors.ancillaryText,
        )
        // Options are every HorizontalSwipeAction entry in declaration order, labeled through the
        // exhaustive labelRes mapper.
        InterfaceComboBox(
            selectedText = stringResource(selectedAction.labelRes()),
            options = HorizontalSwipeAction.entries.toList(),
            selectedOption = selectedAction,
            optionLabel = { action -> stringResource(action.labelRes()) },
            label = AnnotatedString(stringResource(Res.string.interface_combo_proceeds_to_label)),
            enabled = enabled,
            onOptionSelected = remember(enabled, onActionSelected) {
                { action: HorizontalSwipeAction ->
                    if (enabled) {
                        // As in the word-action row, a pick made while disabled never reaches the
                        // callback.
                        onActionSelected(action)
                    }
                }
            },
        )
    }
}

// Screen-quarter action cell: a tappable text button that opens a dropdown
// menu, as wide as the cell, for choosing another action.
@Composable
private fun ScreenQuarterActionCell(
    action: ScreenQuarterTapAction,
    onActionSelected: (ScreenQuarterTapAction) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Colors for the button background and the menu item text.
    val colors = interfaceStyleColors()
    // Density converts the measured pixel width into dp for the menu.
    val density = LocalDensity.current
    // Per-cell menu state, kept across recompositions by remember; each of the four cells has its
    // own.
    var menuExpanded by remember { mutableStateOf(false) }
    // Starts at 0.dp, so the menu has no width floor until the first size change arrives.
    var anchorWidth by remember { mutableStateOf(0.dp) }

    // onSizeChanged reports the cell width in pixels after layout; storing it lets the menu take
    // at least the cell's width.
    Box(
        modifier = modifier.onSizeChanged { size ->
            anchorWidth = with(density) { size.width.toDp() }
        }
    ) {
        // A tap only opens the menu; while disabled the button ignores taps, so the menu cannot
        // open.
        TextButton(
            onClick = { menuExpanded = true },
            enabled = enabled,
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .background(colors.background)
        ) {
            // The current action's label, centered and cut to three lines with an ellipsis so long
            // labels do not stretch the cell.
            Text(
                text = stringResource(action.labelRes()),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Dismissing, for example by tapping outside, just closes the menu without sending an
        // event.
        InterfaceDropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            minWidth = anchorWidth
        ) {
            // Every ScreenQuarterTapAction is listed, including the current one, which is drawn in
            // bold.
            ScreenQuarterTapAction.entries.forEach { candidate ->
                val titleColor = if (candidate == action) {
                    colors.foreground
                } else {
                    colors.foreground
                }
                // Choosing an item closes the menu first and then reports the candidate, even when
                // it equals the current action.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(candidate.labelRes()),
                            color = titleColor,
                            fontWeight = if (candidate == action) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        menuExpanded = false
                        onActionSelected(candidate)
                    }
                )
            }
        }
    }
}

// Automatic screen-off section: radio rows for the default and custom timeout
// choices, followed by a minutes stepper.
@Composable
fun SettingsAutomaticScreenOffContent(
    automaticScreenOff: AutomaticScreenOff,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // The values are normalized before use, so the radios and stepper show the normalized form
    // rather than the raw stored one.
    val settings = automaticScreenOff.normalized()
    // Outer column holding the radio group and the stepper below it.
    Column(Modifier.fillMaxWidth()) {
        // Only the two radios are inside selectableGroup; the stepper is outside the group.
        Column(Modifier.fillMaxWidth().selectableGroup()) {
            // The system-default radio always sends true, whatever the current state.
            SettingsRadioRow(
                selected = settings.useSystemDefault,
                label = entryContext.highlightedLabel(stringResource(Res.string.radio_button_default_screen_off_time)),
                onClick = remember(onEvent) { { onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffUseSystemDefaultChanged(true)) } },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
            // The custom-time radio always sends false; the two radios use the same flag, so
            // exactly one is selected.
            SettingsRadioRow(
                selected = !settings.useSystemDefault,
                label = entryContext.highlightedLabel(stringResource(Res.string.radio_button_custom_screen_off_time)),
                onClick = remember(onEvent) { { onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffUseSystemDefaultChanged(false)) } },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
        }
        // The stepper is composed whichever radio is selected, and its changes go out as
        // AutomaticScreenOffMinutesChanged.
        AutomaticScreenOffMinutesStepper(
            minutes = settings.minutes,
            onMinutesChange = remember(onEvent) { { value: Int -> onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffMinutesChanged(value)) } },
        )
    }
}

/**
 * Minutes stepper for automatic screen-off over 1..31, where the top value displays the never
 * label. Values outside the range are clamped for display and stepping.
 */
@Composable
private fun AutomaticScreenOffMinutesStepper(
    minutes: Int,
    onMinutesChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // 31 minutes and above means "never"
    val safeMinutes = minutes.coerceIn(1, 31)
    // Resolved every composition so the label follows the interface language.
    val neverLabel = stringResource(Res.string.label_never)

    // Example: a stored 45 clamps to 31, shows the never label, disables plus, and minus sends 30.
    // A stored 0 shows 1 with minus disabled.
    SettingStepperRow(
        valueText = if (safeMinutes >= 31) neverLabel else safeMinutes.toString(),
        onDecrement = {
            onMinutesChange(
                (safeMinutes - 1)
                    .coerceAtLeast(1)
            )
        },
        onIncrement = {
            onMinutesChange(
                (safeMinutes + 1)
                    .coerceAtMost(31)
            )
        },
        canDecrement = safeMinutes > 1,
        canIncrement = safeMinutes < 31,
        modifier = Modifier
            .padding(horizontal = dialogHorizontalPadding())
            .padding(start = UiDimensions.settingsBinaryControlLabelInset),
        leadingContent = {
            Text(
                text = stringResource(Res.string.label_automatic_screen_off),
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Stepper for the smooth scroll duration over 0..2000 ms in 50 ms steps, with a milliseconds
 * suffix. The shown value is snapped to a step before any step is applied.
 */
@Composable
private fun SmoothScrollDurationStepper(
    valueMs: Int,
    onValueChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Clamped before snapping so the rounding cannot leave the range: a stored 2600 becomes 2000.
    val safeValue = valueMs.coerceIn(0, 2000)
    // Round to the nearest 50 ms step
    val snappedValue = (((safeValue + 25) / 50) * 50)
        .coerceIn(0, 2000)

    // Steps start from the snapped value. A stored 1234 snaps to 1250 (1234 + 25 = 1259, 1259 / 50
    // = 25, 25 × 50 = 1250), so minus sends 1200 and plus sends 1300.
    SettingStepperRow(
        valueText = snappedValue.toString(),
        onDecrement = {
            onValueChange(
                (snappedValue - 50).coerceAtLeast(0)
            )
        },
        onIncrement = {
            onValueChange(
                (snappedValue + 50).coerceAtMost(2000)
            )
        },
        canDecrement = snappedValue > 0,
        canIncrement = snappedValue < 2000,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        leadingContent = {
            Text(
                text = stringResource(Res.string.label_smooth_scroll_duration),
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        trailingContent = {
            Text(
                text = stringResource(Res.string.label_milliseconds),
                color = colors.foreground,
            )
        },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Speech-rate stepper over 0.05..4.0 in 0.05 steps, shown with two decimals. Stepping works on the
 * clamped value, so an out-of-range stored rate is pulled back in on the first tap.
 */
@Composable
private fun TtsRateStepper(
    rate: Float,
    label: AnnotatedString,
    onRateChange: (Float) -> Unit,
) {
    val colors = interfaceStyleColors()
    // A stored 5.0 shows "4.00" with plus disabled, and minus then sends 3.95.
    val safe = rate.coerceIn(0.05f, 4.0f)
    // Float steps can pick up tiny errors, such as 1.0 - 0.05 giving about 0.95000005;
    // formatTtsDecimal rounds the display to "0.95", but the callback receives the unrounded
    // float.
    SettingStepperRow(
        valueText = formatTtsDecimal(safe, 2),
        onDecrement = { onRateChange((safe - 0.05f).coerceAtLeast(0.05f)) },
        onIncrement = { onRateChange((safe + 0.05f).coerceAtMost(4.0f)) },
        canDecrement = safe > 0.05f,
        canIncrement = safe < 4.0f,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        leadingContent = {
            Text(
                text = label,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Pitch stepper over 0.5..2.0 in 0.1 steps, shown with one decimal. Bible and ancillary pitch
 * share it.
 */
@Composable
private fun TtsPitchStepper(
    pitch: Float,
    label: AnnotatedString,
    onPitchChange: (Float) -> Unit,
) {
    val colors = interfaceStyleColors()
    // A stored 0.3 shows "0.5" with minus disabled; from 1.0, plus sends about 1.1, displayed as
    // "1.1".
    val safe = pitch.coerceIn(0.5f, 2.0f)
    SettingStepperRow(
        valueText = formatTtsDecimal(safe, 1),
        onDecrement = { onPitchChange((safe - 0.1f).coerceAtLeast(0.5f)) },
        onIncrement = { onPitchChange((safe + 0.1f).coerceAtMost(2.0f)) },
        canDecrement = safe > 0.5f,
        canIncrement = safe < 2.0f,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        leadingContent = {
            Text(
                text = label,
                color = colors.foreground,
                modifier = Modifier.weight(1f),
            )
        },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Pause stepper in whole seconds, 0..60, with a seconds suffix; it reports seconds and leaves the
 * conversion to the caller.
 */
@Composable
private fun TtsPauseBetweenUnitsStepper(
    pauseMs: Int,
    label: androidx.compose.ui.text.AnnotatedString,
    onSecondsChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Integer division drops the sub-second part: 2500 ms shows 2, and plus then sends 3, which
    // the caller turns into 3000 ms.
    val seconds = (pauseMs / 1000).coerceIn(0, 60)
    // Both step lambdas are remembered on seconds, so after each change they capture the new value
    // instead of stepping again from the old one.
    SettingStepperRow(
        valueText = seconds.toString(),
        onDecrement = remember(onSecondsChange, seconds) { { onSecondsChange((seconds - 1).coerceAtLeast(0)) } },
        onIncrement = remember(onSecondsChange, seconds) { { onSecondsChange((seconds + 1).coerceAtMost(60)) } },
        canDecrement = seconds > 0,
        canIncrement = seconds < 60,
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        leadingContent = { TtsPauseBetweenUnitsLabel(colors, label) },
        trailingContent = { TtsPauseBetweenUnitsSuffix(colors) },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Chapter-count stepper for text-to-speech auto-off, 1..99, indented like the other rows in that
 * section.
 */
@Composable
private fun TtsAutoOffChaptersStepper(
    chapters: Int,
    label: androidx.compose.ui.text.AnnotatedString,
    onChaptersChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // A stored 0 shows 1 with minus disabled; a stored 150 shows 99 with plus disabled, and minus
    // sends 98.
    val clamped = chapters.coerceIn(1, 99)
    // Keying the lambdas on clamped keeps each tap stepping from the value now shown.
    SettingStepperRow(
        valueText = clamped.toString(),
        onDecrement = remember(onChaptersChange, clamped) { { onChaptersChange((clamped - 1).coerceAtLeast(1)) } },
        onIncrement = remember(onChaptersChange, clamped) { { onChaptersChange((clamped + 1).coerceAtMost(99)) } },
        canDecrement = clamped > 1,
        canIncrement = clamped < 99,
        modifier = Modifier
            .padding(horizontal = dialogHorizontalPadding())
            .padding(start = UiDimensions.settingsBinaryControlLabelInset),
        leadingContent = { TtsAutoOffChaptersLabel(colors, label) },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Minute-count stepper for text-to-speech auto-off, 1..600, built the same way as the chapter
 * stepper.
 */
@Composable
private fun TtsAutoOffMinutesStepper(
    minutes: Int,
    label: androidx.compose.ui.text.AnnotatedString,
    onMinutesChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Out-of-range values are shown clamped, and the first step is taken from the clamped value:
    // 700 shows 600 and minus sends 599.
    val clamped = minutes.coerceIn(1, 600)
    SettingStepperRow(
        valueText = clamped.toString(),
        onDecrement = remember(onMinutesChange, clamped) { { onMinutesChange((clamped - 1).coerceAtLeast(1)) } },
        onIncrement = remember(onMinutesChange, clamped) { { onMinutesChange((clamped + 1).coerceAtMost(600)) } },
        canDecrement = clamped > 1,
        canIncrement = clamped < 600,
        modifier = Modifier
            .padding(horizontal = dialogHorizontalPadding())
            .padding(start = UiDimensions.settingsBinaryControlLabelInset),
        leadingContent = { TtsAutoOffMinutesLabel(colors, label) },
        valueStyle = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Formats a float with a fixed number of decimals using only integer arithmetic: scale by a power
 * of ten, round, then split into whole and fractional digits.
 */
private fun formatTtsDecimal(value: Float, decimalPlaces: Int): String {
    // Zero or negative places fall back to plain rounding: 2.6 gives "3".
    if (decimalPlaces <= 0) {
        return value.roundToInt().toString()
    }
    // Builds the power of ten as an Int by repeated multiplication.
    var multiplier = 1
    // For two places this gives 100, for one place 10.
    repeat(decimalPlaces) { multiplier *= 10 }
    // roundToInt rounds to the nearest integer with ties toward positive infinity. 1.25 × 100
    // gives 125; 0.95000005 × 100 rounds to 95.
    val scaled = (value * multiplier).roundToInt()
    // Integer division gives the whole part: 125 / 100 = 1.
    val integerPart = scaled / multiplier
    // The remainder gives the fractional digits: 125 % 100 = 25. abs keeps a leading minus off the
    // fractional digits.
    val fractionPart = kotlin.math.abs(scaled % multiplier)
    // Padding keeps leading zeros: 0.05 scales to 5, which pads to "05" and yields "0.05" rather
    // than "0.5".
    val fraction = fractionPart.toString().padStart(decimalPlaces, '0')
    // Joins the parts with a period, whatever the locale: 1.25 becomes "1.25".
    return integerPart.toString() + "." + fraction
}

/**
 * Label resource for each screen-quarter tap action. The when has no else, so a new enum entry
 * fails to compile until it gets a branch here.
 */
private fun ScreenQuarterTapAction.labelRes(): StringResource {
    return when (this) {
        ScreenQuarterTapAction.NONE -> Res.string.item_no_action
        ScreenQuarterTapAction.NEXT_VERSE -> Res.string.action_next_verse
        ScreenQuarterTapAction.PREVIOUS_VERSE -> Res.string.action_previous_verse
        ScreenQuarterTapAction.SCREEN_FORWARD -> Res.string.item_screen_forward
        ScreenQuarterTapAction.SCREEN_BACK -> Res.string.item_screen_back
    }
}

/**
 * Label resource for each horizontal swipe action; like the mapper above, it is exhaustive with no
 * else branch.
 */
private fun HorizontalSwipeAction.labelRes(): StringResource {
    return when (this) {
        HorizontalSwipeAction.NONE -> Res.string.action_none
        HorizontalSwipeAction.NEXT_VERSE -> Res.string.action_next_verse
        HorizontalSwipeAction.PREVIOUS_VERSE -> Res.string.action_previous_verse
        HorizontalSwipeAction.NEXT_CHAPTER -> Res.string.action_next_chapter
        HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER -> Res.string.action_beginning_of_chapter_or_previous_chapter
        HorizontalSwipeAction.NEXT_BOOK -> Res.string.action_next_book
        HorizontalSwipeAction.PREVIOUS_BOOK -> Res.string.action_previous_book
        HorizontalSwipeAction.NAVIGATE_BACK -> Res.string.action_navigate_backward
        HorizontalSwipeAction.NAVIGATE_FORWARD -> Res.string.action_navigate_forward
        HorizontalSwipeAction.NAVIGATION_HISTORY -> Res.string.item_navigation_history
    }
}

// Label naming where a word is looked up for the given word action.
private fun BibleWordAction.labelRes(): StringResource = when (this) {
    // Each branch names where the word is looked up, in the same order as the enum's cases are
    // listed here.
    BibleWordAction.NO_ACTION -> Res.string.word_action_look_up_nowhere
    BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES -> Res.string.word_action_look_up_strong_lexicons_then_dictionaries
    BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS -> Res.string.word_action_look_up_dictionaries_then_strong_lexicons
    BibleWordAction.STRONG_LEXICONS_ONLY -> Res.string.word_action_look_up_strong_lexicons
    BibleWordAction.DICTIONARIES_ONLY -> Res.string.word_action_look_up_dictionaries
    BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS -> Res.string.word_action_look_up_dictionaries_and_strong_lexicons
}

/**
 * System-language row label with its explanation, built through SettingsRowLabel and highlighted
 * like the other labels.
 */
@Composable
private fun SettingsInterfaceLanguageSystemRow(entryContext: SettingsEntryContext) {
    SettingsRowLabel(
        label = entryContext.highlightedLabel(stringResource(Res.string.settings_radio_system_language)),
        explanation = stringResource(Res.string.settings_radio_system_language_ancillary),
    )
}

/**
 * Particular-language radio label in the foreground color and bodyLarge style.
 */
@Composable
private fun SettingsInterfaceLanguageParticularText(
    entryContext: SettingsEntryContext,
    colors: InterfaceStyleColors,
) {
    Text(
        text = entryContext.highlightedLabel(stringResource(Res.string.settings_radio_particular_language)),
        color = colors.foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Composable accessor returning an option's display name as it is.
 */
@Composable
private fun SettingsInterfaceLanguageOptionName(option: AppUiLanguageOption): String {
    return option.displayName
}

/**
 * Sends LocalizationLanguageSelected with the option's code, named explicitly as languageCode.
 */
private fun SettingsInterfaceLanguageOptionSelected(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    option: AppUiLanguageOption,
) {
    onEvent(
        WorkspaceSettingsUiEvent.LocalizationLanguageSelected(
            languageCode = option.code,
        ),
    )
}

/**
 * Wraps a national-digits toggle in UsingNationalDigitsChanged.
 */
private fun SettingsUseNationalDigitsChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.UsingNationalDigitsChanged(checked))
}

/**
 * Wraps a gesture toggle in RecognizeGesturesChanged.
 */
private fun SettingsRecognizeGesturesChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.RecognizeGesturesChanged(checked))
}

/**
 * Wraps a long-touch toggle in LongTouchStartsSelectionChanged.
 */
private fun SettingsLongTouchStartsSelectionChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.LongTouchStartsSelectionChanged(checked))
}

/**
 * Wraps a pinch toggle in PinchChangesContentScaleChanged.
 */
private fun SettingsPinchChangesContentScaleChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.PinchChangesContentScaleChanged(checked))
}

/**
 * The two activation radios. Both read activatesOnSingleTap, so exactly one is selected. Each
 * click sends a copy of the whole tap action with only the single-tap part changed, so the
 * scroll-by-tap setting carried in the same value survives.
 */
@Composable
private fun SettingsBibleWindowTapActionContentLambda(
    tapAction: BibleWindowTapAction,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Single-tap radio; its click sends withActivatesOnSingleTap(true) applied to the current
    // value.
    SettingsRadioRow(
        selected = tapAction.activatesOnSingleTap(),
        label = stringResource(Res.string.radio_activate_hyperlink_by_tap),
        onClick = { onEvent(WorkspaceSettingsUiEvent.BibleWindowTapActionChanged(tapAction.withActivatesOnSingleTap(true))) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
    // Double-tap radio, selected whenever single-tap activation is off.
    SettingsRadioRow(
        selected = !tapAction.activatesOnSingleTap(),
        label = stringResource(Res.string.radio_activate_hyperlink_by_double_tap),
        onClick = { onEvent(WorkspaceSettingsUiEvent.BibleWindowTapActionChanged(tapAction.withActivatesOnSingleTap(false))) },
        contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
    )
}

/**
 * Wraps an ancillary-word lookup toggle in LookupTappedAncillaryWindowWordsChanged.
 */
private fun SettingsLookupTappedAncillaryWordsChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.LookupTappedAncillaryWindowWordsChanged(checked))
}

/**
 * Rebuilds the tap action from the passed value with only scroll-by-tap changed, so the caller
 * must pass the current tapAction or other fields revert.
 */
private fun SettingsBibleScrollByTapChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    tapAction: BibleWindowTapAction,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWindowTapActionChanged(tapAction.withScrollBibleWindowByTap(checked)))
}

/**
 * Wraps a hyperlink word action in BibleWordActionHyperlinkChanged.
 */
private fun SettingsWordActionHyperlinkChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionHyperlinkChanged(action))
}

/**
 * Wraps a repeated-tap toggle in RepeatedWordTapHavingSpecialActionChanged.
 */
private fun SettingsRepeatedWordTapChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.RepeatedWordTapHavingSpecialActionChanged(checked))
}

/**
 * Wraps an extra-tap word action in BibleWordActionHyperlinkExtraTapChanged.
 */
private fun SettingsWordActionHyperlinkExtraTapChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionHyperlinkExtraTapChanged(action))
}

/**
 * Wraps a horizontal-rub word action in BibleWordActionHorizontalRubChanged.
 */
private fun SettingsWordActionHorizontalRubChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionHorizontalRubChanged(action))
}

/**
 * Wraps a circling word action in BibleWordActionCirclingChanged.
 */
private fun SettingsWordActionCirclingChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: BibleWordAction,
) {
    onEvent(WorkspaceSettingsUiEvent.BibleWordActionCirclingChanged(action))
}

/**
 * Sends a screen-quarter tap action tagged with LEFT_TOP.
 */
private fun SettingsScreenQuarterTapLeftTopChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: ScreenQuarterTapAction,
) {
    onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.LEFT_TOP, action))
}

/**
 * Sends a screen-quarter tap action tagged with RIGHT_TOP.
 */
private fun SettingsScreenQuarterTapRightTopChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    action: ScreenQuarterTapAction,
) {
    onEvent(WorkspaceSettingsUiEvent.ScreenQuarterTapActionChanged(ScreenQuarter.RIGHT_TOP, action))
}

/**
 * Radio rows for how remark editing starts. Long touch and double tap are always offered, and
 * menu-only is offered only when the selection edit menu is supported. Selection compares against
 * the effective start mode, not the raw stored one.
 */
@Composable
internal fun remarkEditingTriggerBody(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Read once and used both to build the options and to decide whether the explanatory note
    // appears.
    val menuSupported = RemarkSelectionEditMenu.isSupported
    // The stored mode passes through effectiveStartMode first, so the radio that looks selected
    // follows what the menu support allows rather than what is stored.
    val effectiveMode =
        RemarkSelectionEditMenu.effectiveStartMode(
            profilePrefs.bible.remarkEditing.startMode,
        )
    // Mode and label pairs kept in display order; each pair becomes one radio row below.
    val selectionOptions =
        buildList {
            add(
                BibleRemarkEditingStartMode.LONG_TOUCH to
                    Res.string.workspace_settings_remark_editing_by_long_touch,
            )
            add(
                BibleRemarkEditingStartMode.DOUBLE_TAP to
                    Res.string.workspace_settings_remark_editing_by_double_tap,
            )
            // Without menu support the menu-only option is left out. If the effective mode matches
            // none of the listed options, no radio is selected.
            if (menuSupported) {
                add(
                    BibleRemarkEditingStartMode.MENU_ONLY to
                        Res.string.workspace_settings_remark_editing_menu_only,
                )
            }
        }
    // Destructures each pair; a click sends RemarkEditingStartModeChanged with that row's mode.
    selectionOptions.forEach { (mode, label) ->
        SettingsRadioRow(
            selected = effectiveMode == mode,
            label = stringResource(label),
            onClick = { onEvent(WorkspaceSettingsUiEvent.RemarkEditingStartModeChanged(mode)) },
            contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
        )
    }
    // The note about the menu appears only alongside the menu-only option.
    if (menuSupported) {
        Text(
            text = stringResource(Res.string.workspace_settings_remark_editing_menu_ancillary),
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Wraps an abbreviation-recognition toggle in RecognizeModuleAbbreviationsInReferencesChanged.
 */
private fun recognizeModuleAbbreviationsChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.RecognizeModuleAbbreviationsInReferencesChanged(checked))
}

/**
 * Wraps an auto-hyperlink toggle in AutoHyperlinkBibleReferencesAsYouTypeChanged.
 */
private fun autoHyperlinkReferencesChanged(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.AutoHyperlinkBibleReferencesAsYouTypeChanged(checked))
}

/**
 * Returns the versification id as its own display text.
 */
@Composable
private fun versificationItemText(item: String) =
    item

/**
 * Resolves a word action's label through the private mapper, for use outside this file within the
 * module.
 */
@Composable
internal fun bibleWordActionLabel(action: BibleWordAction) =
    stringResource(action.labelRes())

/**
 * Resolves a swipe action's label through the private mapper.
 */
@Composable
internal fun horizontalSwipeActionLabel(action: HorizontalSwipeAction) =
    stringResource(action.labelRes())

/**
 * Forwards a word-action pick only while enabled, the same guard BibleWordActionDropdownRow builds
 * inline.
 */
private fun bibleWordActionSelected(
    enabled: Boolean,
    onActionSelected: (BibleWordAction) -> Unit,
    action: BibleWordAction,
) {
    if (enabled) onActionSelected(action)
}

/**
 * Forwards a swipe-action pick only while enabled.
 */
private fun horizontalSwipeActionSelected(
    enabled: Boolean,
    onActionSelected: (HorizontalSwipeAction) -> Unit,
    action: HorizontalSwipeAction,
) {
    if (enabled) onActionSelected(action)
}

/** Selected-value button label for a quarter-tap action. */
@Composable
private fun RowScope.ScreenQuarterButtonLabel(action: ScreenQuarterTapAction, isEnabled: Boolean, colors: InterfaceStyleColors) {
    // Centered bodyLarge text, dimmed to the ancillary color when the cell is disabled.
    Text(stringResource(action.labelRes()),
        style = MaterialTheme.typography.bodyLarge,
        color = if (isEnabled) colors.foreground else colors.ancillaryText, textAlign = TextAlign.Center)
}

/** Dropdown row text for a quarter-tap action. */
@Composable
private fun ScreenQuarterOptionText(option: ScreenQuarterTapAction, colors: InterfaceStyleColors) {
    // Uses the interface search text style so option text matches the combo box menus.
    Text(stringResource(option.labelRes()), style = rememberInterfaceSearchTextStyle(),
        color = colors.foreground)
}

/**
 * Dropdown items for choosing a quarter-tap action; picking one closes the menu.
 */
@Composable
private fun ColumnScope.ScreenQuarterMenuItems(action: ScreenQuarterTapAction, onActionSelected: (ScreenQuarterTapAction) -> Unit,
                                               menuExpanded: MutableState<Boolean>, colors: InterfaceStyleColors) {
    // One menu item per enum entry; a click reports the option, then sets the shared expanded
    // state to false, closing the menu.
    ScreenQuarterTapAction.entries.forEach { option ->
        InterfaceComboBoxMenuItem(selected = option == action, onClick = {
            onActionSelected(option)
            screenQuarterSetMenuExpanded(menuExpanded, false)
        }, menuExpanded = screenQuarterMenuExpanded(menuExpanded)) {
            ScreenQuarterOptionText(option, colors)
        }
    }
}

/**
 * Converts the measured pixel width to dp with the given density and stores it in the anchor-width
 * state.
 */
private fun screenQuarterAnchorWidthChanged(density: androidx.compose.ui.unit.Density, anchorWidth: MutableState<Dp>, size: IntSize) {
    setScreenQuarterAnchorWidth(anchorWidth, with(density) { size.width.toDp() })
}

/**
 * Wraps a menu-tab toggle in ShowMenuTabChanged.
 */
private fun onShowMenuTabChecked(
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    checked: Boolean,
) {
    onEvent(WorkspaceSettingsUiEvent.ShowMenuTabChanged(checked))
}

// Leading and trailing slots of the TTS steppers.
@Composable
private fun RowScope.TtsPauseBetweenUnitsLabel(colors: InterfaceStyleColors, label: AnnotatedString) {
    // Takes the remaining row width with weight 1f, pushing the value and suffix to the end.
    Text(
        text = label,
        style = MaterialTheme.typography.bodyLarge,
        color = colors.foreground,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Seconds suffix after the pause value, in the ancillary color and bodyMedium style.
 */
@Composable
private fun TtsPauseBetweenUnitsSuffix(colors: InterfaceStyleColors) {
    // The suffix is resolved from its resource, so it follows the interface language.
    Text(
        text = stringResource(Res.string.label_settings_tts_pause_between_units_seconds),
        style = MaterialTheme.typography.bodyMedium,
        color = colors.ancillaryText,
    )
}

/**
 * Chapter stepper label, weighted to fill the row ahead of the value.
 */
@Composable
private fun RowScope.TtsAutoOffChaptersLabel(colors: InterfaceStyleColors, label: AnnotatedString) {
    // Same style and weight as the pause label.
    Text(
        text = label,
        style = MaterialTheme.typography.bodyLarge,
        color = colors.foreground,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Minute stepper label, weighted to fill the row ahead of the value.
 */
@Composable
private fun RowScope.TtsAutoOffMinutesLabel(colors: InterfaceStyleColors, label: AnnotatedString) {
    // Same style and weight as the other stepper labels.
    Text(
        text = label,
        style = MaterialTheme.typography.bodyLarge,
        color = colors.foreground,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Reads the expanded flag from the shared state.
 */
private fun screenQuarterMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

/**
 * Writes the expanded flag, which recomposes readers of that state.
 */
private fun screenQuarterSetMenuExpanded(menuExpanded: MutableState<Boolean>, expanded: Boolean) {
    menuExpanded.value = expanded
}

/**
 * Stores the anchor width so the menu's minimum width follows the measured cell.
 */
private fun setScreenQuarterAnchorWidth(anchorWidth: MutableState<Dp>, width: Dp) {
    anchorWidth.value = width
}
