/*
 * Declares one lazily built StringResource per UI string key, plus a function that registers all
 * of them by name in a map the caller supplies. Each resource points at one byte range of a single
 * shared strings.commonMain.cvr file under the MD prefix. That range has an empty qualifier set,
 * so it is the only variant and the same slice is read in every environment. The ranges follow the
 * ascending order of the keys and are packed end to end with a one-byte gap, so the offsets form a
 * chain that must stay in step with the file's contents. Nothing is built until a property is
 * first read, either directly or through the collecting function, which reads all 100 properties.
 * The file-level opt-in lets this code call the constructors guarded by InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix joined to values/strings.commonMain.cvr inside every lazy block below, which gives
 * composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr. The
 * template runs only when a property is first read, so changing this constant moves every resource
 * in the file to the new path at once. Because it is private and const, it is visible only here
 * and is inlined at each use. The value ends in a slash, so exactly one separator comes before
 * values; without it the two segments would run together into a single wrong name.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Every property has the same shape. It is an extension on Res.string, so callers write
 * Res.string.name, and it uses lazy in the default synchronized mode, so even concurrent first
 * reads create one instance that is then returned on every later read. The StringResource receives
 * an id made of string: plus the key, the bare key, and a set with one ResourceItem. For this
 * entry the text comes from 45 bytes starting at offset 27715, which is bytes 27715 through 27759.
 * Building the object only stores these values; a wrong path or offset shows up when the string is
 * resolved, not here.
 */
internal val Res.string.bible_action_mode_action_copy: StringResource by lazy { StringResource("string:bible_action_mode_action_copy", "bible_action_mode_action_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27715, 45))) }
/**
 * Each offset is the previous offset plus the previous size plus one. Here 27715 + 45 + 1 = 27761,
 * and this 73-byte range runs to 27833, so the next entry starts at 27835 and byte 27834 belongs
 * to no entry. If the stored text of any entry changes length, every later offset in this file
 * must shift by the same amount. Otherwise reads return slices that cut across neighbouring
 * entries.
 */
internal val Res.string.bible_action_mode_action_cross_references: StringResource by lazy { StringResource("string:bible_action_mode_action_cross_references", "bible_action_mode_action_cross_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27761, 73))) }
internal val Res.string.bible_action_mode_action_erase_toggle: StringResource by lazy { StringResource("string:bible_action_mode_action_erase_toggle", "bible_action_mode_action_erase_toggle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27835, 61))) }
internal val Res.string.bible_action_mode_action_highlight_color: StringResource by lazy { StringResource("string:bible_action_mode_action_highlight_color", "bible_action_mode_action_highlight_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27897, 68))) }
internal val Res.string.bible_action_mode_action_memorize: StringResource by lazy { StringResource("string:bible_action_mode_action_memorize", "bible_action_mode_action_memorize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27966, 53))) }
/**
 * Four places spell the same text: the property name, the part of the id after string:, the plain
 * key argument, and the literal used in the map below. A rename has to touch all four, because the
 * collecting function indexes by the literal and no code here compares it with the property or the
 * key field.
 */
internal val Res.string.bible_action_mode_action_play_stop: StringResource by lazy { StringResource("string:bible_action_mode_action_play_stop", "bible_action_mode_action_play_stop", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28020, 54))) }
internal val Res.string.bible_action_mode_action_rate_down: StringResource by lazy { StringResource("string:bible_action_mode_action_rate_down", "bible_action_mode_action_rate_down", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28075, 54))) }
internal val Res.string.bible_action_mode_action_rate_up: StringResource by lazy { StringResource("string:bible_action_mode_action_rate_up", "bible_action_mode_action_rate_up", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28130, 52))) }
internal val Res.string.bible_action_mode_action_reading_place: StringResource by lazy { StringResource("string:bible_action_mode_action_reading_place", "bible_action_mode_action_reading_place", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28183, 66))) }
internal val Res.string.bible_action_mode_action_repeat: StringResource by lazy { StringResource("string:bible_action_mode_action_repeat", "bible_action_mode_action_repeat", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28250, 47))) }
/**
 * Sizes come from the file's contents and cannot be worked out from the names. This 39-character
 * key has a 67-byte range starting at 28298. The 31-character repeat key just above has 47 bytes
 * starting at 28250, and 28250 + 47 + 1 = 28298 links the two.
 */
