/*
 * Declares one hundred lazily built string-resource handles for the common source set, plus a
 * function that registers them by key in a map the caller supplies. Each handle pairs a
 * "string:"-prefixed id and a bare key with a single default-variant ResourceItem. That item
 * records a byte offset and length inside one shared values file under the MD prefix. No text is
 * read here: the handles only record where each string lives, and the resource library reads that
 * range when the string is requested. The file-level opt-in lets every declaration below use the
 * internal-API constructors without repeating the annotation.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Shared path prefix, concatenated with "values/strings.commonMain.cvr" in every entry below to
 * form the full resource path. Being private, it is visible only to declarations in this file.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Extension property on Res.string. The lazy delegate builds the StringResource on first read and
 * returns that same instance afterwards. It uses the default synchronized lazy mode, so concurrent
 * first reads still end with one object. The empty qualifier set makes this the default variant
 * with no locale or theme qualifiers. Offset 118874 and size 76 select bytes 118874 through
 * 118949. The next entry starts at 118951, so byte 118950 lies between them.
 */
internal val Res.string.settings_pointer_cross_refs_modules_keywords: StringResource by lazy { StringResource("string:settings_pointer_cross_refs_modules_keywords", "settings_pointer_cross_refs_modules_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118874, 76))) }
/**
 * Offset 118951 equals 118874 + 76 + 1 from the entry above. The same rule holds for every
 * adjacent pair here: previous offset plus previous size plus one. These numbers are therefore
 * only correct together with the exact file they were taken from.
 */
internal val Res.string.settings_pointer_cross_refs_modules_title: StringResource by lazy { StringResource("string:settings_pointer_cross_refs_modules_title", "settings_pointer_cross_refs_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118951, 73))) }
/**
 * Size 108 is well above its neighbours, so nothing may assume a fixed record length. Each size
 * comes with its own entry: 119025 + 108 = 119133, one short of the next offset, 119134.
 */
internal val Res.string.settings_pointer_dictionary_toolbar_buttons_hint: StringResource by lazy { StringResource("string:settings_pointer_dictionary_toolbar_buttons_hint", "settings_pointer_dictionary_toolbar_buttons_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119025, 108))) }
/**
 * In every entry the first constructor argument is the bare key with "string:" in front, and the
 * second is the bare key itself. The collector function below uses the bare key as the map key.
 */
internal val Res.string.settings_pointer_dictionary_toolbar_buttons_keywords: StringResource by lazy { StringResource("string:settings_pointer_dictionary_toolbar_buttons_keywords", "settings_pointer_dictionary_toolbar_buttons_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119134, 96))) }
/**
 * Entries are ordered by key, not by how they are grouped on screen. Here "title" follows
 * "keywords", which follows "hint", for the same toolbar group: 119231 + 93 = 119324, then 119325
 * begins the next group.
 */
internal val Res.string.settings_pointer_dictionary_toolbar_buttons_title: StringResource by lazy { StringResource("string:settings_pointer_dictionary_toolbar_buttons_title", "settings_pointer_dictionary_toolbar_buttons_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119231, 93))) }
/**
 * Begins a second hint/keywords/title triple; 119325 + 85 = 119410, so this range is bytes 119325
 * through 119409.
 */
internal val Res.string.settings_pointer_strong_settings_hint: StringResource by lazy { StringResource("string:settings_pointer_strong_settings_hint", "settings_pointer_strong_settings_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119325, 85))) }
/**
 * Size 61 gives bytes 119411 through 119471; 119411 + 61 + 1 = 119473, the offset of the title
 * entry that follows.
 */
internal val Res.string.settings_pointer_strong_settings_keywords: StringResource by lazy { StringResource("string:settings_pointer_strong_settings_keywords", "settings_pointer_strong_settings_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119411, 61))) }
internal val Res.string.settings_pointer_strong_settings_title: StringResource by lazy { StringResource("string:settings_pointer_strong_settings_title", "settings_pointer_strong_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119473, 70))) }
/**
 * "style_selection" sorts after "strong_settings" because "sty" follows "str". That is why this
 * range, starting at 119544, comes right after 119473 + 70 + 1 rather than earlier in the file.
 */
internal val Res.string.settings_pointer_style_selection_hint: StringResource by lazy { StringResource("string:settings_pointer_style_selection_hint", "settings_pointer_style_selection_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119544, 81))) }
internal val Res.string.settings_pointer_style_selection_keywords: StringResource by lazy { StringResource("string:settings_pointer_style_selection_keywords", "settings_pointer_style_selection_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119626, 69))) }
/**
 * 119696 + 66 = 119762, and the next entry begins at 119763, which keeps the one-byte spacing
 * between consecutive ranges.
 */
internal val Res.string.settings_pointer_style_selection_title: StringResource by lazy { StringResource("string:settings_pointer_style_selection_title", "settings_pointer_style_selection_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119696, 66))) }
internal val Res.string.settings_pointer_toolbar_buttons_hint: StringResource by lazy { StringResource("string:settings_pointer_toolbar_buttons_hint", "settings_pointer_toolbar_buttons_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119763, 81))) }
internal val Res.string.settings_pointer_toolbar_buttons_keywords: StringResource by lazy { StringResource("string:settings_pointer_toolbar_buttons_keywords", "settings_pointer_toolbar_buttons_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119845, 69))) }
/**
 * Last of the settings_pointer entries: 119915 + 66 = 119981, one short of 119982, where
 * settings_radio begins.
 */
internal val Res.string.settings_pointer_toolbar_buttons_title: StringResource by lazy { StringResource("string:settings_pointer_toolbar_buttons_title", "settings_pointer_toolbar_buttons_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119915, 66))) }
/**
 * 119982 + 70 = 120052; the following entry starts at 120053.
 */
internal val Res.string.settings_radio_particular_language: StringResource by lazy { StringResource("string:settings_radio_particular_language", "settings_radio_particular_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 119982, 70))) }
/**
 * Size 58 covers bytes 120053 through 120110. The next offset is 120112, and the same size appears
 * again two entries below, at a different offset.
 */
internal val Res.string.settings_radio_system_language: StringResource by lazy { StringResource("string:settings_radio_system_language", "settings_radio_system_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120053, 58))) }
/**
 * The "_ancillary" suffix sorts after the shorter key it extends, so this entry follows
 * settings_radio_system_language at 120053 + 58 + 1 = 120112.
 */
internal val Res.string.settings_radio_system_language_ancillary: StringResource by lazy { StringResource("string:settings_radio_system_language_ancillary", "settings_radio_system_language_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120112, 68))) }
/**
 * Same size, 58, as settings_radio_system_language, but a separate range: bytes 120181 through
 * 120238, with the next entry at 120240. Equal sizes never mean shared bytes here.
 */
internal val Res.string.settings_search_no_results: StringResource by lazy { StringResource("string:settings_search_no_results", "settings_search_no_results", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120181, 58))) }
internal val Res.string.settings_select_interface_language: StringResource by lazy { StringResource("string:settings_select_interface_language", "settings_select_interface_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120240, 78))) }
/**
 * One of the shorter ranges: 120319 + 47 = 120366, and the next entry starts at 120367.
 */
internal val Res.string.settings_switcher_cancel_action: StringResource by lazy { StringResource("string:settings_switcher_cancel_action", "settings_switcher_cancel_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120319, 47))) }
internal val Res.string.settings_system_language_labeled: StringResource by lazy { StringResource("string:settings_system_language_labeled", "settings_system_language_labeled", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120367, 72))) }
/**
 * 120440 + 53 = 120493; the next entry starts at 120494.
 */
internal val Res.string.settings_touch_screen_heading: StringResource by lazy { StringResource("string:settings_touch_screen_heading", "settings_touch_screen_heading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120440, 53))) }
/**
 * The largest size in this file, 135: bytes 120494 through 120628, with the next offset at 120629
 * + 1 = 120630.
 */
internal val Res.string.settings_word_actions_open_windows_note: StringResource by lazy { StringResource("string:settings_word_actions_open_windows_note", "settings_word_actions_open_windows_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120494, 135))) }
/**
 * "also" sorts before "instead", so this range, 120630 + 82 = 120712, precedes its sibling at
 * 120713.
 */
internal val Res.string.share_copied_to_clipboard_also: StringResource by lazy { StringResource("string:share_copied_to_clipboard_also", "share_copied_to_clipboard_also", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120630, 82))) }
/**
 * Size 101 ends at 120814 exclusive; share_verses_subject starts at 120815.
 */
internal val Res.string.share_copied_to_clipboard_instead: StringResource by lazy { StringResource("string:share_copied_to_clipboard_instead", "share_copied_to_clipboard_instead", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120713, 101))) }
/**
 * 120815 + 44 = 120859; the next offset is 120860.
 */
internal val Res.string.share_verses_subject: StringResource by lazy { StringResource("string:share_verses_subject", "share_verses_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120815, 44))) }
internal val Res.string.show_buttons_background: StringResource by lazy { StringResource("string:show_buttons_background", "show_buttons_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120860, 67))) }
/**
 * "details" sorts before "title", so the two resize-grip entries appear in that order: 120928 + 84
 * = 121012, then 121013.
 */
internal val Res.string.show_window_resize_grips_details: StringResource by lazy { StringResource("string:show_window_resize_grips_details", "show_window_resize_grips_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120928, 84))) }
internal val Res.string.show_window_resize_grips_title: StringResource by lazy { StringResource("string:show_window_resize_grips_title", "show_window_resize_grips_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121013, 70))) }
/**
 * The six startup_recovery_dialog entries run alphabetically (cancel, clear_cache, message, reset,
 * reset_windows, title), not in any order a dialog might show them.
 */
internal val Res.string.startup_recovery_dialog_cancel: StringResource by lazy { StringResource("string:startup_recovery_dialog_cancel", "startup_recovery_dialog_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121084, 46))) }
internal val Res.string.startup_recovery_dialog_clear_cache: StringResource by lazy { StringResource("string:startup_recovery_dialog_clear_cache", "startup_recovery_dialog_clear_cache", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121131, 59))) }
/**
 * Size 131, second only to the 135 entry above: bytes 121191 through 121321, with the next offset
 * at 121323.
 */
internal val Res.string.startup_recovery_dialog_message: StringResource by lazy { StringResource("string:startup_recovery_dialog_message", "startup_recovery_dialog_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121191, 131))) }
internal val Res.string.startup_recovery_dialog_reset: StringResource by lazy { StringResource("string:startup_recovery_dialog_reset", "startup_recovery_dialog_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121323, 57))) }
/**
 * 121381 + 65 = 121446; the title entry follows at 121447.
 */
internal val Res.string.startup_recovery_dialog_reset_windows: StringResource by lazy { StringResource("string:startup_recovery_dialog_reset_windows", "startup_recovery_dialog_reset_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121381, 65))) }
internal val Res.string.startup_recovery_dialog_title: StringResource by lazy { StringResource("string:startup_recovery_dialog_title", "startup_recovery_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121447, 57))) }
/**
 * 121505 + 72 = 121577; the next entry begins at 121578.
 */
internal val Res.string.strong_number_replacement_lexicon_cd: StringResource by lazy { StringResource("string:strong_number_replacement_lexicon_cd", "strong_number_replacement_lexicon_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121505, 72))) }
internal val Res.string.strong_number_replacement_lexicon_from: StringResource by lazy { StringResource("string:strong_number_replacement_lexicon_from", "strong_number_replacement_lexicon_from", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121578, 78))) }
/**
 * 121657 + 47 = 121704; the next entry begins at 121705.
 */
internal val Res.string.strong_number_showing_title: StringResource by lazy { StringResource("string:strong_number_showing_title", "strong_number_showing_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121657, 47))) }
internal val Res.string.strong_number_usage_content_options_button: StringResource by lazy { StringResource("string:strong_number_usage_content_options_button", "strong_number_usage_content_options_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121705, 70))) }
internal val Res.string.strong_number_usage_empty: StringResource by lazy { StringResource("string:strong_number_usage_empty", "strong_number_usage_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121776, 53))) }
/**
 * 121830 + 52 = 121882, with the next offset at 121883. The key is shorter than many others, yet
 * nothing ties a size to its key's length.
 */
internal val Res.string.strong_number_usage_option_edit_mode: StringResource by lazy { StringResource("string:strong_number_usage_option_edit_mode", "strong_number_usage_option_edit_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121830, 52))) }
/**
 * Size 118 covers bytes 121883 through 122000; 122001 + 1 = 122002, where the sibling
 * "visible_modules" entry begins.
 */
internal val Res.string.strong_number_usage_option_word_occurrence_defined_strongs: StringResource by lazy { StringResource("string:strong_number_usage_option_word_occurrence_defined_strongs", "strong_number_usage_option_word_occurrence_defined_strongs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 121883, 118))) }
internal val Res.string.strong_number_usage_option_word_occurrence_visible_modules: StringResource by lazy { StringResource("string:strong_number_usage_option_word_occurrence_visible_modules", "strong_number_usage_option_word_occurrence_visible_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122002, 114))) }
/**
 * This and the next entry share size 50 but occupy separate ranges: 122117 through 122166 here,
 * and 122168 through 122217 below.
 */
internal val Res.string.strong_number_usage_options_cd: StringResource by lazy { StringResource("string:strong_number_usage_options_cd", "strong_number_usage_options_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122117, 50))) }
internal val Res.string.strong_number_usage_summary_cd: StringResource by lazy { StringResource("string:strong_number_usage_summary_cd", "strong_number_usage_summary_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122168, 50))) }
/**
 * The shortest range so far, 41: bytes 122219 through 122259. "strong_number_usage_title" sorts
 * before "strong_usage..." because "n" precedes "u".
 */
internal val Res.string.strong_number_usage_title: StringResource by lazy { StringResource("string:strong_number_usage_title", "strong_number_usage_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122219, 41))) }
internal val Res.string.strong_usage_default_title: StringResource by lazy { StringResource("string:strong_usage_default_title", "strong_usage_default_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122261, 66))) }
/**
 * 122328 + 46 = 122374; the subheadings group starts at 122375.
 */
internal val Res.string.strong_usage_title: StringResource by lazy { StringResource("string:strong_usage_title", "strong_usage_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122328, 46))) }
/**
 * 122375 + 87 = 122462; the next entry starts at 122463.
 */
internal val Res.string.subheadings_browser_collapse_all_cd: StringResource by lazy { StringResource("string:subheadings_browser_collapse_all_cd", "subheadings_browser_collapse_all_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122375, 87))) }
internal val Res.string.subheadings_browser_empty: StringResource by lazy { StringResource("string:subheadings_browser_empty", "subheadings_browser_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122463, 53))) }
/**
 * "expand_all_cd" follows "empty" because "ex" follows "em": 122517 + 81 = 122598, then 122599.
 */
internal val Res.string.subheadings_browser_expand_all_cd: StringResource by lazy { StringResource("string:subheadings_browser_expand_all_cd", "subheadings_browser_expand_all_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122517, 81))) }
internal val Res.string.subheadings_browser_filter_empty: StringResource by lazy { StringResource("string:subheadings_browser_filter_empty", "subheadings_browser_filter_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122599, 60))) }
/**
 * 122660 + 68 = 122728; the title entry follows at 122729.
 */
internal val Res.string.subheadings_browser_progress: StringResource by lazy { StringResource("string:subheadings_browser_progress", "subheadings_browser_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122660, 68))) }
internal val Res.string.subheadings_browser_title: StringResource by lazy { StringResource("string:subheadings_browser_title", "subheadings_browser_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122729, 57))) }
internal val Res.string.subheadings_current_heading_empty: StringResource by lazy { StringResource("string:subheadings_current_heading_empty", "subheadings_current_heading_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122787, 61))) }
/**
 * 122849 + 59 = 122908; the next entry is at 122909.
 */
internal val Res.string.subheadings_settings_cd: StringResource by lazy { StringResource("string:subheadings_settings_cd", "subheadings_settings_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122849, 59))) }
/**
 * Size 110: bytes 122909 through 123018; the title entry starts at 123020.
 */
internal val Res.string.suggesting_verse_selection_details: StringResource by lazy { StringResource("string:suggesting_verse_selection_details", "suggesting_verse_selection_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 122909, 110))) }
internal val Res.string.suggesting_verse_selection_title: StringResource by lazy { StringResource("string:suggesting_verse_selection_title", "suggesting_verse_selection_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123020, 76))) }
/**
 * 123097 + 59 = 123156; "no" then starts at 123157 and "yes" at 123157 + 34 + 1 = 123192.
 */
internal val Res.string.system_exit_confirm_message: StringResource by lazy { StringResource("string:system_exit_confirm_message", "system_exit_confirm_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123097, 59))) }
internal val Res.string.system_exit_confirm_no: StringResource by lazy { StringResource("string:system_exit_confirm_no", "system_exit_confirm_no", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123157, 34))) }
internal val Res.string.system_exit_confirm_yes: StringResource by lazy { StringResource("string:system_exit_confirm_yes", "system_exit_confirm_yes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123192, 35))) }
/**
 * The smallest size in this file, 29: bytes 123228 through 123256, with the next entry at 123258.
 */
internal val Res.string.task_most: StringResource by lazy { StringResource("string:task_most", "task_most", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123228, 29))) }
/**
 * Redo and undo both have size 45, at 123258 and 123304; 123258 + 45 + 1 = 123304 confirms they
 * are adjacent, not shared.
 */
internal val Res.string.text_edit_redo_cd: StringResource by lazy { StringResource("string:text_edit_redo_cd", "text_edit_redo_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123258, 45))) }
internal val Res.string.text_edit_undo_cd: StringResource by lazy { StringResource("string:text_edit_undo_cd", "text_edit_undo_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123304, 45))) }
/**
 * First of the tip_ entries; 123350 + 66 = 123416, and the next begins at 123417.
 */
internal val Res.string.tip_bible_module_selection: StringResource by lazy { StringResource("string:tip_bible_module_selection", "tip_bible_module_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123350, 66))) }
internal val Res.string.tip_commentaries_sync_button: StringResource by lazy { StringResource("string:tip_commentaries_sync_button", "tip_commentaries_sync_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123417, 60))) }
internal val Res.string.tip_commentary_module_selection: StringResource by lazy { StringResource("string:tip_commentary_module_selection", "tip_commentary_module_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123478, 75))) }
/**
 * 123554 + 89 = 123643; the next begins at 123644.
 */
internal val Res.string.tip_current_notes_name_and_operations: StringResource by lazy { StringResource("string:tip_current_notes_name_and_operations", "tip_current_notes_name_and_operations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123554, 89))) }
internal val Res.string.tip_dictionary_module_selection: StringResource by lazy { StringResource("string:tip_dictionary_module_selection", "tip_dictionary_module_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123644, 75))) }
internal val Res.string.tip_go_to_random_verse: StringResource by lazy { StringResource("string:tip_go_to_random_verse", "tip_go_to_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123720, 54))) }
/**
 * "tip_long_touch_action" sorts first among the long-touch tips because "a" precedes every other
 * suffix; 123775 + 53 = 123828.
 */
internal val Res.string.tip_long_touch_action: StringResource by lazy { StringResource("string:tip_long_touch_action", "tip_long_touch_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123775, 53))) }
internal val Res.string.tip_long_touch_book_introduction: StringResource by lazy { StringResource("string:tip_long_touch_book_introduction", "tip_long_touch_book_introduction", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123829, 64))) }
internal val Res.string.tip_long_touch_clear_emphasis: StringResource by lazy { StringResource("string:tip_long_touch_clear_emphasis", "tip_long_touch_clear_emphasis", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123894, 57))) }
/**
 * 123952 + 77 = 124029, one short of 124030, the next offset.
 */
internal val Res.string.tip_long_touch_configure_random_verse: StringResource by lazy { StringResource("string:tip_long_touch_configure_random_verse", "tip_long_touch_configure_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 123952, 77))) }
internal val Res.string.tip_long_touch_configure_selection_list: StringResource by lazy { StringResource("string:tip_long_touch_configure_selection_list", "tip_long_touch_configure_selection_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124030, 79))) }
internal val Res.string.tip_long_touch_device_settings: StringResource by lazy { StringResource("string:tip_long_touch_device_settings", "tip_long_touch_device_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124110, 58))) }
/**
 * 124169 + 72 = 124241; the next entry begins at 124242.
 */
internal val Res.string.tip_long_touch_edit_appearance_style: StringResource by lazy { StringResource("string:tip_long_touch_edit_appearance_style", "tip_long_touch_edit_appearance_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124169, 72))) }
internal val Res.string.tip_long_touch_expand_window: StringResource by lazy { StringResource("string:tip_long_touch_expand_window", "tip_long_touch_expand_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124242, 56))) }
/**
 * The "off" and "on" variants sort as "off" first ("f" precedes "n"): 124299 + 64 + 1 = 124364,
 * where "on" begins.
 */
internal val Res.string.tip_long_touch_follow_system_off: StringResource by lazy { StringResource("string:tip_long_touch_follow_system_off", "tip_long_touch_follow_system_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124299, 64))) }
internal val Res.string.tip_long_touch_follow_system_on: StringResource by lazy { StringResource("string:tip_long_touch_follow_system_on", "tip_long_touch_follow_system_on", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124364, 63))) }
internal val Res.string.tip_long_touch_open_favorites: StringResource by lazy { StringResource("string:tip_long_touch_open_favorites", "tip_long_touch_open_favorites", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124428, 57))) }
/**
 * 124486 + 63 = 124549; the next begins at 124550.
 */
internal val Res.string.tip_long_touch_playback_options: StringResource by lazy { StringResource("string:tip_long_touch_playback_options", "tip_long_touch_playback_options", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124486, 63))) }
internal val Res.string.tip_long_touch_random_verse_options: StringResource by lazy { StringResource("string:tip_long_touch_random_verse_options", "tip_long_touch_random_verse_options", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124550, 71))) }
internal val Res.string.tip_long_touch_rearrange_buttons: StringResource by lazy { StringResource("string:tip_long_touch_rearrange_buttons", "tip_long_touch_rearrange_buttons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124622, 64))) }
/**
 * Again "off" before "on": 124687 + 70 + 1 = 124758, where the "on" entry starts.
 */
internal val Res.string.tip_long_touch_references_here_off: StringResource by lazy { StringResource("string:tip_long_touch_references_here_off", "tip_long_touch_references_here_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124687, 70))) }
internal val Res.string.tip_long_touch_references_here_on: StringResource by lazy { StringResource("string:tip_long_touch_references_here_on", "tip_long_touch_references_here_on", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124758, 65))) }
internal val Res.string.tip_long_touch_remarks_for_book: StringResource by lazy { StringResource("string:tip_long_touch_remarks_for_book", "tip_long_touch_remarks_for_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124824, 63))) }
/**
 * A short range, 37: bytes 124888 through 124924, with the next entry at 124926.
 */
internal val Res.string.tip_long_touch_repeat: StringResource by lazy { StringResource("string:tip_long_touch_repeat", "tip_long_touch_repeat", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124888, 37))) }
internal val Res.string.tip_long_touch_search_continuation: StringResource by lazy { StringResource("string:tip_long_touch_search_continuation", "tip_long_touch_search_continuation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124926, 70))) }
internal val Res.string.tip_long_touch_share_settings: StringResource by lazy { StringResource("string:tip_long_touch_share_settings", "tip_long_touch_share_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 124997, 57))) }
/**
 * 125055 + 51 = 125106; the next entry begins at 125107.
 */
internal val Res.string.tip_long_touch_show_history: StringResource by lazy { StringResource("string:tip_long_touch_show_history", "tip_long_touch_show_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125055, 51))) }
internal val Res.string.tip_long_touch_tts_options: StringResource by lazy { StringResource("string:tip_long_touch_tts_options", "tip_long_touch_tts_options", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125107, 50))) }
/**
 * Size 114: bytes 125158 through 125271, with the next offset at 125273.
 */
internal val Res.string.tip_navigation_history_strong_cross_references: StringResource by lazy { StringResource("string:tip_navigation_history_strong_cross_references", "tip_navigation_history_strong_cross_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125158, 114))) }
internal val Res.string.tip_toggle_basic_html_formatting: StringResource by lazy { StringResource("string:tip_toggle_basic_html_formatting", "tip_toggle_basic_html_formatting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125273, 80))) }
internal val Res.string.tip_toggle_preferred_module: StringResource by lazy { StringResource("string:tip_toggle_preferred_module", "tip_toggle_preferred_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125354, 67))) }
/**
 * 125422 + 67 = 125489; the title_ group begins at 125490 because "tit" sorts after "tip".
 */
internal val Res.string.tip_window_type_and_control: StringResource by lazy { StringResource("string:tip_window_type_and_control", "tip_window_type_and_control", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125422, 67))) }
internal val Res.string.title_all_favorites: StringResource by lazy { StringResource("string:title_all_favorites", "title_all_favorites", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125490, 47))) }
internal val Res.string.title_book_set_selection: StringResource by lazy { StringResource("string:title_book_set_selection", "title_book_set_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125538, 56))) }
/**
 * 125595 + 42 = 125637; the final entry starts at 125638.
 */
internal val Res.string.title_copy_profile: StringResource by lazy { StringResource("string:title_copy_profile", "title_copy_profile", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125595, 42))) }
/**
 * The last and highest range in this file: 125638 + 35 = 125673, so bytes 125638 through 125672
 * are the final ones this file refers to.
 */
internal val Res.string.title_countdown: StringResource by lazy { StringResource("string:title_countdown", "title_countdown", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125638, 35))) }

/**
 * Marking the function itself with InternalResourceApi means a caller must also opt in to that API
 * before calling it.
 */
@InternalResourceApi
internal fun _collectCommonMainString18Resources(map: MutableMap<String, StringResource>) {
  // Reading each property here runs its lazy initializer, so one call builds all one hundred
  // handles at once. put replaces any value already stored under the same key; the returned old
  // value is discarded. The function only adds to the map and never reads or clears it, so the map
  // may be empty or already hold other keys.
  map.put("settings_pointer_cross_refs_modules_keywords", Res.string.settings_pointer_cross_refs_modules_keywords)
  // Each key passed to put is identical to the second constructor argument of the property it
  // stores. A lookup by bare key therefore returns the handle whose own key matches.
  map.put("settings_pointer_cross_refs_modules_title", Res.string.settings_pointer_cross_refs_modules_title)
  map.put("settings_pointer_dictionary_toolbar_buttons_hint", Res.string.settings_pointer_dictionary_toolbar_buttons_hint)
  map.put("settings_pointer_dictionary_toolbar_buttons_keywords", Res.string.settings_pointer_dictionary_toolbar_buttons_keywords)
  map.put("settings_pointer_dictionary_toolbar_buttons_title", Res.string.settings_pointer_dictionary_toolbar_buttons_title)
  map.put("settings_pointer_strong_settings_hint", Res.string.settings_pointer_strong_settings_hint)
  map.put("settings_pointer_strong_settings_keywords", Res.string.settings_pointer_strong_settings_keywords)
  map.put("settings_pointer_strong_settings_title", Res.string.settings_pointer_strong_settings_title)
  map.put("settings_pointer_style_selection_hint", Res.string.settings_pointer_style_selection_hint)
  map.put("settings_pointer_style_selection_keywords", Res.string.settings_pointer_style_selection_keywords)
  map.put("settings_pointer_style_selection_title", Res.string.settings_pointer_style_selection_title)
  map.put("settings_pointer_toolbar_buttons_hint", Res.string.settings_pointer_toolbar_buttons_hint)
  map.put("settings_pointer_toolbar_buttons_keywords", Res.string.settings_pointer_toolbar_buttons_keywords)
  map.put("settings_pointer_toolbar_buttons_title", Res.string.settings_pointer_toolbar_buttons_title)
  map.put("settings_radio_particular_language", Res.string.settings_radio_particular_language)
  // Because the lazy property always returns the same instance, the value stored here is the very
  // object Res.string.settings_radio_system_language yields elsewhere.
  map.put("settings_radio_system_language", Res.string.settings_radio_system_language)
  map.put("settings_radio_system_language_ancillary", Res.string.settings_radio_system_language_ancillary)
  map.put("settings_search_no_results", Res.string.settings_search_no_results)
  map.put("settings_select_interface_language", Res.string.settings_select_interface_language)
  map.put("settings_switcher_cancel_action", Res.string.settings_switcher_cancel_action)
  map.put("settings_system_language_labeled", Res.string.settings_system_language_labeled)
  map.put("settings_touch_screen_heading", Res.string.settings_touch_screen_heading)
  map.put("settings_word_actions_open_windows_note", Res.string.settings_word_actions_open_windows_note)
  map.put("share_copied_to_clipboard_also", Res.string.share_copied_to_clipboard_also)
  map.put("share_copied_to_clipboard_instead", Res.string.share_copied_to_clipboard_instead)
  map.put("share_verses_subject", Res.string.share_verses_subject)
  map.put("show_buttons_background", Res.string.show_buttons_background)
  map.put("show_window_resize_grips_details", Res.string.show_window_resize_grips_details)
  map.put("show_window_resize_grips_title", Res.string.show_window_resize_grips_title)
  map.put("startup_recovery_dialog_cancel", Res.string.startup_recovery_dialog_cancel)
  map.put("startup_recovery_dialog_clear_cache", Res.string.startup_recovery_dialog_clear_cache)
  map.put("startup_recovery_dialog_message", Res.string.startup_recovery_dialog_message)
  map.put("startup_recovery_dialog_reset", Res.string.startup_recovery_dialog_reset)
  map.put("startup_recovery_dialog_reset_windows", Res.string.startup_recovery_dialog_reset_windows)
  map.put("startup_recovery_dialog_title", Res.string.startup_recovery_dialog_title)
  // Map values and direct property reads are the same instances, so an identity comparison between
  // a value taken from the map and Res.string.strong_number_replacement_lexicon_cd holds.
  map.put("strong_number_replacement_lexicon_cd", Res.string.strong_number_replacement_lexicon_cd)
  map.put("strong_number_replacement_lexicon_from", Res.string.strong_number_replacement_lexicon_from)
  map.put("strong_number_showing_title", Res.string.strong_number_showing_title)
  map.put("strong_number_usage_content_options_button", Res.string.strong_number_usage_content_options_button)
  map.put("strong_number_usage_empty", Res.string.strong_number_usage_empty)
  map.put("strong_number_usage_option_edit_mode", Res.string.strong_number_usage_option_edit_mode)
  map.put("strong_number_usage_option_word_occurrence_defined_strongs", Res.string.strong_number_usage_option_word_occurrence_defined_strongs)
  map.put("strong_number_usage_option_word_occurrence_visible_modules", Res.string.strong_number_usage_option_word_occurrence_visible_modules)
  map.put("strong_number_usage_options_cd", Res.string.strong_number_usage_options_cd)
  map.put("strong_number_usage_summary_cd", Res.string.strong_number_usage_summary_cd)
  map.put("strong_number_usage_title", Res.string.strong_number_usage_title)
  map.put("strong_usage_default_title", Res.string.strong_usage_default_title)
  map.put("strong_usage_title", Res.string.strong_usage_title)
  map.put("subheadings_browser_collapse_all_cd", Res.string.subheadings_browser_collapse_all_cd)
  map.put("subheadings_browser_empty", Res.string.subheadings_browser_empty)
  map.put("subheadings_browser_expand_all_cd", Res.string.subheadings_browser_expand_all_cd)
  map.put("subheadings_browser_filter_empty", Res.string.subheadings_browser_filter_empty)
  map.put("subheadings_browser_progress", Res.string.subheadings_browser_progress)
  map.put("subheadings_browser_title", Res.string.subheadings_browser_title)
  map.put("subheadings_current_heading_empty", Res.string.subheadings_current_heading_empty)
  map.put("subheadings_settings_cd", Res.string.subheadings_settings_cd)
  map.put("suggesting_verse_selection_details", Res.string.suggesting_verse_selection_details)
  map.put("suggesting_verse_selection_title", Res.string.suggesting_verse_selection_title)
  map.put("system_exit_confirm_message", Res.string.system_exit_confirm_message)
  map.put("system_exit_confirm_no", Res.string.system_exit_confirm_no)
  map.put("system_exit_confirm_yes", Res.string.system_exit_confirm_yes)
  // Calling this function a second time on the same map rewrites each key with the identical
  // instance, leaving the map's contents unchanged.
  map.put("task_most", Res.string.task_most)
  map.put("text_edit_redo_cd", Res.string.text_edit_redo_cd)
  map.put("text_edit_undo_cd", Res.string.text_edit_undo_cd)
  map.put("tip_bible_module_selection", Res.string.tip_bible_module_selection)
  map.put("tip_commentaries_sync_button", Res.string.tip_commentaries_sync_button)
  map.put("tip_commentary_module_selection", Res.string.tip_commentary_module_selection)
  map.put("tip_current_notes_name_and_operations", Res.string.tip_current_notes_name_and_operations)
  map.put("tip_dictionary_module_selection", Res.string.tip_dictionary_module_selection)
  map.put("tip_go_to_random_verse", Res.string.tip_go_to_random_verse)
  map.put("tip_long_touch_action", Res.string.tip_long_touch_action)
  map.put("tip_long_touch_book_introduction", Res.string.tip_long_touch_book_introduction)
  map.put("tip_long_touch_clear_emphasis", Res.string.tip_long_touch_clear_emphasis)
  map.put("tip_long_touch_configure_random_verse", Res.string.tip_long_touch_configure_random_verse)
  map.put("tip_long_touch_configure_selection_list", Res.string.tip_long_touch_configure_selection_list)
  map.put("tip_long_touch_device_settings", Res.string.tip_long_touch_device_settings)
  map.put("tip_long_touch_edit_appearance_style", Res.string.tip_long_touch_edit_appearance_style)
  map.put("tip_long_touch_expand_window", Res.string.tip_long_touch_expand_window)
  map.put("tip_long_touch_follow_system_off", Res.string.tip_long_touch_follow_system_off)
  map.put("tip_long_touch_follow_system_on", Res.string.tip_long_touch_follow_system_on)
  map.put("tip_long_touch_open_favorites", Res.string.tip_long_touch_open_favorites)
  map.put("tip_long_touch_playback_options", Res.string.tip_long_touch_playback_options)
  map.put("tip_long_touch_random_verse_options", Res.string.tip_long_touch_random_verse_options)
  map.put("tip_long_touch_rearrange_buttons", Res.string.tip_long_touch_rearrange_buttons)
  map.put("tip_long_touch_references_here_off", Res.string.tip_long_touch_references_here_off)
  map.put("tip_long_touch_references_here_on", Res.string.tip_long_touch_references_here_on)
  map.put("tip_long_touch_remarks_for_book", Res.string.tip_long_touch_remarks_for_book)
  map.put("tip_long_touch_repeat", Res.string.tip_long_touch_repeat)
  map.put("tip_long_touch_search_continuation", Res.string.tip_long_touch_search_continuation)
  map.put("tip_long_touch_share_settings", Res.string.tip_long_touch_share_settings)
  map.put("tip_long_touch_show_history", Res.string.tip_long_touch_show_history)
  map.put("tip_long_touch_tts_options", Res.string.tip_long_touch_tts_options)
  map.put("tip_navigation_history_strong_cross_references", Res.string.tip_navigation_history_strong_cross_references)
  map.put("tip_toggle_basic_html_formatting", Res.string.tip_toggle_basic_html_formatting)
  map.put("tip_toggle_preferred_module", Res.string.tip_toggle_preferred_module)
  map.put("tip_window_type_and_control", Res.string.tip_window_type_and_control)
  map.put("title_all_favorites", Res.string.title_all_favorites)
  map.put("title_book_set_selection", Res.string.title_book_set_selection)
  map.put("title_copy_profile", Res.string.title_copy_profile)
  // The function returns Unit, and the map is its only output. Entries are added in ascending key
  // order, but the order the caller sees depends on the map implementation passed in. The function
  // adds no synchronization of its own, so concurrent calls on one map rely on that map's own
  // thread safety.
  map.put("title_countdown", Res.string.title_countdown)
}
