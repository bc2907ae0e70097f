/*
 * Declares 100 lazily built string-resource handles and a function that copies them into a
 * caller-supplied map keyed by resource name. Each handle records one location: a byte offset and
 * a size inside a single packed strings file. Reading the text means reading exactly that many
 * bytes from that offset. Call sites reach a handle by name as an extension property on
 * Res.string, while the collector function serves lookups by string key. The file-level opt-in
 * lets every line use the library constructors that carry the internal-API marker without
 * annotating each declaration.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every ResourceItem path below is this prefix plus "values/strings.commonMain.cvr", so all 100
 * handles read from the same file. Changing the prefix therefore moves every handle at once, and
 * it must match where the packaged resources actually sit or every read here fails. Because the
 * constant is private, a same-named private constant in another file of the package does not clash
 * with it.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The lazy block runs only on the first read, and later reads return the same StringResource. For
 * an extension property the delegate lives in one top-level field, so a single instance is shared
 * by every use rather than created per receiver. The default lazy mode is synchronized, so two
 * threads racing on the first read still get one object. Arguments are the id ("string:" plus the
 * key), the key, and a one-element set of locations. The empty qualifier set means this location
 * carries no language, region or theme qualifier. This entry starts at byte 46610 and spans 45
 * bytes, ending at 46654.
 */
internal val Res.string.button_tip_align_left: StringResource by lazy { StringResource("string:button_tip_align_left", "button_tip_align_left", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46610, 45))) }
/**
 * Consecutive entries follow a fixed rule: the next offset equals this offset plus this size plus
 * one. Here the previous entry ends at 46654, byte 46655 is skipped, and this entry covers 46656
 * through 46701. The one after starts at 46656 + 46 + 1 = 46703. Every pair of neighbours in this
 * file keeps that one-byte step, so changing one size without shifting every later offset would
 * make a handle read across its neighbour's bytes.
 */
internal val Res.string.button_tip_align_right: StringResource by lazy { StringResource("string:button_tip_align_right", "button_tip_align_right", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46656, 46))) }
internal val Res.string.button_tip_background: StringResource by lazy { StringResource("string:button_tip_background", "button_tip_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46703, 45))) }
/**
 * The size is exact and varies per entry. This entry takes 31 bytes, from 46749 through 46779. The
 * next begins at 46749 + 31 + 1 = 46781, even though the previous entry was 45 bytes long.
 */
internal val Res.string.button_tip_bold: StringResource by lazy { StringResource("string:button_tip_bold", "button_tip_bold", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46749, 31))) }
internal val Res.string.button_tip_bulleted_list: StringResource by lazy { StringResource("string:button_tip_bulleted_list", "button_tip_bulleted_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46781, 52))) }
internal val Res.string.button_tip_clear_formatting: StringResource by lazy { StringResource("string:button_tip_clear_formatting", "button_tip_clear_formatting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46834, 59))) }
/**
 * This entry covers 46894 through 46933 (40 bytes). The following entry therefore starts at 46935,
 * and that entry happens to be 31 bytes long, the same as the one at 46749. Equal sizes do not
 * link two entries: each handle still reads only its own range.
 */
internal val Res.string.button_tip_countdown: StringResource by lazy { StringResource("string:button_tip_countdown", "button_tip_countdown", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46894, 40))) }
internal val Res.string.button_tip_font: StringResource by lazy { StringResource("string:button_tip_font", "button_tip_font", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46935, 31))) }
internal val Res.string.button_tip_italic: StringResource by lazy { StringResource("string:button_tip_italic", "button_tip_italic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46967, 33))) }
internal val Res.string.button_tip_notes_format: StringResource by lazy { StringResource("string:button_tip_notes_format", "button_tip_notes_format", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47001, 47))) }
internal val Res.string.button_tip_numbered_list: StringResource by lazy { StringResource("string:button_tip_numbered_list", "button_tip_numbered_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47049, 52))) }
internal val Res.string.button_tip_read_only_notes: StringResource by lazy { StringResource("string:button_tip_read_only_notes", "button_tip_read_only_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47102, 54))) }
/**
 * This is the longest entry in the button_tip group at 89 bytes, covering 47157 through 47245. The
 * size is read exactly, so a smaller value would cut the entry short, and a larger one would pull
 * in bytes from the entry at 47247.
 */
internal val Res.string.button_tip_show_system_menu_for_selection: StringResource by lazy { StringResource("string:button_tip_show_system_menu_for_selection", "button_tip_show_system_menu_for_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47157, 89))) }
internal val Res.string.button_tip_strikethrough: StringResource by lazy { StringResource("string:button_tip_strikethrough", "button_tip_strikethrough", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47247, 52))) }
internal val Res.string.button_tip_subscript: StringResource by lazy { StringResource("string:button_tip_subscript", "button_tip_subscript", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47300, 40))) }
internal val Res.string.button_tip_superscript: StringResource by lazy { StringResource("string:button_tip_superscript", "button_tip_superscript", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47341, 46))) }
internal val Res.string.button_tip_underlined: StringResource by lazy { StringResource("string:button_tip_underlined", "button_tip_underlined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47388, 45))) }
/**
 * button_until sits between the button_tip group and button_yes. Its offset follows from the
 * previous line: 47388 + 45 + 1 = 47434. It then spans 28 bytes to 47461.
 */
internal val Res.string.button_until: StringResource by lazy { StringResource("string:button_until", "button_until", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47434, 28))) }
/**
 * At 22 bytes, this and the next handle are the smallest in the file. This one covers 47463
 * through 47484, and cancel follows at 47463 + 22 + 1 = 47486.
 */
