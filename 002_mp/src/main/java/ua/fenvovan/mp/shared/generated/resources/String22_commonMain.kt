@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

internal val Res.string.workspace_menu_content_scale: StringResource by lazy { StringResource("string:workspace_menu_content_scale", "workspace_menu_content_scale", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147899, 56))) }
internal val Res.string.workspace_menu_dashboard: StringResource by lazy { StringResource("string:workspace_menu_dashboard", "workspace_menu_dashboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147956, 44))) }
internal val Res.string.workspace_menu_dictionary_search: StringResource by lazy { StringResource("string:workspace_menu_dictionary_search", "workspace_menu_dictionary_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148001, 64))) }
internal val Res.string.workspace_menu_dictionary_topic_lookup: StringResource by lazy { StringResource("string:workspace_menu_dictionary_topic_lookup", "workspace_menu_dictionary_topic_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148066, 78))) }
internal val Res.string.workspace_menu_done: StringResource by lazy { StringResource("string:workspace_menu_done", "workspace_menu_done", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148145, 35))) }
internal val Res.string.workspace_menu_drag_cd: StringResource by lazy { StringResource("string:workspace_menu_drag_cd", "workspace_menu_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148181, 38))) }
internal val Res.string.workspace_menu_drag_item: StringResource by lazy { StringResource("string:workspace_menu_drag_item", "workspace_menu_drag_item", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148220, 44))) }
internal val Res.string.workspace_menu_exit: StringResource by lazy { StringResource("string:workspace_menu_exit", "workspace_menu_exit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148265, 35))) }
internal val Res.string.workspace_menu_export: StringResource by lazy { StringResource("string:workspace_menu_export", "workspace_menu_export", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148301, 37))) }
internal val Res.string.workspace_menu_group_appearance: StringResource by lazy { StringResource("string:workspace_menu_group_appearance", "workspace_menu_group_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148339, 63))) }
internal val Res.string.workspace_menu_group_study: StringResource by lazy { StringResource("string:workspace_menu_group_study", "workspace_menu_group_study", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148403, 50))) }
internal val Res.string.workspace_menu_group_tools: StringResource by lazy { StringResource("string:workspace_menu_group_tools", "workspace_menu_group_tools", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148454, 50))) }
internal val Res.string.workspace_menu_group_workspace: StringResource by lazy { StringResource("string:workspace_menu_group_workspace", "workspace_menu_group_workspace", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148505, 58))) }
internal val Res.string.workspace_menu_help: StringResource by lazy { StringResource("string:workspace_menu_help", "workspace_menu_help", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148564, 35))) }
internal val Res.string.workspace_menu_import: StringResource by lazy { StringResource("string:workspace_menu_import", "workspace_menu_import", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148600, 37))) }
internal val Res.string.workspace_menu_landscape_orientation: StringResource by lazy { StringResource("string:workspace_menu_landscape_orientation", "workspace_menu_landscape_orientation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148638, 72))) }
internal val Res.string.workspace_menu_main_remove_cd: StringResource by lazy { StringResource("string:workspace_menu_main_remove_cd", "workspace_menu_main_remove_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148711, 53))) }
internal val Res.string.workspace_menu_memorize: StringResource by lazy { StringResource("string:workspace_menu_memorize", "workspace_menu_memorize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148765, 43))) }
internal val Res.string.workspace_menu_modules: StringResource by lazy { StringResource("string:workspace_menu_modules", "workspace_menu_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148809, 42))) }
internal val Res.string.workspace_menu_night_mode: StringResource by lazy { StringResource("string:workspace_menu_night_mode", "workspace_menu_night_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148852, 49))) }
internal val Res.string.workspace_menu_notes_search: StringResource by lazy { StringResource("string:workspace_menu_notes_search", "workspace_menu_notes_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148902, 51))) }
internal val Res.string.workspace_menu_open_bible_window: StringResource by lazy { StringResource("string:workspace_menu_open_bible_window", "workspace_menu_open_bible_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148954, 64))) }
internal val Res.string.workspace_menu_open_commentary_window: StringResource by lazy { StringResource("string:workspace_menu_open_commentary_window", "workspace_menu_open_commentary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149019, 77))) }
internal val Res.string.workspace_menu_open_dictionary_window: StringResource by lazy { StringResource("string:workspace_menu_open_dictionary_window", "workspace_menu_open_dictionary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149097, 77))) }
internal val Res.string.workspace_menu_open_note_window: StringResource by lazy { StringResource("string:workspace_menu_open_note_window", "workspace_menu_open_note_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149175, 63))) }
internal val Res.string.workspace_menu_portrait_orientation: StringResource by lazy { StringResource("string:workspace_menu_portrait_orientation", "workspace_menu_portrait_orientation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149239, 71))) }
internal val Res.string.workspace_menu_profiles: StringResource by lazy { StringResource("string:workspace_menu_profiles", "workspace_menu_profiles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149311, 43))) }
internal val Res.string.workspace_menu_random_verse: StringResource by lazy { StringResource("string:workspace_menu_random_verse", "workspace_menu_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149355, 51))) }
internal val Res.string.workspace_menu_reading_places: StringResource by lazy { StringResource("string:workspace_menu_reading_places", "workspace_menu_reading_places", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149407, 57))) }
internal val Res.string.workspace_menu_reading_plans: StringResource by lazy { StringResource("string:workspace_menu_reading_plans", "workspace_menu_reading_plans", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149465, 56))) }
internal val Res.string.workspace_menu_remarks: StringResource by lazy { StringResource("string:workspace_menu_remarks", "workspace_menu_remarks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149522, 42))) }
internal val Res.string.workspace_menu_settings: StringResource by lazy { StringResource("string:workspace_menu_settings", "workspace_menu_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149565, 43))) }
internal val Res.string.workspace_menu_subheadings: StringResource by lazy { StringResource("string:workspace_menu_subheadings", "workspace_menu_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149609, 50))) }
internal val Res.string.workspace_menu_tip_on_long_touch: StringResource by lazy { StringResource("string:workspace_menu_tip_on_long_touch", "workspace_menu_tip_on_long_touch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149660, 64))) }
internal val Res.string.workspace_menu_troubleshoot: StringResource by lazy { StringResource("string:workspace_menu_troubleshoot", "workspace_menu_troubleshoot", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149725, 51))) }
internal val Res.string.workspace_menu_window_arrangement: StringResource by lazy { StringResource("string:workspace_menu_window_arrangement", "workspace_menu_window_arrangement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149777, 65))) }
internal val Res.string.workspace_menu_word_usage_statistics: StringResource by lazy { StringResource("string:workspace_menu_word_usage_statistics", "workspace_menu_word_usage_statistics", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149843, 72))) }
internal val Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type: StringResource by lazy { StringResource("string:workspace_settings_auto_hyperlink_bible_references_as_you_type", "workspace_settings_auto_hyperlink_bible_references_as_you_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149916, 130))) }
internal val Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary: StringResource by lazy { StringResource("string:workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary", "workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150047, 140))) }
internal val Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage: StringResource by lazy { StringResource("string:workspace_settings_cancel_individual_words_selection_mode_after_usage", "workspace_settings_cancel_individual_words_selection_mode_after_usage", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150188, 145))) }
internal val Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary: StringResource by lazy { StringResource("string:workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary", "workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150334, 155))) }
internal val Res.string.workspace_settings_capitalize_sentences: StringResource by lazy { StringResource("string:workspace_settings_capitalize_sentences", "workspace_settings_capitalize_sentences", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150490, 75))) }
internal val Res.string.workspace_settings_capitalize_sentences_ancillary: StringResource by lazy { StringResource("string:workspace_settings_capitalize_sentences_ancillary", "workspace_settings_capitalize_sentences_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150566, 85))) }
internal val Res.string.workspace_settings_order_of_books: StringResource by lazy { StringResource("string:workspace_settings_order_of_books", "workspace_settings_order_of_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150652, 61))) }
internal val Res.string.workspace_settings_order_of_books_eastern: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_eastern", "workspace_settings_order_of_books_eastern", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150714, 81))) }
internal val Res.string.workspace_settings_order_of_books_eastern_ancillary: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_eastern_ancillary", "workspace_settings_order_of_books_eastern_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150796, 91))) }
internal val Res.string.workspace_settings_order_of_books_fallback_ancillary: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_fallback_ancillary", "workspace_settings_order_of_books_fallback_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150888, 92))) }
internal val Res.string.workspace_settings_order_of_books_standard: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_standard", "workspace_settings_order_of_books_standard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150981, 82))) }
internal val Res.string.workspace_settings_recognize_module_abbreviations_in_references: StringResource by lazy { StringResource("string:workspace_settings_recognize_module_abbreviations_in_references", "workspace_settings_recognize_module_abbreviations_in_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151064, 131))) }
internal val Res.string.workspace_settings_recognize_module_abbreviations_in_references_ancillary: StringResource by lazy { StringResource("string:workspace_settings_recognize_module_abbreviations_in_references_ancillary", "workspace_settings_recognize_module_abbreviations_in_references_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151196, 141))) }
internal val Res.string.workspace_settings_remark_editing: StringResource by lazy { StringResource("string:workspace_settings_remark_editing", "workspace_settings_remark_editing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151338, 61))) }
internal val Res.string.workspace_settings_remark_editing_by_double_tap: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_by_double_tap", "workspace_settings_remark_editing_by_double_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151400, 95))) }
internal val Res.string.workspace_settings_remark_editing_by_long_touch: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_by_long_touch", "workspace_settings_remark_editing_by_long_touch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151496, 95))) }
internal val Res.string.workspace_settings_remark_editing_menu_ancillary: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_menu_ancillary", "workspace_settings_remark_editing_menu_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151592, 84))) }
internal val Res.string.workspace_settings_remark_editing_menu_only: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_menu_only", "workspace_settings_remark_editing_menu_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151677, 83))) }
internal val Res.string.workspace_settings_remark_editing_via_long_tap_on_remark_indicator: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_via_long_tap_on_remark_indicator", "workspace_settings_remark_editing_via_long_tap_on_remark_indicator", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151761, 138))) }
internal val Res.string.workspace_settings_remark_editing_via_showing_keyboard: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_via_showing_keyboard", "workspace_settings_remark_editing_via_showing_keyboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151900, 110))) }
internal val Res.string.workspace_settings_title: StringResource by lazy { StringResource("string:workspace_settings_title", "workspace_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152011, 44))) }
internal val Res.string.workspace_settings_tts_auto_off: StringResource by lazy { StringResource("string:workspace_settings_tts_auto_off", "workspace_settings_tts_auto_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152056, 55))) }
internal val Res.string.workspace_settings_tts_engine_voice: StringResource by lazy { StringResource("string:workspace_settings_tts_engine_voice", "workspace_settings_tts_engine_voice", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152112, 67))) }
internal val Res.string.workspace_settings_verse_copying_and_sharing: StringResource by lazy { StringResource("string:workspace_settings_verse_copying_and_sharing", "workspace_settings_verse_copying_and_sharing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152180, 88))) }
internal val Res.string.workspace_settings_versification: StringResource by lazy { StringResource("string:workspace_settings_versification", "workspace_settings_versification", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152269, 60))) }
internal val Res.string.workspace_settings_versification_hint: StringResource by lazy { StringResource("string:workspace_settings_versification_hint", "workspace_settings_versification_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152330, 53))) }
internal val Res.string.workspace_settings_versification_keep_combined: StringResource by lazy { StringResource("string:workspace_settings_versification_keep_combined", "workspace_settings_versification_keep_combined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152384, 74))) }
internal val Res.string.workspace_settings_versification_keep_combined_detail: StringResource by lazy { StringResource("string:workspace_settings_versification_keep_combined_detail", "workspace_settings_versification_keep_combined_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152459, 89))) }
internal val Res.string.workspace_settings_versification_same_all: StringResource by lazy { StringResource("string:workspace_settings_versification_same_all", "workspace_settings_versification_same_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152549, 61))) }
internal val Res.string.workspace_settings_versification_same_for_all: StringResource by lazy { StringResource("string:workspace_settings_versification_same_for_all", "workspace_settings_versification_same_for_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152611, 69))) }
internal val Res.string.workspace_settings_versification_same_for_all_detail: StringResource by lazy { StringResource("string:workspace_settings_versification_same_for_all_detail", "workspace_settings_versification_same_for_all_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152681, 88))) }
internal val Res.string.workspace_settings_versification_show_where_differs: StringResource by lazy { StringResource("string:workspace_settings_versification_show_where_differs", "workspace_settings_versification_show_where_differs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152770, 83))) }
internal val Res.string.workspace_settings_versification_split_combined: StringResource by lazy { StringResource("string:workspace_settings_versification_split_combined", "workspace_settings_versification_split_combined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152854, 75))) }
internal val Res.string.workspace_settings_versification_split_combined_detail: StringResource by lazy { StringResource("string:workspace_settings_versification_split_combined_detail", "workspace_settings_versification_split_combined_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152930, 90))) }
internal val Res.string.workspace_versesSharingSettings: StringResource by lazy { StringResource("string:workspace_versesSharingSettings", "workspace_versesSharingSettings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153021, 67))) }
internal val Res.string.workspace_window_menu_auto_hide: StringResource by lazy { StringResource("string:workspace_window_menu_auto_hide", "workspace_window_menu_auto_hide", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153089, 51))) }
internal val Res.string.workspace_window_menu_close: StringResource by lazy { StringResource("string:workspace_window_menu_close", "workspace_window_menu_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153141, 43))) }
internal val Res.string.workspace_window_menu_keep_visible: StringResource by lazy { StringResource("string:workspace_window_menu_keep_visible", "workspace_window_menu_keep_visible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153185, 58))) }
internal val Res.string.workspace_window_menu_move_control_to_bottom: StringResource by lazy { StringResource("string:workspace_window_menu_move_control_to_bottom", "workspace_window_menu_move_control_to_bottom", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153244, 84))) }
internal val Res.string.workspace_window_menu_move_control_to_top: StringResource by lazy { StringResource("string:workspace_window_menu_move_control_to_top", "workspace_window_menu_move_control_to_top", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153329, 77))) }
internal val Res.string.workspace_window_menu_open_bible_references_here: StringResource by lazy { StringResource("string:workspace_window_menu_open_bible_references_here", "workspace_window_menu_open_bible_references_here", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153407, 92))) }
internal val Res.string.workspace_window_menu_resize_move: StringResource by lazy { StringResource("string:workspace_window_menu_resize_move", "workspace_window_menu_resize_move", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153500, 57))) }
internal val Res.string.workspace_window_menu_switch_with_next: StringResource by lazy { StringResource("string:workspace_window_menu_switch_with_next", "workspace_window_menu_switch_with_next", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153558, 70))) }
internal val Res.string.workspace_window_menu_switch_with_previous: StringResource by lazy { StringResource("string:workspace_window_menu_switch_with_previous", "workspace_window_menu_switch_with_previous", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153629, 78))) }
internal val Res.string.workspace_window_menu_synchronize_this_window: StringResource by lazy { StringResource("string:workspace_window_menu_synchronize_this_window", "workspace_window_menu_synchronize_this_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153708, 85))) }
internal val Res.string.workspace_window_menu_synchronize_windows: StringResource by lazy { StringResource("string:workspace_window_menu_synchronize_windows", "workspace_window_menu_synchronize_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153794, 77))) }
internal val Res.string.workspace_window_move_cd: StringResource by lazy { StringResource("string:workspace_window_move_cd", "workspace_window_move_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153872, 40))) }
internal val Res.string.workspace_window_status_cd: StringResource by lazy { StringResource("string:workspace_window_status_cd", "workspace_window_status_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153913, 42))) }
internal val Res.string.workspace_window_type_bible_cd: StringResource by lazy { StringResource("string:workspace_window_type_bible_cd", "workspace_window_type_bible_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 153956, 54))) }
internal val Res.string.workspace_window_type_commentary_cd: StringResource by lazy { StringResource("string:workspace_window_type_commentary_cd", "workspace_window_type_commentary_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 154011, 63))) }
internal val Res.string.workspace_window_type_dictionary_cd: StringResource by lazy { StringResource("string:workspace_window_type_dictionary_cd", "workspace_window_type_dictionary_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 154075, 63))) }
internal val Res.string.workspace_window_type_notes_cd: StringResource by lazy { StringResource("string:workspace_window_type_notes_cd", "workspace_window_type_notes_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 154139, 54))) }

@InternalResourceApi
internal fun _collectCommonMainString22Resources(map: MutableMap<String, StringResource>) {
  map.put("workspace_menu_content_scale", Res.string.workspace_menu_content_scale)
  map.put("workspace_menu_dashboard", Res.string.workspace_menu_dashboard)
  map.put("workspace_menu_dictionary_search", Res.string.workspace_menu_dictionary_search)
  map.put("workspace_menu_dictionary_topic_lookup", Res.string.workspace_menu_dictionary_topic_lookup)
  map.put("workspace_menu_done", Res.string.workspace_menu_done)
  map.put("workspace_menu_drag_cd", Res.string.workspace_menu_drag_cd)
  map.put("workspace_menu_drag_item", Res.string.workspace_menu_drag_item)
  map.put("workspace_menu_exit", Res.string.workspace_menu_exit)
  map.put("workspace_menu_export", Res.string.workspace_menu_export)
  map.put("workspace_menu_group_appearance", Res.string.workspace_menu_group_appearance)
  map.put("workspace_menu_group_study", Res.string.workspace_menu_group_study)
  map.put("workspace_menu_group_tools", Res.string.workspace_menu_group_tools)
  map.put("workspace_menu_group_workspace", Res.string.workspace_menu_group_workspace)
  map.put("workspace_menu_help", Res.string.workspace_menu_help)
  map.put("workspace_menu_import", Res.string.workspace_menu_import)
  map.put("workspace_menu_landscape_orientation", Res.string.workspace_menu_landscape_orientation)
  map.put("workspace_menu_main_remove_cd", Res.string.workspace_menu_main_remove_cd)
  map.put("workspace_menu_memorize", Res.string.workspace_menu_memorize)
  map.put("workspace_menu_modules", Res.string.workspace_menu_modules)
  map.put("workspace_menu_night_mode", Res.string.workspace_menu_night_mode)
  map.put("workspace_menu_notes_search", Res.string.workspace_menu_notes_search)
  map.put("workspace_menu_open_bible_window", Res.string.workspace_menu_open_bible_window)
  map.put("workspace_menu_open_commentary_window", Res.string.workspace_menu_open_commentary_window)
  map.put("workspace_menu_open_dictionary_window", Res.string.workspace_menu_open_dictionary_window)
  map.put("workspace_menu_open_note_window", Res.string.workspace_menu_open_note_window)
  map.put("workspace_menu_portrait_orientation", Res.string.workspace_menu_portrait_orientation)
  map.put("workspace_menu_profiles", Res.string.workspace_menu_profiles)
  map.put("workspace_menu_random_verse", Res.string.workspace_menu_random_verse)
  map.put("workspace_menu_reading_places", Res.string.workspace_menu_reading_places)
  map.put("workspace_menu_reading_plans", Res.string.workspace_menu_reading_plans)
  map.put("workspace_menu_remarks", Res.string.workspace_menu_remarks)
  map.put("workspace_menu_settings", Res.string.workspace_menu_settings)
  map.put("workspace_menu_subheadings", Res.string.workspace_menu_subheadings)
  map.put("workspace_menu_tip_on_long_touch", Res.string.workspace_menu_tip_on_long_touch)
  map.put("workspace_menu_troubleshoot", Res.string.workspace_menu_troubleshoot)
  map.put("workspace_menu_window_arrangement", Res.string.workspace_menu_window_arrangement)
  map.put("workspace_menu_word_usage_statistics", Res.string.workspace_menu_word_usage_statistics)
  map.put("workspace_settings_auto_hyperlink_bible_references_as_you_type", Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type)
  map.put("workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary", Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary)
  map.put("workspace_settings_cancel_individual_words_selection_mode_after_usage", Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage)
  map.put("workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary", Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary)
  map.put("workspace_settings_capitalize_sentences", Res.string.workspace_settings_capitalize_sentences)
  map.put("workspace_settings_capitalize_sentences_ancillary", Res.string.workspace_settings_capitalize_sentences_ancillary)
  map.put("workspace_settings_order_of_books", Res.string.workspace_settings_order_of_books)
  map.put("workspace_settings_order_of_books_eastern", Res.string.workspace_settings_order_of_books_eastern)
  map.put("workspace_settings_order_of_books_eastern_ancillary", Res.string.workspace_settings_order_of_books_eastern_ancillary)
  map.put("workspace_settings_order_of_books_fallback_ancillary", Res.string.workspace_settings_order_of_books_fallback_ancillary)
  map.put("workspace_settings_order_of_books_standard", Res.string.workspace_settings_order_of_books_standard)
  map.put("workspace_settings_recognize_module_abbreviations_in_references", Res.string.workspace_settings_recognize_module_abbreviations_in_references)
  map.put("workspace_settings_recognize_module_abbreviations_in_references_ancillary", Res.string.workspace_settings_recognize_module_abbreviations_in_references_ancillary)
  map.put("workspace_settings_remark_editing", Res.string.workspace_settings_remark_editing)
  map.put("workspace_settings_remark_editing_by_double_tap", Res.string.workspace_settings_remark_editing_by_double_tap)
  map.put("workspace_settings_remark_editing_by_long_touch", Res.string.workspace_settings_remark_editing_by_long_touch)
  map.put("workspace_settings_remark_editing_menu_ancillary", Res.string.workspace_settings_remark_editing_menu_ancillary)
  map.put("workspace_settings_remark_editing_menu_only", Res.string.workspace_settings_remark_editing_menu_only)
  map.put("workspace_settings_remark_editing_via_long_tap_on_remark_indicator", Res.string.workspace_settings_remark_editing_via_long_tap_on_remark_indicator)
  map.put("workspace_settings_remark_editing_via_showing_keyboard", Res.string.workspace_settings_remark_editing_via_showing_keyboard)
  map.put("workspace_settings_title", Res.string.workspace_settings_title)
  map.put("workspace_settings_tts_auto_off", Res.string.workspace_settings_tts_auto_off)
  map.put("workspace_settings_tts_engine_voice", Res.string.workspace_settings_tts_engine_voice)
  map.put("workspace_settings_verse_copying_and_sharing", Res.string.workspace_settings_verse_copying_and_sharing)
  map.put("workspace_settings_versification", Res.string.workspace_settings_versification)
  map.put("workspace_settings_versification_hint", Res.string.workspace_settings_versification_hint)
  map.put("workspace_settings_versification_keep_combined", Res.string.workspace_settings_versification_keep_combined)
  map.put("workspace_settings_versification_keep_combined_detail", Res.string.workspace_settings_versification_keep_combined_detail)
  map.put("workspace_settings_versification_same_all", Res.string.workspace_settings_versification_same_all)
  map.put("workspace_settings_versification_same_for_all", Res.string.workspace_settings_versification_same_for_all)
  map.put("workspace_settings_versification_same_for_all_detail", Res.string.workspace_settings_versification_same_for_all_detail)
  map.put("workspace_settings_versification_show_where_differs", Res.string.workspace_settings_versification_show_where_differs)
  map.put("workspace_settings_versification_split_combined", Res.string.workspace_settings_versification_split_combined)
  map.put("workspace_settings_versification_split_combined_detail", Res.string.workspace_settings_versification_split_combined_detail)
  map.put("workspace_versesSharingSettings", Res.string.workspace_versesSharingSettings)
  map.put("workspace_window_menu_auto_hide", Res.string.workspace_window_menu_auto_hide)
  map.put("workspace_window_menu_close", Res.string.workspace_window_menu_close)
  map.put("workspace_window_menu_keep_visible", Res.string.workspace_window_menu_keep_visible)
  map.put("workspace_window_menu_move_control_to_bottom", Res.string.workspace_window_menu_move_control_to_bottom)
  map.put("workspace_window_menu_move_control_to_top", Res.string.workspace_window_menu_move_control_to_top)
  map.put("workspace_window_menu_open_bible_references_here", Res.string.workspace_window_menu_open_bible_references_here)
  map.put("workspace_window_menu_resize_move", Res.string.workspace_window_menu_resize_move)
  map.put("workspace_window_menu_switch_with_next", Res.string.workspace_window_menu_switch_with_next)
  map.put("workspace_window_menu_switch_with_previous", Res.string.workspace_window_menu_switch_with_previous)
  map.put("workspace_window_menu_synchronize_this_window", Res.string.workspace_window_menu_synchronize_this_window)
  map.put("workspace_window_menu_synchronize_windows", Res.string.workspace_window_menu_synchronize_windows)
  map.put("workspace_window_move_cd", Res.string.workspace_window_move_cd)
  map.put("workspace_window_status_cd", Res.string.workspace_window_status_cd)
  map.put("workspace_window_type_bible_cd", Res.string.workspace_window_type_bible_cd)
  map.put("workspace_window_type_commentary_cd", Res.string.workspace_window_type_commentary_cd)
  map.put("workspace_window_type_dictionary_cd", Res.string.workspace_window_type_dictionary_cd)
  map.put("workspace_window_type_notes_cd", Res.string.workspace_window_type_notes_cd)
}
