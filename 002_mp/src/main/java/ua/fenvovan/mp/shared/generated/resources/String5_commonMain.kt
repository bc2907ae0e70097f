/*
 * Declares one lazily built StringResource handle per string key, each tied to a byte range inside
 * a single strings file. It also fills a caller-supplied map from bare key to handle. The
 * properties and the map function must stay in step: a key declared above but not put into the map
 * can only be reached through its property, and each map key must equal the key argument of the
 * handle it maps to. Keys are declared in ascending character order, and offsets rise in that same
 * order. The file-level opt-in lets these declarations call constructors marked as internal
 * resource API without annotating each line.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Directory prefix for every path below; it ends with a slash, so "${MD}values/..." forms a path
 * with no extra separator. Because it is a const val, it is a compile-time constant, so it is
 * ready before any lazy block below runs. Changing it relocates all entries at once.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The StringResource is built inside lazy, so nothing is allocated until this property is first
 * read. Kotlin's default lazy is synchronized, so concurrent first reads still share one instance.
 * Arguments follow the library order of id, key and items. Here the single ResourceItem holds no
 * qualifiers, the file path, offset 34139 and size 48, so it covers bytes 34139 through 34186.
 */
internal val Res.string.bible_remark_selection_menu_edit: StringResource by lazy { StringResource("string:bible_remark_selection_menu_edit", "bible_remark_selection_menu_edit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34139, 48))) }
/**
 * Entries are packed in order with exactly one byte between neighbours. The previous item ends
 * before 34139 + 48 = 34187 and this one starts at 34188. In the same way, 34188 + 62 = 34250
 * leaves one byte before the next offset, 34251. Changing a size here without moving every later
 * offset would make later lookups read the wrong bytes.
 */
internal val Res.string.bible_remark_timestamp_unknown: StringResource by lazy { StringResource("string:bible_remark_timestamp_unknown", "bible_remark_timestamp_unknown", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34188, 62))) }
/**
 * The id is always "string:" followed by the key, and the key is repeated verbatim as the second
 * argument. Renaming one without the other, or without the matching map entry below, leaves the
 * three disagreeing. This entry, size 124, spans bytes 34251 through 34374.
 */
