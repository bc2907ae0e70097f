/*
 * Assembles the searchable catalogue of workspace settings. settingEntries turns one
 * WorkspaceSettingsState into an ordered list of SettingEntry records, each pairing an id, a
 * group, a title resource, search keywords and a composable content lambda. Most lambdas read the
 * ProfilePrefs snapshot taken from that state and report every change by passing a
 * WorkspaceSettingsUiEvent to the caller's onEvent, so nothing here keeps state of its own. The
 * private factory functions and @Composable wrappers below only bind those arguments to the
 * individual content composables. Because every lambda captures its values when the list is built,
 * the list has to be rebuilt from each new state for the screen to show current values.
 */
package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.workspace.exit.*
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_1_finger_swipe_left_action
import ua.fenvovan.mp.shared.generated.resources.label_1_finger_swipe_right_action
import ua.fenvovan.mp.shared.generated.resources.label_2_finger_swipe_left_action
import ua.fenvovan.mp.shared.generated.resources.label_2_finger_swipe_right_action
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.shared.generated.resources.ask_before_exiting_details
import ua.fenvovan.mp.shared.generated.resources.ask_before_exiting_title
import ua.fenvovan.mp.shared.generated.resources.attach_reading_places_to_bible_modules_details
import ua.fenvovan.mp.shared.generated.resources.attach_reading_places_to_bible_modules_title
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_details
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_title
import ua.fenvovan.mp.shared.generated.resources.bible_scroll_by_tap_and_quarters_details
import ua.fenvovan.mp.shared.generated.resources.bible_scroll_by_tap_and_quarters_title
import ua.fenvovan.mp.shared.generated.resources.long_touch_starts_selection_details
import ua.fenvovan.mp.shared.generated.resources.long_touch_starts_selection_title
import ua.fenvovan.mp.shared.generated.resources.menu_slider_settings_subtitle
import ua.fenvovan.mp.shared.generated.resources.menu_slider_settings_title
import ua.fenvovan.mp.shared.generated.resources.pinch_changes_contentscale_details
import ua.fenvovan.mp.shared.generated.resources.pinch_changes_contentscale_title
import ua.fenvovan.mp.shared.generated.resources.search_in_module_selection_dropdowns_details
import ua.fenvovan.mp.shared.generated.resources.search_in_module_selection_dropdowns_title
import ua.fenvovan.mp.shared.generated.resources.show_window_resize_grips_details
import ua.fenvovan.mp.shared.generated.resources.show_window_resize_grips_title
import ua.fenvovan.mp.shared.generated.resources.suggesting_verse_selection_details
import ua.fenvovan.mp.shared.generated.resources.suggesting_verse_selection_title
import ua.fenvovan.mp.shared.generated.resources.use_cross_references_in_navigation_history_details
import ua.fenvovan.mp.shared.generated.resources.use_cross_references_in_navigation_history_title
import ua.fenvovan.mp.shared.generated.resources.use_module_in_navigation_history_details
import ua.fenvovan.mp.shared.generated.resources.use_module_in_navigation_history_title
import ua.fenvovan.mp.shared.generated.resources.use_strong_usage_in_navigation_history_details
import ua.fenvovan.mp.shared.generated.resources.use_strong_usage_in_navigation_history_title

/**
 * Set of entry ids marked as having no search keywords, internal so it is visible across the
 * module. It is empty, so a contains check against it is false for every SettingEntryId, for
 * example VERSIFICATION.
 */
internal val SettingEntriesWithoutKeywords: Set<SettingEntryId> = emptySet()

/**
 * Comma-separated search terms for BALLOON_SHOW_CONTROL_BUTTONS, passed as keywordsLiteral instead
 * of a keywords resource. Being a compile-time literal, it stays the same whatever locale the
 * string resources resolve to. It holds twelve terms, each separated by a comma and a space, and
 * the verse-sharing entry further down uses an inline literal of the same form.
 */
private const val BalloonControlButtonsSearchKeywords =
    "balloon, buttons, controls, chrome, overflow, menu, hide, inside, under, maximize, footnote, remark"

