/*
 * Declares one hundred lazily built StringResource values, each pointing at a byte range inside
 * one strings.commonMain.cvr file under the MD prefix, and one function that copies all of them
 * into a map the caller supplies, keyed by name. Each value is an extension property on
 * Res.string, so other code reads it as Res.string.name; the lazy delegate builds its object on
 * first access and returns that same object afterwards. Calling the collector function reads every
 * property, so all hundred objects are built at once. The properties and the put calls list the
 * same keys in the same sorted order, and the byte offsets rise in that order too. The file-wide
 * opt-in lets the code below use declarations marked InternalResourceApi without a separate opt-in
 * at each use.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every ResourceItem below joins this prefix in front of values/strings.commonMain.cvr, so all
 * hundred entries read from the same single file. The trailing slash keeps the folder name from
 * running into values when the two are joined. Being private and const, the value is inlined at
 * compile time and cannot be used outside this file.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * StringResource takes an id with a string: prefix, a bare key, and a set of ResourceItems; the
 * map built below files each entry under the bare key, not the id. The single ResourceItem has an
 * empty qualifier set, so this entry offers exactly one variant. Its last two numbers are a byte
 * offset and a length: 139125 and 29 cover bytes 139125 through 139153. The delegate of a
 * top-level extension property is stored once, and lazy's default synchronized mode runs the
 * initializer at most once, even when several threads make the first read together.
 */
