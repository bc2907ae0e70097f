/*
 * Defines text handles for a block of keys and a collector that registers them all by name. Each
 * property builds, on first access, a StringResource whose id puts a "string:" prefix on the key.
 * Its single ResourceItem carries an empty qualifier set, the MD prefix plus a relative path, a
 * byte offset and a byte length. Entries lie back to back, so each offset equals the previous
 * offset plus its length plus one. The collector reads every property, so calling it forces all
 * lazy initializers here to run.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Private to this file, so another file in the package can declare the same name without a clash.
 * The string templates below put it in front of each relative path, which gives one full path
 * shared by every entry.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * First entry: offset 0, length 48, so its bytes run from 0 to 47 and the next entry starts at 49
 * (0 + 48 + 1). The lazy delegate builds the object on the first read and returns that same
 * instance afterwards. The empty qualifier set, as the only item in the set, makes this the single
 * unqualified variant of the key.
 */
internal val Res.string.actable_notification_dismiss: StringResource by lazy { StringResource("string:actable_notification_dismiss", "actable_notification_dismiss", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 48))) }
/**
 * The nine window-activation entries share a length of 70 and so step by 71: 49, 120, 191 and
 * onward. Each offset is the previous offset plus 70 plus 1.
 */
internal val Res.string.action_activate_bible_window_1: StringResource by lazy { StringResource("string:action_activate_bible_window_1", "action_activate_bible_window_1", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 49, 70))) }
internal val Res.string.action_activate_bible_window_2: StringResource by lazy { StringResource("string:action_activate_bible_window_2", "action_activate_bible_window_2", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 120, 70))) }
internal val Res.string.action_activate_bible_window_3: StringResource by lazy { StringResource("string:action_activate_bible_window_3", "action_activate_bible_window_3", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 191, 70))) }
internal val Res.string.action_activate_bible_window_4: StringResource by lazy { StringResource("string:action_activate_bible_window_4", "action_activate_bible_window_4", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 262, 70))) }
/**
 * Fifth of the run: 262 + 70 + 1 = 333.
 */
internal val Res.string.action_activate_bible_window_5: StringResource by lazy { StringResource("string:action_activate_bible_window_5", "action_activate_bible_window_5", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 333, 70))) }
/**
 * Sixth of the run: 333 + 70 + 1 = 404. The step stays at 71 only while the lengths stay equal.
 */
internal val Res.string.action_activate_bible_window_6: StringResource by lazy { StringResource("string:action_activate_bible_window_6", "action_activate_bible_window_6", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 404, 70))) }
internal val Res.string.action_activate_bible_window_7: StringResource by lazy { StringResource("string:action_activate_bible_window_7", "action_activate_bible_window_7", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 475, 70))) }
internal val Res.string.action_activate_bible_window_8: StringResource by lazy { StringResource("string:action_activate_bible_window_8", "action_activate_bible_window_8", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 546, 70))) }
/**
 * Last of the run at 617, and 617 + 70 + 1 = 688 is where the following entry begins.
 */
internal val Res.string.action_activate_bible_window_9: StringResource by lazy { StringResource("string:action_activate_bible_window_9", "action_activate_bible_window_9", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 617, 70))) }
/**
 * Only 22 bytes long, and 688 + 22 + 1 = 711 gives the next offset. Lengthening any entry would
 * therefore shift every later offset, so these numbers have to change together with the .cvr
 * file's contents.
 */
internal val Res.string.action_add: StringResource by lazy { StringResource("string:action_add", "action_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 688, 22))) }
internal val Res.string.action_back: StringResource by lazy { StringResource("string:action_back", "action_back", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 711, 27))) }
/**
 * At 111 bytes this is the longest range here, running from 739 to 849, so the next entry starts
 * at 851. The offset and length must match the bytes actually stored in the file, because the text
 * is taken from exactly that range.
 */
internal val Res.string.action_beginning_of_chapter_or_previous_chapter: StringResource by lazy { StringResource("string:action_beginning_of_chapter_or_previous_chapter", "action_beginning_of_chapter_or_previous_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 739, 111))) }
internal val Res.string.action_bible_position_keyboard_entry: StringResource by lazy { StringResource("string:action_bible_position_keyboard_entry", "action_bible_position_keyboard_entry", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 851, 84))) }
/**
 * 936 + 97 + 1 = 1034, the offset of the entry that follows.
 */
