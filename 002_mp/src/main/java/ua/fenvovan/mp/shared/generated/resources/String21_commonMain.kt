@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

internal val Res.string.window_arrangement_columns_by_type: StringResource by lazy { StringResource("string:window_arrangement_columns_by_type", "window_arrangement_columns_by_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141095, 62))) }
internal val Res.string.window_arrangement_fewer_cd: StringResource by lazy { StringResource("string:window_arrangement_fewer_cd", "window_arrangement_fewer_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141158, 43))) }
internal val Res.string.window_arrangement_first_column_max: StringResource by lazy { StringResource("string:window_arrangement_first_column_max", "window_arrangement_first_column_max", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141202, 67))) }
internal val Res.string.window_arrangement_first_row_max: StringResource by lazy { StringResource("string:window_arrangement_first_row_max", "window_arrangement_first_row_max", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141270, 60))) }
internal val Res.string.window_arrangement_free: StringResource by lazy { StringResource("string:window_arrangement_free", "window_arrangement_free", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141331, 39))) }
internal val Res.string.window_arrangement_free_details: StringResource by lazy { StringResource("string:window_arrangement_free_details", "window_arrangement_free_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141371, 55))) }
internal val Res.string.window_arrangement_more_cd: StringResource by lazy { StringResource("string:window_arrangement_more_cd", "window_arrangement_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141427, 42))) }
internal val Res.string.window_arrangement_rearranged: StringResource by lazy { StringResource("string:window_arrangement_rearranged", "window_arrangement_rearranged", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141470, 53))) }
internal val Res.string.window_arrangement_rows_by_type: StringResource by lazy { StringResource("string:window_arrangement_rows_by_type", "window_arrangement_rows_by_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141524, 55))) }
internal val Res.string.window_arrangement_show_grips: StringResource by lazy { StringResource("string:window_arrangement_show_grips", "window_arrangement_show_grips", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141580, 53))) }
internal val Res.string.window_arrangement_show_grips_ancillary: StringResource by lazy { StringResource("string:window_arrangement_show_grips_ancillary", "window_arrangement_show_grips_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141634, 63))) }
internal val Res.string.window_arrangement_side_by_side: StringResource by lazy { StringResource("string:window_arrangement_side_by_side", "window_arrangement_side_by_side", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141698, 55))) }
internal val Res.string.window_arrangement_side_by_side_rows_details: StringResource by lazy { StringResource("string:window_arrangement_side_by_side_rows_details", "window_arrangement_side_by_side_rows_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141754, 88))) }
internal val Res.string.window_arrangement_stacked: StringResource by lazy { StringResource("string:window_arrangement_stacked", "window_arrangement_stacked", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141843, 46))) }
internal val Res.string.window_arrangement_stacked_columns_details: StringResource by lazy { StringResource("string:window_arrangement_stacked_columns_details", "window_arrangement_stacked_columns_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141890, 82))) }
internal val Res.string.window_arrangement_type_bible_apart: StringResource by lazy { StringResource("string:window_arrangement_type_bible_apart", "window_arrangement_type_bible_apart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141973, 67))) }
internal val Res.string.window_arrangement_type_each_apart: StringResource by lazy { StringResource("string:window_arrangement_type_each_apart", "window_arrangement_type_each_apart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142041, 62))) }
internal val Res.string.window_arrangement_type_mixed: StringResource by lazy { StringResource("string:window_arrangement_type_mixed", "window_arrangement_type_mixed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142104, 53))) }
internal val Res.string.window_arrangement_wrap_columns: StringResource by lazy { StringResource("string:window_arrangement_wrap_columns", "window_arrangement_wrap_columns", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142158, 55))) }
internal val Res.string.window_arrangement_wrap_rows: StringResource by lazy { StringResource("string:window_arrangement_wrap_rows", "window_arrangement_wrap_rows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142214, 48))) }
internal val Res.string.word_action_face_all_dictionaries_and_lexicons: StringResource by lazy { StringResource("string:word_action_face_all_dictionaries_and_lexicons", "word_action_face_all_dictionaries_and_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142263, 102))) }
internal val Res.string.word_action_face_dictionaries: StringResource by lazy { StringResource("string:word_action_face_dictionaries", "word_action_face_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142366, 61))) }
internal val Res.string.word_action_face_dictionaries_then_lexicons: StringResource by lazy { StringResource("string:word_action_face_dictionaries_then_lexicons", "word_action_face_dictionaries_then_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142428, 95))) }
internal val Res.string.word_action_face_lexicons: StringResource by lazy { StringResource("string:word_action_face_lexicons", "word_action_face_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142524, 53))) }
internal val Res.string.word_action_face_lexicons_then_dictionaries: StringResource by lazy { StringResource("string:word_action_face_lexicons_then_dictionaries", "word_action_face_lexicons_then_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142578, 95))) }
internal val Res.string.word_action_face_no_lookup: StringResource by lazy { StringResource("string:word_action_face_no_lookup", "word_action_face_no_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142674, 54))) }
internal val Res.string.word_action_look_up_dictionaries: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries", "word_action_look_up_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142729, 68))) }
internal val Res.string.word_action_look_up_dictionaries_and_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries_and_strong_lexicons", "word_action_look_up_dictionaries_and_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142798, 116))) }
internal val Res.string.word_action_look_up_dictionaries_then_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries_then_strong_lexicons", "word_action_look_up_dictionaries_then_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142915, 121))) }
internal val Res.string.word_action_look_up_nowhere: StringResource by lazy { StringResource("string:word_action_look_up_nowhere", "word_action_look_up_nowhere", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143037, 55))) }
internal val Res.string.word_action_look_up_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_strong_lexicons", "word_action_look_up_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143093, 79))) }
internal val Res.string.word_action_look_up_strong_lexicons_then_dictionaries: StringResource by lazy { StringResource("string:word_action_look_up_strong_lexicons_then_dictionaries", "word_action_look_up_strong_lexicons_then_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143173, 121))) }
internal val Res.string.word_lookup_action_menu_title: StringResource by lazy { StringResource("string:word_lookup_action_menu_title", "word_lookup_action_menu_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143295, 69))) }
internal val Res.string.word_lookup_action_prefix: StringResource by lazy { StringResource("string:word_lookup_action_prefix", "word_lookup_action_prefix", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143365, 69))) }
internal val Res.string.word_lookup_action_text_button_max_width: StringResource by lazy { StringResource("string:word_lookup_action_text_button_max_width", "word_lookup_action_text_button_max_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143435, 104))) }
internal val Res.string.word_pronunciation_audio_cue_hint: StringResource by lazy { StringResource("string:word_pronunciation_audio_cue_hint", "word_pronunciation_audio_cue_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143540, 85))) }
internal val Res.string.word_pronunciation_audio_cue_label: StringResource by lazy { StringResource("string:word_pronunciation_audio_cue_label", "word_pronunciation_audio_cue_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143626, 82))) }
internal val Res.string.word_pronunciation_cancel: StringResource by lazy { StringResource("string:word_pronunciation_cancel", "word_pronunciation_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143709, 69))) }
internal val Res.string.word_pronunciation_current_module: StringResource by lazy { StringResource("string:word_pronunciation_current_module", "word_pronunciation_current_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143779, 85))) }
internal val Res.string.word_pronunciation_dialog_title: StringResource by lazy { StringResource("string:word_pronunciation_dialog_title", "word_pronunciation_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143865, 75))) }
internal val Res.string.word_pronunciation_module_empty: StringResource by lazy { StringResource("string:word_pronunciation_module_empty", "word_pronunciation_module_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143941, 59))) }
internal val Res.string.word_pronunciation_module_label: StringResource by lazy { StringResource("string:word_pronunciation_module_label", "word_pronunciation_module_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144001, 75))) }
internal val Res.string.word_pronunciation_note_hint: StringResource by lazy { StringResource("string:word_pronunciation_note_hint", "word_pronunciation_note_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144077, 76))) }
internal val Res.string.word_pronunciation_note_label: StringResource by lazy { StringResource("string:word_pronunciation_note_label", "word_pronunciation_note_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144154, 69))) }
internal val Res.string.word_pronunciation_pronounce: StringResource by lazy { StringResource("string:word_pronunciation_pronounce", "word_pronunciation_pronounce", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144224, 76))) }
internal val Res.string.word_pronunciation_save: StringResource by lazy { StringResource("string:word_pronunciation_save", "word_pronunciation_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144301, 63))) }
internal val Res.string.word_pronunciation_spelling_label: StringResource by lazy { StringResource("string:word_pronunciation_spelling_label", "word_pronunciation_spelling_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144365, 77))) }
internal val Res.string.word_pronunciation_transcription_label: StringResource by lazy { StringResource("string:word_pronunciation_transcription_label", "word_pronunciation_transcription_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144443, 90))) }
internal val Res.string.word_usage_statistics_area_module: StringResource by lazy { StringResource("string:word_usage_statistics_area_module", "word_usage_statistics_area_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144534, 57))) }
internal val Res.string.word_usage_statistics_books: StringResource by lazy { StringResource("string:word_usage_statistics_books", "word_usage_statistics_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144592, 43))) }
internal val Res.string.word_usage_statistics_books_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_books_excluded", "word_usage_statistics_books_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144636, 64))) }
internal val Res.string.word_usage_statistics_empty: StringResource by lazy { StringResource("string:word_usage_statistics_empty", "word_usage_statistics_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144701, 55))) }
internal val Res.string.word_usage_statistics_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_excluded", "word_usage_statistics_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144757, 90))) }
internal val Res.string.word_usage_statistics_explanation_all_strong_numbers: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_all_strong_numbers", "word_usage_statistics_explanation_all_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144848, 112))) }
internal val Res.string.word_usage_statistics_explanation_all_words: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_all_words", "word_usage_statistics_explanation_all_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144961, 87))) }
internal val Res.string.word_usage_statistics_explanation_listed: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_listed", "word_usage_statistics_explanation_listed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145049, 80))) }
internal val Res.string.word_usage_statistics_halt_limited: StringResource by lazy { StringResource("string:word_usage_statistics_halt_limited", "word_usage_statistics_halt_limited", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145130, 58))) }
internal val Res.string.word_usage_statistics_ignore_function_words: StringResource by lazy { StringResource("string:word_usage_statistics_ignore_function_words", "word_usage_statistics_ignore_function_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145189, 79))) }
internal val Res.string.word_usage_statistics_no_function_words_list: StringResource by lazy { StringResource("string:word_usage_statistics_no_function_words_list", "word_usage_statistics_no_function_words_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145269, 84))) }
internal val Res.string.word_usage_statistics_no_results: StringResource by lazy { StringResource("string:word_usage_statistics_no_results", "word_usage_statistics_no_results", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145354, 56))) }
internal val Res.string.word_usage_statistics_normalize_word_forms: StringResource by lazy { StringResource("string:word_usage_statistics_normalize_word_forms", "word_usage_statistics_normalize_word_forms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145411, 78))) }
internal val Res.string.word_usage_statistics_percentage_of: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of", "word_usage_statistics_percentage_of", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145490, 63))) }
internal val Res.string.word_usage_statistics_percentage_of_all: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of_all", "word_usage_statistics_percentage_of_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145554, 71))) }
internal val Res.string.word_usage_statistics_percentage_of_listed: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of_listed", "word_usage_statistics_percentage_of_listed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145626, 78))) }
internal val Res.string.word_usage_statistics_progress_verses: StringResource by lazy { StringResource("string:word_usage_statistics_progress_verses", "word_usage_statistics_progress_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145705, 73))) }
internal val Res.string.word_usage_statistics_progress_word_forms: StringResource by lazy { StringResource("string:word_usage_statistics_progress_word_forms", "word_usage_statistics_progress_word_forms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145779, 89))) }
internal val Res.string.word_usage_statistics_share_books: StringResource by lazy { StringResource("string:word_usage_statistics_share_books", "word_usage_statistics_share_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145869, 57))) }
internal val Res.string.word_usage_statistics_share_cd: StringResource by lazy { StringResource("string:word_usage_statistics_share_cd", "word_usage_statistics_share_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145927, 46))) }
internal val Res.string.word_usage_statistics_show_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_show_excluded", "word_usage_statistics_show_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145974, 63))) }
internal val Res.string.word_usage_statistics_show_strongs: StringResource by lazy { StringResource("string:word_usage_statistics_show_strongs", "word_usage_statistics_show_strongs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146038, 62))) }
internal val Res.string.word_usage_statistics_stop_cd: StringResource by lazy { StringResource("string:word_usage_statistics_stop_cd", "word_usage_statistics_stop_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146101, 45))) }
internal val Res.string.word_usage_statistics_stopped: StringResource by lazy { StringResource("string:word_usage_statistics_stopped", "word_usage_statistics_stopped", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146147, 49))) }
internal val Res.string.word_usage_statistics_strong_failure_warning: StringResource by lazy { StringResource("string:word_usage_statistics_strong_failure_warning", "word_usage_statistics_strong_failure_warning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146197, 84))) }
internal val Res.string.word_usage_statistics_strong_note: StringResource by lazy { StringResource("string:word_usage_statistics_strong_note", "word_usage_statistics_strong_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146282, 61))) }
internal val Res.string.word_usage_statistics_strong_numbers: StringResource by lazy { StringResource("string:word_usage_statistics_strong_numbers", "word_usage_statistics_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146344, 68))) }
internal val Res.string.word_usage_statistics_top: StringResource by lazy { StringResource("string:word_usage_statistics_top", "word_usage_statistics_top", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146413, 37))) }
internal val Res.string.word_usage_statistics_translation_words: StringResource by lazy { StringResource("string:word_usage_statistics_translation_words", "word_usage_statistics_translation_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146451, 71))) }
internal val Res.string.word_usage_statistics_words_as_written: StringResource by lazy { StringResource("string:word_usage_statistics_words_as_written", "word_usage_statistics_words_as_written", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146523, 70))) }
internal val Res.string.word_usage_statistics_words_merged: StringResource by lazy { StringResource("string:word_usage_statistics_words_merged", "word_usage_statistics_words_merged", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146594, 78))) }
internal val Res.string.word_usage_statistics_words_not_normalized: StringResource by lazy { StringResource("string:word_usage_statistics_words_not_normalized", "word_usage_statistics_words_not_normalized", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146673, 78))) }
internal val Res.string.workspace_bible_add_window: StringResource by lazy { StringResource("string:workspace_bible_add_window", "workspace_bible_add_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146752, 58))) }
internal val Res.string.workspace_empty_no_windows: StringResource by lazy { StringResource("string:workspace_empty_no_windows", "workspace_empty_no_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146811, 58))) }
internal val Res.string.workspace_follow_system_dark_mode: StringResource by lazy { StringResource("string:workspace_follow_system_dark_mode", "workspace_follow_system_dark_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146870, 73))) }
internal val Res.string.workspace_follow_system_question: StringResource by lazy { StringResource("string:workspace_follow_system_question", "workspace_follow_system_question", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146944, 72))) }
internal val Res.string.workspace_menu_annotations: StringResource by lazy { StringResource("string:workspace_menu_annotations", "workspace_menu_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147017, 50))) }
internal val Res.string.workspace_menu_appearance_style: StringResource by lazy { StringResource("string:workspace_menu_appearance_style", "workspace_menu_appearance_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147068, 63))) }
internal val Res.string.workspace_menu_arrange: StringResource by lazy { StringResource("string:workspace_menu_arrange", "workspace_menu_arrange", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147132, 42))) }
internal val Res.string.workspace_menu_bible_search: StringResource by lazy { StringResource("string:workspace_menu_bible_search", "workspace_menu_bible_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147175, 51))) }
internal val Res.string.workspace_menu_book_abbreviations: StringResource by lazy { StringResource("string:workspace_menu_book_abbreviations", "workspace_menu_book_abbreviations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147227, 65))) }
internal val Res.string.workspace_menu_cloud_login: StringResource by lazy { StringResource("string:workspace_menu_cloud_login", "workspace_menu_cloud_login", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147293, 50))) }
internal val Res.string.workspace_menu_commentary_search: StringResource by lazy { StringResource("string:workspace_menu_commentary_search", "workspace_menu_commentary_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147344, 64))) }
internal val Res.string.workspace_menu_content_scale: StringResource by lazy { StringResource("string:workspace_menu_content_scale", "workspace_menu_content_scale", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147409, 56))) }
internal val Res.string.workspace_menu_dashboard: StringResource by lazy { StringResource("string:workspace_menu_dashboard", "workspace_menu_dashboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147466, 44))) }
internal val Res.string.workspace_menu_dictionary_search: StringResource by lazy { StringResource("string:workspace_menu_dictionary_search", "workspace_menu_dictionary_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147511, 64))) }
internal val Res.string.workspace_menu_dictionary_topic_lookup: StringResource by lazy { StringResource("string:workspace_menu_dictionary_topic_lookup", "workspace_menu_dictionary_topic_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147576, 78))) }
internal val Res.string.workspace_menu_done: StringResource by lazy { StringResource("string:workspace_menu_done", "workspace_menu_done", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147655, 35))) }
internal val Res.string.workspace_menu_drag_cd: StringResource by lazy { StringResource("string:workspace_menu_drag_cd", "workspace_menu_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147691, 38))) }
internal val Res.string.workspace_menu_drag_item: StringResource by lazy { StringResource("string:workspace_menu_drag_item", "workspace_menu_drag_item", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147730, 44))) }
internal val Res.string.workspace_menu_exit: StringResource by lazy { StringResource("string:workspace_menu_exit", "workspace_menu_exit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147775, 35))) }
internal val Res.string.workspace_menu_export: StringResource by lazy { StringResource("string:workspace_menu_export", "workspace_menu_export", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147811, 37))) }

@InternalResourceApi
internal fun _collectCommonMainString21Resources(map: MutableMap<String, StringResource>) {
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
  map.put("workspace_follow_system_dark_mode", Res.string.workspace_follow_system_dark_mode)
  map.put("workspace_follow_system_question", Res.string.workspace_follow_system_question)
  map.put("workspace_menu_annotations", Res.string.workspace_menu_annotations)
  map.put("workspace_menu_appearance_style", Res.string.workspace_menu_appearance_style)
  map.put("workspace_menu_arrange", Res.string.workspace_menu_arrange)
  map.put("workspace_menu_bible_search", Res.string.workspace_menu_bible_search)
  map.put("workspace_menu_book_abbreviations", Res.string.workspace_menu_book_abbreviations)
  map.put("workspace_menu_cloud_login", Res.string.workspace_menu_cloud_login)
  map.put("workspace_menu_commentary_search", Res.string.workspace_menu_commentary_search)
  map.put("workspace_menu_content_scale", Res.string.workspace_menu_content_scale)
  map.put("workspace_menu_dashboard", Res.string.workspace_menu_dashboard)
  map.put("workspace_menu_dictionary_search", Res.string.workspace_menu_dictionary_search)
  map.put("workspace_menu_dictionary_topic_lookup", Res.string.workspace_menu_dictionary_topic_lookup)
  map.put("workspace_menu_done", Res.string.workspace_menu_done)
  map.put("workspace_menu_drag_cd", Res.string.workspace_menu_drag_cd)
  map.put("workspace_menu_drag_item", Res.string.workspace_menu_drag_item)
  map.put("workspace_menu_exit", Res.string.workspace_menu_exit)
  map.put("workspace_menu_export", Res.string.workspace_menu_export)
}
