/*
 * Builds the workspace settings entries in four overloads of settingEntries, each turning profile
 * preferences and an event callback into a list whose items draw one setting's control. The first
 * reads WorkspaceSettingsState and emits PrefsChanged transforms. The second groups textEntry
 * items by SettingsCategory with title and subtitle resources. The third returns bare composable
 * lambdas, and its swipe items send dedicated swipe events. The private composable one pairs two
 * strings with content lambdas and registers a file picker. The second and third both take
 * ProfilePrefs and a one-argument function, which erase to the same JVM signature, so @JvmName
 * keeps them apart.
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
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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

// Builds the list of workspace settings entries.
internal fun settingEntries(
    state: WorkspaceSettingsState,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
): List<SettingEntry> {
    // This is the single snapshot that every control reads to show its current value. Inside each
    // PrefsChanged lambda the parameter also named prefs shadows it, so every write is a transform
    // applied to whatever prefs that event is given, not a copy built from this snapshot. The
    // other fields in each copy therefore come from the prefs passed in, not from the values read
    // here. If a lambda parameter were renamed but its body still said prefs, the body would bind
    // to this snapshot and write its stale fields back.
    val prefs = state.profilePrefs
    // This is shorthand for the word-action section and is used only to read displayed values.
    // BALLOON_DICTIONARY_WORD_ACTIONS and BALLOON_STRONG_WORD_ACTIONS reach the same section
    // through the full path instead. Writes never go through this name; they call
    // updateBibleWordActions on the prefs each event passes in. It is taken from the same snapshot
    // as prefs above.
    val wordActions = prefs.bible.interaction.bibleWordActions
    // Each control lambda is only stored here and runs later with a SettingsEntryContext, so the
    // list must be rebuilt for new prefs to show. Three ids, SCROLL_BIBLE_WINDOW_BY_TAP_GESTURES,
    // SCROLL_BIBLE_WINDOW_BY_TAP and SCREEN_QUARTERS_TAP, all read and write
    // representation.scrollByTap, so toggling one changes all three after the rebuild. The balloon
    // entries take ctx.overrideOrientation and fall back to settingsAdaptiveOrientation() only
    // when it is null. The trailing filter keeps every entry except TTS_ENGINE_VOICE, which
    // survives if either ttsShowEngineSelection or ttsShowVoiceSelection is true; with both false,
    // that one entry is dropped.
    return listOf(
        SettingEntry(
            id = SettingEntryId.SHOW_MENU_TAB,
            group = SettingsGroupId.WORKSPACE,
            label = Res.string.check_box_show_menu_tab,
            keywords = Res.string.settings_keywords_show_menu_tab,
            control = { ctx -> BoolCheckbox(prefs.general.showMenuTab, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateGeneral { it.copy(showMenuTab = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_WINDOW_RESIZE_GRIPS,
            group = SettingsGroupId.WORKSPACE,
            label = Res.string.check_box_show_window_resize_grips,
            keywords = Res.string.settings_keywords_show_window_resize_grips,
            control = { ctx -> BoolCheckbox(prefs.ui.showWindowResizeGrips, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateUi { it.copy(showWindowResizeGrips = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.PINCH_CHANGES_CONTENT_SCALE,
            group = SettingsGroupId.WORKSPACE,
            label = Res.string.check_box_pinch_changes_content_scale,
            keywords = Res.string.settings_keywords_pinch_changes_content_scale,
            control = { ctx ->
                BoolCheckbox(prefs.ui.pinchChangesContentScale, ctx) { newValue ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateUi { it.copy(pinchChangesContentScale = newValue) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.BIBLE_POSITION_SELECTION,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.label_bible_position_selection,
            keywords = Res.string.settings_keywords_bible_position_selection,
            control = { ctx -> EnumCombo(prefs.bible.interaction.bibleNavigationButtons, ctx) { mode -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleNavigation { it.copy(bibleNavigationButtons = mode) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SUGGESTING_VERSE_SELECTION,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.check_box_navigation_verse_selection,
            keywords = Res.string.settings_keywords_suggesting_verse_selection,
            control = { ctx ->
                BoolCheckbox(prefs.bible.interaction.suggestingVerseSelection, ctx) { newValue ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateBibleInteraction { it.copy(suggestingVerseSelection = newValue) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.MODULE_IN_NAVIGATION_HISTORY,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.check_box_take_module_into_account_in_navigation_history,
            keywords = Res.string.settings_keywords_module_in_navigation_history,
            control = { ctx ->
                BoolCheckbox(
                    value = prefs.general.takeModuleIntoAccountInNavigationHistory,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateGeneral { it.copy(takeModuleIntoAccountInNavigationHistory = value) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.LAST_STRONG_USAGE_IN_NAVIGATION_HISTORY,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.check_box_show_last_strong_usage_in_navigation_history,
            keywords = Res.string.settings_keywords_last_strong_usage_in_navigation_history,
            control = { ctx ->
                BoolCheckbox(
                    value = prefs.dictionary.showLastStrongUsageInNavigationHistory,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateDictionary { it.copy(showLastStrongUsageInNavigationHistory = value) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.LAST_CROSS_REFERENCES_IN_NAVIGATION_HISTORY,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.check_box_show_last_cross_references_in_navigation_history,
            keywords = Res.string.settings_keywords_last_cross_references_in_navigation_history,
            control = { ctx ->
                BoolCheckbox(
                    value = prefs.commentary.showLastReferenceUsageInNavigationHistory,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateCommentary { it.copy(showLastReferenceUsageInNavigationHistory = value) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.READING_PLACES_CONNECTED_TO_BIBLE_MODULES,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.check_box_reading_places_connected_to_bible_modules,
            keywords = Res.string.settings_keywords_reading_places_connected_to_bible_modules,
            control = { ctx ->
                BoolCheckbox(prefs.general.reconnectBookmarksToBibleTranslations, ctx) { newValue ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateGeneral { it.copy(reconnectBookmarksToBibleTranslations = newValue) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.SUPPORT_SEARCH_IN_MODULE_SELECTION_DROPDOWNS,
            group = SettingsGroupId.NAVIGATION,
            label = Res.string.check_box_support_search_in_module_selection_dropdowns,
            keywords = Res.string.settings_keywords_support_search_in_module_selection_dropdowns,
            control = { ctx ->
                BoolCheckbox(prefs.ui.supportSearchInModuleSelectionDropdowns, ctx) { newValue ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateUi { it.copy(supportSearchInModuleSelectionDropdowns = newValue) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.CONFIRM_APP_EXIT,
            group = SettingsGroupId.NAVIGATION,
            label = systemExitConfirmationLabel() ?: Res.string.check_box_confirm_app_exit,
            keywords = Res.string.settings_keywords_confirm_app_exit,
            control = { ctx -> BoolCheckbox(prefs.general.confirmExit, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateGeneral { it.copy(confirmExit = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SCROLL_BIBLE_WINDOW_BY_TAP_GESTURES,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.check_box_scroll_bible_window_by_tap,
            keywords = Res.string.settings_keywords_scroll_bible_window_by_tap,
            control = { ctx -> BoolCheckbox(prefs.representation.scrollByTap, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateRepresentation { it.copy(scrollByTap = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.LONG_TOUCH_STARTS_SELECTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.check_box_long_touch_starts_selection,
            keywords = Res.string.settings_keywords_long_touch_starts_selection,
            control = { ctx ->
                BoolCheckbox(prefs.ui.longTapStartsSelection, ctx) { newValue ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateUi { it.copy(longTapStartsSelection = newValue) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.RECOGNIZE_GESTURES,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.check_box_use_gestures,
            keywords = Res.string.settings_keywords_recognize_gestures,
            control = { ctx -> BoolCheckbox(prefs.bible.interaction.gestures.gestures, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleInteraction { it.updateGestures { gestures -> gestures.copy(gestures = checked) } } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_1_LEFT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.label_1_finger_swipe_left_action,
            keywords = Res.string.settings_keywords_swipe_1_left,
            control = { ctx -> EnumCombo(prefs.bible.interaction.gestures.swipe1LeftAction, ctx) { action -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleInteraction { it.updateGestures { gestures -> gestures.copy(swipe1LeftAction = action) } } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_1_RIGHT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.label_1_finger_swipe_right_action,
            keywords = Res.string.settings_keywords_swipe_1_right,
            control = { ctx -> EnumCombo(prefs.bible.interaction.gestures.swipe1RightAction, ctx) { action -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleInteraction { it.updateGestures { gestures -> gestures.copy(swipe1RightAction = action) } } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_2_LEFT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.label_2_finger_swipe_left_action,
            keywords = Res.string.settings_keywords_swipe_2_left,
            control = { ctx -> EnumCombo(prefs.bible.interaction.gestures.swipe2LeftAction, ctx) { action -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleInteraction { it.updateGestures { gestures -> gestures.copy(swipe2LeftAction = action) } } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SWIPE_2_RIGHT_ACTION,
            group = SettingsGroupId.BIBLE_WINDOW_GESTURES,
            label = Res.string.label_2_finger_swipe_right_action,
            keywords = Res.string.settings_keywords_swipe_2_right,
            control = { ctx -> EnumCombo(prefs.bible.interaction.gestures.swipe2RightAction, ctx) { action -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleInteraction { it.updateGestures { gestures -> gestures.copy(swipe2RightAction = action) } } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.BIBLE_WINDOW_TAP_ACTION,
            group = SettingsGroupId.TAPPING,
            label = Res.string.label_activate_hyperlink_or_word_by,
            keywords = Res.string.settings_keywords_activate_hyperlink_or_word,
            control = { ctx -> EnumCombo(prefs.representation.bibleWindowTapAction, ctx) { action -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateRepresentation { it.copy(bibleWindowTapAction = action) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SCROLL_BIBLE_WINDOW_BY_TAP,
            group = SettingsGroupId.TAPPING,
            label = Res.string.check_box_scroll_bible_window_by_tap,
            keywords = Res.string.settings_keywords_scroll_bible_window_by_tap,
            control = { ctx -> BoolCheckbox(prefs.representation.scrollByTap, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateRepresentation { it.copy(scrollByTap = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.LOOKUP_TAPPED_ANCILLARY_WINDOW_WORDS,
            group = SettingsGroupId.TAPPING,
            label = Res.string.check_box_lookup_tapped_ancillary_window_words,
            keywords = Res.string.settings_keywords_lookup_tapped_ancillary_words,
            control = { ctx -> BoolCheckbox(prefs.representation.ancillaryTappedWordsToLookup, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateRepresentation { it.copy(ancillaryTappedWordsToLookup = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_HYPERLINK,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.label_activate_as_hyperlink,
            keywords = Res.string.settings_keywords_word_action_hyperlink,
            control = { ctx -> BoolCheckbox(wordActions.activateAsHyperlink, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { it.copy(activateAsHyperlink = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.REPEATED_WORD_TAP,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.check_box_repeated_word_tap_having_special_action,
            keywords = Res.string.settings_keywords_repeated_word_tap,
            control = { ctx -> BoolCheckbox(wordActions.repeatedWordTap, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { it.copy(repeatedWordTap = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_HYPERLINK_EXTRA_TAP,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.label_activate_as_hyperlink_with_extra_tap,
            keywords = Res.string.settings_keywords_word_action_extra_tap,
            control = { ctx -> BoolCheckbox(wordActions.activateAsHyperlinkOnSubsequentTap, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { it.copy(activateAsHyperlinkOnSubsequentTap = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.RECOGNIZE_GESTURES_WORD_ACTIONS,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.check_box_use_gestures,
            keywords = Res.string.settings_keywords_recognize_gestures,
            control = { ctx -> BoolCheckbox(prefs.bible.interaction.wordActionGestures.useGestures, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleInteraction { it.updateWordActionGestures { gestures -> gestures.copy(useGestures = checked) } } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_HORIZONTAL_RUB,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.label_rub_horizontally,
            keywords = Res.string.settings_keywords_word_action_horizontal_rub,
            control = { ctx -> BoolCheckbox(wordActions.horizontalRub, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { it.copy(horizontalRub = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTION_CIRCLING,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.label_circular_gesture,
            keywords = Res.string.settings_keywords_word_action_circling,
            control = { ctx -> BoolCheckbox(wordActions.circling, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { it.copy(circling = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.WORD_ACTIONS_OPEN_WINDOWS_NOTE,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.settings_word_actions_open_windows_note,
            keywords = Res.string.settings_keywords_word_actions_open_windows_note,
            // The note is shown by the label alone.
            control = {},
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_DICTIONARY_WORD_ACTIONS,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.check_box_open_word_in_balloon,
            keywords = Res.string.settings_keywords_balloon_dictionary,
            control = { ctx -> BoolCheckbox(prefs.bible.interaction.bibleWordActions.dictionary.openInBalloon, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { wordActionsValue -> wordActionsValue.copy(dictionary = wordActionsValue.dictionary.copy(openInBalloon = checked)) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_STRONG_WORD_ACTIONS,
            group = SettingsGroupId.WORD_ACTIONS,
            label = Res.string.check_box_open_strong_number_in_balloon,
            keywords = Res.string.settings_keywords_balloon_strong,
            control = { ctx -> BoolCheckbox(prefs.bible.interaction.bibleWordActions.strong.openInBalloon, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleWordActions { wordActionsValue -> wordActionsValue.copy(strong = wordActionsValue.strong.copy(openInBalloon = checked)) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SCREEN_QUARTERS_TAP,
            group = SettingsGroupId.SCROLLING,
            label = Res.string.check_box_scroll_bible_window_by_tap,
            keywords = Res.string.settings_keywords_scroll_bible_window_by_tap,
            control = { ctx -> BoolCheckbox(prefs.representation.scrollByTap, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateRepresentation { it.copy(scrollByTap = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SMOOTH_SCROLL_DURATION,
            group = SettingsGroupId.SCROLLING,
            label = Res.string.label_smooth_scroll_duration,
            keywords = Res.string.settings_keywords_smooth_scroll_duration,
            control = { ctx -> EnumCombo(prefs.representation.smoothScrollDuration, ctx) { duration -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateRepresentation { it.copy(smoothScrollDuration = duration) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_FOOTNOTE,
            group = SettingsGroupId.BALLOONS,
            label = Res.string.check_box_open_footnotes_in_balloon,
            keywords = Res.string.settings_keywords_balloon_footnote,
            control = { ctx ->
                BalloonControlsCheckboxes(
                    value = prefs.balloonFootnote,
                    onValueChange = { balloon -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBalloonFootnote { balloon } }) },
                    orientation = ctx.overrideOrientation ?: settingsAdaptiveOrientation(),
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_COMMENTARY,
            group = SettingsGroupId.BALLOONS,
            label = Res.string.check_box_open_commentary_in_balloon,
            keywords = Res.string.settings_keywords_balloon_commentary,
            control = { ctx ->
                BalloonControlsCheckboxes(
                    value = prefs.balloonCommentary,
                    onValueChange = { balloon -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBalloonCommentary { balloon } }) },
                    orientation = ctx.overrideOrientation ?: settingsAdaptiveOrientation(),
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_DICTIONARY,
            group = SettingsGroupId.BALLOONS,
            label = Res.string.check_box_open_word_in_balloon,
            keywords = Res.string.settings_keywords_balloon_dictionary,
            control = { ctx ->
                BalloonControlsCheckboxes(
                    value = prefs.balloonDictionary,
                    onValueChange = { balloon -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBalloonDictionary { balloon } }) },
                    orientation = ctx.overrideOrientation ?: settingsAdaptiveOrientation(),
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_STRONG,
            group = SettingsGroupId.BALLOONS,
            label = Res.string.check_box_open_strong_number_in_balloon,
            keywords = Res.string.settings_keywords_balloon_strong,
            control = { ctx ->
                BalloonControlsCheckboxes(
                    value = prefs.balloonStrong,
                    onValueChange = { balloon -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBalloonStrong { balloon } }) },
                    orientation = ctx.overrideOrientation ?: settingsAdaptiveOrientation(),
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_LIMITED_TO_WINDOW,
            group = SettingsGroupId.BALLOONS,
            label = Res.string.check_box_balloon_limited_to_window,
            keywords = Res.string.settings_keywords_balloon_limited_to_window,
            control = { ctx ->
                BoolCheckbox(prefs.balloonLimitedToWindow, ctx) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.copy(balloonLimitedToWindow = value)
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.BALLOON_SHOW_CONTROL_BUTTONS,
            group = SettingsGroupId.BALLOONS,
            label = Res.string.settings_label_balloon_control_buttons,
            keywordsText = BalloonControlButtonsSearchKeywords,
            control = { ctx ->
                BoolCheckbox(prefs.balloonShowControlButton, ctx) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.copy(balloonShowControlButton = value)
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.AUTO_MARK_SELECTED_DICTIONARY_AS_PREFERRED,
            group = SettingsGroupId.DICTIONARIES,
            label = Res.string.check_box_auto_mark_selected_dictionary_as_preferred,
            keywords = Res.string.settings_keywords_auto_mark_selected_dictionary_as_preferred,
            control = { ctx ->
                BoolCheckbox(
                    value = prefs.general.autoMarkSelectedDictionaryAsPreferred,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateGeneral { it.copy(autoMarkSelectedDictionaryAsPreferred = value) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.COPY_TAPPED_WORD_TO_CLIPBOARD,
            group = SettingsGroupId.DICTIONARIES,
            label = Res.string.check_box_show_copy_tapped_word,
            keywords = Res.string.settings_keywords_copy_tapped_word,
            control = { ctx ->
                BoolCheckbox(
                    value = prefs.dictionary.showCopyTappedWordToClipboard,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateDictionary { it.copy(showCopyTappedWordToClipboard = value) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_COGNATE_STRONG_NUMBERS,
            group = SettingsGroupId.DICTIONARIES,
            label = Res.string.check_box_show_cognate_strong_numbers,
            keywords = Res.string.settings_keywords_show_cognate_strong_numbers,
            control = { ctx -> BoolCheckbox(prefs.dictionary.showCognateStrongNumbers, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateDictionary { dictionary -> dictionary.copy(showCognateStrongNumbers = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_SYNONYMOUS_STRONG_NUMBERS,
            group = SettingsGroupId.DICTIONARIES,
            label = Res.string.check_box_show_synonymous_strong_numbers,
            keywords = Res.string.settings_keywords_show_synonymous_strong_numbers,
            control = { ctx -> BoolCheckbox(prefs.dictionary.showSynonymousStrongNumbers, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateDictionary { dictionary -> dictionary.copy(showSynonymousStrongNumbers = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.SHOW_MAXIMIZED_BIBLE_NORMALIZATION_BUTTON,
            group = SettingsGroupId.FULL_SCREEN,
            label = Res.string.check_box_exit_full_screen_button,
            keywords = Res.string.settings_keywords_show_maximized_bible_normalization_button,
            control = { ctx -> BoolCheckbox(prefs.ui.showMaximizedBibleNormalizationButton, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateUi { it.copy(showMaximizedBibleNormalizationButton = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.VERSIFICATION,
            group = SettingsGroupId.VERSIFICATION,
            label = Res.string.workspace_settings_versification,
            keywords = Res.string.settings_keywords_versification,
            control = { ctx -> VersificationSettingControl(state, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.ORDER_OF_BOOKS,
            group = SettingsGroupId.VERSIFICATION,
            label = Res.string.workspace_settings_order_of_books,
            keywords = Res.string.settings_keywords_order_of_books,
            control = { ctx -> BoolCheckbox(prefs.bible.versification.order.native, ctx) { value -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateVersification { order -> order.copy(native = value) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.INTERFACE_LANGUAGE,
            group = SettingsGroupId.LOCALIZATION,
            label = Res.string.settings_interface_language,
            keywords = Res.string.settings_keywords_interface_language,
            control = { ctx -> InterfaceLanguageControl(state, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.USE_NATIONAL_DIGITS,
            group = SettingsGroupId.LOCALIZATION,
            label = Res.string.check_box_use_national_digits,
            keywords = Res.string.settings_keywords_use_national_digits,
            control = { ctx -> BoolCheckbox(prefs.general.useNationalDigits, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateGeneral { it.copy(useNationalDigits = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.AUTOMATIC_SCREEN_OFF,
            group = SettingsGroupId.SCREEN_OFF,
            label = Res.string.settings_group_screen_off,
            keywords = Res.string.settings_keywords_automatic_screen_off,
            control = { ctx -> AutomaticScreenOffControl(state, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.CANCEL_INDIVIDUAL_WORDS_SELECTION,
            group = SettingsGroupId.SELECTION_AND_SHARING,
            label = Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage,
            keywords = Res.string.settings_keywords_cancel_individual_words,
            control = { ctx ->
                BoolCheckbox(
                    value = prefs.general.cancelIndividualWordsSelectionAfterWordAction,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateGeneral {
                            // Only this flag changes here. Every other general field comes from
                            // the section that updateGeneral passes in, not from the snapshot
                            // captured at the top.
                            it.copy(cancelIndividualWordsSelectionAfterWordAction = value)
                        }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.OPEN_VERSES_SHARING_SETTINGS,
            group = SettingsGroupId.SELECTION_AND_SHARING,
            label = Res.string.workspace_settings_verse_copying_and_sharing,
            keywordsText = "copy, share, verse, formatting, reference, quotes",
            control = { ctx ->
                PlainDialogOpenerControl(
                    context = ctx,
                    descriptor = VersesSharingPlainDialogDescriptor,
                )
            },
        ),
        SettingEntry(
            id = SettingEntryId.CAPITALIZE_SENTENCES,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            label = Res.string.workspace_settings_capitalize_sentences,
            keywords = Res.string.settings_keywords_capitalize_sentences,
            control = { ctx -> BoolCheckbox(prefs.bible.remarks.capitalizeSentences, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleRemarks { it.copy(capitalizeSentences = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.REMARK_EDITING_TRIGGER,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            label = Res.string.workspace_settings_remark_editing,
            keywords = Res.string.settings_keywords_remark_editing_trigger,
            control = { ctx -> EnumCombo(prefs.bible.remarks.remarkEditing, ctx) { mode -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleRemarks { it.copy(remarkEditing = mode) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.RECOGNIZE_MODULE_ABBREVIATIONS,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            label = Res.string.workspace_settings_recognize_module_abbreviations_in_references,
            keywords = Res.string.settings_keywords_recognize_module_abbreviations,
            control = { ctx -> BoolCheckbox(prefs.bible.remarks.recognizeModuleAbbreviationsInReferences, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleRemarks { it.copy(recognizeModuleAbbreviationsInReferences = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.AUTO_HYPERLINK_REFERENCES,
            group = SettingsGroupId.NOTES_AND_REMARKS,
            label = Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type,
            keywords = Res.string.settings_keywords_auto_hyperlink_references,
            control = { ctx -> BoolCheckbox(prefs.bible.remarks.autoHyperlinkBibleReferences, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateBibleRemarks { it.copy(autoHyperlinkBibleReferences = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_RATE,
            group = SettingsGroupId.TTS,
            label = Res.string.label_settings_tts_rate,
            keywords = Res.string.settings_keywords_tts_rate,
            control = { ctx ->
                TtsSliderControl(
                    value = prefs.tts.rate,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateTts { settings -> settings.copy(rate = value) } })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_BIBLE_PITCH,
            group = SettingsGroupId.TTS,
            label = Res.string.label_settings_tts_bible_pitch,
            keywords = Res.string.settings_keywords_tts_bible_pitch,
            control = { ctx ->
                TtsSliderControl(
                    value = prefs.tts.bibleVoicePitch,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateTts { settings -> settings.copy(bibleVoicePitch = value) } })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_ANCILLARY_PITCH,
            group = SettingsGroupId.TTS,
            label = Res.string.label_settings_tts_ancillary_pitch,
            keywords = Res.string.settings_keywords_tts_ancillary_pitch,
            control = { ctx ->
                TtsSliderControl(
                    value = prefs.tts.ancillaryVoicePitch,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateTts { settings -> settings.copy(ancillaryVoicePitch = value) } })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_PAUSE_BETWEEN_UNITS,
            group = SettingsGroupId.TTS,
            label = Res.string.label_settings_tts_pause_between_units,
            keywords = Res.string.settings_keywords_tts_pause_between_units,
            control = { ctx ->
                TtsSliderControl(
                    value = prefs.tts.speechPause,
                    context = ctx,
                ) { value ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateTts { settings -> settings.copy(speechPause = value) } })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_PHRASES_ACROSS_VERSES,
            group = SettingsGroupId.TTS,
            label = Res.string.check_box_settings_tts_phrases_across_verses,
            keywords = Res.string.settings_keywords_tts_phrases_across_verses,
            control = { ctx -> BoolCheckbox(prefs.tts.spokePhrasesAcrossVerses, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateTts { it.copy(spokePhrasesAcrossVerses = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_COMMENTARY_HYPERLINKS,
            group = SettingsGroupId.TTS,
            label = Res.string.check_box_settings_tts_commentary_hyperlinks,
            keywords = Res.string.settings_keywords_tts_commentary_hyperlinks,
            control = { ctx -> BoolCheckbox(prefs.tts.speechHyperlinks, ctx) { checked -> onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs -> prefs.updateTts { it.copy(speechHyperlinks = checked) } }) } },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_AUTO_OFF,
            group = SettingsGroupId.TTS,
            label = Res.string.workspace_settings_tts_auto_off,
            keywords = Res.string.settings_keywords_tts_auto_off,
            control = { ctx ->
                BoolCheckbox(prefs.tts.automaticStopTts, ctx) { checked ->
                    onEvent(WorkspaceSettingsUiEvent.PrefsChanged { prefs ->
                        prefs.updateTts { it.copy(automaticStopTts = checked) }
                    })
                }
            },
        ),
        SettingEntry(
            id = SettingEntryId.TTS_ENGINE_VOICE,
            group = SettingsGroupId.TTS,
            label = Res.string.workspace_settings_tts_engine_voice,
            keywords = Res.string.settings_keywords_tts_engine_voice,
            control = { ctx -> TtsEngineVoiceControl(state, onEvent, ctx) },
        ),
        SettingEntry(
            id = SettingEntryId.FREQUENT_ACTION_SHORTCUTS,
            group = SettingsGroupId.KEYBOARD,
            label = Res.string.title_frequent_action_shortcuts,
            keywords = Res.string.settings_keywords_frequent_action_shortcuts,
            control = { ctx -> FrequentActionShortcutsControl(state, onEvent, ctx) },
        ),
    ).filter { entry ->
        // The engine/voice entry is kept only when there is an engine or a voice to select.
        entry.id != SettingEntryId.TTS_ENGINE_VOICE ||
            state.ttsShowEngineSelection ||
            state.ttsShowVoiceSelection
    }
}

// Settings entries that each display one setting's content, passing along
// the profile preferences, the entry context and the event callback.
internal fun settingEntries(
    profilePrefs: ProfilePrefs,
    onEvent: (SettingsEvent) -> Unit,
): List<SettingsEntry> = listOf(

    // Drawer
    textEntry(
        id = "slider_menu",
        category = SettingsCategory.Drawer,
        titleRes = Res.string.menu_slider_settings_title,
        subtitleRes = Res.string.menu_slider_settings_subtitle,
        sectionKey = "slider_menu_settings",
    ) { context ->
        SettingsShowMenuTabContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "show_window_resize_grips",
        category = SettingsCategory.Drawer,
        titleRes = Res.string.show_window_resize_grips_title,
        subtitleRes = Res.string.show_window_resize_grips_details,
    ) { context ->
        SettingsShowWindowResizeGripsContent(profilePrefs, context, onEvent)
    },

    // Reader Appearance
    textEntry(
        id = "pinch_changes_content_scale",
        category = SettingsCategory.ReaderAppearance,
        titleRes = Res.string.pinch_changes_contentscale_title,
        subtitleRes = Res.string.pinch_changes_contentscale_details,
    ) { context ->
        SettingsPinchChangesContentScaleContent(profilePrefs, context, onEvent)
    },

    // Module Selection
    textEntry(
        id = "bible_position_selection",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.bible_position_selection_title,
        subtitleRes = Res.string.bible_position_selection_details,
        subtitleIsMarkdown = true,
    ) { context ->
        SettingsBiblePositionSelectionContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "verse_selection_suggestions",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.suggesting_verse_selection_title,
        subtitleRes = Res.string.suggesting_verse_selection_details,
    ) { context ->
        SettingsSuggestingVerseSelectionContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "module_in_navigation_history",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.use_module_in_navigation_history_title,
        subtitleRes = Res.string.use_module_in_navigation_history_details,
    ) { context ->
        SettingsModuleInNavigationHistoryContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "strong_usage_in_navigation_history",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.use_strong_usage_in_navigation_history_title,
        subtitleRes = Res.string.use_strong_usage_in_navigation_history_details,
    ) { context ->
        SettingsLastStrongUsageInNavigationHistoryContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "cross_references_in_navigation_history",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.use_cross_references_in_navigation_history_title,
        subtitleRes = Res.string.use_cross_references_in_navigation_history_details,
    ) { context ->
        SettingsLastCrossReferencesInNavigationHistoryContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "reading_places_attached_to_bible_modules",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.attach_reading_places_to_bible_modules_title,
        subtitleRes = Res.string.attach_reading_places_to_bible_modules_details,
    ) { context ->
        SettingsReadingPlacesConnectedToBibleModulesContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "search_in_module_selection_dropdowns",
        category = SettingsCategory.ModuleSelection,
        titleRes = Res.string.search_in_module_selection_dropdowns_title,
        subtitleRes = Res.string.search_in_module_selection_dropdowns_details,
    ) { context ->
        SettingsSupportSearchInModuleSelectionDropdownsContent(profilePrefs, context, onEvent)
    },

    // Application Control
    textEntry(
        id = "ask_before_exiting",
        category = SettingsCategory.ApplicationControl,
        titleRes = Res.string.ask_before_exiting_title,
        subtitleRes = Res.string.ask_before_exiting_details,
    ) { context ->
        SettingsConfirmAppExitContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "bible_scroll_by_tap_and_quarters",
        category = SettingsCategory.ApplicationControl,
        titleRes = Res.string.bible_scroll_by_tap_and_quarters_title,
        subtitleRes = Res.string.bible_scroll_by_tap_and_quarters_details,
        subtitleIsMarkdown = true,
    ) { context ->
        SettingsBibleScrollByTapAndQuartersContent(profilePrefs, context, onEvent)
    },
    textEntry(
        id = "long_touch_starts_selection",
        category = SettingsCategory.ApplicationControl,
        titleRes = Res.string.long_touch_starts_selection_title,
        subtitleRes = Res.string.long_touch_starts_selection_details,
    ) { context ->
        SettingsLongTouchStartsSelectionContent(profilePrefs, context, onEvent)
    },

)

// Contents of the Bible interaction entries: gesture recognition, swipe actions,
// Bible window tap, scroll by tap and lookup of tapped ancillary words.
@JvmName("bibleInteractionSettingEntries")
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
/**
 * Builds the settings list inside composition, because it registers an activity-result launcher.
 * Each entry pairs two strings with a lambda that draws its content from a SettingsEntryContext.
 */