internal val Res.string.action_bible_window_control_button_action: StringResource by lazy { StringResource("string:action_bible_window_control_button_action", "action_bible_window_control_button_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 936, 97))) }
internal val Res.string.action_cancel: StringResource by lazy { StringResource("string:action_cancel", "action_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1034, 29))) }
/**
 * This key differs from the one above only by a suffix. It still gets its own range, 1064 with 55
 * bytes, its own property and its own map line.
 */
internal val Res.string.action_cancel_countdown: StringResource by lazy { StringResource("string:action_cancel_countdown", "action_cancel_countdown", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1064, 55))) }
internal val Res.string.action_clear_cache: StringResource by lazy { StringResource("string:action_clear_cache", "action_clear_cache", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1120, 42))) }
internal val Res.string.action_close: StringResource by lazy { StringResource("string:action_close", "action_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1163, 28))) }
/**
 * 1192 + 57 + 1 = 1250. The next two entries are both 70 bytes long, at 1250 and 1321.
 */
internal val Res.string.action_close_bible_window: StringResource by lazy { StringResource("string:action_close_bible_window", "action_close_bible_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1192, 57))) }
internal val Res.string.action_close_commentary_window: StringResource by lazy { StringResource("string:action_close_commentary_window", "action_close_commentary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1250, 70))) }
/**
 * 1321 + 70 + 1 = 1392, which is where the notes-window entry begins.
 */
internal val Res.string.action_close_dictionary_window: StringResource by lazy { StringResource("string:action_close_dictionary_window", "action_close_dictionary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1321, 70))) }
internal val Res.string.action_close_notes_window: StringResource by lazy { StringResource("string:action_close_notes_window", "action_close_notes_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1392, 57))) }
/**
 * 1450 + 43 + 1 = 1494, the start of the next range.
 */
internal val Res.string.action_close_window: StringResource by lazy { StringResource("string:action_close_window", "action_close_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1450, 43))) }
internal val Res.string.action_cognate: StringResource by lazy { StringResource("string:action_cognate", "action_cognate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1494, 34))) }
/**
 * 1529 + 57 + 1 = 1587. The cancel and continue countdown entries sit apart, at 1064 and 1529,
 * because other keys sort between them.
 */
internal val Res.string.action_continue_countdown: StringResource by lazy { StringResource("string:action_continue_countdown", "action_continue_countdown", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1529, 57))) }
internal val Res.string.action_create: StringResource by lazy { StringResource("string:action_create", "action_create", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1587, 29))) }
/**
 * Keys appear here in alphabetical order and their offsets rise in that same order, for example
 * 1617, then 1647, then 1689 for the three delete entries.
 */
internal val Res.string.action_delete: StringResource by lazy { StringResource("string:action_delete", "action_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1617, 29))) }
internal val Res.string.action_delete_all: StringResource by lazy { StringResource("string:action_delete_all", "action_delete_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1647, 41))) }
/**
 * 1689 + 69 + 1 = 1759. The entry ends at byte 1757, and byte 1758 is the one-byte gap.
 */
internal val Res.string.action_delete_only_unmodified: StringResource by lazy { StringResource("string:action_delete_only_unmodified", "action_delete_only_unmodified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1689, 69))) }
internal val Res.string.action_dismiss: StringResource by lazy { StringResource("string:action_dismiss", "action_dismiss", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1759, 34))) }
/**
 * 1794 + 27 + 1 = 1822 for the next start.
 */
internal val Res.string.action_find: StringResource by lazy { StringResource("string:action_find", "action_find", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1794, 27))) }
internal val Res.string.action_fix_all: StringResource by lazy { StringResource("string:action_fix_all", "action_fix_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1822, 34))) }
/**
 * 1857 + 62 + 1 = 1920, so the references entry below starts where this range ends plus one byte.
 */
internal val Res.string.action_fix_only_unmodified: StringResource by lazy { StringResource("string:action_fix_only_unmodified", "action_fix_only_unmodified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1857, 62))) }
internal val Res.string.action_fix_references: StringResource by lazy { StringResource("string:action_fix_references", "action_fix_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1920, 49))) }
/**
 * 1970 + 77 + 1 = 2048, the start of the import entry.
 */
internal val Res.string.action_group_favorites_by_modules: StringResource by lazy { StringResource("string:action_group_favorites_by_modules", "action_group_favorites_by_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1970, 77))) }
/**
 * 2048 + 78 + 1 = 2127.
 */
internal val Res.string.action_import_from_another_profile: StringResource by lazy { StringResource("string:action_import_from_another_profile", "action_import_from_another_profile", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2048, 78))) }
internal val Res.string.action_keep: StringResource by lazy { StringResource("string:action_keep", "action_keep", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2127, 27))) }
internal val Res.string.action_navigate_backward: StringResource by lazy { StringResource("string:action_navigate_backward", "action_navigate_backward", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2155, 56))) }
/**
 * 2212 + 55 + 1 = 2268. The backward and forward entries differ in length by one byte (56 and 55),
 * so their spacing is not uniform.
 */
internal val Res.string.action_navigate_forward: StringResource by lazy { StringResource("string:action_navigate_forward", "action_navigate_forward", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2212, 55))) }
internal val Res.string.action_next_book: StringResource by lazy { StringResource("string:action_next_book", "action_next_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2268, 36))) }
/**
 * 2305 + 43 + 1 = 2349. The four "next" entries use lengths 36, 43, 36 and 41.
 */
internal val Res.string.action_next_chapter: StringResource by lazy { StringResource("string:action_next_chapter", "action_next_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2305, 43))) }
internal val Res.string.action_next_page: StringResource by lazy { StringResource("string:action_next_page", "action_next_page", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2349, 36))) }
/**
 * 2386 + 41 + 1 = 2428, the start of the none entry.
 */
internal val Res.string.action_next_verse: StringResource by lazy { StringResource("string:action_next_verse", "action_next_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2386, 41))) }
internal val Res.string.action_none: StringResource by lazy { StringResource("string:action_none", "action_none", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2428, 27))) }
/**
 * The shortest range in this file: 21 bytes from 2456 to 2476, with the next entry at 2478.
 */
internal val Res.string.action_ok: StringResource by lazy { StringResource("string:action_ok", "action_ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2456, 21))) }
internal val Res.string.action_open_bible_window: StringResource by lazy { StringResource("string:action_open_bible_window", "action_open_bible_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2478, 56))) }
/**
 * 2535 + 69 + 1 = 2605. This key extends the one above by a suffix but owns a separate range.
 */
internal val Res.string.action_open_bible_window_menu: StringResource by lazy { StringResource("string:action_open_bible_window_menu", "action_open_bible_window_menu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2535, 69))) }
internal val Res.string.action_open_commentary_window: StringResource by lazy { StringResource("string:action_open_commentary_window", "action_open_commentary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2605, 69))) }
internal val Res.string.action_open_dictionary_window: StringResource by lazy { StringResource("string:action_open_dictionary_window", "action_open_dictionary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2675, 69))) }
/**
 * 2745 + 49 + 1 = 2795, the start of the notes-window entry.
 */
internal val Res.string.action_open_main_menu: StringResource by lazy { StringResource("string:action_open_main_menu", "action_open_main_menu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2745, 49))) }
internal val Res.string.action_open_notes_window: StringResource by lazy { StringResource("string:action_open_notes_window", "action_open_notes_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2795, 56))) }
/**
 * 2852 + 57 + 1 = 2910. The scale and theme submenu entries share length 57, while the screen one
 * is 62.
 */
internal val Res.string.action_open_scale_submenu: StringResource by lazy { StringResource("string:action_open_scale_submenu", "action_open_scale_submenu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2852, 57))) }
internal val Res.string.action_open_screen_submenu: StringResource by lazy { StringResource("string:action_open_screen_submenu", "action_open_screen_submenu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2910, 62))) }
/**
 * 2973 + 57 + 1 = 3031.
 */
internal val Res.string.action_open_search_window: StringResource by lazy { StringResource("string:action_open_search_window", "action_open_search_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2973, 57))) }
internal val Res.string.action_open_settings: StringResource by lazy { StringResource("string:action_open_settings", "action_open_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3031, 48))) }
internal val Res.string.action_open_theme_submenu: StringResource by lazy { StringResource("string:action_open_theme_submenu", "action_open_theme_submenu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3080, 57))) }
/**
 * 3138 + 48 + 1 = 3187. The four "previous" entries mirror the "next" ones by key but have their
 * own lengths.
 */
internal val Res.string.action_previous_book: StringResource by lazy { StringResource("string:action_previous_book", "action_previous_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3138, 48))) }
internal val Res.string.action_previous_chapter: StringResource by lazy { StringResource("string:action_previous_chapter", "action_previous_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3187, 55))) }
/**
 * 3243 + 48 + 1 = 3292.
 */
internal val Res.string.action_previous_page: StringResource by lazy { StringResource("string:action_previous_page", "action_previous_page", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3243, 48))) }
internal val Res.string.action_previous_verse: StringResource by lazy { StringResource("string:action_previous_verse", "action_previous_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3292, 49))) }
/**
 * 3342 + 29 + 1 = 3372.
 */
internal val Res.string.action_remove: StringResource by lazy { StringResource("string:action_remove", "action_remove", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3342, 29))) }
internal val Res.string.action_replace: StringResource by lazy { StringResource("string:action_replace", "action_replace", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3372, 34))) }
/**
 * 3407 + 28 + 1 = 3436, the start of the shortcuts entry that extends this key.
 */
internal val Res.string.action_reset: StringResource by lazy { StringResource("string:action_reset", "action_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3407, 28))) }
internal val Res.string.action_reset_shortcuts: StringResource by lazy { StringResource("string:action_reset_shortcuts", "action_reset_shortcuts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3436, 50))) }
/**
 * 3487 + 42 + 1 = 3530.
 */
internal val Res.string.action_restart_app: StringResource by lazy { StringResource("string:action_restart_app", "action_restart_app", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3487, 42))) }
internal val Res.string.action_save: StringResource by lazy { StringResource("string:action_save", "action_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3530, 27))) }
/**
 * 3558 + 28 + 1 = 3587.
 */
internal val Res.string.action_share: StringResource by lazy { StringResource("string:action_share", "action_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3558, 28))) }
internal val Res.string.action_show_template: StringResource by lazy { StringResource("string:action_show_template", "action_show_template", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3587, 48))) }
/**
 * 3636 + 98 + 1 = 3735. The toggles that follow have lengths 106, 91 and 99, so each offset can
 * only be found by adding the previous length, not from a fixed step.
 */
internal val Res.string.action_toggle_open_commentaries_in_balloon: StringResource by lazy { StringResource("string:action_toggle_open_commentaries_in_balloon", "action_toggle_open_commentaries_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3636, 98))) }
internal val Res.string.action_toggle_open_dictionary_topic_in_balloon: StringResource by lazy { StringResource("string:action_toggle_open_dictionary_topic_in_balloon", "action_toggle_open_dictionary_topic_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3735, 106))) }
/**
 * 3842 + 91 + 1 = 3934.
 */
internal val Res.string.action_toggle_open_footnotes_in_balloon: StringResource by lazy { StringResource("string:action_toggle_open_footnotes_in_balloon", "action_toggle_open_footnotes_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3842, 91))) }
/**
 * 3934 + 99 + 1 = 4034.
 */
internal val Res.string.action_toggle_open_lexicon_topic_in_balloon: StringResource by lazy { StringResource("string:action_toggle_open_lexicon_topic_in_balloon", "action_toggle_open_lexicon_topic_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3934, 99))) }
internal val Res.string.action_toggle_synchronize_windows: StringResource by lazy { StringResource("string:action_toggle_synchronize_windows", "action_toggle_synchronize_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4034, 77))) }
/**
 * Another 22-byte entry: 4112 + 22 + 1 = 4135.
 */
internal val Res.string.action_tts: StringResource by lazy { StringResource("string:action_tts", "action_tts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4112, 22))) }
internal val Res.string.action_use_as_template: StringResource by lazy { StringResource("string:action_use_as_template", "action_use_as_template", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4135, 50))) }
/**
 * This key and annotations_collection_name further down differ by one letter but are separate
 * resources with separate ranges, 4186 and 5169. Renaming either one means changing both its
 * property and its map line.
 */
internal val Res.string.annotation_collection_name: StringResource by lazy { StringResource("string:annotation_collection_name", "annotation_collection_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4186, 54))) }
internal val Res.string.annotations_add_category: StringResource by lazy { StringResource("string:annotations_add_category", "annotations_add_category", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4241, 48))) }
/**
 * 4290 + 47 + 1 = 4338.
 */
internal val Res.string.annotations_add_section: StringResource by lazy { StringResource("string:annotations_add_section", "annotations_add_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4290, 47))) }
/**
 * 4338 + 36 + 1 = 4375.
 */
internal val Res.string.annotations_category_all: StringResource by lazy { StringResource("string:annotations_category_all", "annotations_category_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4338, 36))) }
internal val Res.string.annotations_category_background: StringResource by lazy { StringResource("string:annotations_category_background", "annotations_category_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4375, 55))) }
internal val Res.string.annotations_category_color: StringResource by lazy { StringResource("string:annotations_category_color", "annotations_category_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4431, 42))) }
/**
 * 4474 + 50 + 1 = 4525. The day and night color entries are adjacent, with lengths 50 and 56.
 */
internal val Res.string.annotations_category_color_day: StringResource by lazy { StringResource("string:annotations_category_color_day", "annotations_category_color_day", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4474, 50))) }
internal val Res.string.annotations_category_color_night: StringResource by lazy { StringResource("string:annotations_category_color_night", "annotations_category_color_night", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4525, 56))) }
/**
 * 4582 + 78 + 1 = 4661.
 */
internal val Res.string.annotations_category_color_usage_count: StringResource by lazy { StringResource("string:annotations_category_color_usage_count", "annotations_category_color_usage_count", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4582, 78))) }
internal val Res.string.annotations_category_editor_title: StringResource by lazy { StringResource("string:annotations_category_editor_title", "annotations_category_editor_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4661, 49))) }
/**
 * 4711 + 46 + 1 = 4758.
 */
internal val Res.string.annotations_category_filter_cd: StringResource by lazy { StringResource("string:annotations_category_filter_cd", "annotations_category_filter_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4711, 46))) }
internal val Res.string.annotations_category_name_placeholder: StringResource by lazy { StringResource("string:annotations_category_name_placeholder", "annotations_category_name_placeholder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4758, 53))) }
/**
 * 4812 + 70 + 1 = 4883.
 */
internal val Res.string.annotations_category_preceding_default: StringResource by lazy { StringResource("string:annotations_category_preceding_default", "annotations_category_preceding_default", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4812, 70))) }
internal val Res.string.annotations_category_quick_add: StringResource by lazy { StringResource("string:annotations_category_quick_add", "annotations_category_quick_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4883, 50))) }
/**
 * 4934 + 45 + 1 = 4980, the start of the create entry's suffixed sibling.
 */
internal val Res.string.annotations_collection_create: StringResource by lazy { StringResource("string:annotations_collection_create", "annotations_collection_create", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4934, 45))) }
internal val Res.string.annotations_collection_create_cd: StringResource by lazy { StringResource("string:annotations_collection_create_cd", "annotations_collection_create_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 4980, 48))) }
internal val Res.string.annotations_collection_create_title: StringResource by lazy { StringResource("string:annotations_collection_create_title", "annotations_collection_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5029, 51))) }
/**
 * 5081 + 87 + 1 = 5169.
 */
internal val Res.string.annotations_collection_file_details: StringResource by lazy { StringResource("string:annotations_collection_file_details", "annotations_collection_file_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5081, 87))) }
internal val Res.string.annotations_collection_name: StringResource by lazy { StringResource("string:annotations_collection_name", "annotations_collection_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5169, 43))) }
/**
 * 5213 + 45 + 1 = 5259.
 */
internal val Res.string.annotations_collection_rename: StringResource by lazy { StringResource("string:annotations_collection_rename", "annotations_collection_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5213, 45))) }
internal val Res.string.annotations_collection_rename_title: StringResource by lazy { StringResource("string:annotations_collection_rename_title", "annotations_collection_rename_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5259, 51))) }
internal val Res.string.annotations_collection_share: StringResource by lazy { StringResource("string:annotations_collection_share", "annotations_collection_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5311, 44))) }
/**
 * 5356 + 77 + 1 = 5434.
 */
internal val Res.string.annotations_collection_share_body: StringResource by lazy { StringResource("string:annotations_collection_share_body", "annotations_collection_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5356, 77))) }
/**
 * Last range in this file, from 5434 through 5513. It lies well below the plural entries' 152923,
 * so the two files' ranges in the shared path do not overlap.
 */
internal val Res.string.annotations_collection_share_subject: StringResource by lazy { StringResource("string:annotations_collection_share_subject", "annotations_collection_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5434, 80))) }

/**
 * Carries the library's opt-in marker, so callers must opt in themselves to use it. It returns
 * nothing and only adds to the map the caller supplies.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Reading each property as the value argument runs its lazy initializer, so after this call
  // every handle in the file exists. A put replaces any value already stored under the same key,
  // so repeated calls leave one entry per key holding the same instances.
  map.put("actable_notification_dismiss", Res.string.actable_notification_dismiss)
  map.put("action_activate_bible_window_1", Res.string.action_activate_bible_window_1)
  map.put("action_activate_bible_window_2", Res.string.action_activate_bible_window_2)
  map.put("action_activate_bible_window_3", Res.string.action_activate_bible_window_3)
  map.put("action_activate_bible_window_4", Res.string.action_activate_bible_window_4)
  map.put("action_activate_bible_window_5", Res.string.action_activate_bible_window_5)
  // The map holds the lazily built object itself, so lookups through the map and direct property
  // reads return the same instance.
  map.put("action_activate_bible_window_6", Res.string.action_activate_bible_window_6)
  map.put("action_activate_bible_window_7", Res.string.action_activate_bible_window_7)
  map.put("action_activate_bible_window_8", Res.string.action_activate_bible_window_8)
  map.put("action_activate_bible_window_9", Res.string.action_activate_bible_window_9)
  map.put("action_add", Res.string.action_add)
  map.put("action_back", Res.string.action_back)
  // The map key is the bare name, without the "string:" prefix that the resource's id carries. It
  // has to equal the key passed as the resource's second constructor argument.
  map.put("action_beginning_of_chapter_or_previous_chapter", Res.string.action_beginning_of_chapter_or_previous_chapter)
  map.put("action_bible_position_keyboard_entry", Res.string.action_bible_position_keyboard_entry)
  map.put("action_bible_window_control_button_action", Res.string.action_bible_window_control_button_action)
  map.put("action_cancel", Res.string.action_cancel)
  map.put("action_cancel_countdown", Res.string.action_cancel_countdown)
  map.put("action_clear_cache", Res.string.action_clear_cache)
  map.put("action_close", Res.string.action_close)
  map.put("action_close_bible_window", Res.string.action_close_bible_window)
  map.put("action_close_commentary_window", Res.string.action_close_commentary_window)
  map.put("action_close_dictionary_window", Res.string.action_close_dictionary_window)
  map.put("action_close_notes_window", Res.string.action_close_notes_window)
  map.put("action_close_window", Res.string.action_close_window)
  // Lookups by name through the filled map only find keys put here. A property declared above
  // without a matching line is reachable only by direct reference.
  map.put("action_cognate", Res.string.action_cognate)
  map.put("action_continue_countdown", Res.string.action_continue_countdown)
  map.put("action_create", Res.string.action_create)
  map.put("action_delete", Res.string.action_delete)
  map.put("action_delete_all", Res.string.action_delete_all)
  map.put("action_delete_only_unmodified", Res.string.action_delete_only_unmodified)
  map.put("action_dismiss", Res.string.action_dismiss)
  map.put("action_find", Res.string.action_find)
  map.put("action_fix_all", Res.string.action_fix_all)
  map.put("action_fix_only_unmodified", Res.string.action_fix_only_unmodified)
  map.put("action_fix_references", Res.string.action_fix_references)
  map.put("action_group_favorites_by_modules", Res.string.action_group_favorites_by_modules)
  // The caller's map type is MutableMap, so this function works with whatever map implementation
  // and initial contents the caller passes in.
  map.put("action_import_from_another_profile", Res.string.action_import_from_another_profile)
  map.put("action_keep", Res.string.action_keep)
  map.put("action_navigate_backward", Res.string.action_navigate_backward)
  map.put("action_navigate_forward", Res.string.action_navigate_forward)
  map.put("action_next_book", Res.string.action_next_book)
  map.put("action_next_chapter", Res.string.action_next_chapter)
  map.put("action_next_page", Res.string.action_next_page)
  map.put("action_next_verse", Res.string.action_next_verse)
  map.put("action_none", Res.string.action_none)
  map.put("action_ok", Res.string.action_ok)
  // The lines follow the same alphabetical order as the declarations. Order does not affect lookup
  // by key, but keeping it makes a missing or extra line easy to spot.
  map.put("action_open_bible_window", Res.string.action_open_bible_window)
  map.put("action_open_bible_window_menu", Res.string.action_open_bible_window_menu)
  map.put("action_open_commentary_window", Res.string.action_open_commentary_window)
  map.put("action_open_dictionary_window", Res.string.action_open_dictionary_window)
  map.put("action_open_main_menu", Res.string.action_open_main_menu)
  map.put("action_open_notes_window", Res.string.action_open_notes_window)
  map.put("action_open_scale_submenu", Res.string.action_open_scale_submenu)
  map.put("action_open_screen_submenu", Res.string.action_open_screen_submenu)
  map.put("action_open_search_window", Res.string.action_open_search_window)
  map.put("action_open_settings", Res.string.action_open_settings)
  map.put("action_open_theme_submenu", Res.string.action_open_theme_submenu)
  map.put("action_previous_book", Res.string.action_previous_book)
  map.put("action_previous_chapter", Res.string.action_previous_chapter)
  map.put("action_previous_page", Res.string.action_previous_page)
  map.put("action_previous_verse", Res.string.action_previous_verse)
  map.put("action_remove", Res.string.action_remove)
  map.put("action_replace", Res.string.action_replace)
  map.put("action_reset", Res.string.action_reset)
  map.put("action_reset_shortcuts", Res.string.action_reset_shortcuts)
  map.put("action_restart_app", Res.string.action_restart_app)
  // A typo in a key literal here does not fail to compile, because the key is a plain string. Only
  // the property reference on the right is checked.
  map.put("action_save", Res.string.action_save)
  map.put("action_share", Res.string.action_share)
  map.put("action_show_template", Res.string.action_show_template)
  map.put("action_toggle_open_commentaries_in_balloon", Res.string.action_toggle_open_commentaries_in_balloon)
  map.put("action_toggle_open_dictionary_topic_in_balloon", Res.string.action_toggle_open_dictionary_topic_in_balloon)
  map.put("action_toggle_open_footnotes_in_balloon", Res.string.action_toggle_open_footnotes_in_balloon)
  map.put("action_toggle_open_lexicon_topic_in_balloon", Res.string.action_toggle_open_lexicon_topic_in_balloon)
  map.put("action_toggle_synchronize_windows", Res.string.action_toggle_synchronize_windows)
  map.put("action_tts", Res.string.action_tts)
  map.put("action_use_as_template", Res.string.action_use_as_template)
  // The two similar collection-name keys go in as separate entries. Their strings differ, so
  // neither overwrites the other.
  map.put("annotation_collection_name", Res.string.annotation_collection_name)
  map.put("annotations_add_category", Res.string.annotations_add_category)
  map.put("annotations_add_section", Res.string.annotations_add_section)
  map.put("annotations_category_all", Res.string.annotations_category_all)
  map.put("annotations_category_background", Res.string.annotations_category_background)
  map.put("annotations_category_color", Res.string.annotations_category_color)
  map.put("annotations_category_color_day", Res.string.annotations_category_color_day)
  map.put("annotations_category_color_night", Res.string.annotations_category_color_night)
  map.put("annotations_category_color_usage_count", Res.string.annotations_category_color_usage_count)
  map.put("annotations_category_editor_title", Res.string.annotations_category_editor_title)
  // Each value already carries its own id and byte range, so the map adds only name-based access
  // and no extra data.
  map.put("annotations_category_filter_cd", Res.string.annotations_category_filter_cd)
  map.put("annotations_category_name_placeholder", Res.string.annotations_category_name_placeholder)
  map.put("annotations_category_preceding_default", Res.string.annotations_category_preceding_default)
  map.put("annotations_category_quick_add", Res.string.annotations_category_quick_add)
  map.put("annotations_collection_create", Res.string.annotations_collection_create)
  map.put("annotations_collection_create_cd", Res.string.annotations_collection_create_cd)
  map.put("annotations_collection_create_title", Res.string.annotations_collection_create_title)
  map.put("annotations_collection_file_details", Res.string.annotations_collection_file_details)
  map.put("annotations_collection_name", Res.string.annotations_collection_name)
  map.put("annotations_collection_rename", Res.string.annotations_collection_rename)
  map.put("annotations_collection_rename_title", Res.string.annotations_collection_rename_title)
  map.put("annotations_collection_share", Res.string.annotations_collection_share)
  map.put("annotations_collection_share_body", Res.string.annotations_collection_share_body)
  // Final line: after it the caller's map holds every resource this file declares, each under its
  // bare name.
  map.put("annotations_collection_share_subject", Res.string.annotations_collection_share_subject)
}