internal val Res.string.button_yes: StringResource by lazy { StringResource("string:button_yes", "button_yes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47463, 22))) }
/**
 * "cancel" is a separate key from cancel_action, cancel_button and cancel_notes. Each has its own
 * handle and byte range: 47486, 47509, 47551 and 47581 respectively. Lookups therefore never fall
 * back from a longer key to this shorter one.
 */
internal val Res.string.cancel: StringResource by lazy { StringResource("string:cancel", "cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47486, 22))) }
internal val Res.string.cancel_action: StringResource by lazy { StringResource("string:cancel_action", "cancel_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47509, 41))) }
internal val Res.string.cancel_button: StringResource by lazy { StringResource("string:cancel_button", "cancel_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47551, 29))) }
internal val Res.string.cancel_notes: StringResource by lazy { StringResource("string:cancel_notes", "cancel_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47581, 36))) }
/**
 * The category group starts here at 47618 and runs through the end of category_themes. That last
 * entry begins at 47978 and ends at 48008 (31 bytes), so the first cb_balloon entry starts at
 * 48010.
 */
internal val Res.string.category_bible_modules: StringResource by lazy { StringResource("string:category_bible_modules", "category_bible_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47618, 50))) }
internal val Res.string.category_commentaries: StringResource by lazy { StringResource("string:category_commentaries", "category_commentaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47669, 45))) }
internal val Res.string.category_cross_references: StringResource by lazy { StringResource("string:category_cross_references", "category_cross_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47715, 57))) }
internal val Res.string.category_dictionaries: StringResource by lazy { StringResource("string:category_dictionaries", "category_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47773, 45))) }
internal val Res.string.category_fonts: StringResource by lazy { StringResource("string:category_fonts", "category_fonts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47819, 30))) }
internal val Res.string.category_others: StringResource by lazy { StringResource("string:category_others", "category_others", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47850, 31))) }
internal val Res.string.category_reading_plans: StringResource by lazy { StringResource("string:category_reading_plans", "category_reading_plans", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47882, 50))) }
internal val Res.string.category_subheadings: StringResource by lazy { StringResource("string:category_subheadings", "category_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47933, 44))) }
internal val Res.string.category_themes: StringResource by lazy { StringResource("string:category_themes", "category_themes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 47978, 31))) }
internal val Res.string.cb_balloon_show_toolbar_add_share: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_add_share", "cb_balloon_show_toolbar_add_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48010, 73))) }
internal val Res.string.cb_balloon_show_toolbar_all: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_all", "cb_balloon_show_toolbar_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48084, 59))) }
internal val Res.string.cb_balloon_show_toolbar_copy: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_copy", "cb_balloon_show_toolbar_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48144, 60))) }
internal val Res.string.cb_balloon_show_toolbar_dictionaries: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_dictionaries", "cb_balloon_show_toolbar_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48205, 80))) }
/**
 * This handle and the next are both 109 bytes and sit next to each other. This one covers 48286
 * through 48394, and the next covers 48396 through 48504. Their key names differ only in the final
 * word, so copying one line to make the other would leave two handles reading the same range.
 */
internal val Res.string.cb_balloon_show_toolbar_highlight_control_colored: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_highlight_control_colored", "cb_balloon_show_toolbar_highlight_control_colored", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48286, 109))) }
internal val Res.string.cb_balloon_show_toolbar_highlight_control_palette: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_highlight_control_palette", "cb_balloon_show_toolbar_highlight_control_palette", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48396, 109))) }
internal val Res.string.cb_balloon_show_toolbar_none: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_none", "cb_balloon_show_toolbar_none", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48506, 52))) }
internal val Res.string.cb_balloon_show_toolbar_notes: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_notes", "cb_balloon_show_toolbar_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48559, 61))) }
internal val Res.string.cb_balloon_show_toolbar_select: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_select", "cb_balloon_show_toolbar_select", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48621, 66))) }
/**
 * At 95 bytes this is the largest cb_balloon entry, covering 48688 through 48782. The cd_ entries
 * that follow start at 48784.
 */