@Composable
private fun settingEntries(
    state: WorkspaceSettingsState,
    langCode: String,
    onEvent: (WorkspaceSettingsEvent) -> Unit,
    /*
     * Passed to the entries that open dialogs, which report
     * through it whether their dialog is open.
     */
    onDialogOpenChanged: (Boolean) -> Unit,
): List<SettingEntry> {
    // Read once per composition. The entry lambdas capture this value, so new prefs reach them
    // only when this function runs again.
    val profilePrefs = state.prefs
    // Registered here, at the top level of the composable, so the same launcher and callback are
    // kept across recompositions. It cannot be created from inside an entry's lambda. GetContent
    // gives a null Uri when the picker is dismissed, and that null is forwarded unchanged, so
    // ImportSourceSelected must handle it.
    val importSourcePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? -> onEvent(WorkspaceSettingsEvent.ImportSourceSelected(uri)) }

    // The first string of a pair is not unique: "modules" and "biblequotes" each appear twice.
    // Code that tells entries apart needs the whole pair or the list position. Only the entries
    // given onDialogOpenChanged can report an open dialog.
    return listOf(
        SettingEntry("importB" to "B offline") { _ ->
            SettingsImportOfflineModulesContent(importSourcePickerLauncher, onEvent, onDialogOpenChanged)
        },
        SettingEntry("modules" to "rechecking") { context ->
            SettingsRecheckingModulesContent(context, onEvent)
        },
        SettingEntry("supported-formats" to "Support") { context ->
            SettingsSupportedFormatsContent(context)
        },
        SettingEntry("biblequotes" to "Bible Quotes") { context ->
            SettingsBibleQuotesContent(state, context, onEvent)
        },
        SettingEntry("biblequotes" to "flush") { context ->
            SettingsFlushBibleQuotesContent(context, onEvent, onDialogOpenChanged)
        },
        SettingEntry("modules" to "Cross-Version Report") { context ->
            SettingsCrossVersionReportOfflineContent(state, context, onEvent, onDialogOpenChanged)
        },
        SettingEntry("biblical-chapter" to "a menu") { context ->
            SettingsBiblicalChapterContent(context, onEvent)
        },
        SettingEntry("verses-sharing" to "? filter") { context ->
            SettingsVersesSharingFilterContent(context, onEvent, onDialogOpenChanged)
        },
        SettingEntry("figures" to "Fancy") { _ ->
            SettingsFancyFiguresContent(profilePrefs, onEvent)
        },
        SettingEntry("strings" to "? Strong") { _ ->
            SettingsStrongsNumbersContent(profilePrefs, onEvent)
        },
        SettingEntry("dictionaries" to "? vs") { context ->
            SettingsDictionariesVsArticlesContent(profilePrefs, context, onEvent)
        },
        SettingEntry("selected" to "ascent") { context ->
            SettingsPagingWithSelectedContent(profilePrefs, context, onEvent)
        },
        SettingEntry("balloonLimit" to "Limit balloon window") { context ->
            SettingsBalloonLimitedToWindowContent(profilePrefs, context, onEvent)
        },
        SettingEntry("balloonControl" to "control Show buttons") { context ->
            SettingsBalloonShowControlButtonsContent(profilePrefs, context, onEvent)
        },
        SettingEntry("autoMarkSelectedDictionary" to "Auto Mark Selected Dictionary") { context ->
            SettingsAutoMarkSelectedDictionaryAsPreferredContent(profilePrefs, context, onEvent)
        },
        SettingEntry("copyTappedWord" to "Copy Tapped Word") { context ->
            SettingsCopyTappedWordToClipboardContent(profilePrefs, context, onEvent)
        },
        SettingEntry("cognateStrong" to "Cognate Strong") { context ->
            SettingsShowCognateStrongNumbersContent(profilePrefs, context, onEvent)
        },
        SettingEntry("synonymousStrong" to "Synonymous Strong") { context ->
            SettingsShowSynonymousStrongNumbersContent(profilePrefs, context, onEvent)
        },
        SettingEntry("maximizedNorm" to "Maximized Bible Normalization") { context ->
            SettingsShowMaximizedBibleNormalizationButtonContent(profilePrefs, context, onEvent)
        },
        SettingEntry("versification" to "Versification") { context ->
            SettingsVersificationContent(state, context, onEvent)
        },
        SettingEntry("book order" to "Book Order") { context ->
            SettingsOrderOfBooksContent(profilePrefs, context, onEvent)
        },
        SettingEntry("interface-language" to "workspace Interface language") { context ->
            SettingsInterfaceLanguageContent(state, context, onEvent)
        },
        SettingEntry("nationalDigits" to "Use National Digits") { context ->
            SettingsUseNationalDigitsContent(profilePrefs, context, onEvent)
        },
        SettingEntry("automatic screen off" to "Automatic Screen Off") { context ->
            SettingsAutomaticScreenOffContent(state.automaticScreenOff, context, onEvent)
        },
        SettingEntry("carefully individually selected words" to "Cancel Carefully Individually Selected Words") { context: SettingsEntryContext ->
            SettingsCancelIndividualWordsSelectionContent(profilePrefs, context, onEvent)
        },
        SettingEntry("verses sharing settings" to "Verses sharing settings") { context: SettingsEntryContext ->
            SettingsOpenVersesSharingSettingsContent(context, onEvent)
        },
        SettingEntry(
            "notices hints whether all stop Never show again" to
                "notices hints Show all stop Never show again",
        ) { context: SettingsEntryContext ->
            SettingsShowAllNoticesContent(profilePrefs, context, onEvent)
        },
    )
}