internal val Res.string.bible_scroll_by_tap_and_quarters_details: StringResource by lazy { StringResource("string:bible_scroll_by_tap_and_quarters_details", "bible_scroll_by_tap_and_quarters_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34251, 124))) }
/**
 * This is a delegated extension property declared at top level, so it holds a single delegate
 * regardless of receiver. Every read through Res.string after the first returns the same cached
 * object, and reference equality between reads holds.
 */
internal val Res.string.bible_scroll_by_tap_and_quarters_title: StringResource by lazy { StringResource("string:bible_scroll_by_tap_and_quarters_title", "bible_scroll_by_tap_and_quarters_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34376, 90))) }
/**
 * An empty qualifier set means nothing in this declaration ties the text to a language, region,
 * theme or density. With only one item in the set, this key has exactly one candidate range as
 * declared here.
 */
internal val Res.string.bible_search_cancel_cd: StringResource by lazy { StringResource("string:bible_search_cancel_cd", "bible_search_cancel_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34467, 38))) }
internal val Res.string.bible_search_clear_history: StringResource by lazy { StringResource("string:bible_search_clear_history", "bible_search_clear_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34506, 54))) }
internal val Res.string.bible_search_clear_query_cd: StringResource by lazy { StringResource("string:bible_search_clear_query_cd", "bible_search_clear_query_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34561, 51))) }
/**
 * Every entry in this file names the same strings file under the values directory. All of them are
 * told apart only by offset and size, never by path.
 */
internal val Res.string.bible_search_empty: StringResource by lazy { StringResource("string:bible_search_empty", "bible_search_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34613, 46))) }
internal val Res.string.bible_search_failed: StringResource by lazy { StringResource("string:bible_search_failed", "bible_search_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34660, 47))) }
internal val Res.string.bible_search_highlight_all: StringResource by lazy { StringResource("string:bible_search_highlight_all", "bible_search_highlight_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34708, 54))) }
internal val Res.string.bible_search_highlight_title: StringResource by lazy { StringResource("string:bible_search_highlight_title", "bible_search_highlight_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34763, 48))) }
internal val Res.string.bible_search_highlight_word_colors: StringResource by lazy { StringResource("string:bible_search_highlight_word_colors", "bible_search_highlight_word_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34812, 70))) }
/**
 * This entry and the next both have size 96 but different offsets, 34883 and 34980. Size alone
 * never identifies an entry; offsets strictly increase down the list, so each one occurs once.
 */
internal val Res.string.bible_search_highlight_word_underline_colors: StringResource by lazy { StringResource("string:bible_search_highlight_word_underline_colors", "bible_search_highlight_word_underline_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34883, 96))) }
internal val Res.string.bible_search_highlight_word_underline_styles: StringResource by lazy { StringResource("string:bible_search_highlight_word_underline_styles", "bible_search_highlight_word_underline_styles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34980, 96))) }
internal val Res.string.bible_search_history_cd: StringResource by lazy { StringResource("string:bible_search_history_cd", "bible_search_history_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35077, 43))) }
/**
 * Reading this property for the first time runs the initializer. If it throws, lazy caches
 * nothing, and the next read tries again.
 */
internal val Res.string.bible_search_link_underline_color_and_style: StringResource by lazy { StringResource("string:bible_search_link_underline_color_and_style", "bible_search_link_underline_color_and_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35121, 91))) }
internal val Res.string.bible_search_load_more: StringResource by lazy { StringResource("string:bible_search_load_more", "bible_search_load_more", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35213, 42))) }
internal val Res.string.bible_search_module_sets_title: StringResource by lazy { StringResource("string:bible_search_module_sets_title", "bible_search_module_sets_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35256, 54))) }
internal val Res.string.bible_search_no_results_yet: StringResource by lazy { StringResource("string:bible_search_no_results_yet", "bible_search_no_results_yet", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35311, 55))) }
internal val Res.string.bible_search_query_label: StringResource by lazy { StringResource("string:bible_search_query_label", "bible_search_query_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35367, 40))) }
internal val Res.string.bible_search_references_copied: StringResource by lazy { StringResource("string:bible_search_references_copied", "bible_search_references_copied", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35408, 70))) }
internal val Res.string.bible_search_search_cd: StringResource by lazy { StringResource("string:bible_search_search_cd", "bible_search_search_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35479, 38))) }
internal val Res.string.bible_search_selected_modules_title: StringResource by lazy { StringResource("string:bible_search_selected_modules_title", "bible_search_selected_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35518, 67))) }
internal val Res.string.bible_search_setting_case_sensitive: StringResource by lazy { StringResource("string:bible_search_setting_case_sensitive", "bible_search_setting_case_sensitive", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35586, 63))) }
/**
 * Worked range: the item covers bytes 35650 up to 35650 + 80 = 35730, exclusive. The single gap
 * byte at 35730 precedes the next item at 35731.
 */
internal val Res.string.bible_search_setting_configure_highlights_cd: StringResource by lazy { StringResource("string:bible_search_setting_configure_highlights_cd", "bible_search_setting_configure_highlights_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35650, 80))) }
internal val Res.string.bible_search_setting_configure_strongs_cd: StringResource by lazy { StringResource("string:bible_search_setting_configure_strongs_cd", "bible_search_setting_configure_strongs_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35731, 73))) }
internal val Res.string.bible_search_setting_distinguish_quotes: StringResource by lazy { StringResource("string:bible_search_setting_distinguish_quotes", "bible_search_setting_distinguish_quotes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35805, 71))) }
internal val Res.string.bible_search_setting_exact_order: StringResource by lazy { StringResource("string:bible_search_setting_exact_order", "bible_search_setting_exact_order", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35877, 56))) }
internal val Res.string.bible_search_setting_highlighted: StringResource by lazy { StringResource("string:bible_search_setting_highlighted", "bible_search_setting_highlighted", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35934, 56))) }
internal val Res.string.bible_search_setting_inserted: StringResource by lazy { StringResource("string:bible_search_setting_inserted", "bible_search_setting_inserted", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 35991, 49))) }
internal val Res.string.bible_search_setting_match_accents: StringResource by lazy { StringResource("string:bible_search_setting_match_accents", "bible_search_setting_match_accents", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36041, 62))) }
internal val Res.string.bible_search_setting_max_verses_between: StringResource by lazy { StringResource("string:bible_search_setting_max_verses_between", "bible_search_setting_max_verses_between", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36104, 71))) }
internal val Res.string.bible_search_setting_results_markup: StringResource by lazy { StringResource("string:bible_search_setting_results_markup", "bible_search_setting_results_markup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36176, 63))) }
/**
 * Marked internal, so these properties are visible only inside their own module. Code elsewhere
 * has to reach the text through whatever that module exposes.
 */
internal val Res.string.bible_search_setting_results_section: StringResource by lazy { StringResource("string:bible_search_setting_results_section", "bible_search_setting_results_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36240, 64))) }
internal val Res.string.bible_search_setting_results_strongs: StringResource by lazy { StringResource("string:bible_search_setting_results_strongs", "bible_search_setting_results_strongs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36305, 68))) }
internal val Res.string.bible_search_setting_single_occurrence: StringResource by lazy { StringResource("string:bible_search_setting_single_occurrence", "bible_search_setting_single_occurrence", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36374, 70))) }
internal val Res.string.bible_search_setting_whole_words: StringResource by lazy { StringResource("string:bible_search_setting_whole_words", "bible_search_setting_whole_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36445, 56))) }
internal val Res.string.bible_search_setting_words_of_jesus: StringResource by lazy { StringResource("string:bible_search_setting_words_of_jesus", "bible_search_setting_words_of_jesus", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36502, 63))) }
internal val Res.string.bible_search_settings_cd: StringResource by lazy { StringResource("string:bible_search_settings_cd", "bible_search_settings_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36566, 44))) }
internal val Res.string.bible_search_settings_title: StringResource by lazy { StringResource("string:bible_search_settings_title", "bible_search_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36611, 47))) }
/**
 * A new key must go at its sorted position, with its offset placed after its predecessor's end
 * plus the one-byte gap. For example, status_formatting follows settings_title because "se" sorts
 * before "st". It starts at 36611 + 47 + 1 = 36659.
 */
internal val Res.string.bible_search_status_formatting: StringResource by lazy { StringResource("string:bible_search_status_formatting", "bible_search_status_formatting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36659, 62))) }
internal val Res.string.bible_search_status_indexing: StringResource by lazy { StringResource("string:bible_search_status_indexing", "bible_search_status_indexing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36722, 60))) }
internal val Res.string.bible_search_status_searching: StringResource by lazy { StringResource("string:bible_search_status_searching", "bible_search_status_searching", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36783, 61))) }
/**
 * The list is ordered by character code, where "_" sorts before letters. That is why
 * setting_words_of_jesus comes before settings_cd above, and why strong_* keys follow status_*.
 */
internal val Res.string.bible_search_strong_all_words: StringResource by lazy { StringResource("string:bible_search_strong_all_words", "bible_search_strong_all_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36845, 61))) }
internal val Res.string.bible_search_strong_marked_only: StringResource by lazy { StringResource("string:bible_search_strong_marked_only", "bible_search_strong_marked_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36907, 67))) }
internal val Res.string.bible_search_strong_show_definition: StringResource by lazy { StringResource("string:bible_search_strong_show_definition", "bible_search_strong_show_definition", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 36975, 75))) }
internal val Res.string.bible_search_strong_show_lexeme: StringResource by lazy { StringResource("string:bible_search_strong_show_lexeme", "bible_search_strong_show_lexeme", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37051, 67))) }
internal val Res.string.bible_search_strong_show_morphology: StringResource by lazy { StringResource("string:bible_search_strong_show_morphology", "bible_search_strong_show_morphology", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37119, 75))) }
internal val Res.string.bible_search_strong_show_number: StringResource by lazy { StringResource("string:bible_search_strong_show_number", "bible_search_strong_show_number", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37195, 67))) }
internal val Res.string.bible_search_strong_show_pronunciation: StringResource by lazy { StringResource("string:bible_search_strong_show_pronunciation", "bible_search_strong_show_pronunciation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37263, 82))) }
internal val Res.string.bible_search_strong_show_transliteration: StringResource by lazy { StringResource("string:bible_search_strong_show_transliteration", "bible_search_strong_show_transliteration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37346, 88))) }
internal val Res.string.bible_search_strong_title: StringResource by lazy { StringResource("string:bible_search_strong_title", "bible_search_strong_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37435, 45))) }
/**
 * The keys beginning bible_search run in one contiguous stretch, from offset 34467 to this entry's
 * last byte, 37481 + 42 − 1 = 37522. That is 3056 bytes in all, gaps included.
 */
internal val Res.string.bible_search_title: StringResource by lazy { StringResource("string:bible_search_title", "bible_search_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37481, 42))) }
/**
 * The first bible_window entry starts at 37524, one byte past the end of the bible_search stretch.
 * The prefix change has no effect on the packing rule.
 */
internal val Res.string.bible_window_content_width_inset_from_full: StringResource by lazy { StringResource("string:bible_window_content_width_inset_from_full", "bible_window_content_width_inset_from_full", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37524, 90))) }
internal val Res.string.bible_window_content_width_snap_to_full: StringResource by lazy { StringResource("string:bible_window_content_width_snap_to_full", "bible_window_content_width_snap_to_full", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37615, 83))) }
internal val Res.string.bible_window_control_button_content_width: StringResource by lazy { StringResource("string:bible_window_control_button_content_width", "bible_window_control_button_content_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37699, 69))) }
internal val Res.string.bible_window_control_button_current_subheading: StringResource by lazy { StringResource("string:bible_window_control_button_current_subheading", "bible_window_control_button_current_subheading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37769, 78))) }
internal val Res.string.bible_window_control_button_features: StringResource by lazy { StringResource("string:bible_window_control_button_features", "bible_window_control_button_features", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37848, 56))) }
internal val Res.string.bible_window_control_button_find_in_text: StringResource by lazy { StringResource("string:bible_window_control_button_find_in_text", "bible_window_control_button_find_in_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37905, 64))) }
internal val Res.string.bible_window_control_button_maximize: StringResource by lazy { StringResource("string:bible_window_control_button_maximize", "bible_window_control_button_maximize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 37970, 56))) }
internal val Res.string.bible_window_control_button_module_introduction: StringResource by lazy { StringResource("string:bible_window_control_button_module_introduction", "bible_window_control_button_module_introduction", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38027, 83))) }
internal val Res.string.bible_window_control_button_navigate_back: StringResource by lazy { StringResource("string:bible_window_control_button_navigate_back", "bible_window_control_button_navigate_back", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38111, 69))) }
internal val Res.string.bible_window_control_button_navigate_forward: StringResource by lazy { StringResource("string:bible_window_control_button_navigate_forward", "bible_window_control_button_navigate_forward", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38181, 76))) }
internal val Res.string.bible_window_control_button_navigation_history: StringResource by lazy { StringResource("string:bible_window_control_button_navigation_history", "bible_window_control_button_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38258, 78))) }
internal val Res.string.bible_window_control_button_next_bible_module: StringResource by lazy { StringResource("string:bible_window_control_button_next_bible_module", "bible_window_control_button_next_bible_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38337, 77))) }
internal val Res.string.bible_window_control_button_next_book: StringResource by lazy { StringResource("string:bible_window_control_button_next_book", "bible_window_control_button_next_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38415, 57))) }
internal val Res.string.bible_window_control_button_next_chapter: StringResource by lazy { StringResource("string:bible_window_control_button_next_chapter", "bible_window_control_button_next_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38473, 64))) }
internal val Res.string.bible_window_control_button_next_verse: StringResource by lazy { StringResource("string:bible_window_control_button_next_verse", "bible_window_control_button_next_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38538, 62))) }
internal val Res.string.bible_window_control_button_night_mode: StringResource by lazy { StringResource("string:bible_window_control_button_night_mode", "bible_window_control_button_night_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38601, 62))) }
internal val Res.string.bible_window_control_button_previous_book: StringResource by lazy { StringResource("string:bible_window_control_button_previous_book", "bible_window_control_button_previous_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38664, 69))) }
internal val Res.string.bible_window_control_button_previous_chapter: StringResource by lazy { StringResource("string:bible_window_control_button_previous_chapter", "bible_window_control_button_previous_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38734, 76))) }
internal val Res.string.bible_window_control_button_previous_verse: StringResource by lazy { StringResource("string:bible_window_control_button_previous_verse", "bible_window_control_button_previous_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38811, 70))) }
internal val Res.string.bible_window_control_button_text_to_speech: StringResource by lazy { StringResource("string:bible_window_control_button_text_to_speech", "bible_window_control_button_text_to_speech", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38882, 70))) }
/**
 * Keys with buttons_ follow all keys with button_ because "_" sorts before "s". The offsets keep
 * rising across that boundary: 38882 + 70 = 38952, then one gap byte, then 38953.
 */
internal val Res.string.bible_window_control_buttons_close_cd: StringResource by lazy { StringResource("string:bible_window_control_buttons_close_cd", "bible_window_control_buttons_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 38953, 53))) }
internal val Res.string.bible_window_control_buttons_config_title: StringResource by lazy { StringResource("string:bible_window_control_buttons_config_title", "bible_window_control_buttons_config_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39007, 77))) }
internal val Res.string.bible_window_control_buttons_drag_cd: StringResource by lazy { StringResource("string:bible_window_control_buttons_drag_cd", "bible_window_control_buttons_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39085, 52))) }
internal val Res.string.bible_window_control_buttons_reset: StringResource by lazy { StringResource("string:bible_window_control_buttons_reset", "bible_window_control_buttons_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39138, 50))) }
internal val Res.string.bible_window_control_buttons_settings_cd: StringResource by lazy { StringResource("string:bible_window_control_buttons_settings_cd", "bible_window_control_buttons_settings_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39189, 60))) }
internal val Res.string.bible_window_control_buttons_show_more_cd: StringResource by lazy { StringResource("string:bible_window_control_buttons_show_more_cd", "bible_window_control_buttons_show_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39250, 61))) }
internal val Res.string.bible_window_control_word_lookup: StringResource by lazy { StringResource("string:bible_window_control_word_lookup", "bible_window_control_word_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39312, 56))) }
internal val Res.string.bible_window_features_copy_cd: StringResource by lazy { StringResource("string:bible_window_features_copy_cd", "bible_window_features_copy_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39369, 57))) }
/**
 * Size 137 is the largest in this file. The item spans bytes 39427 through 39563, and the next
 * item starts at 39427 + 137 + 1 = 39565.
 */
internal val Res.string.bible_window_features_copy_to_windows_modules_confirm: StringResource by lazy { StringResource("string:bible_window_features_copy_to_windows_modules_confirm", "bible_window_features_copy_to_windows_modules_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39427, 137))) }
internal val Res.string.bible_window_features_module_create_confirm: StringResource by lazy { StringResource("string:bible_window_features_module_create_confirm", "bible_window_features_module_create_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39565, 107))) }
internal val Res.string.bible_window_features_module_delete_confirm: StringResource by lazy { StringResource("string:bible_window_features_module_delete_confirm", "bible_window_features_module_delete_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39673, 111))) }
internal val Res.string.bible_window_features_module_specific_cd: StringResource by lazy { StringResource("string:bible_window_features_module_specific_cd", "bible_window_features_module_specific_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39785, 84))) }
internal val Res.string.bible_window_features_title: StringResource by lazy { StringResource("string:bible_window_features_title", "bible_window_features_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39870, 47))) }
/**
 * The bible_window_menu entries continue the same packing. 39870 + 47 = 39917 leaves one gap byte
 * before this item at 39918, and the item ends at byte 40029.
 */
internal val Res.string.bible_window_menu_copy_settings_question: StringResource by lazy { StringResource("string:bible_window_menu_copy_settings_question", "bible_window_menu_copy_settings_question", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 39918, 112))) }
internal val Res.string.bible_window_menu_except_colors: StringResource by lazy { StringResource("string:bible_window_menu_except_colors", "bible_window_menu_except_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40031, 59))) }
internal val Res.string.bible_window_menu_interlinear_format: StringResource by lazy { StringResource("string:bible_window_menu_interlinear_format", "bible_window_menu_interlinear_format", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40091, 68))) }
internal val Res.string.bible_window_menu_justify_text: StringResource by lazy { StringResource("string:bible_window_menu_justify_text", "bible_window_menu_justify_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40160, 54))) }
internal val Res.string.bible_window_menu_main_menu_cd: StringResource by lazy { StringResource("string:bible_window_menu_main_menu_cd", "bible_window_menu_main_menu_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40215, 50))) }
internal val Res.string.bible_window_menu_scope_all_windows: StringResource by lazy { StringResource("string:bible_window_menu_scope_all_windows", "bible_window_menu_scope_all_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40266, 59))) }
internal val Res.string.bible_window_menu_scope_this_window_only: StringResource by lazy { StringResource("string:bible_window_menu_scope_this_window_only", "bible_window_menu_scope_this_window_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40326, 72))) }
internal val Res.string.bible_window_menu_show_accents: StringResource by lazy { StringResource("string:bible_window_menu_show_accents", "bible_window_menu_show_accents", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40399, 54))) }
/**
 * Longer keys do not always mean larger sizes; the numbers come straight from the strings file.
 * Any edit to that file's contents must be matched by updating the offset and size of every
 * affected entry here.
 */
internal val Res.string.bible_window_menu_show_active_annotation_category_only: StringResource by lazy { StringResource("string:bible_window_menu_show_active_annotation_category_only", "bible_window_menu_show_active_annotation_category_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40454, 110))) }
internal val Res.string.bible_window_menu_show_annotation_background: StringResource by lazy { StringResource("string:bible_window_menu_show_annotation_background", "bible_window_menu_show_annotation_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40565, 88))) }
internal val Res.string.bible_window_menu_show_annotation_categories: StringResource by lazy { StringResource("string:bible_window_menu_show_annotation_categories", "bible_window_menu_show_annotation_categories", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40654, 88))) }
internal val Res.string.bible_window_menu_show_annotation_comments: StringResource by lazy { StringResource("string:bible_window_menu_show_annotation_comments", "bible_window_menu_show_annotation_comments", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40743, 82))) }
internal val Res.string.bible_window_menu_show_annotations: StringResource by lazy { StringResource("string:bible_window_menu_show_annotations", "bible_window_menu_show_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40826, 66))) }
/**
 * This is the last entry: it covers 40893 through 40973. The hundred entries together span 40974 −
 * 34139 = 6835 bytes, of which 99 are single gap bytes between items, leaving 6736 bytes inside
 * items.
 */
internal val Res.string.bible_window_menu_show_chapters_numbering: StringResource by lazy { StringResource("string:bible_window_menu_show_chapters_numbering", "bible_window_menu_show_chapters_numbering", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40893, 81))) }

/**
 * The opt-in annotation passes the internal-API requirement on to callers, who must opt in
 * themselves to call this function. The function returns nothing; its only effect is the hundred
 * put calls on the map passed in.
 */
@InternalResourceApi
internal fun _collectCommonMainString5Resources(map: MutableMap<String, StringResource>) {
  // Each put reads the property, which runs its lazy initializer. One call here therefore builds
  // all hundred StringResource objects at once, and none stays deferred afterwards.
  map.put("bible_remark_selection_menu_edit", Res.string.bible_remark_selection_menu_edit)
  map.put("bible_remark_timestamp_unknown", Res.string.bible_remark_timestamp_unknown)
  map.put("bible_scroll_by_tap_and_quarters_details", Res.string.bible_scroll_by_tap_and_quarters_details)
  map.put("bible_scroll_by_tap_and_quarters_title", Res.string.bible_scroll_by_tap_and_quarters_title)
  // The key is a plain string literal, so the compiler does not check it against the property name
  // or the key argument above. A typo here produces a map entry under the wrong name without any
  // error.
  map.put("bible_search_cancel_cd", Res.string.bible_search_cancel_cd)
  map.put("bible_search_clear_history", Res.string.bible_search_clear_history)
  map.put("bible_search_clear_query_cd", Res.string.bible_search_clear_query_cd)
  map.put("bible_search_empty", Res.string.bible_search_empty)
  map.put("bible_search_failed", Res.string.bible_search_failed)
  map.put("bible_search_highlight_all", Res.string.bible_search_highlight_all)
  map.put("bible_search_highlight_title", Res.string.bible_search_highlight_title)
  map.put("bible_search_highlight_word_colors", Res.string.bible_search_highlight_word_colors)
  map.put("bible_search_highlight_word_underline_colors", Res.string.bible_search_highlight_word_underline_colors)
  map.put("bible_search_highlight_word_underline_styles", Res.string.bible_search_highlight_word_underline_styles)
  map.put("bible_search_history_cd", Res.string.bible_search_history_cd)
  map.put("bible_search_link_underline_color_and_style", Res.string.bible_search_link_underline_color_and_style)
  map.put("bible_search_load_more", Res.string.bible_search_load_more)
  map.put("bible_search_module_sets_title", Res.string.bible_search_module_sets_title)
  map.put("bible_search_no_results_yet", Res.string.bible_search_no_results_yet)
  map.put("bible_search_query_label", Res.string.bible_search_query_label)
  map.put("bible_search_references_copied", Res.string.bible_search_references_copied)
  map.put("bible_search_search_cd", Res.string.bible_search_search_cd)
  map.put("bible_search_selected_modules_title", Res.string.bible_search_selected_modules_title)
  map.put("bible_search_setting_case_sensitive", Res.string.bible_search_setting_case_sensitive)
  map.put("bible_search_setting_configure_highlights_cd", Res.string.bible_search_setting_configure_highlights_cd)
  // put replaces any value already stored under the same key. If the caller's map already held
  // this key, the earlier handle is dropped without notice, and the previous value returned by put
  // is ignored.
  map.put("bible_search_setting_configure_strongs_cd", Res.string.bible_search_setting_configure_strongs_cd)
  map.put("bible_search_setting_distinguish_quotes", Res.string.bible_search_setting_distinguish_quotes)
  map.put("bible_search_setting_exact_order", Res.string.bible_search_setting_exact_order)
  map.put("bible_search_setting_highlighted", Res.string.bible_search_setting_highlighted)
  map.put("bible_search_setting_inserted", Res.string.bible_search_setting_inserted)
  map.put("bible_search_setting_match_accents", Res.string.bible_search_setting_match_accents)
  map.put("bible_search_setting_max_verses_between", Res.string.bible_search_setting_max_verses_between)
  map.put("bible_search_setting_results_markup", Res.string.bible_search_setting_results_markup)
  map.put("bible_search_setting_results_section", Res.string.bible_search_setting_results_section)
  map.put("bible_search_setting_results_strongs", Res.string.bible_search_setting_results_strongs)
  map.put("bible_search_setting_single_occurrence", Res.string.bible_search_setting_single_occurrence)
  map.put("bible_search_setting_whole_words", Res.string.bible_search_setting_whole_words)
  map.put("bible_search_setting_words_of_jesus", Res.string.bible_search_setting_words_of_jesus)
  map.put("bible_search_settings_cd", Res.string.bible_search_settings_cd)
  map.put("bible_search_settings_title", Res.string.bible_search_settings_title)
  map.put("bible_search_status_formatting", Res.string.bible_search_status_formatting)
  map.put("bible_search_status_indexing", Res.string.bible_search_status_indexing)
  map.put("bible_search_status_searching", Res.string.bible_search_status_searching)
  map.put("bible_search_strong_all_words", Res.string.bible_search_strong_all_words)
  map.put("bible_search_strong_marked_only", Res.string.bible_search_strong_marked_only)
  map.put("bible_search_strong_show_definition", Res.string.bible_search_strong_show_definition)
  map.put("bible_search_strong_show_lexeme", Res.string.bible_search_strong_show_lexeme)
  map.put("bible_search_strong_show_morphology", Res.string.bible_search_strong_show_morphology)
  map.put("bible_search_strong_show_number", Res.string.bible_search_strong_show_number)
  map.put("bible_search_strong_show_pronunciation", Res.string.bible_search_strong_show_pronunciation)
  map.put("bible_search_strong_show_transliteration", Res.string.bible_search_strong_show_transliteration)
  map.put("bible_search_strong_title", Res.string.bible_search_strong_title)
  // Puts run in declaration order. A map that keeps insertion order, such as LinkedHashMap,
  // therefore iterates these keys in the same sorted order as the properties above.
  map.put("bible_search_title", Res.string.bible_search_title)
  // Each put has exactly one matching property above, a hundred of each, paired one to one. A
  // property added above without a put here is missing from lookups by name.
  map.put("bible_window_content_width_inset_from_full", Res.string.bible_window_content_width_inset_from_full)
  map.put("bible_window_content_width_snap_to_full", Res.string.bible_window_content_width_snap_to_full)
  map.put("bible_window_control_button_content_width", Res.string.bible_window_control_button_content_width)
  map.put("bible_window_control_button_current_subheading", Res.string.bible_window_control_button_current_subheading)
  map.put("bible_window_control_button_features", Res.string.bible_window_control_button_features)
  map.put("bible_window_control_button_find_in_text", Res.string.bible_window_control_button_find_in_text)
  map.put("bible_window_control_button_maximize", Res.string.bible_window_control_button_maximize)
  map.put("bible_window_control_button_module_introduction", Res.string.bible_window_control_button_module_introduction)
  map.put("bible_window_control_button_navigate_back", Res.string.bible_window_control_button_navigate_back)
  map.put("bible_window_control_button_navigate_forward", Res.string.bible_window_control_button_navigate_forward)
  map.put("bible_window_control_button_navigation_history", Res.string.bible_window_control_button_navigation_history)
  map.put("bible_window_control_button_next_bible_module", Res.string.bible_window_control_button_next_bible_module)
  map.put("bible_window_control_button_next_book", Res.string.bible_window_control_button_next_book)
  map.put("bible_window_control_button_next_chapter", Res.string.bible_window_control_button_next_chapter)
  map.put("bible_window_control_button_next_verse", Res.string.bible_window_control_button_next_verse)
  map.put("bible_window_control_button_night_mode", Res.string.bible_window_control_button_night_mode)
  map.put("bible_window_control_button_previous_book", Res.string.bible_window_control_button_previous_book)
  map.put("bible_window_control_button_previous_chapter", Res.string.bible_window_control_button_previous_chapter)
  map.put("bible_window_control_button_previous_verse", Res.string.bible_window_control_button_previous_verse)
  map.put("bible_window_control_button_text_to_speech", Res.string.bible_window_control_button_text_to_speech)
  map.put("bible_window_control_buttons_close_cd", Res.string.bible_window_control_buttons_close_cd)
  map.put("bible_window_control_buttons_config_title", Res.string.bible_window_control_buttons_config_title)
  map.put("bible_window_control_buttons_drag_cd", Res.string.bible_window_control_buttons_drag_cd)
  map.put("bible_window_control_buttons_reset", Res.string.bible_window_control_buttons_reset)
  map.put("bible_window_control_buttons_settings_cd", Res.string.bible_window_control_buttons_settings_cd)
  map.put("bible_window_control_buttons_show_more_cd", Res.string.bible_window_control_buttons_show_more_cd)
  map.put("bible_window_control_word_lookup", Res.string.bible_window_control_word_lookup)
  map.put("bible_window_features_copy_cd", Res.string.bible_window_features_copy_cd)
  // The value stored is the cached handle itself, so map lookups and direct property reads hand
  // out the same object.
  map.put("bible_window_features_copy_to_windows_modules_confirm", Res.string.bible_window_features_copy_to_windows_modules_confirm)
  map.put("bible_window_features_module_create_confirm", Res.string.bible_window_features_module_create_confirm)
  map.put("bible_window_features_module_delete_confirm", Res.string.bible_window_features_module_delete_confirm)
  map.put("bible_window_features_module_specific_cd", Res.string.bible_window_features_module_specific_cd)
  map.put("bible_window_features_title", Res.string.bible_window_features_title)
  map.put("bible_window_menu_copy_settings_question", Res.string.bible_window_menu_copy_settings_question)
  map.put("bible_window_menu_except_colors", Res.string.bible_window_menu_except_colors)
  map.put("bible_window_menu_interlinear_format", Res.string.bible_window_menu_interlinear_format)
  map.put("bible_window_menu_justify_text", Res.string.bible_window_menu_justify_text)
  map.put("bible_window_menu_main_menu_cd", Res.string.bible_window_menu_main_menu_cd)
  map.put("bible_window_menu_scope_all_windows", Res.string.bible_window_menu_scope_all_windows)
  map.put("bible_window_menu_scope_this_window_only", Res.string.bible_window_menu_scope_this_window_only)
  map.put("bible_window_menu_show_accents", Res.string.bible_window_menu_show_accents)
  map.put("bible_window_menu_show_active_annotation_category_only", Res.string.bible_window_menu_show_active_annotation_category_only)
  map.put("bible_window_menu_show_annotation_background", Res.string.bible_window_menu_show_annotation_background)
  map.put("bible_window_menu_show_annotation_categories", Res.string.bible_window_menu_show_annotation_categories)
  map.put("bible_window_menu_show_annotation_comments", Res.string.bible_window_menu_show_annotation_comments)
  map.put("bible_window_menu_show_annotations", Res.string.bible_window_menu_show_annotations)
  // After this last put, the map holds at least these hundred keys, plus whatever it held before
  // that these keys did not overwrite.
  map.put("bible_window_menu_show_chapters_numbering", Res.string.bible_window_menu_show_chapters_numbering)
}