internal val Res.string.bible_action_mode_action_selection_mode: StringResource by lazy { StringResource("string:bible_action_mode_action_selection_mode", "bible_action_mode_action_selection_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28298, 67))) }
internal val Res.string.bible_action_mode_action_share: StringResource by lazy { StringResource("string:bible_action_mode_action_share", "bible_action_mode_action_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28366, 46))) }
/**
 * When one key is a prefix of another, as tts is of tts_enhancement, the two are still separate
 * resources with their own ranges. The shorter key sorts first. This one covers 40 bytes, 28413
 * through 28452, and the next begins at 28454.
 */
internal val Res.string.bible_action_mode_action_tts: StringResource by lazy { StringResource("string:bible_action_mode_action_tts", "bible_action_mode_action_tts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28413, 40))) }
internal val Res.string.bible_action_mode_action_tts_enhancement: StringResource by lazy { StringResource("string:bible_action_mode_action_tts_enhancement", "bible_action_mode_action_tts_enhancement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28454, 68))) }
internal val Res.string.bible_action_mode_action_underline_color: StringResource by lazy { StringResource("string:bible_action_mode_action_underline_color", "bible_action_mode_action_underline_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28523, 68))) }
internal val Res.string.bible_action_mode_action_underline_type: StringResource by lazy { StringResource("string:bible_action_mode_action_underline_type", "bible_action_mode_action_underline_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28592, 67))) }
/**
 * This is the longest range in the action group, 108 bytes from 28660 through 28767, so the next
 * entry begins at 28660 + 108 + 1 = 28769.
 */
internal val Res.string.bible_action_mode_action_verse_in_different_translations: StringResource by lazy { StringResource("string:bible_action_mode_action_verse_in_different_translations", "bible_action_mode_action_verse_in_different_translations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28660, 108))) }
/**
 * The buttons keys start here. Ordering is plain ascending string order, so buttons comes after
 * action and before copy_selection, and the offsets climb in that same order. A size change
 * anywhere in this stretch moves every range below it, not just its neighbours.
 */
internal val Res.string.bible_action_mode_buttons_close_cd: StringResource by lazy { StringResource("string:bible_action_mode_buttons_close_cd", "bible_action_mode_buttons_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28769, 50))) }
internal val Res.string.bible_action_mode_buttons_config_title: StringResource by lazy { StringResource("string:bible_action_mode_buttons_config_title", "bible_action_mode_buttons_config_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28820, 82))) }
internal val Res.string.bible_action_mode_buttons_drag_cd: StringResource by lazy { StringResource("string:bible_action_mode_buttons_drag_cd", "bible_action_mode_buttons_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28903, 49))) }
internal val Res.string.bible_action_mode_buttons_reset: StringResource by lazy { StringResource("string:bible_action_mode_buttons_reset", "bible_action_mode_buttons_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 28953, 47))) }
internal val Res.string.bible_action_mode_buttons_show_more_cd: StringResource by lazy { StringResource("string:bible_action_mode_buttons_show_more_cd", "bible_action_mode_buttons_show_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29001, 58))) }
internal val Res.string.bible_action_mode_copy_selection_reference_cd: StringResource by lazy { StringResource("string:bible_action_mode_copy_selection_reference_cd", "bible_action_mode_copy_selection_reference_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29060, 85))) }
internal val Res.string.bible_action_mode_erase_hint: StringResource by lazy { StringResource("string:bible_action_mode_erase_hint", "bible_action_mode_erase_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29146, 88))) }
/**
 * The erase hint above takes 88 bytes from 29146. That gives 29146 + 88 + 1 = 29235 as the start
 * of this 41-byte range, which ends at 29275.
 */
internal val Res.string.bible_action_mode_exit_cd: StringResource by lazy { StringResource("string:bible_action_mode_exit_cd", "bible_action_mode_exit_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29235, 41))) }
internal val Res.string.bible_action_mode_remark_hint: StringResource by lazy { StringResource("string:bible_action_mode_remark_hint", "bible_action_mode_remark_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29277, 77))) }
/**
 * submode_erase starts at 29355, which is 29277 + 77 + 1 after the remark hint. The six submode
 * keys run in ascending order through submode_underline, whose 55-byte range ends at 29653.
 */
internal val Res.string.bible_action_mode_submode_erase: StringResource by lazy { StringResource("string:bible_action_mode_submode_erase", "bible_action_mode_submode_erase", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29355, 47))) }
internal val Res.string.bible_action_mode_submode_highlight: StringResource by lazy { StringResource("string:bible_action_mode_submode_highlight", "bible_action_mode_submode_highlight", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29403, 55))) }
internal val Res.string.bible_action_mode_submode_remark: StringResource by lazy { StringResource("string:bible_action_mode_submode_remark", "bible_action_mode_submode_remark", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29459, 48))) }
internal val Res.string.bible_action_mode_submode_select: StringResource by lazy { StringResource("string:bible_action_mode_submode_select", "bible_action_mode_submode_select", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29508, 48))) }
internal val Res.string.bible_action_mode_submode_tts: StringResource by lazy { StringResource("string:bible_action_mode_submode_tts", "bible_action_mode_submode_tts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29557, 41))) }
internal val Res.string.bible_action_mode_submode_underline: StringResource by lazy { StringResource("string:bible_action_mode_submode_underline", "bible_action_mode_submode_underline", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29599, 55))) }
/**
 * The bible_find keys sort after every bible_action_mode key because f comes after a at the first
 * differing character. This 56-byte range covers 29655 through 29710, and the next starts at
 * 29712.
 */
internal val Res.string.bible_find_case_sensitive_cd: StringResource by lazy { StringResource("string:bible_find_case_sensitive_cd", "bible_find_case_sensitive_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29655, 56))) }
internal val Res.string.bible_find_clear_query_cd: StringResource by lazy { StringResource("string:bible_find_clear_query_cd", "bible_find_clear_query_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29712, 49))) }
internal val Res.string.bible_find_close_cd: StringResource by lazy { StringResource("string:bible_find_close_cd", "bible_find_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29762, 35))) }
/**
 * A StringResource has the same shape whether or not its text uses format arguments. Any arguments
 * are supplied by the caller when the string is resolved, so nothing on this line would change if
 * the stored text gained or lost placeholders. Only the size and the later offsets would change.
 */
internal val Res.string.bible_find_match_count: StringResource by lazy { StringResource("string:bible_find_match_count", "bible_find_match_count", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29798, 46))) }
/**
 * At 34 bytes, 29845 through 29878, this is the shortest range in the file. The next starts at
 * 29880.
 */
internal val Res.string.bible_find_next_cd: StringResource by lazy { StringResource("string:bible_find_next_cd", "bible_find_next_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29845, 34))) }
internal val Res.string.bible_find_panel_cd: StringResource by lazy { StringResource("string:bible_find_panel_cd", "bible_find_panel_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29880, 35))) }
internal val Res.string.bible_find_previous_cd: StringResource by lazy { StringResource("string:bible_find_previous_cd", "bible_find_previous_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29916, 42))) }
internal val Res.string.bible_find_query_hint: StringResource by lazy { StringResource("string:bible_find_query_hint", "bible_find_query_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 29959, 53))) }
internal val Res.string.bible_find_regex_cd: StringResource by lazy { StringResource("string:bible_find_regex_cd", "bible_find_regex_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30013, 35))) }
internal val Res.string.bible_find_whole_words_cd: StringResource by lazy { StringResource("string:bible_find_whole_words_cd", "bible_find_whole_words_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30049, 49))) }
/**
 * Here 30099 + 78 = 30177 is one past this range's last byte. The next entry skips that byte as
 * well and begins at 30178.
 */
internal val Res.string.bible_footnote_viewer_missing_text: StringResource by lazy { StringResource("string:bible_footnote_viewer_missing_text", "bible_footnote_viewer_missing_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30099, 78))) }
internal val Res.string.bible_make_verse_current: StringResource by lazy { StringResource("string:bible_make_verse_current", "bible_make_verse_current", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30178, 64))) }
/**
 * This is the largest range in the file: 135 bytes from 30243 through 30377. The next entry starts
 * at 30379.
 */
internal val Res.string.bible_module_awaiting_cloud_restore_message: StringResource by lazy { StringResource("string:bible_module_awaiting_cloud_restore_message", "bible_module_awaiting_cloud_restore_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30243, 135))) }
internal val Res.string.bible_module_book_not_in_module_message: StringResource by lazy { StringResource("string:bible_module_book_not_in_module_message", "bible_module_book_not_in_module_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30379, 91))) }
internal val Res.string.bible_module_selected_not_available_message: StringResource by lazy { StringResource("string:bible_module_selected_not_available_message", "bible_module_selected_not_available_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30471, 107))) }
/**
 * The position_entry keys sort before position_selection because e comes before s. This range is
 * 45 bytes, 30579 through 30623, and the dialog title follows at 30625.
 */
internal val Res.string.bible_position_entry_clear_cd: StringResource by lazy { StringResource("string:bible_position_entry_clear_cd", "bible_position_entry_clear_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30579, 45))) }
internal val Res.string.bible_position_entry_dialog_title: StringResource by lazy { StringResource("string:bible_position_entry_dialog_title", "bible_position_entry_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30625, 49))) }
internal val Res.string.bible_position_selection_clear_search_cd: StringResource by lazy { StringResource("string:bible_position_selection_clear_search_cd", "bible_position_selection_clear_search_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30675, 64))) }
internal val Res.string.bible_position_selection_close_cd: StringResource by lazy { StringResource("string:bible_position_selection_close_cd", "bible_position_selection_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30740, 49))) }
internal val Res.string.bible_position_selection_details: StringResource by lazy { StringResource("string:bible_position_selection_details", "bible_position_selection_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30790, 52))) }
internal val Res.string.bible_position_selection_dialog_title: StringResource by lazy { StringResource("string:bible_position_selection_dialog_title", "bible_position_selection_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30843, 53))) }
/**
 * go and go_cd are separate keys, and go sorts first because it is a prefix of go_cd. It takes 39
 * bytes from 30897 through 30935, and go_cd follows at 30937 with 42 bytes.
 */
internal val Res.string.bible_position_selection_go: StringResource by lazy { StringResource("string:bible_position_selection_go", "bible_position_selection_go", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30897, 39))) }
internal val Res.string.bible_position_selection_go_cd: StringResource by lazy { StringResource("string:bible_position_selection_go_cd", "bible_position_selection_go_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30937, 42))) }
/**
 * The six invalid_ keys are independent resources that sit next to each other in the file.
 * Together they span 30980 through 31417, counting the one-byte gaps between them, and each is
 * read on its own when used.
 */
internal val Res.string.bible_position_selection_invalid_ambiguous_book: StringResource by lazy { StringResource("string:bible_position_selection_invalid_ambiguous_book", "bible_position_selection_invalid_ambiguous_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 30980, 91))) }
internal val Res.string.bible_position_selection_invalid_chapter: StringResource by lazy { StringResource("string:bible_position_selection_invalid_chapter", "bible_position_selection_invalid_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31072, 68))) }
internal val Res.string.bible_position_selection_invalid_empty: StringResource by lazy { StringResource("string:bible_position_selection_invalid_empty", "bible_position_selection_invalid_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31141, 66))) }
internal val Res.string.bible_position_selection_invalid_no_book: StringResource by lazy { StringResource("string:bible_position_selection_invalid_no_book", "bible_position_selection_invalid_no_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31208, 76))) }
internal val Res.string.bible_position_selection_invalid_range: StringResource by lazy { StringResource("string:bible_position_selection_invalid_range", "bible_position_selection_invalid_range", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31285, 66))) }
internal val Res.string.bible_position_selection_invalid_verse: StringResource by lazy { StringResource("string:bible_position_selection_invalid_verse", "bible_position_selection_invalid_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31352, 66))) }
/**
 * The keypad keys follow the invalid_ keys because k comes after i. This 76-byte range starts at
 * 31352 + 66 + 1 = 31419.
 */
internal val Res.string.bible_position_selection_keypad_backspace_cd: StringResource by lazy { StringResource("string:bible_position_selection_keypad_backspace_cd", "bible_position_selection_keypad_backspace_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31419, 76))) }
internal val Res.string.bible_position_selection_keypad_chapter: StringResource by lazy { StringResource("string:bible_position_selection_keypad_chapter", "bible_position_selection_keypad_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31496, 59))) }
internal val Res.string.bible_position_selection_keypad_verse: StringResource by lazy { StringResource("string:bible_position_selection_keypad_verse", "bible_position_selection_keypad_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31556, 53))) }
internal val Res.string.bible_position_selection_loading_books: StringResource by lazy { StringResource("string:bible_position_selection_loading_books", "bible_position_selection_loading_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31610, 66))) }
internal val Res.string.bible_position_selection_loading_chapters: StringResource by lazy { StringResource("string:bible_position_selection_loading_chapters", "bible_position_selection_loading_chapters", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31677, 73))) }
internal val Res.string.bible_position_selection_loading_verses: StringResource by lazy { StringResource("string:bible_position_selection_loading_verses", "bible_position_selection_loading_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31751, 67))) }
/**
 * The menu keys begin at 31819, which is 31751 + 67 + 1 after loading_verses. The eight menu
 * entries run through show_verse_counts, whose range ends at 32413.
 */
internal val Res.string.bible_position_selection_menu_apocrypha: StringResource by lazy { StringResource("string:bible_position_selection_menu_apocrypha", "bible_position_selection_menu_apocrypha", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31819, 67))) }
internal val Res.string.bible_position_selection_menu_cd: StringResource by lazy { StringResource("string:bible_position_selection_menu_cd", "bible_position_selection_menu_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31887, 48))) }
internal val Res.string.bible_position_selection_menu_combined: StringResource by lazy { StringResource("string:bible_position_selection_menu_combined", "bible_position_selection_menu_combined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 31936, 82))) }
internal val Res.string.bible_position_selection_menu_fit_all: StringResource by lazy { StringResource("string:bible_position_selection_menu_fit_all", "bible_position_selection_menu_fit_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32019, 57))) }
internal val Res.string.bible_position_selection_menu_nt_new_line: StringResource by lazy { StringResource("string:bible_position_selection_menu_nt_new_line", "bible_position_selection_menu_nt_new_line", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32077, 85))) }
internal val Res.string.bible_position_selection_menu_scrollable_list: StringResource by lazy { StringResource("string:bible_position_selection_menu_scrollable_list", "bible_position_selection_menu_scrollable_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32163, 73))) }
internal val Res.string.bible_position_selection_menu_show_buttons_background: StringResource by lazy { StringResource("string:bible_position_selection_menu_show_buttons_background", "bible_position_selection_menu_show_buttons_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32237, 97))) }
internal val Res.string.bible_position_selection_menu_show_verse_counts: StringResource by lazy { StringResource("string:bible_position_selection_menu_show_verse_counts", "bible_position_selection_menu_show_verse_counts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32335, 79))) }
/**
 * Each of the three no_ keys starts one byte after the previous range: 32415, then 32415 + 53 + 1
 * = 32469, then 32469 + 60 + 1 = 32530.
 */
internal val Res.string.bible_position_selection_no_books: StringResource by lazy { StringResource("string:bible_position_selection_no_books", "bible_position_selection_no_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32415, 53))) }
internal val Res.string.bible_position_selection_no_chapters: StringResource by lazy { StringResource("string:bible_position_selection_no_chapters", "bible_position_selection_no_chapters", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32469, 60))) }
internal val Res.string.bible_position_selection_no_verses: StringResource by lazy { StringResource("string:bible_position_selection_no_verses", "bible_position_selection_no_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32530, 54))) }
internal val Res.string.bible_position_selection_title: StringResource by lazy { StringResource("string:bible_position_selection_title", "bible_position_selection_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32585, 50))) }
internal val Res.string.bible_position_selection_verse_title: StringResource by lazy { StringResource("string:bible_position_selection_verse_title", "bible_position_selection_verse_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32636, 52))) }
/**
 * The position_setting keys come after every position_selection key because t comes after l at the
 * first differing letter. This 85-byte range covers 32689 through 32773, and the next starts at
 * 32775.
 */
internal val Res.string.bible_position_setting_apocrypha_separate_row: StringResource by lazy { StringResource("string:bible_position_setting_apocrypha_separate_row", "bible_position_setting_apocrypha_separate_row", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32689, 85))) }
internal val Res.string.bible_position_setting_fit_all_without_scrolling: StringResource by lazy { StringResource("string:bible_position_setting_fit_all_without_scrolling", "bible_position_setting_fit_all_without_scrolling", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32775, 92))) }
internal val Res.string.bible_position_setting_new_testament_newline: StringResource by lazy { StringResource("string:bible_position_setting_new_testament_newline", "bible_position_setting_new_testament_newline", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32868, 80))) }
internal val Res.string.bible_position_setting_select_book_one_column: StringResource by lazy { StringResource("string:bible_position_setting_select_book_one_column", "bible_position_setting_select_book_one_column", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 32949, 85))) }
internal val Res.string.bible_position_setting_select_directly: StringResource by lazy { StringResource("string:bible_position_setting_select_directly", "bible_position_setting_select_directly", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33035, 66))) }
internal val Res.string.bible_position_setting_show_buttons_background: StringResource by lazy { StringResource("string:bible_position_setting_show_buttons_background", "bible_position_setting_show_buttons_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33102, 86))) }
internal val Res.string.bible_position_setting_show_chapter_verse_counts: StringResource by lazy { StringResource("string:bible_position_setting_show_chapter_verse_counts", "bible_position_setting_show_chapter_verse_counts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33189, 92))) }
/**
 * The remark keys start here at 33282. The shared prefix bible_remark_ sorts after bible_position_
 * because r comes after p, so this group closes the file.
 */
internal val Res.string.bible_remark_delete_confirm_message: StringResource by lazy { StringResource("string:bible_remark_delete_confirm_message", "bible_remark_delete_confirm_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33282, 71))) }
internal val Res.string.bible_remark_delete_confirm_title: StringResource by lazy { StringResource("string:bible_remark_delete_confirm_title", "bible_remark_delete_confirm_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33354, 61))) }
internal val Res.string.bible_remark_discard_confirm_message: StringResource by lazy { StringResource("string:bible_remark_discard_confirm_message", "bible_remark_discard_confirm_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33416, 92))) }
internal val Res.string.bible_remark_discard_confirm_title: StringResource by lazy { StringResource("string:bible_remark_discard_confirm_title", "bible_remark_discard_confirm_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33509, 62))) }
/**
 * The editor keys sort after the discard_confirm keys because e comes after d. This range is 49
 * bytes, 33572 through 33620.
 */
internal val Res.string.bible_remark_editor_button_delete: StringResource by lazy { StringResource("string:bible_remark_editor_button_delete", "bible_remark_editor_button_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33572, 49))) }
internal val Res.string.bible_remark_editor_button_discard: StringResource by lazy { StringResource("string:bible_remark_editor_button_discard", "bible_remark_editor_button_discard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33622, 54))) }
internal val Res.string.bible_remark_editor_button_save: StringResource by lazy { StringResource("string:bible_remark_editor_button_save", "bible_remark_editor_button_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33677, 47))) }
internal val Res.string.bible_remark_editor_cancel_cd: StringResource by lazy { StringResource("string:bible_remark_editor_cancel_cd", "bible_remark_editor_cancel_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33725, 45))) }
internal val Res.string.bible_remark_editor_confirm_delete_message: StringResource by lazy { StringResource("string:bible_remark_editor_confirm_delete_message", "bible_remark_editor_confirm_delete_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33771, 78))) }
internal val Res.string.bible_remark_editor_confirm_discard_message: StringResource by lazy { StringResource("string:bible_remark_editor_confirm_discard_message", "bible_remark_editor_confirm_discard_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33850, 99))) }
internal val Res.string.bible_remark_editor_confirm_discard_title: StringResource by lazy { StringResource("string:bible_remark_editor_confirm_discard_title", "bible_remark_editor_confirm_discard_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 33950, 69))) }
internal val Res.string.bible_remark_editor_date_created: StringResource by lazy { StringResource("string:bible_remark_editor_date_created", "bible_remark_editor_date_created", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34020, 56))) }
/**
 * This is the last entry: 61 bytes from 34077 through 34137. All 100 ranges together span 27715
 * through 34137, which is 6423 bytes. Of those, 99 single bytes are gaps and 6324 hold entry data.
 */
internal val Res.string.bible_remark_editor_date_modified: StringResource by lazy { StringResource("string:bible_remark_editor_date_modified", "bible_remark_editor_date_modified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 34077, 61))) }

/**
 * Writes every StringResource of this file into the given map under its plain key, one put per
 * entry, in the same order as the properties. Reading each property forces its lazy delegate, so
 * after the call all 100 objects exist and are the same instances Res.string returns later. put
 * replaces any value already stored under the same key and adds the rest, so the map grows by at
 * most 100 entries. The caller owns the map, which is changed in place. This annotation passes the
 * InternalResourceApi opt-in requirement on to every caller.
 */
@InternalResourceApi
internal fun _collectCommonMainString4Resources(map: MutableMap<String, StringResource>) {
  // The literal must equal the key given to the StringResource. Otherwise a lookup through this
  // map would find a resource whose own key differs from the name used to find it. The value
  // stored is the same object the property returns, not a copy.
  map.put("bible_action_mode_action_copy", Res.string.bible_action_mode_action_copy)
  map.put("bible_action_mode_action_cross_references", Res.string.bible_action_mode_action_cross_references)
  map.put("bible_action_mode_action_erase_toggle", Res.string.bible_action_mode_action_erase_toggle)
  map.put("bible_action_mode_action_highlight_color", Res.string.bible_action_mode_action_highlight_color)
  map.put("bible_action_mode_action_memorize", Res.string.bible_action_mode_action_memorize)
  map.put("bible_action_mode_action_play_stop", Res.string.bible_action_mode_action_play_stop)
  map.put("bible_action_mode_action_rate_down", Res.string.bible_action_mode_action_rate_down)
  map.put("bible_action_mode_action_rate_up", Res.string.bible_action_mode_action_rate_up)
  map.put("bible_action_mode_action_reading_place", Res.string.bible_action_mode_action_reading_place)
  map.put("bible_action_mode_action_repeat", Res.string.bible_action_mode_action_repeat)
  map.put("bible_action_mode_action_selection_mode", Res.string.bible_action_mode_action_selection_mode)
  map.put("bible_action_mode_action_share", Res.string.bible_action_mode_action_share)
  map.put("bible_action_mode_action_tts", Res.string.bible_action_mode_action_tts)
  map.put("bible_action_mode_action_tts_enhancement", Res.string.bible_action_mode_action_tts_enhancement)
  map.put("bible_action_mode_action_underline_color", Res.string.bible_action_mode_action_underline_color)
  map.put("bible_action_mode_action_underline_type", Res.string.bible_action_mode_action_underline_type)
  // This is the longest key in the file. A typo in a literal this long would not be caught here,
  // because the map accepts any string, and the entry could then only be found under the
  // misspelled name.
  map.put("bible_action_mode_action_verse_in_different_translations", Res.string.bible_action_mode_action_verse_in_different_translations)
  map.put("bible_action_mode_buttons_close_cd", Res.string.bible_action_mode_buttons_close_cd)
  map.put("bible_action_mode_buttons_config_title", Res.string.bible_action_mode_buttons_config_title)
  map.put("bible_action_mode_buttons_drag_cd", Res.string.bible_action_mode_buttons_drag_cd)
  map.put("bible_action_mode_buttons_reset", Res.string.bible_action_mode_buttons_reset)
  map.put("bible_action_mode_buttons_show_more_cd", Res.string.bible_action_mode_buttons_show_more_cd)
  map.put("bible_action_mode_copy_selection_reference_cd", Res.string.bible_action_mode_copy_selection_reference_cd)
  map.put("bible_action_mode_erase_hint", Res.string.bible_action_mode_erase_hint)
  map.put("bible_action_mode_exit_cd", Res.string.bible_action_mode_exit_cd)
  map.put("bible_action_mode_remark_hint", Res.string.bible_action_mode_remark_hint)
  map.put("bible_action_mode_submode_erase", Res.string.bible_action_mode_submode_erase)
  map.put("bible_action_mode_submode_highlight", Res.string.bible_action_mode_submode_highlight)
  map.put("bible_action_mode_submode_remark", Res.string.bible_action_mode_submode_remark)
  map.put("bible_action_mode_submode_select", Res.string.bible_action_mode_submode_select)
  map.put("bible_action_mode_submode_tts", Res.string.bible_action_mode_submode_tts)
  map.put("bible_action_mode_submode_underline", Res.string.bible_action_mode_submode_underline)
  map.put("bible_find_case_sensitive_cd", Res.string.bible_find_case_sensitive_cd)
  map.put("bible_find_clear_query_cd", Res.string.bible_find_clear_query_cd)
  map.put("bible_find_close_cd", Res.string.bible_find_close_cd)
  map.put("bible_find_match_count", Res.string.bible_find_match_count)
  map.put("bible_find_next_cd", Res.string.bible_find_next_cd)
  map.put("bible_find_panel_cd", Res.string.bible_find_panel_cd)
  map.put("bible_find_previous_cd", Res.string.bible_find_previous_cd)
  map.put("bible_find_query_hint", Res.string.bible_find_query_hint)
  map.put("bible_find_regex_cd", Res.string.bible_find_regex_cd)
  map.put("bible_find_whole_words_cd", Res.string.bible_find_whole_words_cd)
  map.put("bible_footnote_viewer_missing_text", Res.string.bible_footnote_viewer_missing_text)
  map.put("bible_make_verse_current", Res.string.bible_make_verse_current)
  // As on every line, the value expression reads the property. If nothing read it earlier, this is
  // where that lazy resource is created and its path string is first built.
  map.put("bible_module_awaiting_cloud_restore_message", Res.string.bible_module_awaiting_cloud_restore_message)
  map.put("bible_module_book_not_in_module_message", Res.string.bible_module_book_not_in_module_message)
  map.put("bible_module_selected_not_available_message", Res.string.bible_module_selected_not_available_message)
  map.put("bible_position_entry_clear_cd", Res.string.bible_position_entry_clear_cd)
  map.put("bible_position_entry_dialog_title", Res.string.bible_position_entry_dialog_title)
  map.put("bible_position_selection_clear_search_cd", Res.string.bible_position_selection_clear_search_cd)
  map.put("bible_position_selection_close_cd", Res.string.bible_position_selection_close_cd)
  map.put("bible_position_selection_details", Res.string.bible_position_selection_details)
  map.put("bible_position_selection_dialog_title", Res.string.bible_position_selection_dialog_title)
  map.put("bible_position_selection_go", Res.string.bible_position_selection_go)
  map.put("bible_position_selection_go_cd", Res.string.bible_position_selection_go_cd)
  map.put("bible_position_selection_invalid_ambiguous_book", Res.string.bible_position_selection_invalid_ambiguous_book)
  map.put("bible_position_selection_invalid_chapter", Res.string.bible_position_selection_invalid_chapter)
  map.put("bible_position_selection_invalid_empty", Res.string.bible_position_selection_invalid_empty)
  map.put("bible_position_selection_invalid_no_book", Res.string.bible_position_selection_invalid_no_book)
  map.put("bible_position_selection_invalid_range", Res.string.bible_position_selection_invalid_range)
  map.put("bible_position_selection_invalid_verse", Res.string.bible_position_selection_invalid_verse)
  map.put("bible_position_selection_keypad_backspace_cd", Res.string.bible_position_selection_keypad_backspace_cd)
  map.put("bible_position_selection_keypad_chapter", Res.string.bible_position_selection_keypad_chapter)
  map.put("bible_position_selection_keypad_verse", Res.string.bible_position_selection_keypad_verse)
  map.put("bible_position_selection_loading_books", Res.string.bible_position_selection_loading_books)
  map.put("bible_position_selection_loading_chapters", Res.string.bible_position_selection_loading_chapters)
  map.put("bible_position_selection_loading_verses", Res.string.bible_position_selection_loading_verses)
  map.put("bible_position_selection_menu_apocrypha", Res.string.bible_position_selection_menu_apocrypha)
  map.put("bible_position_selection_menu_cd", Res.string.bible_position_selection_menu_cd)
  map.put("bible_position_selection_menu_combined", Res.string.bible_position_selection_menu_combined)
  map.put("bible_position_selection_menu_fit_all", Res.string.bible_position_selection_menu_fit_all)
  map.put("bible_position_selection_menu_nt_new_line", Res.string.bible_position_selection_menu_nt_new_line)
  map.put("bible_position_selection_menu_scrollable_list", Res.string.bible_position_selection_menu_scrollable_list)
  map.put("bible_position_selection_menu_show_buttons_background", Res.string.bible_position_selection_menu_show_buttons_background)
  map.put("bible_position_selection_menu_show_verse_counts", Res.string.bible_position_selection_menu_show_verse_counts)
  map.put("bible_position_selection_no_books", Res.string.bible_position_selection_no_books)
  map.put("bible_position_selection_no_chapters", Res.string.bible_position_selection_no_chapters)
  map.put("bible_position_selection_no_verses", Res.string.bible_position_selection_no_verses)
  map.put("bible_position_selection_title", Res.string.bible_position_selection_title)
  map.put("bible_position_selection_verse_title", Res.string.bible_position_selection_verse_title)
  map.put("bible_position_setting_apocrypha_separate_row", Res.string.bible_position_setting_apocrypha_separate_row)
  map.put("bible_position_setting_fit_all_without_scrolling", Res.string.bible_position_setting_fit_all_without_scrolling)
  map.put("bible_position_setting_new_testament_newline", Res.string.bible_position_setting_new_testament_newline)
  map.put("bible_position_setting_select_book_one_column", Res.string.bible_position_setting_select_book_one_column)
  map.put("bible_position_setting_select_directly", Res.string.bible_position_setting_select_directly)
  map.put("bible_position_setting_show_buttons_background", Res.string.bible_position_setting_show_buttons_background)
  map.put("bible_position_setting_show_chapter_verse_counts", Res.string.bible_position_setting_show_chapter_verse_counts)
  map.put("bible_remark_delete_confirm_message", Res.string.bible_remark_delete_confirm_message)
  map.put("bible_remark_delete_confirm_title", Res.string.bible_remark_delete_confirm_title)
  map.put("bible_remark_discard_confirm_message", Res.string.bible_remark_discard_confirm_message)
  map.put("bible_remark_discard_confirm_title", Res.string.bible_remark_discard_confirm_title)
  map.put("bible_remark_editor_button_delete", Res.string.bible_remark_editor_button_delete)
  map.put("bible_remark_editor_button_discard", Res.string.bible_remark_editor_button_discard)
  map.put("bible_remark_editor_button_save", Res.string.bible_remark_editor_button_save)
  map.put("bible_remark_editor_cancel_cd", Res.string.bible_remark_editor_cancel_cd)
  map.put("bible_remark_editor_confirm_delete_message", Res.string.bible_remark_editor_confirm_delete_message)
  map.put("bible_remark_editor_confirm_discard_message", Res.string.bible_remark_editor_confirm_discard_message)
  map.put("bible_remark_editor_confirm_discard_title", Res.string.bible_remark_editor_confirm_discard_title)
  map.put("bible_remark_editor_date_created", Res.string.bible_remark_editor_date_created)
  // This final put uses the key that sorts last, matching the last property declared above.
  // Keeping the declarations and the puts in the same order lets them be checked pair by pair, and
  // both lists hold exactly 100 entries.
  map.put("bible_remark_editor_date_modified", Res.string.bible_remark_editor_date_modified)
}