internal val Res.string.cb_balloon_show_toolbar_switch_translations: StringResource by lazy { StringResource("string:cb_balloon_show_toolbar_switch_translations", "cb_balloon_show_toolbar_switch_translations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48688, 95))) }
internal val Res.string.cd_add_shortcut: StringResource by lazy { StringResource("string:cd_add_shortcut", "cd_add_shortcut", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48784, 39))) }
internal val Res.string.cd_remove_shortcut: StringResource by lazy { StringResource("string:cd_remove_shortcut", "cd_remove_shortcut", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48824, 46))) }
/**
 * The check_box group starts here. This entry covers 48871 through 48986 (116 bytes). Its
 * _ancillary partner on the next line is a separate key with a separate range: it starts at 48988
 * and is 126 bytes long.
 */
internal val Res.string.check_box_auto_mark_selected_dictionary_as_preferred: StringResource by lazy { StringResource("string:check_box_auto_mark_selected_dictionary_as_preferred", "check_box_auto_mark_selected_dictionary_as_preferred", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48871, 116))) }
internal val Res.string.check_box_auto_mark_selected_dictionary_as_preferred_ancillary: StringResource by lazy { StringResource("string:check_box_auto_mark_selected_dictionary_as_preferred_ancillary", "check_box_auto_mark_selected_dictionary_as_preferred_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 48988, 126))) }
internal val Res.string.check_box_balloon_limited_to_window: StringResource by lazy { StringResource("string:check_box_balloon_limited_to_window", "check_box_balloon_limited_to_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49115, 79))) }
internal val Res.string.check_box_balloon_limited_to_window_ancillary: StringResource by lazy { StringResource("string:check_box_balloon_limited_to_window_ancillary", "check_box_balloon_limited_to_window_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49195, 89))) }
internal val Res.string.check_box_book_order_defined_by_module: StringResource by lazy { StringResource("string:check_box_book_order_defined_by_module", "check_box_book_order_defined_by_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49285, 86))) }
internal val Res.string.check_box_book_order_defined_by_module_ancillary: StringResource by lazy { StringResource("string:check_box_book_order_defined_by_module_ancillary", "check_box_book_order_defined_by_module_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49372, 96))) }
/**
 * This entry covers 49469 through 49596 (128 bytes). With 130-byte entries elsewhere in the group,
 * the sizes here range well past the 22-byte minimum seen earlier in the file. No handle assumes a
 * fixed entry length.
 */
internal val Res.string.check_box_built_in_subheadings_replace_other_subheadings: StringResource by lazy { StringResource("string:check_box_built_in_subheadings_replace_other_subheadings", "check_box_built_in_subheadings_replace_other_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49469, 128))) }
internal val Res.string.check_box_confirm_app_exit: StringResource by lazy { StringResource("string:check_box_confirm_app_exit", "check_box_confirm_app_exit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49598, 50))) }
internal val Res.string.check_box_confirm_app_exit_on_window_close: StringResource by lazy { StringResource("string:check_box_confirm_app_exit_on_window_close", "check_box_confirm_app_exit_on_window_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49649, 102))) }
internal val Res.string.check_box_exit_full_screen_button: StringResource by lazy { StringResource("string:check_box_exit_full_screen_button", "check_box_exit_full_screen_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49752, 65))) }
internal val Res.string.check_box_including_nested_folders: StringResource by lazy { StringResource("string:check_box_including_nested_folders", "check_box_including_nested_folders", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49818, 74))) }
/**
 * This is one of two 130-byte entries in the file; the other starts at 52081. It covers 49893
 * through 50022. The next entry therefore starts at 49893 + 130 + 1 = 50024.
 */
internal val Res.string.check_box_limit_number_of_chapters_on_regular_start_of_tts: StringResource by lazy { StringResource("string:check_box_limit_number_of_chapters_on_regular_start_of_tts", "check_box_limit_number_of_chapters_on_regular_start_of_tts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49893, 130))) }
internal val Res.string.check_box_long_touch_starts_selection: StringResource by lazy { StringResource("string:check_box_long_touch_starts_selection", "check_box_long_touch_starts_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50024, 81))) }
internal val Res.string.check_box_long_touch_starts_selection_ancillary: StringResource by lazy { StringResource("string:check_box_long_touch_starts_selection_ancillary", "check_box_long_touch_starts_selection_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50106, 91))) }
internal val Res.string.check_box_lookup_tapped_ancillary_window_words: StringResource by lazy { StringResource("string:check_box_lookup_tapped_ancillary_window_words", "check_box_lookup_tapped_ancillary_window_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50198, 102))) }
internal val Res.string.check_box_navigation_verse_selection: StringResource by lazy { StringResource("string:check_box_navigation_verse_selection", "check_box_navigation_verse_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50301, 80))) }
internal val Res.string.check_box_open_commentary_in_balloon: StringResource by lazy { StringResource("string:check_box_open_commentary_in_balloon", "check_box_open_commentary_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50382, 80))) }
internal val Res.string.check_box_open_footnotes_in_balloon: StringResource by lazy { StringResource("string:check_box_open_footnotes_in_balloon", "check_box_open_footnotes_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50463, 79))) }
/**
 * This handle covers 50543 through 50633 (91 bytes). Its _ancillary partner on the next line
 * starts at 50635 and spans 101 bytes. This is the same pairing pattern used by several check_box
 * keys in this file.
 */
internal val Res.string.check_box_open_strong_number_in_balloon: StringResource by lazy { StringResource("string:check_box_open_strong_number_in_balloon", "check_box_open_strong_number_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50543, 91))) }
internal val Res.string.check_box_open_strong_number_in_balloon_ancillary: StringResource by lazy { StringResource("string:check_box_open_strong_number_in_balloon_ancillary", "check_box_open_strong_number_in_balloon_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50635, 101))) }
internal val Res.string.check_box_open_word_in_balloon: StringResource by lazy { StringResource("string:check_box_open_word_in_balloon", "check_box_open_word_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50737, 66))) }
internal val Res.string.check_box_open_word_in_balloon_ancillary: StringResource by lazy { StringResource("string:check_box_open_word_in_balloon_ancillary", "check_box_open_word_in_balloon_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50804, 76))) }
internal val Res.string.check_box_pinch_changes_content_scale: StringResource by lazy { StringResource("string:check_box_pinch_changes_content_scale", "check_box_pinch_changes_content_scale", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50881, 81))) }
internal val Res.string.check_box_pinch_changes_content_scale_ancillary: StringResource by lazy { StringResource("string:check_box_pinch_changes_content_scale_ancillary", "check_box_pinch_changes_content_scale_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 50963, 91))) }
internal val Res.string.check_box_reading_places_connected_to_bible_modules: StringResource by lazy { StringResource("string:check_box_reading_places_connected_to_bible_modules", "check_box_reading_places_connected_to_bible_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51055, 115))) }
internal val Res.string.check_box_repeated_word_tap_having_special_action: StringResource by lazy { StringResource("string:check_box_repeated_word_tap_having_special_action", "check_box_repeated_word_tap_having_special_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51171, 109))) }
internal val Res.string.check_box_scroll_bible_window_by_tap: StringResource by lazy { StringResource("string:check_box_scroll_bible_window_by_tap", "check_box_scroll_bible_window_by_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51281, 80))) }
internal val Res.string.check_box_search_dictionary_topics_from_beginning: StringResource by lazy { StringResource("string:check_box_search_dictionary_topics_from_beginning", "check_box_search_dictionary_topics_from_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51362, 109))) }
internal val Res.string.check_box_search_ignoring_accents: StringResource by lazy { StringResource("string:check_box_search_ignoring_accents", "check_box_search_ignoring_accents", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51472, 73))) }
/**
 * This and the next handle both take 88 bytes, at 51546 and 51635. 51546 + 88 + 1 = 51635 confirms
 * that they are adjacent, with no entry between them.
 */
internal val Res.string.check_box_settings_tts_commentary_hyperlinks: StringResource by lazy { StringResource("string:check_box_settings_tts_commentary_hyperlinks", "check_box_settings_tts_commentary_hyperlinks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51546, 88))) }
internal val Res.string.check_box_settings_tts_phrases_across_verses: StringResource by lazy { StringResource("string:check_box_settings_tts_phrases_across_verses", "check_box_settings_tts_phrases_across_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51635, 88))) }
internal val Res.string.check_box_show_cognate_strong_numbers: StringResource by lazy { StringResource("string:check_box_show_cognate_strong_numbers", "check_box_show_cognate_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51724, 85))) }
internal val Res.string.check_box_show_content_from_nested_folders: StringResource by lazy { StringResource("string:check_box_show_content_from_nested_folders", "check_box_show_content_from_nested_folders", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51810, 94))) }
internal val Res.string.check_box_show_copy_tapped_word: StringResource by lazy { StringResource("string:check_box_show_copy_tapped_word", "check_box_show_copy_tapped_word", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51905, 67))) }
internal val Res.string.check_box_show_exit_full_screen_button_subtitle: StringResource by lazy { StringResource("string:check_box_show_exit_full_screen_button_subtitle", "check_box_show_exit_full_screen_button_subtitle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 51973, 107))) }
/**
 * This entry covers 52081 through 52210 (130 bytes). The following _ancillary key is not a partner
 * of this key's name. It is its own entry, 112 bytes at 52212.
 */
internal val Res.string.check_box_show_last_cross_references_in_navigation_history: StringResource by lazy { StringResource("string:check_box_show_last_cross_references_in_navigation_history", "check_box_show_last_cross_references_in_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52081, 130))) }
internal val Res.string.check_box_show_last_item_in_navigation_history_ancillary: StringResource by lazy { StringResource("string:check_box_show_last_item_in_navigation_history_ancillary", "check_box_show_last_item_in_navigation_history_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52212, 112))) }
internal val Res.string.check_box_show_last_strong_usage_in_navigation_history: StringResource by lazy { StringResource("string:check_box_show_last_strong_usage_in_navigation_history", "check_box_show_last_strong_usage_in_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52325, 126))) }
internal val Res.string.check_box_show_menu_tab: StringResource by lazy { StringResource("string:check_box_show_menu_tab", "check_box_show_menu_tab", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52452, 51))) }
internal val Res.string.check_box_show_menu_tab_subtitle: StringResource by lazy { StringResource("string:check_box_show_menu_tab_subtitle", "check_box_show_menu_tab_subtitle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52504, 92))) }
internal val Res.string.check_box_show_related_strong_numbers_ancillary: StringResource by lazy { StringResource("string:check_box_show_related_strong_numbers_ancillary", "check_box_show_related_strong_numbers_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52597, 95))) }
internal val Res.string.check_box_show_subheadings: StringResource by lazy { StringResource("string:check_box_show_subheadings", "check_box_show_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52693, 58))) }
internal val Res.string.check_box_show_subheadings_in_same_language_only: StringResource by lazy { StringResource("string:check_box_show_subheadings_in_same_language_only", "check_box_show_subheadings_in_same_language_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52752, 108))) }
internal val Res.string.check_box_show_synonymous_strong_numbers: StringResource by lazy { StringResource("string:check_box_show_synonymous_strong_numbers", "check_box_show_synonymous_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52861, 92))) }
internal val Res.string.check_box_show_window_resize_grips: StringResource by lazy { StringResource("string:check_box_show_window_resize_grips", "check_box_show_window_resize_grips", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52954, 74))) }
internal val Res.string.check_box_spell_check: StringResource by lazy { StringResource("string:check_box_spell_check", "check_box_spell_check", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53029, 45))) }
/**
 * This handle covers 53075 through 53196 (122 bytes). Its lazy block has no side effects beyond
 * building the StringResource, so a handle that is never read costs nothing until the collector
 * function below touches it.
 */
internal val Res.string.check_box_support_search_in_module_selection_dropdowns: StringResource by lazy { StringResource("string:check_box_support_search_in_module_selection_dropdowns", "check_box_support_search_in_module_selection_dropdowns", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53075, 122))) }
internal val Res.string.check_box_take_module_into_account_in_navigation_history: StringResource by lazy { StringResource("string:check_box_take_module_into_account_in_navigation_history", "check_box_take_module_into_account_in_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53198, 128))) }
internal val Res.string.check_box_use_gestures: StringResource by lazy { StringResource("string:check_box_use_gestures", "check_box_use_gestures", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53327, 46))) }
internal val Res.string.check_box_use_national_digits: StringResource by lazy { StringResource("string:check_box_use_national_digits", "check_box_use_national_digits", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53374, 65))) }
internal val Res.string.check_box_use_national_digits_ancillary: StringResource by lazy { StringResource("string:check_box_use_national_digits_ancillary", "check_box_use_national_digits_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53440, 75))) }
/**
 * "checkbox_" and "check_box_" are different key spellings. Both keys with the "mark selected
 * dictionary as preferred" wording exist, here and at 48871, with different sizes (136 and 116
 * bytes). This entry is the largest in the file and covers 53516 through 53651. The checkbox_ keys
 * come after every check_box_ key because '_' (95) sorts before 'b' (98).
 */
internal val Res.string.checkbox_automatically_mark_selected_dictionary_as_preferred: StringResource by lazy { StringResource("string:checkbox_automatically_mark_selected_dictionary_as_preferred", "checkbox_automatically_mark_selected_dictionary_as_preferred", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53516, 136))) }
internal val Res.string.checkbox_cancel_individual_words_selection_mode_after_usage: StringResource by lazy { StringResource("string:checkbox_cancel_individual_words_selection_mode_after_usage", "checkbox_cancel_individual_words_selection_mode_after_usage", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53653, 135))) }
internal val Res.string.checkbox_capitalize_sentences: StringResource by lazy { StringResource("string:checkbox_capitalize_sentences", "checkbox_capitalize_sentences", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53789, 65))) }
internal val Res.string.checkbox_copy_tapped_word_to_clipboard: StringResource by lazy { StringResource("string:checkbox_copy_tapped_word_to_clipboard", "checkbox_copy_tapped_word_to_clipboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53855, 86))) }
/**
 * This is the last handle in the file. It covers 53942 through 54062 (121 bytes). Taken together,
 * this file's 100 entries cover bytes 46610 through 54062 of the strings file, with a one-byte
 * step between each pair.
 */
internal val Res.string.checkbox_make_script_show_versification_where_differs: StringResource by lazy { StringResource("string:checkbox_make_script_show_versification_where_differs", "checkbox_make_script_show_versification_where_differs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 53942, 121))) }

/**
 * The function-level marker means any caller must opt in to the internal API, as this file does.
 * The function neither clears the map nor returns anything: it only adds pairs, so entries already
 * in the map under other keys stay. Reading each property inside put forces its lazy block to run,
 * so one call builds all 100 StringResource objects even if none is ever shown. A second call
 * reuses the cached objects and rewrites the same pairs.
 */
@InternalResourceApi
internal fun _collectCommonMainString7Resources(map: MutableMap<String, StringResource>) {
  // Each map key repeats the resource's own key string, for example "button_tip_align_left" for
  // the id "string:button_tip_align_left". Nothing checks that the two match, so a typo in either
  // string would store a valid handle under a name that lookups by the other spelling never reach.
  map.put("button_tip_align_left", Res.string.button_tip_align_left)
  map.put("button_tip_align_right", Res.string.button_tip_align_right)
  map.put("button_tip_background", Res.string.button_tip_background)
  map.put("button_tip_bold", Res.string.button_tip_bold)
  map.put("button_tip_bulleted_list", Res.string.button_tip_bulleted_list)
  map.put("button_tip_clear_formatting", Res.string.button_tip_clear_formatting)
  map.put("button_tip_countdown", Res.string.button_tip_countdown)
  map.put("button_tip_font", Res.string.button_tip_font)
  map.put("button_tip_italic", Res.string.button_tip_italic)
  map.put("button_tip_notes_format", Res.string.button_tip_notes_format)
  map.put("button_tip_numbered_list", Res.string.button_tip_numbered_list)
  map.put("button_tip_read_only_notes", Res.string.button_tip_read_only_notes)
  map.put("button_tip_show_system_menu_for_selection", Res.string.button_tip_show_system_menu_for_selection)
  map.put("button_tip_strikethrough", Res.string.button_tip_strikethrough)
  map.put("button_tip_subscript", Res.string.button_tip_subscript)
  map.put("button_tip_superscript", Res.string.button_tip_superscript)
  map.put("button_tip_underlined", Res.string.button_tip_underlined)
  map.put("button_until", Res.string.button_until)
  map.put("button_yes", Res.string.button_yes)
  // Map lookups match whole keys only. "cancel" therefore returns the 22-byte handle at 47486,
  // never cancel_action or cancel_button, even though those keys begin with the same six
  // characters.
  map.put("cancel", Res.string.cancel)
  map.put("cancel_action", Res.string.cancel_action)
  map.put("cancel_button", Res.string.cancel_button)
  map.put("cancel_notes", Res.string.cancel_notes)
  map.put("category_bible_modules", Res.string.category_bible_modules)
  map.put("category_commentaries", Res.string.category_commentaries)
  map.put("category_cross_references", Res.string.category_cross_references)
  map.put("category_dictionaries", Res.string.category_dictionaries)
  map.put("category_fonts", Res.string.category_fonts)
  map.put("category_others", Res.string.category_others)
  map.put("category_reading_plans", Res.string.category_reading_plans)
  map.put("category_subheadings", Res.string.category_subheadings)
  map.put("category_themes", Res.string.category_themes)
  map.put("cb_balloon_show_toolbar_add_share", Res.string.cb_balloon_show_toolbar_add_share)
  map.put("cb_balloon_show_toolbar_all", Res.string.cb_balloon_show_toolbar_all)
  map.put("cb_balloon_show_toolbar_copy", Res.string.cb_balloon_show_toolbar_copy)
  map.put("cb_balloon_show_toolbar_dictionaries", Res.string.cb_balloon_show_toolbar_dictionaries)
  // The two highlight_control keys are put under different names, so both handles survive in the
  // map. If both lines used the same key, the second put would replace the first, and one handle
  // would be unreachable by key.
  map.put("cb_balloon_show_toolbar_highlight_control_colored", Res.string.cb_balloon_show_toolbar_highlight_control_colored)
  map.put("cb_balloon_show_toolbar_highlight_control_palette", Res.string.cb_balloon_show_toolbar_highlight_control_palette)
  map.put("cb_balloon_show_toolbar_none", Res.string.cb_balloon_show_toolbar_none)
  map.put("cb_balloon_show_toolbar_notes", Res.string.cb_balloon_show_toolbar_notes)
  map.put("cb_balloon_show_toolbar_select", Res.string.cb_balloon_show_toolbar_select)
  map.put("cb_balloon_show_toolbar_switch_translations", Res.string.cb_balloon_show_toolbar_switch_translations)
  map.put("cd_add_shortcut", Res.string.cd_add_shortcut)
  map.put("cd_remove_shortcut", Res.string.cd_remove_shortcut)
  map.put("check_box_auto_mark_selected_dictionary_as_preferred", Res.string.check_box_auto_mark_selected_dictionary_as_preferred)
  map.put("check_box_auto_mark_selected_dictionary_as_preferred_ancillary", Res.string.check_box_auto_mark_selected_dictionary_as_preferred_ancillary)
  map.put("check_box_balloon_limited_to_window", Res.string.check_box_balloon_limited_to_window)
  map.put("check_box_balloon_limited_to_window_ancillary", Res.string.check_box_balloon_limited_to_window_ancillary)
  map.put("check_box_book_order_defined_by_module", Res.string.check_box_book_order_defined_by_module)
  map.put("check_box_book_order_defined_by_module_ancillary", Res.string.check_box_book_order_defined_by_module_ancillary)
  map.put("check_box_built_in_subheadings_replace_other_subheadings", Res.string.check_box_built_in_subheadings_replace_other_subheadings)
  map.put("check_box_confirm_app_exit", Res.string.check_box_confirm_app_exit)
  map.put("check_box_confirm_app_exit_on_window_close", Res.string.check_box_confirm_app_exit_on_window_close)
  map.put("check_box_exit_full_screen_button", Res.string.check_box_exit_full_screen_button)
  map.put("check_box_including_nested_folders", Res.string.check_box_including_nested_folders)
  // put replaces any value already stored under the same key. If the map already held this key
  // from an earlier collector, that value is overwritten here. Within this function all 100 keys
  // differ, so no line overwrites another.
  map.put("check_box_limit_number_of_chapters_on_regular_start_of_tts", Res.string.check_box_limit_number_of_chapters_on_regular_start_of_tts)
  map.put("check_box_long_touch_starts_selection", Res.string.check_box_long_touch_starts_selection)
  map.put("check_box_long_touch_starts_selection_ancillary", Res.string.check_box_long_touch_starts_selection_ancillary)
  map.put("check_box_lookup_tapped_ancillary_window_words", Res.string.check_box_lookup_tapped_ancillary_window_words)
  map.put("check_box_navigation_verse_selection", Res.string.check_box_navigation_verse_selection)
  map.put("check_box_open_commentary_in_balloon", Res.string.check_box_open_commentary_in_balloon)
  map.put("check_box_open_footnotes_in_balloon", Res.string.check_box_open_footnotes_in_balloon)
  map.put("check_box_open_strong_number_in_balloon", Res.string.check_box_open_strong_number_in_balloon)
  map.put("check_box_open_strong_number_in_balloon_ancillary", Res.string.check_box_open_strong_number_in_balloon_ancillary)
  map.put("check_box_open_word_in_balloon", Res.string.check_box_open_word_in_balloon)
  map.put("check_box_open_word_in_balloon_ancillary", Res.string.check_box_open_word_in_balloon_ancillary)
  map.put("check_box_pinch_changes_content_scale", Res.string.check_box_pinch_changes_content_scale)
  map.put("check_box_pinch_changes_content_scale_ancillary", Res.string.check_box_pinch_changes_content_scale_ancillary)
  map.put("check_box_reading_places_connected_to_bible_modules", Res.string.check_box_reading_places_connected_to_bible_modules)
  map.put("check_box_repeated_word_tap_having_special_action", Res.string.check_box_repeated_word_tap_having_special_action)
  map.put("check_box_scroll_bible_window_by_tap", Res.string.check_box_scroll_bible_window_by_tap)
  map.put("check_box_search_dictionary_topics_from_beginning", Res.string.check_box_search_dictionary_topics_from_beginning)
  map.put("check_box_search_ignoring_accents", Res.string.check_box_search_ignoring_accents)
  map.put("check_box_settings_tts_commentary_hyperlinks", Res.string.check_box_settings_tts_commentary_hyperlinks)
  map.put("check_box_settings_tts_phrases_across_verses", Res.string.check_box_settings_tts_phrases_across_verses)
  map.put("check_box_show_cognate_strong_numbers", Res.string.check_box_show_cognate_strong_numbers)
  map.put("check_box_show_content_from_nested_folders", Res.string.check_box_show_content_from_nested_folders)
  map.put("check_box_show_copy_tapped_word", Res.string.check_box_show_copy_tapped_word)
  // The _subtitle key here and check_box_exit_full_screen_button are distinct map entries. Their
  // handles read different ranges: 51973 (107 bytes) and 49752 (65 bytes).
  map.put("check_box_show_exit_full_screen_button_subtitle", Res.string.check_box_show_exit_full_screen_button_subtitle)
  map.put("check_box_show_last_cross_references_in_navigation_history", Res.string.check_box_show_last_cross_references_in_navigation_history)
  map.put("check_box_show_last_item_in_navigation_history_ancillary", Res.string.check_box_show_last_item_in_navigation_history_ancillary)
  map.put("check_box_show_last_strong_usage_in_navigation_history", Res.string.check_box_show_last_strong_usage_in_navigation_history)
  map.put("check_box_show_menu_tab", Res.string.check_box_show_menu_tab)
  map.put("check_box_show_menu_tab_subtitle", Res.string.check_box_show_menu_tab_subtitle)
  map.put("check_box_show_related_strong_numbers_ancillary", Res.string.check_box_show_related_strong_numbers_ancillary)
  map.put("check_box_show_subheadings", Res.string.check_box_show_subheadings)
  map.put("check_box_show_subheadings_in_same_language_only", Res.string.check_box_show_subheadings_in_same_language_only)
  map.put("check_box_show_synonymous_strong_numbers", Res.string.check_box_show_synonymous_strong_numbers)
  map.put("check_box_show_window_resize_grips", Res.string.check_box_show_window_resize_grips)
  map.put("check_box_spell_check", Res.string.check_box_spell_check)
  map.put("check_box_support_search_in_module_selection_dropdowns", Res.string.check_box_support_search_in_module_selection_dropdowns)
  // The map is an ordinary MutableMap parameter, and the function does no locking of its own. Any
  // coordination between threads writing to the same map has to come from the caller.
  map.put("check_box_take_module_into_account_in_navigation_history", Res.string.check_box_take_module_into_account_in_navigation_history)
  map.put("check_box_use_gestures", Res.string.check_box_use_gestures)
  map.put("check_box_use_national_digits", Res.string.check_box_use_national_digits)
  map.put("check_box_use_national_digits_ancillary", Res.string.check_box_use_national_digits_ancillary)
  // Lookups by "check_box_auto_mark_selected_dictionary_as_preferred" and by this
  // "checkbox_automatically_..." key return different handles. One reads 116 bytes at 48871, this
  // one 136 bytes at 53516, so callers must use the exact spelling they need.
  map.put("checkbox_automatically_mark_selected_dictionary_as_preferred", Res.string.checkbox_automatically_mark_selected_dictionary_as_preferred)
  map.put("checkbox_cancel_individual_words_selection_mode_after_usage", Res.string.checkbox_cancel_individual_words_selection_mode_after_usage)
  map.put("checkbox_capitalize_sentences", Res.string.checkbox_capitalize_sentences)
  map.put("checkbox_copy_tapped_word_to_clipboard", Res.string.checkbox_copy_tapped_word_to_clipboard)
  // This is the last pair added. Starting from an empty map, the map now holds exactly 100
  // entries, one per handle declared above. If some of these keys were already present, the size
  // grows by fewer than 100, because put replaces those values instead of adding new ones.
  map.put("checkbox_make_script_show_versification_where_differs", Res.string.checkbox_make_script_show_versification_where_differs)
}
