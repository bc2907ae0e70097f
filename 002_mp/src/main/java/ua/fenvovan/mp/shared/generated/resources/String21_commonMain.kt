@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

internal val Res.string.widget_italic: StringResource by lazy { StringResource("string:widget_italic", "widget_italic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139401, 29))) }
internal val Res.string.widget_mode_annotations: StringResource by lazy { StringResource("string:widget_mode_annotations", "widget_mode_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139431, 55))) }
internal val Res.string.widget_mode_random_verse: StringResource by lazy { StringResource("string:widget_mode_random_verse", "widget_mode_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139487, 48))) }
internal val Res.string.widget_mode_reading_plan: StringResource by lazy { StringResource("string:widget_mode_reading_plan", "widget_mode_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139536, 48))) }
internal val Res.string.widget_position_text: StringResource by lazy { StringResource("string:widget_position_text", "widget_position_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139585, 48))) }
internal val Res.string.widget_profile_on_tap: StringResource by lazy { StringResource("string:widget_profile_on_tap", "widget_profile_on_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139634, 49))) }
internal val Res.string.widget_reading_plan_abbr: StringResource by lazy { StringResource("string:widget_reading_plan_abbr", "widget_reading_plan_abbr", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139684, 48))) }
internal val Res.string.widget_reset_appearance: StringResource by lazy { StringResource("string:widget_reset_appearance", "widget_reset_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139733, 55))) }
internal val Res.string.widget_reset_appearance_confirm: StringResource by lazy { StringResource("string:widget_reset_appearance_confirm", "widget_reset_appearance_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139789, 87))) }
internal val Res.string.widget_sample_home_screen_color: StringResource by lazy { StringResource("string:widget_sample_home_screen_color", "widget_sample_home_screen_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139877, 83))) }
internal val Res.string.widget_separate_night_colors: StringResource by lazy { StringResource("string:widget_separate_night_colors", "widget_separate_night_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139961, 64))) }
internal val Res.string.widget_settings_title: StringResource by lazy { StringResource("string:widget_settings_title", "widget_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140026, 41))) }
internal val Res.string.widget_updates_per_day: StringResource by lazy { StringResource("string:widget_updates_per_day", "widget_updates_per_day", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140068, 50))) }
internal val Res.string.widget_verse_text: StringResource by lazy { StringResource("string:widget_verse_text", "widget_verse_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140119, 41))) }
internal val Res.string.widgets_annotation: StringResource by lazy { StringResource("string:widgets_annotation", "widgets_annotation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140161, 50))) }
internal val Res.string.widgets_appearance: StringResource by lazy { StringResource("string:widgets_appearance", "widgets_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140212, 50))) }
internal val Res.string.widgets_random_verse: StringResource by lazy { StringResource("string:widgets_random_verse", "widgets_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140263, 44))) }
internal val Res.string.widgets_reading_plan: StringResource by lazy { StringResource("string:widgets_reading_plan", "widgets_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140308, 44))) }
internal val Res.string.window_arrangement_columns_by_type: StringResource by lazy { StringResource("string:window_arrangement_columns_by_type", "window_arrangement_columns_by_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140353, 62))) }
internal val Res.string.window_arrangement_fewer_cd: StringResource by lazy { StringResource("string:window_arrangement_fewer_cd", "window_arrangement_fewer_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140416, 43))) }
internal val Res.string.window_arrangement_first_column_max: StringResource by lazy { StringResource("string:window_arrangement_first_column_max", "window_arrangement_first_column_max", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140460, 67))) }
internal val Res.string.window_arrangement_first_row_max: StringResource by lazy { StringResource("string:window_arrangement_first_row_max", "window_arrangement_first_row_max", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140528, 60))) }
internal val Res.string.window_arrangement_free: StringResource by lazy { StringResource("string:window_arrangement_free", "window_arrangement_free", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140589, 39))) }
internal val Res.string.window_arrangement_free_details: StringResource by lazy { StringResource("string:window_arrangement_free_details", "window_arrangement_free_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140629, 91))) }
internal val Res.string.window_arrangement_more_cd: StringResource by lazy { StringResource("string:window_arrangement_more_cd", "window_arrangement_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140721, 42))) }
internal val Res.string.window_arrangement_rearranged: StringResource by lazy { StringResource("string:window_arrangement_rearranged", "window_arrangement_rearranged", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140764, 53))) }
internal val Res.string.window_arrangement_rows_by_type: StringResource by lazy { StringResource("string:window_arrangement_rows_by_type", "window_arrangement_rows_by_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140818, 55))) }
internal val Res.string.window_arrangement_show_grips: StringResource by lazy { StringResource("string:window_arrangement_show_grips", "window_arrangement_show_grips", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140874, 53))) }
internal val Res.string.window_arrangement_show_grips_ancillary: StringResource by lazy { StringResource("string:window_arrangement_show_grips_ancillary", "window_arrangement_show_grips_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140928, 63))) }
internal val Res.string.window_arrangement_side_by_side: StringResource by lazy { StringResource("string:window_arrangement_side_by_side", "window_arrangement_side_by_side", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140992, 55))) }
internal val Res.string.window_arrangement_side_by_side_rows_details: StringResource by lazy { StringResource("string:window_arrangement_side_by_side_rows_details", "window_arrangement_side_by_side_rows_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141048, 100))) }
internal val Res.string.window_arrangement_stacked: StringResource by lazy { StringResource("string:window_arrangement_stacked", "window_arrangement_stacked", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141149, 46))) }
internal val Res.string.window_arrangement_stacked_columns_details: StringResource by lazy { StringResource("string:window_arrangement_stacked_columns_details", "window_arrangement_stacked_columns_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141196, 110))) }
internal val Res.string.window_arrangement_type_bible_apart: StringResource by lazy { StringResource("string:window_arrangement_type_bible_apart", "window_arrangement_type_bible_apart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141307, 71))) }
internal val Res.string.window_arrangement_type_each_apart: StringResource by lazy { StringResource("string:window_arrangement_type_each_apart", "window_arrangement_type_each_apart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141379, 62))) }
internal val Res.string.window_arrangement_type_mixed: StringResource by lazy { StringResource("string:window_arrangement_type_mixed", "window_arrangement_type_mixed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141442, 53))) }
internal val Res.string.window_arrangement_wrap_columns: StringResource by lazy { StringResource("string:window_arrangement_wrap_columns", "window_arrangement_wrap_columns", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141496, 55))) }
internal val Res.string.window_arrangement_wrap_rows: StringResource by lazy { StringResource("string:window_arrangement_wrap_rows", "window_arrangement_wrap_rows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141552, 48))) }
internal val Res.string.word_action_face_all_dictionaries_and_lexicons: StringResource by lazy { StringResource("string:word_action_face_all_dictionaries_and_lexicons", "word_action_face_all_dictionaries_and_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141601, 94))) }
internal val Res.string.word_action_face_dictionaries: StringResource by lazy { StringResource("string:word_action_face_dictionaries", "word_action_face_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141696, 53))) }
internal val Res.string.word_action_face_dictionaries_then_lexicons: StringResource by lazy { StringResource("string:word_action_face_dictionaries_then_lexicons", "word_action_face_dictionaries_then_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141750, 87))) }
internal val Res.string.word_action_face_lexicons: StringResource by lazy { StringResource("string:word_action_face_lexicons", "word_action_face_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141838, 45))) }
internal val Res.string.word_action_face_lexicons_then_dictionaries: StringResource by lazy { StringResource("string:word_action_face_lexicons_then_dictionaries", "word_action_face_lexicons_then_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141884, 87))) }
internal val Res.string.word_action_face_no_lookup: StringResource by lazy { StringResource("string:word_action_face_no_lookup", "word_action_face_no_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141972, 46))) }
internal val Res.string.word_action_look_up_dictionaries: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries", "word_action_look_up_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142019, 68))) }
internal val Res.string.word_action_look_up_dictionaries_and_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries_and_strong_lexicons", "word_action_look_up_dictionaries_and_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142088, 116))) }
internal val Res.string.word_action_look_up_dictionaries_then_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries_then_strong_lexicons", "word_action_look_up_dictionaries_then_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142205, 121))) }
internal val Res.string.word_action_look_up_nowhere: StringResource by lazy { StringResource("string:word_action_look_up_nowhere", "word_action_look_up_nowhere", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142327, 55))) }
internal val Res.string.word_action_look_up_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_strong_lexicons", "word_action_look_up_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142383, 79))) }
internal val Res.string.word_action_look_up_strong_lexicons_then_dictionaries: StringResource by lazy { StringResource("string:word_action_look_up_strong_lexicons_then_dictionaries", "word_action_look_up_strong_lexicons_then_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142463, 121))) }
internal val Res.string.word_lookup_action_menu_title: StringResource by lazy { StringResource("string:word_lookup_action_menu_title", "word_lookup_action_menu_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142585, 69))) }
internal val Res.string.word_lookup_action_prefix: StringResource by lazy { StringResource("string:word_lookup_action_prefix", "word_lookup_action_prefix", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142655, 45))) }
internal val Res.string.word_lookup_action_text_button_max_width: StringResource by lazy { StringResource("string:word_lookup_action_text_button_max_width", "word_lookup_action_text_button_max_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142701, 92))) }
internal val Res.string.word_pronunciation_audio_cue_hint: StringResource by lazy { StringResource("string:word_pronunciation_audio_cue_hint", "word_pronunciation_audio_cue_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142794, 85))) }
internal val Res.string.word_pronunciation_audio_cue_label: StringResource by lazy { StringResource("string:word_pronunciation_audio_cue_label", "word_pronunciation_audio_cue_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142880, 82))) }
internal val Res.string.word_pronunciation_cancel: StringResource by lazy { StringResource("string:word_pronunciation_cancel", "word_pronunciation_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142963, 41))) }
internal val Res.string.word_pronunciation_current_module: StringResource by lazy { StringResource("string:word_pronunciation_current_module", "word_pronunciation_current_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143005, 61))) }
internal val Res.string.word_pronunciation_dialog_title: StringResource by lazy { StringResource("string:word_pronunciation_dialog_title", "word_pronunciation_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143067, 75))) }
internal val Res.string.word_pronunciation_module_empty: StringResource by lazy { StringResource("string:word_pronunciation_module_empty", "word_pronunciation_module_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143143, 59))) }
internal val Res.string.word_pronunciation_module_label: StringResource by lazy { StringResource("string:word_pronunciation_module_label", "word_pronunciation_module_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143203, 75))) }
internal val Res.string.word_pronunciation_note_hint: StringResource by lazy { StringResource("string:word_pronunciation_note_hint", "word_pronunciation_note_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143279, 76))) }
internal val Res.string.word_pronunciation_note_label: StringResource by lazy { StringResource("string:word_pronunciation_note_label", "word_pronunciation_note_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143356, 69))) }
internal val Res.string.word_pronunciation_pronounce: StringResource by lazy { StringResource("string:word_pronunciation_pronounce", "word_pronunciation_pronounce", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143426, 48))) }
internal val Res.string.word_pronunciation_save: StringResource by lazy { StringResource("string:word_pronunciation_save", "word_pronunciation_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143475, 39))) }
internal val Res.string.word_pronunciation_spelling_label: StringResource by lazy { StringResource("string:word_pronunciation_spelling_label", "word_pronunciation_spelling_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143515, 77))) }
internal val Res.string.word_pronunciation_transcription_label: StringResource by lazy { StringResource("string:word_pronunciation_transcription_label", "word_pronunciation_transcription_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143593, 90))) }
internal val Res.string.word_usage_statistics_area_module: StringResource by lazy { StringResource("string:word_usage_statistics_area_module", "word_usage_statistics_area_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143684, 57))) }
internal val Res.string.word_usage_statistics_books: StringResource by lazy { StringResource("string:word_usage_statistics_books", "word_usage_statistics_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143742, 43))) }
internal val Res.string.word_usage_statistics_books_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_books_excluded", "word_usage_statistics_books_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143786, 64))) }
internal val Res.string.word_usage_statistics_empty: StringResource by lazy { StringResource("string:word_usage_statistics_empty", "word_usage_statistics_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143851, 55))) }
internal val Res.string.word_usage_statistics_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_excluded", "word_usage_statistics_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143907, 90))) }
internal val Res.string.word_usage_statistics_explanation_all_strong_numbers: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_all_strong_numbers", "word_usage_statistics_explanation_all_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143998, 112))) }
internal val Res.string.word_usage_statistics_explanation_all_words: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_all_words", "word_usage_statistics_explanation_all_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144111, 87))) }
internal val Res.string.word_usage_statistics_explanation_listed: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_listed", "word_usage_statistics_explanation_listed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144199, 80))) }
internal val Res.string.word_usage_statistics_halt_limited: StringResource by lazy { StringResource("string:word_usage_statistics_halt_limited", "word_usage_statistics_halt_limited", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144280, 58))) }
internal val Res.string.word_usage_statistics_ignore_function_words: StringResource by lazy { StringResource("string:word_usage_statistics_ignore_function_words", "word_usage_statistics_ignore_function_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144339, 79))) }
internal val Res.string.word_usage_statistics_no_function_words_list: StringResource by lazy { StringResource("string:word_usage_statistics_no_function_words_list", "word_usage_statistics_no_function_words_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144419, 84))) }
internal val Res.string.word_usage_statistics_no_results: StringResource by lazy { StringResource("string:word_usage_statistics_no_results", "word_usage_statistics_no_results", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144504, 56))) }
internal val Res.string.word_usage_statistics_normalize_word_forms: StringResource by lazy { StringResource("string:word_usage_statistics_normalize_word_forms", "word_usage_statistics_normalize_word_forms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144561, 78))) }
internal val Res.string.word_usage_statistics_percentage_of: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of", "word_usage_statistics_percentage_of", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144640, 63))) }
internal val Res.string.word_usage_statistics_percentage_of_all: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of_all", "word_usage_statistics_percentage_of_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144704, 71))) }
internal val Res.string.word_usage_statistics_percentage_of_listed: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of_listed", "word_usage_statistics_percentage_of_listed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144776, 78))) }
internal val Res.string.word_usage_statistics_progress_verses: StringResource by lazy { StringResource("string:word_usage_statistics_progress_verses", "word_usage_statistics_progress_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144855, 73))) }
internal val Res.string.word_usage_statistics_progress_word_forms: StringResource by lazy { StringResource("string:word_usage_statistics_progress_word_forms", "word_usage_statistics_progress_word_forms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144929, 89))) }
internal val Res.string.word_usage_statistics_share_books: StringResource by lazy { StringResource("string:word_usage_statistics_share_books", "word_usage_statistics_share_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145019, 57))) }
internal val Res.string.word_usage_statistics_share_cd: StringResource by lazy { StringResource("string:word_usage_statistics_share_cd", "word_usage_statistics_share_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145077, 46))) }
internal val Res.string.word_usage_statistics_show_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_show_excluded", "word_usage_statistics_show_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145124, 63))) }
internal val Res.string.word_usage_statistics_show_strongs: StringResource by lazy { StringResource("string:word_usage_statistics_show_strongs", "word_usage_statistics_show_strongs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145188, 62))) }
internal val Res.string.word_usage_statistics_stop_cd: StringResource by lazy { StringResource("string:word_usage_statistics_stop_cd", "word_usage_statistics_stop_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145251, 45))) }
internal val Res.string.word_usage_statistics_stopped: StringResource by lazy { StringResource("string:word_usage_statistics_stopped", "word_usage_statistics_stopped", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145297, 49))) }
internal val Res.string.word_usage_statistics_strong_failure_warning: StringResource by lazy { StringResource("string:word_usage_statistics_strong_failure_warning", "word_usage_statistics_strong_failure_warning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145347, 84))) }
internal val Res.string.word_usage_statistics_strong_note: StringResource by lazy { StringResource("string:word_usage_statistics_strong_note", "word_usage_statistics_strong_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145432, 61))) }
internal val Res.string.word_usage_statistics_strong_numbers: StringResource by lazy { StringResource("string:word_usage_statistics_strong_numbers", "word_usage_statistics_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145494, 68))) }
internal val Res.string.word_usage_statistics_top: StringResource by lazy { StringResource("string:word_usage_statistics_top", "word_usage_statistics_top", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145563, 37))) }
internal val Res.string.word_usage_statistics_translation_words: StringResource by lazy { StringResource("string:word_usage_statistics_translation_words", "word_usage_statistics_translation_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145601, 71))) }
internal val Res.string.word_usage_statistics_words_as_written: StringResource by lazy { StringResource("string:word_usage_statistics_words_as_written", "word_usage_statistics_words_as_written", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145673, 70))) }
internal val Res.string.word_usage_statistics_words_merged: StringResource by lazy { StringResource("string:word_usage_statistics_words_merged", "word_usage_statistics_words_merged", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145744, 78))) }
internal val Res.string.word_usage_statistics_words_not_normalized: StringResource by lazy { StringResource("string:word_usage_statistics_words_not_normalized", "word_usage_statistics_words_not_normalized", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145823, 78))) }
internal val Res.string.workspace_bible_add_window: StringResource by lazy { StringResource("string:workspace_bible_add_window", "workspace_bible_add_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145902, 58))) }
internal val Res.string.workspace_empty_no_windows: StringResource by lazy { StringResource("string:workspace_empty_no_windows", "workspace_empty_no_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145961, 62))) }

@InternalResourceApi
internal fun _collectCommonMainString21Resources(map: MutableMap<String, StringResource>) {
  map.put("widget_italic", Res.string.widget_italic)
  map.put("widget_mode_annotations", Res.string.widget_mode_annotations)
  map.put("widget_mode_random_verse", Res.string.widget_mode_random_verse)
  map.put("widget_mode_reading_plan", Res.string.widget_mode_reading_plan)
  map.put("widget_position_text", Res.string.widget_position_text)
  map.put("widget_profile_on_tap", Res.string.widget_profile_on_tap)
  map.put("widget_reading_plan_abbr", Res.string.widget_reading_plan_abbr)
  map.put("widget_reset_appearance", Res.string.widget_reset_appearance)
  map.put("widget_reset_appearance_confirm", Res.string.widget_reset_appearance_confirm)
  map.put("widget_sample_home_screen_color", Res.string.widget_sample_home_screen_color)
  map.put("widget_separate_night_colors", Res.string.widget_separate_night_colors)
  map.put("widget_settings_title", Res.string.widget_settings_title)
  map.put("widget_updates_per_day", Res.string.widget_updates_per_day)
  map.put("widget_verse_text", Res.string.widget_verse_text)
  map.put("widgets_annotation", Res.string.widgets_annotation)
  map.put("widgets_appearance", Res.string.widgets_appearance)
  map.put("widgets_random_verse", Res.string.widgets_random_verse)
  map.put("widgets_reading_plan", Res.string.widgets_reading_plan)
  map.put("window_arrangement_columns_by_type", Res.string.window_arrangement_columns_by_type)
  map.put("window_arrangement_fewer_cd", Res.string.window_arrangement_fewer_cd)
  map.put("window_arrangement_first_column_max", Res.string.window_arrangement_first_column_max)
  map.put("window_arrangement_first_row_max", Res.string.window_arrangement_first_row_max)
  map.put("window_arrangement_free", Res.string.window_arrangement_free)
  map.put("window_arrangement_free_details", Res.string.window_arrangement_free_details)
  map.put("window_arrangement_more_cd", Res.string.window_arrangement_more_cd)
  map.put("window_arrangement_rearranged", Res.string.window_arrangement_rearranged)
  map.put("window_arrangement_rows_by_type", Res.string.window_arrangement_rows_by_type)
  map.put("window_arrangement_show_grips", Res.string.window_arrangement_show_grips)
  map.put("window_arrangement_show_grips_ancillary", Res.string.window_arrangement_show_grips_ancillary)
  map.put("window_arrangement_side_by_side", Res.string.window_arrangement_side_by_side)
  map.put("window_arrangement_side_by_side_rows_details", Res.string.window_arrangement_side_by_side_rows_details)
  map.put("window_arrangement_stacked", Res.string.window_arrangement_stacked)
  map.put("window_arrangement_stacked_columns_details", Res.string.window_arrangement_stacked_columns_details)
  map.put("window_arrangement_type_bible_apart", Res.string.window_arrangement_type_bible_apart)
  map.put("window_arrangement_type_each_apart", Res.string.window_arrangement_type_each_apart)
  map.put("window_arrangement_type_mixed", Res.string.window_arrangement_type_mixed)
  map.put("window_arrangement_wrap_columns", Res.string.window_arrangement_wrap_columns)
  map.put("window_arrangement_wrap_rows", Res.string.window_arrangement_wrap_rows)
  map.put("word_action_face_all_dictionaries_and_lexicons", Res.string.word_action_face_all_dictionaries_and_lexicons)
  map.put("word_action_face_dictionaries", Res.string.word_action_face_dictionaries)
  map.put("word_action_face_dictionaries_then_lexicons", Res.string.word_action_face_dictionaries_then_lexicons)
  map.put("word_action_face_lexicons", Res.string.word_action_face_lexicons)
  map.put("word_action_face_lexicons_then_dictionaries", Res.string.word_action_face_lexicons_then_dictionaries)
  map.put("word_action_face_no_lookup", Res.string.word_action_face_no_lookup)
  map.put("word_action_look_up_dictionaries", Res.string.word_action_look_up_dictionaries)
  map.put("word_action_look_up_dictionaries_and_strong_lexicons", Res.string.word_action_look_up_dictionaries_and_strong_lexicons)
  map.put("word_action_look_up_dictionaries_then_strong_lexicons", Res.string.word_action_look_up_dictionaries_then_strong_lexicons)
  map.put("word_action_look_up_nowhere", Res.string.word_action_look_up_nowhere)
  map.put("word_action_look_up_strong_lexicons", Res.string.word_action_look_up_strong_lexicons)
  map.put("word_action_look_up_strong_lexicons_then_dictionaries", Res.string.word_action_look_up_strong_lexicons_then_dictionaries)
  map.put("word_lookup_action_menu_title", Res.string.word_lookup_action_menu_title)
  map.put("word_lookup_action_prefix", Res.string.word_lookup_action_prefix)
  map.put("word_lookup_action_text_button_max_width", Res.string.word_lookup_action_text_button_max_width)
  map.put("word_pronunciation_audio_cue_hint", Res.string.word_pronunciation_audio_cue_hint)
  map.put("word_pronunciation_audio_cue_label", Res.string.word_pronunciation_audio_cue_label)
  map.put("word_pronunciation_cancel", Res.string.word_pronunciation_cancel)
  map.put("word_pronunciation_current_module", Res.string.word_pronunciation_current_module)
  map.put("word_pronunciation_dialog_title", Res.string.word_pronunciation_dialog_title)
  map.put("word_pronunciation_module_empty", Res.string.word_pronunciation_module_empty)
  map.put("word_pronunciation_module_label", Res.string.word_pronunciation_module_label)
  map.put("word_pronunciation_note_hint", Res.string.word_pronunciation_note_hint)
  map.put("word_pronunciation_note_label", Res.string.word_pronunciation_note_label)
  map.put("word_pronunciation_pronounce", Res.string.word_pronunciation_pronounce)
  map.put("word_pronunciation_save", Res.string.word_pronunciation_save)
  map.put("word_pronunciation_spelling_label", Res.string.word_pronunciation_spelling_label)
  map.put("word_pronunciation_transcription_label", Res.string.word_pronunciation_transcription_label)
  map.put("word_usage_statistics_area_module", Res.string.word_usage_statistics_area_module)
  map.put("word_usage_statistics_books", Res.string.word_usage_statistics_books)
  map.put("word_usage_statistics_books_excluded", Res.string.word_usage_statistics_books_excluded)
  map.put("word_usage_statistics_empty", Res.string.word_usage_statistics_empty)
  map.put("word_usage_statistics_excluded", Res.string.word_usage_statistics_excluded)
  map.put("word_usage_statistics_explanation_all_strong_numbers", Res.string.word_usage_statistics_explanation_all_strong_numbers)
  map.put("word_usage_statistics_explanation_all_words", Res.string.word_usage_statistics_explanation_all_words)
  map.put("word_usage_statistics_explanation_listed", Res.string.word_usage_statistics_explanation_listed)
  map.put("word_usage_statistics_halt_limited", Res.string.word_usage_statistics_halt_limited)
  map.put("word_usage_statistics_ignore_function_words", Res.string.word_usage_statistics_ignore_function_words)
  map.put("word_usage_statistics_no_function_words_list", Res.string.word_usage_statistics_no_function_words_list)
  map.put("word_usage_statistics_no_results", Res.string.word_usage_statistics_no_results)
  map.put("word_usage_statistics_normalize_word_forms", Res.string.word_usage_statistics_normalize_word_forms)
  map.put("word_usage_statistics_percentage_of", Res.string.word_usage_statistics_percentage_of)
  map.put("word_usage_statistics_percentage_of_all", Res.string.word_usage_statistics_percentage_of_all)
  map.put("word_usage_statistics_percentage_of_listed", Res.string.word_usage_statistics_percentage_of_listed)
  map.put("word_usage_statistics_progress_verses", Res.string.word_usage_statistics_progress_verses)
  map.put("word_usage_statistics_progress_word_forms", Res.string.word_usage_statistics_progress_word_forms)
  map.put("word_usage_statistics_share_books", Res.string.word_usage_statistics_share_books)
  map.put("word_usage_statistics_share_cd", Res.string.word_usage_statistics_share_cd)
  map.put("word_usage_statistics_show_excluded", Res.string.word_usage_statistics_show_excluded)
  map.put("word_usage_statistics_show_strongs", Res.string.word_usage_statistics_show_strongs)
  map.put("word_usage_statistics_stop_cd", Res.string.word_usage_statistics_stop_cd)
  map.put("word_usage_statistics_stopped", Res.string.word_usage_statistics_stopped)
  map.put("word_usage_statistics_strong_failure_warning", Res.string.word_usage_statistics_strong_failure_warning)
  map.put("word_usage_statistics_strong_note", Res.string.word_usage_statistics_strong_note)
  map.put("word_usage_statistics_strong_numbers", Res.string.word_usage_statistics_strong_numbers)
  map.put("word_usage_statistics_top", Res.string.word_usage_statistics_top)
  map.put("word_usage_statistics_translation_words", Res.string.word_usage_statistics_translation_words)
  map.put("word_usage_statistics_words_as_written", Res.string.word_usage_statistics_words_as_written)
  map.put("word_usage_statistics_words_merged", Res.string.word_usage_statistics_words_merged)
  map.put("word_usage_statistics_words_not_normalized", Res.string.word_usage_statistics_words_not_normalized)
  map.put("workspace_bible_add_window", Res.string.workspace_bible_add_window)
  map.put("workspace_empty_no_windows", Res.string.workspace_empty_no_windows)
}