internal val Res.string.widget_italic: StringResource by lazy { StringResource("string:widget_italic", "widget_italic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139125, 29))) }
/**
 * Starts at 139155, one byte past the previous entry's end: 139125 plus 29 is 139154, and that
 * byte is skipped. Every entry here keeps the same rule, offset equals previous offset plus
 * previous length plus one. A length change anywhere would break that pattern for every later
 * entry unless their offsets move by the same amount.
 */
internal val Res.string.widget_mode_annotations: StringResource by lazy { StringResource("string:widget_mode_annotations", "widget_mode_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139155, 47))) }
internal val Res.string.widget_mode_random_verse: StringResource by lazy { StringResource("string:widget_mode_random_verse", "widget_mode_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139203, 48))) }
internal val Res.string.widget_mode_reading_plan: StringResource by lazy { StringResource("string:widget_mode_reading_plan", "widget_mode_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139252, 48))) }
internal val Res.string.widget_position_text: StringResource by lazy { StringResource("string:widget_position_text", "widget_position_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139301, 48))) }
internal val Res.string.widget_profile_on_tap: StringResource by lazy { StringResource("string:widget_profile_on_tap", "widget_profile_on_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139350, 49))) }
internal val Res.string.widget_reading_plan_abbr: StringResource by lazy { StringResource("string:widget_reading_plan_abbr", "widget_reading_plan_abbr", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139400, 48))) }
internal val Res.string.widget_reset_appearance: StringResource by lazy { StringResource("string:widget_reset_appearance", "widget_reset_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139449, 55))) }
/**
 * At 87 bytes, this range runs from 139505 through 139591. The length counts bytes in the file,
 * not characters of the text a user sees, so the two numbers need not match.
 */
internal val Res.string.widget_reset_appearance_confirm: StringResource by lazy { StringResource("string:widget_reset_appearance_confirm", "widget_reset_appearance_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139505, 87))) }
internal val Res.string.widget_sample_home_screen_color: StringResource by lazy { StringResource("string:widget_sample_home_screen_color", "widget_sample_home_screen_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139593, 83))) }
internal val Res.string.widget_separate_night_colors: StringResource by lazy { StringResource("string:widget_separate_night_colors", "widget_separate_night_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139677, 64))) }
/**
 * This entry and widget_verse_text below have the same length, 41, but sit at different offsets,
 * 139742 and 139835. Only the offset tells the ranges apart; an equal length says nothing about
 * equal content.
 */
internal val Res.string.widget_settings_title: StringResource by lazy { StringResource("string:widget_settings_title", "widget_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139742, 41))) }
internal val Res.string.widget_updates_per_day: StringResource by lazy { StringResource("string:widget_updates_per_day", "widget_updates_per_day", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139784, 50))) }
internal val Res.string.widget_verse_text: StringResource by lazy { StringResource("string:widget_verse_text", "widget_verse_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139835, 41))) }
/**
 * widgets_annotation comes after widget_verse_text because keys sort in plain character order. At
 * the seventh character, widget_ has an underscore, code 95, and widgets has s, code 115, so every
 * widget_ key sorts first.
 */
internal val Res.string.widgets_annotation: StringResource by lazy { StringResource("string:widgets_annotation", "widgets_annotation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139877, 50))) }
internal val Res.string.widgets_appearance: StringResource by lazy { StringResource("string:widgets_appearance", "widgets_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139928, 50))) }
internal val Res.string.widgets_random_verse: StringResource by lazy { StringResource("string:widgets_random_verse", "widgets_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139979, 44))) }
internal val Res.string.widgets_reading_plan: StringResource by lazy { StringResource("string:widgets_reading_plan", "widgets_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140024, 44))) }
/**
 * This is the first window_arrangement entry. The previous entry, widgets_reading_plan, ends at
 * 140024 plus 44, which is 140068. So the one-byte gap holds across the change of prefix, and this
 * range begins at 140069.
 */
internal val Res.string.window_arrangement_columns_by_type: StringResource by lazy { StringResource("string:window_arrangement_columns_by_type", "window_arrangement_columns_by_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140069, 62))) }
internal val Res.string.window_arrangement_fewer_cd: StringResource by lazy { StringResource("string:window_arrangement_fewer_cd", "window_arrangement_fewer_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140132, 43))) }
internal val Res.string.window_arrangement_first_column_max: StringResource by lazy { StringResource("string:window_arrangement_first_column_max", "window_arrangement_first_column_max", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140176, 67))) }
internal val Res.string.window_arrangement_first_row_max: StringResource by lazy { StringResource("string:window_arrangement_first_row_max", "window_arrangement_first_row_max", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140244, 60))) }
internal val Res.string.window_arrangement_free: StringResource by lazy { StringResource("string:window_arrangement_free", "window_arrangement_free", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140305, 39))) }
/**
 * This 91-byte range runs from 140345 to 140435. Byte 140436 is the separator, and
 * window_arrangement_more_cd begins at 140437.
 */
internal val Res.string.window_arrangement_free_details: StringResource by lazy { StringResource("string:window_arrangement_free_details", "window_arrangement_free_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140345, 91))) }
internal val Res.string.window_arrangement_more_cd: StringResource by lazy { StringResource("string:window_arrangement_more_cd", "window_arrangement_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140437, 42))) }
internal val Res.string.window_arrangement_rearranged: StringResource by lazy { StringResource("string:window_arrangement_rearranged", "window_arrangement_rearranged", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140480, 53))) }
internal val Res.string.window_arrangement_rows_by_type: StringResource by lazy { StringResource("string:window_arrangement_rows_by_type", "window_arrangement_rows_by_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140534, 55))) }
internal val Res.string.window_arrangement_show_grips: StringResource by lazy { StringResource("string:window_arrangement_show_grips", "window_arrangement_show_grips", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140590, 53))) }
/**
 * show_grips_ancillary sorts right after show_grips because a key that is a prefix of another
 * sorts first. The shorter entry runs from 140590 for 53 bytes and ends at 140642. After the
 * separator at 140643, this range starts at 140644.
 */
internal val Res.string.window_arrangement_show_grips_ancillary: StringResource by lazy { StringResource("string:window_arrangement_show_grips_ancillary", "window_arrangement_show_grips_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140644, 63))) }
internal val Res.string.window_arrangement_side_by_side: StringResource by lazy { StringResource("string:window_arrangement_side_by_side", "window_arrangement_side_by_side", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140708, 55))) }
/**
 * Exactly 100 bytes, from 140764 through 140863. With the skipped byte at 140864, the next entry
 * begins at 140865.
 */
internal val Res.string.window_arrangement_side_by_side_rows_details: StringResource by lazy { StringResource("string:window_arrangement_side_by_side_rows_details", "window_arrangement_side_by_side_rows_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140764, 100))) }
internal val Res.string.window_arrangement_stacked: StringResource by lazy { StringResource("string:window_arrangement_stacked", "window_arrangement_stacked", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140865, 46))) }
/**
 * This 110-byte range starts at 140912, so the last byte read is 141021.
 * window_arrangement_type_bible_apart starts at 141023.
 */
internal val Res.string.window_arrangement_stacked_columns_details: StringResource by lazy { StringResource("string:window_arrangement_stacked_columns_details", "window_arrangement_stacked_columns_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140912, 110))) }
internal val Res.string.window_arrangement_type_bible_apart: StringResource by lazy { StringResource("string:window_arrangement_type_bible_apart", "window_arrangement_type_bible_apart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141023, 71))) }
internal val Res.string.window_arrangement_type_each_apart: StringResource by lazy { StringResource("string:window_arrangement_type_each_apart", "window_arrangement_type_each_apart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141095, 62))) }
/**
 * The three window_arrangement_type entries run back to back from 141023. They hold 71, 62 and 53
 * bytes, with two separator bytes between them, 188 bytes in all, so this one ends at byte 141210.
 */
internal val Res.string.window_arrangement_type_mixed: StringResource by lazy { StringResource("string:window_arrangement_type_mixed", "window_arrangement_type_mixed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141158, 53))) }
internal val Res.string.window_arrangement_wrap_columns: StringResource by lazy { StringResource("string:window_arrangement_wrap_columns", "window_arrangement_wrap_columns", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141212, 55))) }
internal val Res.string.window_arrangement_wrap_rows: StringResource by lazy { StringResource("string:window_arrangement_wrap_rows", "window_arrangement_wrap_rows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141268, 48))) }
/**
 * word_ keys sort after every window_ key because i comes before o at the second character. This
 * offset, 141317, is again one byte past window_arrangement_wrap_rows, since 141268 plus 48 ends
 * at 141316.
 */
internal val Res.string.word_action_face_all_dictionaries_and_lexicons: StringResource by lazy { StringResource("string:word_action_face_all_dictionaries_and_lexicons", "word_action_face_all_dictionaries_and_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141317, 94))) }
internal val Res.string.word_action_face_dictionaries: StringResource by lazy { StringResource("string:word_action_face_dictionaries", "word_action_face_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141412, 53))) }
internal val Res.string.word_action_face_dictionaries_then_lexicons: StringResource by lazy { StringResource("string:word_action_face_dictionaries_then_lexicons", "word_action_face_dictionaries_then_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141466, 87))) }
internal val Res.string.word_action_face_lexicons: StringResource by lazy { StringResource("string:word_action_face_lexicons", "word_action_face_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141554, 45))) }
/**
 * This entry has the same length, 87, as word_action_face_dictionaries_then_lexicons two lines up.
 * Their offsets are 134 bytes apart: that entry's 87 bytes, a separator,
 * word_action_face_lexicons' 45 bytes and another separator.
 */
internal val Res.string.word_action_face_lexicons_then_dictionaries: StringResource by lazy { StringResource("string:word_action_face_lexicons_then_dictionaries", "word_action_face_lexicons_then_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141600, 87))) }
internal val Res.string.word_action_face_no_lookup: StringResource by lazy { StringResource("string:word_action_face_no_lookup", "word_action_face_no_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141688, 46))) }
internal val Res.string.word_action_look_up_dictionaries: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries", "word_action_look_up_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141735, 68))) }
internal val Res.string.word_action_look_up_dictionaries_and_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries_and_strong_lexicons", "word_action_look_up_dictionaries_and_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141804, 116))) }
/**
 * At 121 bytes, this is the largest length in the file, shared only with
 * word_action_look_up_strong_lexicons_then_dictionaries. It covers bytes 141921 through 142041.
 */
internal val Res.string.word_action_look_up_dictionaries_then_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_dictionaries_then_strong_lexicons", "word_action_look_up_dictionaries_then_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141921, 121))) }
internal val Res.string.word_action_look_up_nowhere: StringResource by lazy { StringResource("string:word_action_look_up_nowhere", "word_action_look_up_nowhere", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142043, 55))) }
internal val Res.string.word_action_look_up_strong_lexicons: StringResource by lazy { StringResource("string:word_action_look_up_strong_lexicons", "word_action_look_up_strong_lexicons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142099, 79))) }
/**
 * This is the other 121-byte entry, covering bytes 142179 through 142299.
 * word_lookup_action_menu_title starts at 142301.
 */
internal val Res.string.word_action_look_up_strong_lexicons_then_dictionaries: StringResource by lazy { StringResource("string:word_action_look_up_strong_lexicons_then_dictionaries", "word_action_look_up_strong_lexicons_then_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142179, 121))) }
internal val Res.string.word_lookup_action_menu_title: StringResource by lazy { StringResource("string:word_lookup_action_menu_title", "word_lookup_action_menu_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142301, 69))) }
internal val Res.string.word_lookup_action_prefix: StringResource by lazy { StringResource("string:word_lookup_action_prefix", "word_lookup_action_prefix", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142371, 45))) }
/**
 * word_lookup keys sort after word_action keys because l follows a at the sixth character. This
 * range covers 142417 plus 92 bytes, so its last byte is 142508.
 */
internal val Res.string.word_lookup_action_text_button_max_width: StringResource by lazy { StringResource("string:word_lookup_action_text_button_max_width", "word_lookup_action_text_button_max_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142417, 92))) }
internal val Res.string.word_pronunciation_audio_cue_hint: StringResource by lazy { StringResource("string:word_pronunciation_audio_cue_hint", "word_pronunciation_audio_cue_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142510, 85))) }
internal val Res.string.word_pronunciation_audio_cue_label: StringResource by lazy { StringResource("string:word_pronunciation_audio_cue_label", "word_pronunciation_audio_cue_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142596, 82))) }
internal val Res.string.word_pronunciation_cancel: StringResource by lazy { StringResource("string:word_pronunciation_cancel", "word_pronunciation_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142679, 41))) }
internal val Res.string.word_pronunciation_current_module: StringResource by lazy { StringResource("string:word_pronunciation_current_module", "word_pronunciation_current_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142721, 61))) }
internal val Res.string.word_pronunciation_dialog_title: StringResource by lazy { StringResource("string:word_pronunciation_dialog_title", "word_pronunciation_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142783, 75))) }
/**
 * Suffixes such as _empty and _label are only part of the key. Each entry is still one
 * StringResource with one qualifier-free item, and nothing in this file links related keys to each
 * other.
 */
internal val Res.string.word_pronunciation_module_empty: StringResource by lazy { StringResource("string:word_pronunciation_module_empty", "word_pronunciation_module_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142859, 59))) }
internal val Res.string.word_pronunciation_module_label: StringResource by lazy { StringResource("string:word_pronunciation_module_label", "word_pronunciation_module_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142919, 75))) }
internal val Res.string.word_pronunciation_note_hint: StringResource by lazy { StringResource("string:word_pronunciation_note_hint", "word_pronunciation_note_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 142995, 76))) }
internal val Res.string.word_pronunciation_note_label: StringResource by lazy { StringResource("string:word_pronunciation_note_label", "word_pronunciation_note_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143072, 69))) }
internal val Res.string.word_pronunciation_pronounce: StringResource by lazy { StringResource("string:word_pronunciation_pronounce", "word_pronunciation_pronounce", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143142, 48))) }
internal val Res.string.word_pronunciation_save: StringResource by lazy { StringResource("string:word_pronunciation_save", "word_pronunciation_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143191, 39))) }
internal val Res.string.word_pronunciation_spelling_label: StringResource by lazy { StringResource("string:word_pronunciation_spelling_label", "word_pronunciation_spelling_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143231, 77))) }
/**
 * This is the last word_pronunciation entry. 143309 plus 90 reaches 143399, and
 * word_usage_statistics_area_module picks up at 143400.
 */
internal val Res.string.word_pronunciation_transcription_label: StringResource by lazy { StringResource("string:word_pronunciation_transcription_label", "word_pronunciation_transcription_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143309, 90))) }
internal val Res.string.word_usage_statistics_area_module: StringResource by lazy { StringResource("string:word_usage_statistics_area_module", "word_usage_statistics_area_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143400, 57))) }
internal val Res.string.word_usage_statistics_books: StringResource by lazy { StringResource("string:word_usage_statistics_books", "word_usage_statistics_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143458, 43))) }
internal val Res.string.word_usage_statistics_books_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_books_excluded", "word_usage_statistics_books_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143502, 64))) }
internal val Res.string.word_usage_statistics_empty: StringResource by lazy { StringResource("string:word_usage_statistics_empty", "word_usage_statistics_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143567, 55))) }
internal val Res.string.word_usage_statistics_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_excluded", "word_usage_statistics_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143623, 90))) }
/**
 * This range is 112 bytes long and starts at 143714. The name appears four times: in the property,
 * in the id after string:, in the key argument and in the put call below. A rename has to change
 * all four to keep them matching.
 */
internal val Res.string.word_usage_statistics_explanation_all_strong_numbers: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_all_strong_numbers", "word_usage_statistics_explanation_all_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143714, 112))) }
internal val Res.string.word_usage_statistics_explanation_all_words: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_all_words", "word_usage_statistics_explanation_all_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143827, 87))) }
internal val Res.string.word_usage_statistics_explanation_listed: StringResource by lazy { StringResource("string:word_usage_statistics_explanation_listed", "word_usage_statistics_explanation_listed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143915, 80))) }
internal val Res.string.word_usage_statistics_halt_limited: StringResource by lazy { StringResource("string:word_usage_statistics_halt_limited", "word_usage_statistics_halt_limited", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 143996, 58))) }
internal val Res.string.word_usage_statistics_ignore_function_words: StringResource by lazy { StringResource("string:word_usage_statistics_ignore_function_words", "word_usage_statistics_ignore_function_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144055, 79))) }
internal val Res.string.word_usage_statistics_no_function_words_list: StringResource by lazy { StringResource("string:word_usage_statistics_no_function_words_list", "word_usage_statistics_no_function_words_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144135, 84))) }
internal val Res.string.word_usage_statistics_no_results: StringResource by lazy { StringResource("string:word_usage_statistics_no_results", "word_usage_statistics_no_results", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144220, 56))) }
internal val Res.string.word_usage_statistics_normalize_word_forms: StringResource by lazy { StringResource("string:word_usage_statistics_normalize_word_forms", "word_usage_statistics_normalize_word_forms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144277, 78))) }
internal val Res.string.word_usage_statistics_percentage_of: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of", "word_usage_statistics_percentage_of", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144356, 63))) }
internal val Res.string.word_usage_statistics_percentage_of_all: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of_all", "word_usage_statistics_percentage_of_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144420, 71))) }
/**
 * The three percentage_of entries sort as the bare key, then _all, then _listed, because the
 * shorter prefix sorts first and a comes before l. Together they run from 144356 to 144569, broken
 * only by two separator bytes.
 */
internal val Res.string.word_usage_statistics_percentage_of_listed: StringResource by lazy { StringResource("string:word_usage_statistics_percentage_of_listed", "word_usage_statistics_percentage_of_listed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144492, 78))) }
internal val Res.string.word_usage_statistics_progress_verses: StringResource by lazy { StringResource("string:word_usage_statistics_progress_verses", "word_usage_statistics_progress_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144571, 73))) }
internal val Res.string.word_usage_statistics_progress_word_forms: StringResource by lazy { StringResource("string:word_usage_statistics_progress_word_forms", "word_usage_statistics_progress_word_forms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144645, 89))) }
internal val Res.string.word_usage_statistics_share_books: StringResource by lazy { StringResource("string:word_usage_statistics_share_books", "word_usage_statistics_share_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144735, 57))) }
internal val Res.string.word_usage_statistics_share_cd: StringResource by lazy { StringResource("string:word_usage_statistics_share_cd", "word_usage_statistics_share_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144793, 46))) }
internal val Res.string.word_usage_statistics_show_excluded: StringResource by lazy { StringResource("string:word_usage_statistics_show_excluded", "word_usage_statistics_show_excluded", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144840, 63))) }
internal val Res.string.word_usage_statistics_show_strongs: StringResource by lazy { StringResource("string:word_usage_statistics_show_strongs", "word_usage_statistics_show_strongs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144904, 62))) }
internal val Res.string.word_usage_statistics_stop_cd: StringResource by lazy { StringResource("string:word_usage_statistics_stop_cd", "word_usage_statistics_stop_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 144967, 45))) }
internal val Res.string.word_usage_statistics_stopped: StringResource by lazy { StringResource("string:word_usage_statistics_stopped", "word_usage_statistics_stopped", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145013, 49))) }
internal val Res.string.word_usage_statistics_strong_failure_warning: StringResource by lazy { StringResource("string:word_usage_statistics_strong_failure_warning", "word_usage_statistics_strong_failure_warning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145063, 84))) }
internal val Res.string.word_usage_statistics_strong_note: StringResource by lazy { StringResource("string:word_usage_statistics_strong_note", "word_usage_statistics_strong_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145148, 61))) }
/**
 * The strong entries sort as failure_warning, note, numbers, because f comes before n, and in note
 * and numbers o comes before u. This range starts at 145210 and runs for 68 bytes.
 */
internal val Res.string.word_usage_statistics_strong_numbers: StringResource by lazy { StringResource("string:word_usage_statistics_strong_numbers", "word_usage_statistics_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145210, 68))) }
/**
 * At 37 bytes, covering 145279 through 145315, this is the second-shortest range here. Only
 * widget_italic, at 29 bytes, is shorter.
 */
internal val Res.string.word_usage_statistics_top: StringResource by lazy { StringResource("string:word_usage_statistics_top", "word_usage_statistics_top", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145279, 37))) }
internal val Res.string.word_usage_statistics_translation_words: StringResource by lazy { StringResource("string:word_usage_statistics_translation_words", "word_usage_statistics_translation_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145317, 71))) }
internal val Res.string.word_usage_statistics_words_as_written: StringResource by lazy { StringResource("string:word_usage_statistics_words_as_written", "word_usage_statistics_words_as_written", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145389, 70))) }
internal val Res.string.word_usage_statistics_words_merged: StringResource by lazy { StringResource("string:word_usage_statistics_words_merged", "word_usage_statistics_words_merged", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145460, 78))) }
/**
 * The words_ entries sort as as_written, merged, not_normalized, following a, m, n. This range
 * ends at 145617, and the workspace entries start at 145618.
 */
internal val Res.string.word_usage_statistics_words_not_normalized: StringResource by lazy { StringResource("string:word_usage_statistics_words_not_normalized", "word_usage_statistics_words_not_normalized", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145539, 78))) }
/**
 * workspace_ keys come last because k follows d at the fourth character, where word_ has d.
 */
internal val Res.string.workspace_bible_add_window: StringResource by lazy { StringResource("string:workspace_bible_add_window", "workspace_bible_add_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145618, 58))) }
/**
 * The final range ends at 145677 plus 62, which is 145739. The hundred entries therefore span
 * bytes 139125 up to but not including 145739. That is 6614 bytes: 99 separator bytes plus 6515
 * bytes of the entries' own lengths.
 */
internal val Res.string.workspace_empty_no_windows: StringResource by lazy { StringResource("string:workspace_empty_no_windows", "workspace_empty_no_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145677, 62))) }

/**
 * Puts every Res.string entry declared above into the given map under its bare key, changing the
 * map in place and returning nothing. The caller keeps ownership of the map; an empty map works,
 * because the function never reads from it. Reading each property runs its lazy initializer if
 * that has not yet happened, so after one call all hundred objects exist. The annotation requires
 * every caller to opt in to InternalResourceApi as well.
 */
@InternalResourceApi
internal fun _collectCommonMainString21Resources(map: MutableMap<String, StringResource>) {
  // The string literal must match the key passed to the property's StringResource, here
  // widget_italic. The map is keyed by this literal, so a typo would file the resource under a
  // name different from its own key.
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
  // This begins the twenty window_arrangement puts, matching the twenty properties from
  // window_arrangement_columns_by_type to window_arrangement_wrap_rows.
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
  // This begins the twelve word_action puts. They are followed by three word_lookup puts and
  // thirteen word_pronunciation puts, matching the property groups above in count and order.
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
  // Each Res.string reference here is a getter call on the extension property. Only the first read
  // runs the lazy block; later reads return the cached object, so calling the function twice puts
  // the same instances again.
  map.put("word_pronunciation_dialog_title", Res.string.word_pronunciation_dialog_title)
  map.put("word_pronunciation_module_empty", Res.string.word_pronunciation_module_empty)
  map.put("word_pronunciation_module_label", Res.string.word_pronunciation_module_label)
  map.put("word_pronunciation_note_hint", Res.string.word_pronunciation_note_hint)
  map.put("word_pronunciation_note_label", Res.string.word_pronunciation_note_label)
  map.put("word_pronunciation_pronounce", Res.string.word_pronunciation_pronounce)
  map.put("word_pronunciation_save", Res.string.word_pronunciation_save)
  map.put("word_pronunciation_spelling_label", Res.string.word_pronunciation_spelling_label)
  map.put("word_pronunciation_transcription_label", Res.string.word_pronunciation_transcription_label)
  // This begins the thirty-two word_usage_statistics puts, the largest group in the function.
  map.put("word_usage_statistics_area_module", Res.string.word_usage_statistics_area_module)
  map.put("word_usage_statistics_books", Res.string.word_usage_statistics_books)
  map.put("word_usage_statistics_books_excluded", Res.string.word_usage_statistics_books_excluded)
  map.put("word_usage_statistics_empty", Res.string.word_usage_statistics_empty)
  map.put("word_usage_statistics_excluded", Res.string.word_usage_statistics_excluded)
  map.put("word_usage_statistics_explanation_all_strong_numbers", Res.string.word_usage_statistics_explanation_all_strong_numbers)
  map.put("word_usage_statistics_explanation_all_words", Res.string.word_usage_statistics_explanation_all_words)
  map.put("word_usage_statistics_explanation_listed", Res.string.word_usage_statistics_explanation_listed)
  map.put("word_usage_statistics_halt_limited", Res.string.word_usage_statistics_halt_limited)
  // put returns the previous value for the key, or null, and that result is dropped here. The
  // function therefore gives no sign of whether it replaced an entry; when the map already holds a
  // key, the resource from this function overwrites it.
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
  // The two workspace puts close the list, just as the two workspace properties close the
  // declarations.
  map.put("workspace_bible_add_window", Res.string.workspace_bible_add_window)
  // This is the last of the hundred puts, and its key matches the final property declared above,
  // so the two lists end together. Any entry added to one list needs a matching line in the other,
  // at the same sorted position.
  map.put("workspace_empty_no_windows", Res.string.workspace_empty_no_windows)
}