// Builds the list of workspace settings entries.
internal fun settingEntries(
    state: WorkspaceSettingsState,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): List<SettingEntry> {
    // The single snapshot that every entry's content reads; each change is sent through onEvent.
    val prefs = state.profilePrefs
    // Shorthand for the word-action section, read by the word-action entries.
    val wordActions = prefs.bible.interaction.bibleWordActions
    // Entries come out in this order, grouped by SettingsGroupId from WORKSPACE to KEYBOARD. The
    // CONFIRM_APP_EXIT title is picked here, once per call rather than during composition; when
    // systemExitConfirmationLabel() returns null, the check-box resource is used instead. The four
    // swipe entries each pass the current action and the recognizeGestures flag, and wrap the
    // chosen action in their own event, so a pick in the 2-finger left entry arrives as
    // Swipe2LeftActionChanged. The filter below runs after the whole list is built, so with both
    // TTS flags false the result holds one entry fewer than are listed here.
    return listOf(
        SettingEntry(
            id = SettingEntryId.SHOW_MENU_TAB,
            group = SettingsGroupId.WORKSPACE,
            title = Res.string.check_box_show_menu_tab,
            keywords = Res.string.settings_keywords_show_menu_tab,
            content = { ctx -> SettingsShowMenuTabContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_WINDOW_RESIZE_GRIPS,
            group = SettingsGroupId.WORKSPACE,
            title = Res.string.check_box_show_window_resize_grips,
            keywords = Res.string.settings_keywords_show_window_resize_grips,
            content = { ctx -> SettingsShowWindowResizeGripsContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.PINCH_CHANGES_CONTENT_SCALE,
            group = SettingsGroupId.WORKSPACE,
            title = Res.string.check_box_pinch_changes_content_scale,
            keywords = Res.string.settings_keywords_pinch_changes_content_scale,
            content = { ctx -> SettingsPinchChangesContentScaleContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.BIBLE_POSITION_SELECTION,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.label_bible_position_selection,
            keywords = Res.string.settings_keywords_bible_position_selection,
            content = { ctx -> SettingsBiblePositionSelectionContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SUGGESTING_VERSE_SELECTION,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.check_box_navigation_verse_selection,
            keywords = Res.string.settings_keywords_suggesting_verse_selection,
            content = { ctx -> SettingsSuggestingVerseSelectionContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.MODULE_IN_NAVIGATION_HISTORY,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.check_box_take_module_into_account_in_navigation_history,
            keywords = Res.string.settings_keywords_module_in_navigation_history,
            content = { ctx -> SettingsModuleInNavigationHistoryContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.LAST_STRONG_USAGE_IN_NAVIGATION_HISTORY,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.check_box_show_last_strong_usage_in_navigation_history,
            keywords = Res.string.settings_keywords_last_strong_usage_in_navigation_history,
            content = { ctx -> SettingsLastStrongUsageInNavigationHistoryContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.LAST_CROSS_REFERENCES_IN_NAVIGATION_HISTORY,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.check_box_show_last_cross_references_in_navigation_history,
            keywords = Res.string.settings_keywords_last_cross_references_in_navigation_history,
            content = { ctx -> SettingsLastCrossReferencesInNavigationHistoryContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.READING_PLACES_CONNECTED_TO_BIBLE_MODULES,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.check_box_reading_places_connected_to_bible_modules,
            keywords = Res.string.settings_keywords_reading_places_connected_to_bible_modules,
            content = { ctx -> SettingsReadingPlacesConnectedToBibleModulesContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SUPPORT_SEARCH_IN_MODULE_SELECTION_DROPDOWNS,
            group = SettingsGroupId.NAVIGATION,
            title = Res.string.check_box_support_search_in_module_selection_dropdowns,
            keywords = Res.string.settings_keywords_support_search_in_module_selection_dropdowns,
            content = { ctx -> SettingsSupportSearchInModuleSelectionDropdownsContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.CONFIRM_APP_EXIT,
            group = SettingsGroupId.NAVIGATION,
            title = systemExitConfirmationLabel() ?: Res.string.check_box_confirm_app_exit,
            keywords = Res.string.settings_keywords_confirm_app_exit,
            content = { ctx -> SettingsConfirmAppExitContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SCROLL_BIBLE_WINDOW_BY_TAP_GESTURES,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.check_box_scroll_bible_window_by_tap,
            keywords = Res.string.settings_keywords_scroll_bible_window_by_tap,
            content = { ctx -> SettingsBibleScrollByTapAndQuartersContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.LONG_TOUCH_STARTS_SELECTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.check_box_long_touch_starts_selection,
            keywords = Res.string.settings_keywords_long_touch_starts_selection,
            content = { ctx -> SettingsLongTouchStartsSelectionContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.RECOGNIZE_GESTURES,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.check_box_use_gestures,
            keywords = Res.string.settings_keywords_recognize_gestures,
            content = { ctx -> SettingsRecognizeGesturesContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_1_LEFT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.label_1_finger_swipe_left_action,
            keywords = Res.string.settings_keywords_swipe_1_left,
            content = { ctx ->
                SettingsHorizontalSwipeActionContent(
                    ctx,
                    Res.string.label_1_finger_swipe_left_action,
                    prefs.bible.interaction.swipe1LeftAction,
                    prefs.bible.interaction.recognizeGestures,
                    { action -> onEvent(WorkspaceSettingsUiEvent.Swipe1LeftActionChanged(action)) },
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_1_RIGHT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.label_1_finger_swipe_right_action,
            keywords = Res.string.settings_keywords_swipe_1_right,
            content = { ctx ->
                SettingsHorizontalSwipeActionContent(
                    ctx,
                    Res.string.label_1_finger_swipe_right_action,
                    prefs.bible.interaction.swipe1RightAction,
                    prefs.bible.interaction.recognizeGestures,
                    { action -> onEvent(WorkspaceSettingsUiEvent.Swipe1RightActionChanged(action)) },
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_2_LEFT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.label_2_finger_swipe_left_action,
            keywords = Res.string.settings_keywords_swipe_2_left,
            content = { ctx ->
                SettingsHorizontalSwipeActionContent(
                    ctx,
                    Res.string.label_2_finger_swipe_left_action,
                    prefs.bible.interaction.swipe2LeftAction,
                    prefs.bible.interaction.recognizeGestures,
                    { action -> onEvent(WorkspaceSettingsUiEvent.Swipe2LeftActionChanged(action)) },
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_2_RIGHT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            title = Res.string.label_2_finger_swipe_right_action,
            keywords = Res.string.settings_keywords_swipe_2_right,
            content = { ctx ->
                SettingsHorizontalSwipeActionContent(
                    ctx,
                    Res.string.label_2_finger_swipe_right_action,
                    prefs.bible.interaction.swipe2RightAction,
                    prefs.bible.interaction.recognizeGestures,
                    { action -> onEvent(WorkspaceSettingsUiEvent.Swipe2RightActionChanged(action)) },
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.BIBLE_WINDOW_TAP_ACTION,
            group = SettingsGroupId.TAPPING,
            title = Res.string.label_activate_hyperlink_or_word_by,
            keywords = Res.string.settings_keywords_activate_hyperlink_or_word,
            content = { ctx -> SettingsBibleWindowTapActionContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SCROLL_BIBLE_WINDOW_BY_TAP,
            group = SettingsGroupId.TAPPING,
            title = Res.string.check_box_scroll_bible_window_by_tap,
            keywords = Res.string.settings_keywords_scroll_bible_window_by_tap,
            content = { ctx -> SettingsBibleScrollByTapAndQuartersContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.LOOKUP_TAPPED_ANCILLARY_WINDOW_WORDS,
            group = SettingsGroupId.TAPPING,
            title = Res.string.check_box_lookup_tapped_ancillary_window_words,
            keywords = Res.string.settings_keywords_lookup_tapped_ancillary_words,
            content = { ctx -> SettingsLookupTappedAncillaryWordsContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_HYPERLINK,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.label_activate_as_hyperlink,
            keywords = Res.string.settings_keywords_word_action_hyperlink,
            content = wordActionHyperlinkEntryContent(wordActions, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.REPEATED_WORD_TAP,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.check_box_repeated_word_tap_having_special_action,
            keywords = Res.string.settings_keywords_repeated_word_tap,
            content = repeatedWordTapEntryContent(wordActions, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_HYPERLINK_EXTRA_TAP,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.label_activate_as_hyperlink_with_extra_tap,
            keywords = Res.string.settings_keywords_word_action_extra_tap,
            content = wordActionHyperlinkExtraTapEntryContent(wordActions, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.RECOGNIZE_GESTURES_WORD_ACTIONS,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.check_box_use_gestures,
            keywords = Res.string.settings_keywords_recognize_gestures,
            content = recognizeGesturesWordActionsEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_HORIZONTAL_RUB,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.label_rub_horizontally,
            keywords = Res.string.settings_keywords_word_action_horizontal_rub,
            content = wordActionHorizontalRubEntryContent(prefs, wordActions, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_CIRCLING,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.label_circular_gesture,
            keywords = Res.string.settings_keywords_word_action_circling,
            content = wordActionCirclingEntryContent(prefs, wordActions, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTIONS_OPEN_WINDOWS_NOTE,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.settings_word_actions_open_windows_note,
            keywords = Res.string.settings_keywords_word_actions_open_windows_note,
            content = { ctx -> SettingsWordActionsOpenWindowsNoteContent(ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_DICTIONARY_WORD_ACTIONS,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.check_box_open_word_in_balloon,
            keywords = Res.string.settings_keywords_balloon_dictionary,
            content = balloonDictionaryWordActionsEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_STRONG_WORD_ACTIONS,
            group = SettingsGroupId.WORD_ACTIONS,
            title = Res.string.check_box_open_strong_number_in_balloon,
            keywords = Res.string.settings_keywords_balloon_strong,
            content = balloonStrongEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.SCREEN_QUARTERS_TAP,
            group = SettingsGroupId.SCROLLING,
            title = Res.string.check_box_scroll_bible_window_by_tap,
            keywords = Res.string.settings_keywords_scroll_bible_window_by_tap,
            content = bibleScrollByTapAndQuartersEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.SMOOTH_SCROLL_DURATION,
            group = SettingsGroupId.SCROLLING,
            title = Res.string.label_smooth_scroll_duration,
            keywords = Res.string.settings_keywords_smooth_scroll_duration,
            content = smoothScrollDurationEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_FOOTNOTE,
            group = SettingsGroupId.BALLOONS,
            title = Res.string.check_box_open_footnotes_in_balloon,
            keywords = Res.string.settings_keywords_balloon_footnote,
            content = balloonFootnoteEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_COMMENTARY,
            group = SettingsGroupId.BALLOONS,
            title = Res.string.check_box_open_commentary_in_balloon,
            keywords = Res.string.settings_keywords_balloon_commentary,
            content = balloonCommentaryEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_DICTIONARY,
            group = SettingsGroupId.BALLOONS,
            title = Res.string.check_box_open_word_in_balloon,
            keywords = Res.string.settings_keywords_balloon_dictionary,
            content = balloonDictionaryEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_STRONG,
            group = SettingsGroupId.BALLOONS,
            title = Res.string.check_box_open_strong_number_in_balloon,
            keywords = Res.string.settings_keywords_balloon_strong,
            content = balloonStrongSecondEntryContent(prefs, onEvent),
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_LIMITED_TO_WINDOW,
            group = SettingsGroupId.BALLOONS,
            title = Res.string.check_box_balloon_limited_to_window,
            keywords = Res.string.settings_keywords_balloon_limited_to_window,
            content = { ctx -> SettingsBalloonLimitedToWindowContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_SHOW_CONTROL_BUTTONS,
            group = SettingsGroupId.BALLOONS,
            title = Res.string.settings_label_balloon_control_buttons,
            keywordsLiteral = BalloonControlButtonsSearchKeywords,
            content = { ctx -> SettingsBalloonShowControlButtonsContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.AUTO_MARK_SELECTED_DICTIONARY_AS_PREFERRED,
            group = SettingsGroupId.DICTIONARIES,
            title = Res.string.check_box_auto_mark_selected_dictionary_as_preferred,
            keywords = Res.string.settings_keywords_auto_mark_selected_dictionary_as_preferred,
            content = { ctx -> SettingsAutoMarkSelectedDictionaryAsPreferredContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.COPY_TAPPED_WORD_TO_CLIPBOARD,
            group = SettingsGroupId.DICTIONARIES,
            title = Res.string.check_box_show_copy_tapped_word,
            keywords = Res.string.settings_keywords_copy_tapped_word,
            content = { ctx -> SettingsCopyTappedWordToClipboardContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_COGNATE_STRONG_NUMBERS,
            group = SettingsGroupId.DICTIONARIES,
            title = Res.string.check_box_show_cognate_strong_numbers,
            keywords = Res.string.settings_keywords_show_cognate_strong_numbers,
            content = { ctx -> SettingsShowCognateStrongNumbersContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_SYNONYMOUS_STRONG_NUMBERS,
            group = SettingsGroupId.DICTIONARIES,
            title = Res.string.check_box_show_synonymous_strong_numbers,
            keywords = Res.string.settings_keywords_show_synonymous_strong_numbers,
            content = { ctx -> SettingsShowSynonymousStrongNumbersContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_MAXIMIZED_BIBLE_NORMALIZATION_BUTTON,
            group = SettingsGroupId.FULL_SCREEN,
            title = Res.string.check_box_exit_full_screen_button,
            keywords = Res.string.settings_keywords_show_maximized_bible_normalization_button,
            content = { ctx -> SettingsShowMaximizedBibleNormalizationButtonContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.VERSIFICATION,
            group = SettingsGroupId.VERSIFICATION,
            title = Res.string.workspace_settings_versification,
            keywords = Res.string.settings_keywords_versification,
            content = { ctx -> SettingsVersificationContent(state, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.ORDER_OF_BOOKS,
            group = SettingsGroupId.VERSIFICATION,
            title = Res.string.workspace_settings_order_of_books,
            keywords = Res.string.settings_keywords_order_of_books,
            content = { ctx -> SettingsOrderOfBooksContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.INTERFACE_LANGUAGE,
            group = SettingsGroupId.LOCALIZATION,
            title = Res.string.settings_interface_language,
            keywords = Res.string.settings_keywords_interface_language,
            content = { ctx -> SettingsInterfaceLanguageContent(state, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.USE_NATIONAL_DIGITS,
            group = SettingsGroupId.LOCALIZATION,
            title = Res.string.check_box_use_national_digits,
            keywords = Res.string.settings_keywords_use_national_digits,
            content = { ctx -> SettingsUseNationalDigitsContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.AUTOMATIC_SCREEN_OFF,
            group = SettingsGroupId.SCREEN_OFF,
            title = Res.string.settings_group_screen_off,
            keywords = Res.string.settings_keywords_automatic_screen_off,
            content = { ctx -> SettingsAutomaticScreenOffContent(state.automaticScreenOff, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.CANCEL_INDIVIDUAL_WORDS_SELECTION,
            group = SettingsGroupId.SELECTION_AND_SHARING,
            title = Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage,
            keywords = Res.string.settings_keywords_cancel_individual_words,
            content = { ctx -> SettingsCancelIndividualWordsSelectionContent(prefs, ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.OPEN_VERSES_SHARING_SETTINGS,
            group = SettingsGroupId.SELECTION_AND_SHARING,
            title = Res.string.workspace_settings_verse_copying_and_sharing,
            keywordsLiteral = "copy, share, verse, formatting, reference, quotes",
            content = { ctx -> SettingsOpenVersesSharingSettingsContent(ctx, onEvent) },
        ),
        SettingEntry(
            id = SettingEntryId.CAPITALIZE_SENTENCES,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            title = Res.string.workspace_settings_capitalize_sentences,
            keywords = Res.string.settings_keywords_capitalize_sentences,
            content = { ctx -> capitalizeSentencesEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.REMARK_EDITING_TRIGGER,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            title = Res.string.workspace_settings_remark_editing,
            keywords = Res.string.settings_keywords_remark_editing_trigger,
            content = { ctx -> remarkEditingTriggerEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.RECOGNIZE_MODULE_ABBREVIATIONS,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            title = Res.string.workspace_settings_recognize_module_abbreviations_in_references,
            keywords = Res.string.settings_keywords_recognize_module_abbreviations,
            content = { ctx -> recognizeModuleAbbreviationsEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.AUTO_HYPERLINK_REFERENCES,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            title = Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type,
            keywords = Res.string.settings_keywords_auto_hyperlink_references,
            content = { ctx -> autoHyperlinkReferencesEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_RATE,
            group = SettingsGroupId.TTS,
            title = Res.string.label_settings_tts_rate,
            keywords = Res.string.settings_keywords_tts_rate,
            content = { ctx -> ttsRateEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_BIBLE_PITCH,
            group = SettingsGroupId.TTS,
            title = Res.string.label_settings_tts_bible_pitch,
            keywords = Res.string.settings_keywords_tts_bible_pitch,
            content = { ctx -> ttsBiblePitchEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_ANCILLARY_PITCH,
            group = SettingsGroupId.TTS,
            title = Res.string.label_settings_tts_ancillary_pitch,
            keywords = Res.string.settings_keywords_tts_ancillary_pitch,
            content = { ctx -> ttsAncillaryPitchEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_PAUSE_BETWEEN_UNITS,
            group = SettingsGroupId.TTS,
            title = Res.string.label_settings_tts_pause_between_units,
            keywords = Res.string.settings_keywords_tts_pause_between_units,
            content = { ctx -> ttsPauseBetweenUnitsEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_PHRASES_ACROSS_VERSES,
            group = SettingsGroupId.TTS,
            title = Res.string.check_box_settings_tts_phrases_across_verses,
            keywords = Res.string.settings_keywords_tts_phrases_across_verses,
            content = { ctx -> ttsPhrasesAcrossVersesEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_COMMENTARY_HYPERLINKS,
            group = SettingsGroupId.TTS,
            title = Res.string.check_box_settings_tts_commentary_hyperlinks,
            keywords = Res.string.settings_keywords_tts_commentary_hyperlinks,
            content = { ctx -> ttsCommentaryHyperlinksEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_AUTO_OFF,
            group = SettingsGroupId.TTS,
            title = Res.string.workspace_settings_tts_auto_off,
            keywords = Res.string.settings_keywords_tts_auto_off,
            content = { ctx -> ttsAutoOffEntry(prefs, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_ENGINE_VOICE,
            group = SettingsGroupId.TTS,
            title = Res.string.workspace_settings_tts_engine_voice,
            keywords = Res.string.settings_keywords_tts_engine_voice,
            content = { ctx -> ttsEngineVoiceEntry(state, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.FREQUENT_ACTION_SHORTCUTS,
            group = SettingsGroupId.KEYBOARD,
            title = Res.string.title_frequent_action_shortcuts,
            keywords = Res.string.settings_keywords_frequent_action_shortcuts,
            content = { ctx -> frequentActionShortcutsEntry(state, onEvent, ctx) },
        ),
    ).filter { entry ->
        // The engine/voice entry is kept only when there is an engine or a voice to select.
        entry.id != SettingEntryId.TTS_ENGINE_VOICE ||
            state.ttsShowEngineSelection ||
            state.ttsShowVoiceSelection
    }
}

// Custom content of the word-action, gesture, balloon and scrolling setting entries.
private fun wordActionHyperlinkEntryContent(
    wordActions: BibleWordActionSettings,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionHyperlinkContent(
        settings = wordActions,
        entryContext = context,
        onEvent = onEvent,
    )
}

/**
 * Like the hyperlink factory above, this runs once while the list is built and returns a lambda
 * that holds this wordActions section. The repeated-tap composable runs only when the entry's
 * content is composed, and it receives the context supplied at that point.
 */
private fun repeatedWordTapEntryContent(
    wordActions: BibleWordActionSettings,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsRepeatedWordTapContent(
        settings = wordActions,
        entryContext = context,
        onEvent = onEvent,
    )
}

/**
 * Binds the same wordActions object to the extra-tap hyperlink composable. All three word-action
 * factories receive the one value read from prefs.bible.interaction.bibleWordActions, so within
 * one built list the three entries show the same snapshot of that section.
 */
private fun wordActionHyperlinkExtraTapEntryContent(
    wordActions: BibleWordActionSettings,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionHyperlinkExtraTapContent(
        settings = wordActions,
        entryContext = context,
        onEvent = onEvent,
    )
}

/**
 * Backs RECOGNIZE_GESTURES_WORD_ACTIONS. That entry shares its title and keywords with
 * RECOGNIZE_GESTURES in the gestures group, but it is drawn by
 * SettingsRecognizeGesturesWordActionsContent instead of SettingsRecognizeGesturesContent, and it
 * receives the whole ProfilePrefs rather than only the word-action section.
 */
private fun recognizeGesturesWordActionsEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsRecognizeGesturesWordActionsContent(profilePrefs, context, onEvent)
}

/**
 * Takes both the full prefs and the word-action section. The section goes to the composable as
 * settings, while enabled comes from prefs.bible.interaction.recognizeGestures. Since enabled is
 * read from the captured snapshot, switching gestures on or off changes it here only after the
 * list is rebuilt from the new state.
 */
private fun wordActionHorizontalRubEntryContent(
    profilePrefs: ProfilePrefs,
    wordActions: BibleWordActionSettings,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionHorizontalRubContent(
        settings = wordActions,
        entryContext = context,
        onEvent = onEvent,
        enabled = profilePrefs.bible.interaction.recognizeGestures,
    )
}

/**
 * Same shape as the horizontal-rub factory: the circling composable gets the word-action section
 * and, as enabled, the recognizeGestures flag. The swipe entries read that same flag, so one
 * snapshot value governs all of these gesture-dependent entries.
 */
private fun wordActionCirclingEntryContent(
    profilePrefs: ProfilePrefs,
    wordActions: BibleWordActionSettings,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsWordActionCirclingContent(
        settings = wordActions,
        entryContext = context,
        onEvent = onEvent,
        enabled = profilePrefs.bible.interaction.recognizeGestures,
    )
}

/**
 * Content of the dictionary-balloon entry in the word-actions group. The BALLOONS group lists an
 * entry with the same title and keywords, but that one is built by balloonDictionaryEntryContent
 * around SettingsBalloonDictionaryContent, a different composable.
 */
private fun balloonDictionaryWordActionsEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonDictionaryWordActionsContent(profilePrefs, context, onEvent)
}

/**
 * Strong-number balloon content for the word-actions group. balloonStrongSecondEntryContent below
 * produces an identical lambda for BALLOON_STRONG, so both entries render
 * SettingsBalloonStrongContent with the same prefs and the same event sink.
 */
private fun balloonStrongEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonStrongContent(profilePrefs, context, onEvent)
}

/**
 * Content for SCREEN_QUARTERS_TAP in the scrolling group. The gesture and tapping groups reach the
 * same SettingsBibleScrollByTapAndQuartersContent through inline lambdas, so one setting is shown
 * in three places under one title and one keyword resource; only the id and the group tell the
 * three apart.
 */
private fun bibleScrollByTapAndQuartersEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBibleScrollByTapAndQuartersContent(profilePrefs, context, onEvent)
}

/**
 * Unlike its neighbours, this lambda does not forward the SettingsEntryContext it receives.
 * SettingsSmoothScrollDurationContent gets only the prefs snapshot and the event sink.
 */
private fun smoothScrollDurationEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = {
    SettingsSmoothScrollDurationContent(profilePrefs, onEvent)
}

/**
 * Backs BALLOON_FOOTNOTE, the first entry of the balloons group. The footnote composable gets the
 * captured prefs, the entry context and onEvent, and onEvent is the only callback it is given.
 */
private fun balloonFootnoteEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonFootnoteContent(profilePrefs, context, onEvent)
}

/**
 * Commentary-balloon content. Like the other balloon factories, it fixes ProfilePrefs and onEvent
 * when settingEntries runs and passes the entry context through at composition time.
 */
private fun balloonCommentaryEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonCommentaryContent(profilePrefs, context, onEvent)
}

/**
 * Dictionary-balloon content for the BALLOONS group, separate from the word-actions version above.
 * Both versions report through the same onEvent that was given to settingEntries.
 */
private fun balloonDictionaryEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonDictionaryContent(profilePrefs, context, onEvent)
}

/**
 * Returns the same call as balloonStrongEntryContent. Because it is a separate function, editing
 * how BALLOON_STRONG builds its content leaves BALLOON_STRONG_WORD_ACTIONS unaffected.
 */
private fun balloonStrongSecondEntryContent(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): @Composable (SettingsEntryContext) -> Unit = { context: SettingsEntryContext ->
    SettingsBalloonStrongContent(profilePrefs, context, onEvent)
}

@Composable
private fun capitalizeSentencesEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    // Context moves ahead of onEvent here to match the content composable's parameter order.
    SettingsCapitalizeSentencesContent(profilePrefs, context, onEvent)
}

/**
 * Wrapper for REMARK_EDITING_TRIGGER in the notes-and-remarks group. It composes
 * SettingsRemarkEditingTriggerContent each time the entry's content is composed, using the prefs
 * snapshot captured by settingEntries.
 */
@Composable
private fun remarkEditingTriggerEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsRemarkEditingTriggerContent(profilePrefs, context, onEvent)
}

/**
 * Feeds the module-abbreviation setting of the notes group. Like the other wrappers it uses no
 * remember, so a recomposition only reads again the arguments it is given.
 */
@Composable
private fun recognizeModuleAbbreviationsEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsRecognizeModuleAbbreviationsContent(profilePrefs, context, onEvent)
}

/**
 * Auto-hyperlink wrapper, the last of the four notes-and-remarks entries; it comes after
 * module-abbreviation recognition in that group.
 */
@Composable
private fun autoHyperlinkReferencesEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsAutoHyperlinkReferencesContent(profilePrefs, context, onEvent)
}

/**
 * First of the TTS wrappers. Of the TTS entries only TTS_ENGINE_VOICE is filtered, so this rate
 * entry stays in the list whatever ttsShowEngineSelection and ttsShowVoiceSelection hold.
 */
@Composable
private fun ttsRateEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsRateContent(profilePrefs, context, onEvent)
}

/**
 * Pitch wrapper for Bible text, separate from ttsAncillaryPitchEntry; each is tied to its own
 * composable and its own entry id.
 */
@Composable
private fun ttsBiblePitchEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsBiblePitchContent(profilePrefs, context, onEvent)
}

/**
 * Pitch for ancillary text, listed right after the Bible pitch in the TTS group. Both pitch
 * wrappers receive the same prefs snapshot.
 */
@Composable
private fun ttsAncillaryPitchEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsAncillaryPitchContent(profilePrefs, context, onEvent)
}

/**
 * Pause wrapper. The value it shows comes from whatever SettingsTtsPauseBetweenUnitsContent reads
 * from the prefs captured when the list was built.
 */
@Composable
private fun ttsPauseBetweenUnitsEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsPauseBetweenUnitsContent(profilePrefs, context, onEvent)
}

/**
 * Wrapper for the check-box entry that lets TTS phrases run across verses. It passes nothing
 * besides prefs, context and onEvent.
 */
@Composable
private fun ttsPhrasesAcrossVersesEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsPhrasesAcrossVersesContent(profilePrefs, context, onEvent)
}

/**
 * Commentary-hyperlink TTS wrapper. Its entry is titled and searched through its own check_box and
 * keyword resources.
 */
@Composable
private fun ttsCommentaryHyperlinksEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsCommentaryHyperlinksContent(profilePrefs, context, onEvent)
}

/**
 * Auto-off wrapper, the last TTS entry that reads ProfilePrefs; the engine/voice entry after it
 * reads the whole state instead.
 */
@Composable
private fun ttsAutoOffEntry(profilePrefs: ProfilePrefs, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsTtsAutoOffContent(profilePrefs, context, onEvent)
}

/**
 * Takes the whole WorkspaceSettingsState rather than prefs, as the versification and
 * interface-language entries do. The function is private and called only from the TTS_ENGINE_VOICE
 * lambda, which settingEntries drops unless ttsShowEngineSelection or ttsShowVoiceSelection is
 * true. So it is composed only when at least one of those flags was true when the list was built.
 */
@Composable
private fun ttsEngineVoiceEntry(state: WorkspaceSettingsState, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    // The state passed here is the same object whose TTS flags the filter checked.
    SettingsTtsEngineVoiceContent(state, context, onEvent)
}

/**
 * Passes only state.actionShortcuts to the shortcuts composable, not the whole state. Its entry is
 * the last in the list and the only one in the KEYBOARD group.
 */
@Composable
private fun frequentActionShortcutsEntry(state: WorkspaceSettingsState, onEvent: (WorkspaceSettingsUiEvent) -> Unit, context: SettingsEntryContext) {
    SettingsFrequentActionShortcutsContent(state.actionShortcuts, context, onEvent)
}
