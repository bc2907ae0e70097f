/*
 * Turns a run of UI string keys into lazily built StringResource values and registers each one by
 * name in a map supplied by the caller. Every value points into the same unqualified
 * strings.commonMain.cvr file under the MD prefix, and gives a byte offset and size for its text.
 * The entries sit back to back: each offset equals the previous offset plus its size plus one.
 * Keys rise in character order, and offsets rise with them. The collect function reads every
 * property, which forces each lazy to initialise, and stores it under the same key string its
 * constructor carries. The file-level opt-in lets this code call the library's internal resource
 * constructors without annotating each declaration.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This is the path prefix shared by every ResourceItem in this file. Appending
 * values/strings.commonMain.cvr gives
 * composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr. It is
 * private, so changing it moves only the entries declared in this file. Every one of them would
 * then need the same file to exist at the new location.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The first argument is the id, which is the key with a string: prefix. The second is the bare
 * key, and the collect function also uses it as the map key. The single ResourceItem has an empty
 * qualifier set, so this is the only variant of the key here. Offset 98471 with size 85 covers
 * bytes 98471 through 98555 of the .cvr file. The lazy delegate of an extension property lives at
 * file level, so one instance is built on first read and shared for every later read, with the
 * default synchronized initialisation.
 */
internal val Res.string.profile_app_theme_follow_system_dark_mode: StringResource by lazy { StringResource("string:profile_app_theme_follow_system_dark_mode", "profile_app_theme_follow_system_dark_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98471, 85))) }
/**
 * This entry starts at 98557, one past the end of the previous range: 98471 + 85 = 98556 is left
 * as a single gap byte. That gap of one holds between every neighbouring pair in this file. If the
 * text of one entry grows or shrinks in the .cvr file, every offset after it must shift by the
 * same amount, or later lookups read the wrong bytes.
 */
internal val Res.string.profile_device_settings_group: StringResource by lazy { StringResource("string:profile_device_settings_group", "profile_device_settings_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98557, 77))) }
/**
 * Size 38 from offset 98635 covers bytes 98635 through 98673. Building the object only records the
 * path and range. The bytes are read when the string is resolved, so a wrong range shows up at
 * display time rather than at construction.
 */
internal val Res.string.profiles_active_detail: StringResource by lazy { StringResource("string:profiles_active_detail", "profiles_active_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98635, 38))) }
/**
 * The action and confirm entries below are separate keys with their own ranges. Sharing the
 * profiles_adopt_device_settings prefix gives them no link in this code: each is fetched by its
 * full name.
 */
internal val Res.string.profiles_adopt_device_settings: StringResource by lazy { StringResource("string:profiles_adopt_device_settings", "profiles_adopt_device_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98674, 66))) }
internal val Res.string.profiles_adopt_device_settings_action: StringResource by lazy { StringResource("string:profiles_adopt_device_settings_action", "profiles_adopt_device_settings_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98741, 53))) }
/**
 * This is one of the larger entries, 126 bytes from 98795, ending at byte 98920. The next entry
 * starts at 98922, which keeps the one-byte gap.
 */
internal val Res.string.profiles_adopt_device_settings_confirm: StringResource by lazy { StringResource("string:profiles_adopt_device_settings_confirm", "profiles_adopt_device_settings_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98795, 126))) }
internal val Res.string.profiles_copy: StringResource by lazy { StringResource("string:profiles_copy", "profiles_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98922, 29))) }
internal val Res.string.profiles_create: StringResource by lazy { StringResource("string:profiles_create", "profiles_create", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98952, 31))) }
internal val Res.string.profiles_create_cd: StringResource by lazy { StringResource("string:profiles_create_cd", "profiles_create_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98984, 34))) }
internal val Res.string.profiles_create_title: StringResource by lazy { StringResource("string:profiles_create_title", "profiles_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99019, 37))) }
/**
 * Offset 99057 plus size 41 ends at byte 99097, and the next entry begins at 99099. The keys run
 * in ascending character order, so a new key would be inserted at its sorted position, with all
 * later offsets moved.
 */
internal val Res.string.profiles_default_name: StringResource by lazy { StringResource("string:profiles_default_name", "profiles_default_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99057, 41))) }
/**
 * Both delete confirmations are plain StringResource values, not plural resources. The many and
 * one forms are therefore two distinct keys, and whatever displays them must pick the key itself.
 */
internal val Res.string.profiles_delete_confirm_many: StringResource by lazy { StringResource("string:profiles_delete_confirm_many", "profiles_delete_confirm_many", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99099, 64))) }
/**
 * This range, 67 bytes from 99164, ends at 99230. The following entry at 99232 again leaves one
 * byte.
 */
internal val Res.string.profiles_delete_confirm_one: StringResource by lazy { StringResource("string:profiles_delete_confirm_one", "profiles_delete_confirm_one", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99164, 67))) }
internal val Res.string.profiles_delete_snapshot_confirm: StringResource by lazy { StringResource("string:profiles_delete_snapshot_confirm", "profiles_delete_snapshot_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99232, 76))) }
internal val Res.string.profiles_dialog_menu_clone: StringResource by lazy { StringResource("string:profiles_dialog_menu_clone", "profiles_dialog_menu_clone", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99309, 42))) }
internal val Res.string.profiles_dialog_menu_delete: StringResource by lazy { StringResource("string:profiles_dialog_menu_delete", "profiles_dialog_menu_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99352, 43))) }
internal val Res.string.profiles_dialog_menu_rename: StringResource by lazy { StringResource("string:profiles_dialog_menu_rename", "profiles_dialog_menu_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99396, 43))) }
internal val Res.string.profiles_dialog_menu_reset: StringResource by lazy { StringResource("string:profiles_dialog_menu_reset", "profiles_dialog_menu_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99440, 42))) }
/**
 * This entry and profiles_import below sit next to each other by key order, not by meaning. Offset
 * 99483 plus 42 leads to 99526 after the gap.
 */
internal val Res.string.profiles_empty: StringResource by lazy { StringResource("string:profiles_empty", "profiles_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99483, 42))) }
internal val Res.string.profiles_import: StringResource by lazy { StringResource("string:profiles_import", "profiles_import", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99526, 31))) }
internal val Res.string.profiles_name_label: StringResource by lazy { StringResource("string:profiles_name_label", "profiles_name_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99558, 35))) }
internal val Res.string.profiles_push_device_settings: StringResource by lazy { StringResource("string:profiles_push_device_settings", "profiles_push_device_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99594, 65))) }
internal val Res.string.profiles_push_device_settings_action: StringResource by lazy { StringResource("string:profiles_push_device_settings_action", "profiles_push_device_settings_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99660, 52))) }
/**
 * At 141 bytes this is the largest range in this file, spanning 99713 through 99853. The size is a
 * byte count, so text with multi-byte characters uses more of it than its character count.
 */
internal val Res.string.profiles_push_device_settings_confirm: StringResource by lazy { StringResource("string:profiles_push_device_settings_confirm", "profiles_push_device_settings_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99713, 141))) }
internal val Res.string.profiles_rename: StringResource by lazy { StringResource("string:profiles_rename", "profiles_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99855, 31))) }
internal val Res.string.profiles_rename_title: StringResource by lazy { StringResource("string:profiles_rename_title", "profiles_rename_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99887, 37))) }
internal val Res.string.profiles_reset: StringResource by lazy { StringResource("string:profiles_reset", "profiles_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99925, 30))) }
internal val Res.string.profiles_reset_confirm: StringResource by lazy { StringResource("string:profiles_reset_confirm", "profiles_reset_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 99956, 62))) }
/**
 * The offsets pass 100000 here with no change in form. Offset 100019 and size 36 follow the same
 * rule, ending at 100054 with the next entry at 100056.
 */
internal val Res.string.profiles_restore: StringResource by lazy { StringResource("string:profiles_restore", "profiles_restore", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100019, 36))) }
/**
 * There are three restore keys: this one, profiles_restore and profiles_restore_title. They are
 * separate resources with adjacent ranges 100019, 100056 and 100107, each one past the end of the
 * previous.
 */
internal val Res.string.profiles_restore_empty: StringResource by lazy { StringResource("string:profiles_restore_empty", "profiles_restore_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100056, 50))) }
internal val Res.string.profiles_restore_title: StringResource by lazy { StringResource("string:profiles_restore_title", "profiles_restore_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100107, 42))) }
internal val Res.string.profiles_save_snapshot: StringResource by lazy { StringResource("string:profiles_save_snapshot", "profiles_save_snapshot", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100150, 50))) }
internal val Res.string.profiles_share: StringResource by lazy { StringResource("string:profiles_share", "profiles_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100201, 30))) }
internal val Res.string.profiles_share_body: StringResource by lazy { StringResource("string:profiles_share_body", "profiles_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100232, 43))) }
internal val Res.string.profiles_share_subject: StringResource by lazy { StringResource("string:profiles_share_subject", "profiles_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100276, 46))) }
/**
 * This is the last profiles key. It ends at byte 100356, and the radio group starts at 100358, so
 * the one-byte gap also holds across key groups.
 */
internal val Res.string.profiles_title: StringResource by lazy { StringResource("string:profiles_title", "profiles_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100323, 34))) }
/**
 * The radio group starts here. The radio prefix sorts before random by character order, since i
 * comes before n, which is why these entries precede the random_verse keys.
 */
internal val Res.string.radio_activate_hyperlink_by_double_tap: StringResource by lazy { StringResource("string:radio_activate_hyperlink_by_double_tap", "radio_activate_hyperlink_by_double_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100358, 90))) }
internal val Res.string.radio_activate_hyperlink_by_tap: StringResource by lazy { StringResource("string:radio_activate_hyperlink_by_tap", "radio_activate_hyperlink_by_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100449, 75))) }
internal val Res.string.radio_button_custom_screen_off_time: StringResource by lazy { StringResource("string:radio_button_custom_screen_off_time", "radio_button_custom_screen_off_time", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100525, 75))) }
internal val Res.string.radio_button_default_screen_off_time: StringResource by lazy { StringResource("string:radio_button_default_screen_off_time", "radio_button_default_screen_off_time", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100601, 76))) }
internal val Res.string.radio_button_single_chapter_always: StringResource by lazy { StringResource("string:radio_button_single_chapter_always", "radio_button_single_chapter_always", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100678, 70))) }
internal val Res.string.radio_button_single_chapter_for_selected_books: StringResource by lazy { StringResource("string:radio_button_single_chapter_for_selected_books", "radio_button_single_chapter_for_selected_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100749, 98))) }
/**
 * The longest key in this file has 117 bytes of text, from 100848 through 100964. A key's length
 * has no bearing on its range: only the bytes of its value count.
 */
internal val Res.string.radio_button_sorting_by_creation_timestamp_descending: StringResource by lazy { StringResource("string:radio_button_sorting_by_creation_timestamp_descending", "radio_button_sorting_by_creation_timestamp_descending", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100848, 117))) }
internal val Res.string.radio_button_sorting_by_order: StringResource by lazy { StringResource("string:radio_button_sorting_by_order", "radio_button_sorting_by_order", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 100966, 61))) }
internal val Res.string.radio_button_strong_numbers_by_and: StringResource by lazy { StringResource("string:radio_button_strong_numbers_by_and", "radio_button_strong_numbers_by_and", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101028, 74))) }
internal val Res.string.radio_button_strong_numbers_by_or: StringResource by lazy { StringResource("string:radio_button_strong_numbers_by_or", "radio_button_strong_numbers_by_or", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101103, 73))) }
/**
 * Size 118 from 101177 ends at 101294, and radio_module_defined begins at 101296.
 */
internal val Res.string.radio_hide_control_buttons_until_explicitly_called: StringResource by lazy { StringResource("string:radio_hide_control_buttons_until_explicitly_called", "radio_hide_control_buttons_until_explicitly_called", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101177, 118))) }
internal val Res.string.radio_module_defined: StringResource by lazy { StringResource("string:radio_module_defined", "radio_module_defined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101296, 48))) }
internal val Res.string.radio_show_control_buttons_under_balloon: StringResource by lazy { StringResource("string:radio_show_control_buttons_under_balloon", "radio_show_control_buttons_under_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101345, 96))) }
/**
 * The random_verse keys follow the radio keys because random sorts after radio. Offsets continue
 * unbroken from 101442.
 */
internal val Res.string.random_verse_first_verse_of_chapter: StringResource by lazy { StringResource("string:random_verse_first_verse_of_chapter", "random_verse_first_verse_of_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101442, 79))) }
internal val Res.string.random_verse_from_sentence_beginning: StringResource by lazy { StringResource("string:random_verse_from_sentence_beginning", "random_verse_from_sentence_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101522, 92))) }
internal val Res.string.random_verse_in_books: StringResource by lazy { StringResource("string:random_verse_in_books", "random_verse_in_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101615, 45))) }
internal val Res.string.random_verse_in_chapter: StringResource by lazy { StringResource("string:random_verse_in_chapter", "random_verse_in_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101661, 51))) }
/**
 * At 21 bytes this is the smallest range in this file, covering 101713 through 101733. reader
 * sorts before reading because e comes before i, so this entry sits between the random_verse and
 * reading_place groups.
 */
internal val Res.string.reader_ok: StringResource by lazy { StringResource("string:reader_ok", "reader_ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101713, 21))) }
/**
 * Keys with the reading_place_ prefix come before reading_places_ because the underscore sorts
 * before s. That is why the covering and picker entries lead this run.
 */
internal val Res.string.reading_place_covering_no_covering_message: StringResource by lazy { StringResource("string:reading_place_covering_no_covering_message", "reading_place_covering_no_covering_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101735, 98))) }
internal val Res.string.reading_place_covering_title: StringResource by lazy { StringResource("string:reading_place_covering_title", "reading_place_covering_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101834, 68))) }
internal val Res.string.reading_place_picker_title: StringResource by lazy { StringResource("string:reading_place_picker_title", "reading_place_picker_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101903, 62))) }
internal val Res.string.reading_places_add_cd: StringResource by lazy { StringResource("string:reading_places_add_cd", "reading_places_add_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 101966, 33))) }
internal val Res.string.reading_places_add_title: StringResource by lazy { StringResource("string:reading_places_add_title", "reading_places_add_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102000, 36))) }
internal val Res.string.reading_places_cancel: StringResource by lazy { StringResource("string:reading_places_cancel", "reading_places_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102037, 37))) }
internal val Res.string.reading_places_clear_position: StringResource by lazy { StringResource("string:reading_places_clear_position", "reading_places_clear_position", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102075, 57))) }
internal val Res.string.reading_places_color_label: StringResource by lazy { StringResource("string:reading_places_color_label", "reading_places_color_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102133, 42))) }
internal val Res.string.reading_places_delete_cd: StringResource by lazy { StringResource("string:reading_places_delete_cd", "reading_places_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102176, 40))) }
internal val Res.string.reading_places_delete_confirm_many: StringResource by lazy { StringResource("string:reading_places_delete_confirm_many", "reading_places_delete_confirm_many", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102217, 78))) }
internal val Res.string.reading_places_delete_confirm_one: StringResource by lazy { StringResource("string:reading_places_delete_confirm_one", "reading_places_delete_confirm_one", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102296, 77))) }
internal val Res.string.reading_places_edit_cd: StringResource by lazy { StringResource("string:reading_places_edit_cd", "reading_places_edit_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102374, 38))) }
internal val Res.string.reading_places_edit_title: StringResource by lazy { StringResource("string:reading_places_edit_title", "reading_places_edit_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102413, 41))) }
internal val Res.string.reading_places_empty: StringResource by lazy { StringResource("string:reading_places_empty", "reading_places_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102455, 48))) }
internal val Res.string.reading_places_filter_empty: StringResource by lazy { StringResource("string:reading_places_filter_empty", "reading_places_filter_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102504, 55))) }
internal val Res.string.reading_places_module_missing: StringResource by lazy { StringResource("string:reading_places_module_missing", "reading_places_module_missing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102560, 57))) }
internal val Res.string.reading_places_name_label: StringResource by lazy { StringResource("string:reading_places_name_label", "reading_places_name_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102618, 41))) }
internal val Res.string.reading_places_next: StringResource by lazy { StringResource("string:reading_places_next", "reading_places_next", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102660, 35))) }
/**
 * This key is distinct from reader_ok, with its own id, map slot and range at 102696 of size 29.
 * Changing one entry's text leaves the other untouched.
 */
internal val Res.string.reading_places_ok: StringResource by lazy { StringResource("string:reading_places_ok", "reading_places_ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102696, 29))) }
internal val Res.string.reading_places_position_empty: StringResource by lazy { StringResource("string:reading_places_position_empty", "reading_places_position_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102726, 57))) }
internal val Res.string.reading_places_position_label: StringResource by lazy { StringResource("string:reading_places_position_label", "reading_places_position_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102784, 49))) }
/**
 * The three seed entries are ordinary string resources like the rest, with ranges at 102834,
 * 102896 and 102948 following the usual one-byte gap.
 */
internal val Res.string.reading_places_seed_new_testament: StringResource by lazy { StringResource("string:reading_places_seed_new_testament", "reading_places_seed_new_testament", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102834, 61))) }
internal val Res.string.reading_places_seed_nt_epistles: StringResource by lazy { StringResource("string:reading_places_seed_nt_epistles", "reading_places_seed_nt_epistles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102896, 51))) }
internal val Res.string.reading_places_seed_old_testament: StringResource by lazy { StringResource("string:reading_places_seed_old_testament", "reading_places_seed_old_testament", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 102948, 61))) }
internal val Res.string.reading_places_sort_name: StringResource by lazy { StringResource("string:reading_places_sort_name", "reading_places_sort_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103010, 44))) }
internal val Res.string.reading_places_sort_updated: StringResource by lazy { StringResource("string:reading_places_sort_updated", "reading_places_sort_updated", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103055, 51))) }
/**
 * This is the last reading_places key. It ends at 103154, and the reading_plans group starts at
 * 103156.
 */
internal val Res.string.reading_places_title: StringResource by lazy { StringResource("string:reading_places_title", "reading_places_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103107, 48))) }
/**
 * reading_plans_action_ keys come before reading_plans_actions_ because the underscore sorts
 * before s. This explains why apply, deactivate and overwrite precede delete, download_more and
 * edit.
 */
internal val Res.string.reading_plans_action_apply: StringResource by lazy { StringResource("string:reading_plans_action_apply", "reading_plans_action_apply", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103156, 42))) }
internal val Res.string.reading_plans_action_deactivate: StringResource by lazy { StringResource("string:reading_plans_action_deactivate", "reading_plans_action_deactivate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103199, 55))) }
internal val Res.string.reading_plans_action_overwrite: StringResource by lazy { StringResource("string:reading_plans_action_overwrite", "reading_plans_action_overwrite", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103255, 50))) }
internal val Res.string.reading_plans_actions_delete: StringResource by lazy { StringResource("string:reading_plans_actions_delete", "reading_plans_actions_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103306, 44))) }
internal val Res.string.reading_plans_actions_download_more: StringResource by lazy { StringResource("string:reading_plans_actions_download_more", "reading_plans_actions_download_more", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103351, 63))) }
internal val Res.string.reading_plans_actions_edit: StringResource by lazy { StringResource("string:reading_plans_actions_edit", "reading_plans_actions_edit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103415, 42))) }
internal val Res.string.reading_plans_ahead: StringResource by lazy { StringResource("string:reading_plans_ahead", "reading_plans_ahead", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103458, 35))) }
internal val Res.string.reading_plans_align_first_unread_cd: StringResource by lazy { StringResource("string:reading_plans_align_first_unread_cd", "reading_plans_align_first_unread_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103494, 67))) }
internal val Res.string.reading_plans_behind: StringResource by lazy { StringResource("string:reading_plans_behind", "reading_plans_behind", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103562, 36))) }
internal val Res.string.reading_plans_browse_active_empty: StringResource by lazy { StringResource("string:reading_plans_browse_active_empty", "reading_plans_browse_active_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103599, 61))) }
internal val Res.string.reading_plans_browse_empty: StringResource by lazy { StringResource("string:reading_plans_browse_empty", "reading_plans_browse_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103661, 54))) }
internal val Res.string.reading_plans_browse_explanation: StringResource by lazy { StringResource("string:reading_plans_browse_explanation", "reading_plans_browse_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103716, 84))) }
internal val Res.string.reading_plans_browse_start_label: StringResource by lazy { StringResource("string:reading_plans_browse_start_label", "reading_plans_browse_start_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103801, 56))) }
internal val Res.string.reading_plans_browse_title: StringResource by lazy { StringResource("string:reading_plans_browse_title", "reading_plans_browse_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103858, 42))) }
internal val Res.string.reading_plans_confirm_clear_progress_button: StringResource by lazy { StringResource("string:reading_plans_confirm_clear_progress_button", "reading_plans_confirm_clear_progress_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103901, 71))) }
internal val Res.string.reading_plans_create_explanation: StringResource by lazy { StringResource("string:reading_plans_create_explanation", "reading_plans_create_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 103973, 76))) }
internal val Res.string.reading_plans_create_title: StringResource by lazy { StringResource("string:reading_plans_create_title", "reading_plans_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104050, 42))) }
internal val Res.string.reading_plans_day_mark_as_skipped: StringResource by lazy { StringResource("string:reading_plans_day_mark_as_skipped", "reading_plans_day_mark_as_skipped", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104093, 61))) }
/**
 * This is the last entry in this file: 57 bytes from 104155, ending at byte 104211. It is the last
 * of 100 properties, each matched by one put call in the function below.
 */
internal val Res.string.reading_plans_day_repetitions: StringResource by lazy { StringResource("string:reading_plans_day_repetitions", "reading_plans_day_repetitions", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104155, 57))) }

/**
 * The function fills the given map with the 100 resources above, keyed by their bare names.
 * Reading each property runs its lazy initialiser, so after one call every object in this file
 * exists. The annotation makes callers opt in to the internal resource API. The map is only added
 * to; existing entries under other keys are left in place.
 */
@InternalResourceApi
internal fun _collectCommonMainString15Resources(map: MutableMap<String, StringResource>) {
  // put replaces any value already stored under the same key. Calling the function twice, or with
  // a map that already holds these names, therefore still leaves exactly one entry per key. The
  // key string must match the second constructor argument, or a lookup by that name finds nothing.
  map.put("profile_app_theme_follow_system_dark_mode", Res.string.profile_app_theme_follow_system_dark_mode)
  map.put("profile_device_settings_group", Res.string.profile_device_settings_group)
  map.put("profiles_active_detail", Res.string.profiles_active_detail)
  map.put("profiles_adopt_device_settings", Res.string.profiles_adopt_device_settings)
  map.put("profiles_adopt_device_settings_action", Res.string.profiles_adopt_device_settings_action)
  map.put("profiles_adopt_device_settings_confirm", Res.string.profiles_adopt_device_settings_confirm)
  map.put("profiles_copy", Res.string.profiles_copy)
  map.put("profiles_create", Res.string.profiles_create)
  map.put("profiles_create_cd", Res.string.profiles_create_cd)
  map.put("profiles_create_title", Res.string.profiles_create_title)
  map.put("profiles_default_name", Res.string.profiles_default_name)
  map.put("profiles_delete_confirm_many", Res.string.profiles_delete_confirm_many)
  map.put("profiles_delete_confirm_one", Res.string.profiles_delete_confirm_one)
  map.put("profiles_delete_snapshot_confirm", Res.string.profiles_delete_snapshot_confirm)
  map.put("profiles_dialog_menu_clone", Res.string.profiles_dialog_menu_clone)
  map.put("profiles_dialog_menu_delete", Res.string.profiles_dialog_menu_delete)
  map.put("profiles_dialog_menu_rename", Res.string.profiles_dialog_menu_rename)
  map.put("profiles_dialog_menu_reset", Res.string.profiles_dialog_menu_reset)
  map.put("profiles_empty", Res.string.profiles_empty)
  map.put("profiles_import", Res.string.profiles_import)
  map.put("profiles_name_label", Res.string.profiles_name_label)
  // The put calls follow the same order as the property declarations. Keeping the two lists
  // aligned when adding a key makes it easy to see that none is missing from the map.
  map.put("profiles_push_device_settings", Res.string.profiles_push_device_settings)
  map.put("profiles_push_device_settings_action", Res.string.profiles_push_device_settings_action)
  map.put("profiles_push_device_settings_confirm", Res.string.profiles_push_device_settings_confirm)
  map.put("profiles_rename", Res.string.profiles_rename)
  map.put("profiles_rename_title", Res.string.profiles_rename_title)
  map.put("profiles_reset", Res.string.profiles_reset)
  map.put("profiles_reset_confirm", Res.string.profiles_reset_confirm)
  map.put("profiles_restore", Res.string.profiles_restore)
  map.put("profiles_restore_empty", Res.string.profiles_restore_empty)
  map.put("profiles_restore_title", Res.string.profiles_restore_title)
  map.put("profiles_save_snapshot", Res.string.profiles_save_snapshot)
  map.put("profiles_share", Res.string.profiles_share)
  map.put("profiles_share_body", Res.string.profiles_share_body)
  map.put("profiles_share_subject", Res.string.profiles_share_subject)
  map.put("profiles_title", Res.string.profiles_title)
  // The radio group's map entries begin here. Each name matches its property name and the key
  // passed to its StringResource.
  map.put("radio_activate_hyperlink_by_double_tap", Res.string.radio_activate_hyperlink_by_double_tap)
  map.put("radio_activate_hyperlink_by_tap", Res.string.radio_activate_hyperlink_by_tap)
  map.put("radio_button_custom_screen_off_time", Res.string.radio_button_custom_screen_off_time)
  map.put("radio_button_default_screen_off_time", Res.string.radio_button_default_screen_off_time)
  map.put("radio_button_single_chapter_always", Res.string.radio_button_single_chapter_always)
  map.put("radio_button_single_chapter_for_selected_books", Res.string.radio_button_single_chapter_for_selected_books)
  map.put("radio_button_sorting_by_creation_timestamp_descending", Res.string.radio_button_sorting_by_creation_timestamp_descending)
  map.put("radio_button_sorting_by_order", Res.string.radio_button_sorting_by_order)
  map.put("radio_button_strong_numbers_by_and", Res.string.radio_button_strong_numbers_by_and)
  map.put("radio_button_strong_numbers_by_or", Res.string.radio_button_strong_numbers_by_or)
  map.put("radio_hide_control_buttons_until_explicitly_called", Res.string.radio_hide_control_buttons_until_explicitly_called)
  map.put("radio_module_defined", Res.string.radio_module_defined)
  map.put("radio_show_control_buttons_under_balloon", Res.string.radio_show_control_buttons_under_balloon)
  map.put("random_verse_first_verse_of_chapter", Res.string.random_verse_first_verse_of_chapter)
  map.put("random_verse_from_sentence_beginning", Res.string.random_verse_from_sentence_beginning)
  map.put("random_verse_in_books", Res.string.random_verse_in_books)
  map.put("random_verse_in_chapter", Res.string.random_verse_in_chapter)
  // reader_ok is stored under its own name. Since the keys are all distinct, it does not clash
  // with reading_places_ok further down.
  map.put("reader_ok", Res.string.reader_ok)
  map.put("reading_place_covering_no_covering_message", Res.string.reading_place_covering_no_covering_message)
  map.put("reading_place_covering_title", Res.string.reading_place_covering_title)
  map.put("reading_place_picker_title", Res.string.reading_place_picker_title)
  map.put("reading_places_add_cd", Res.string.reading_places_add_cd)
  map.put("reading_places_add_title", Res.string.reading_places_add_title)
  map.put("reading_places_cancel", Res.string.reading_places_cancel)
  map.put("reading_places_clear_position", Res.string.reading_places_clear_position)
  map.put("reading_places_color_label", Res.string.reading_places_color_label)
  map.put("reading_places_delete_cd", Res.string.reading_places_delete_cd)
  map.put("reading_places_delete_confirm_many", Res.string.reading_places_delete_confirm_many)
  map.put("reading_places_delete_confirm_one", Res.string.reading_places_delete_confirm_one)
  map.put("reading_places_edit_cd", Res.string.reading_places_edit_cd)
  map.put("reading_places_edit_title", Res.string.reading_places_edit_title)
  map.put("reading_places_empty", Res.string.reading_places_empty)
  map.put("reading_places_filter_empty", Res.string.reading_places_filter_empty)
  map.put("reading_places_module_missing", Res.string.reading_places_module_missing)
  map.put("reading_places_name_label", Res.string.reading_places_name_label)
  map.put("reading_places_next", Res.string.reading_places_next)
  map.put("reading_places_ok", Res.string.reading_places_ok)
  map.put("reading_places_position_empty", Res.string.reading_places_position_empty)
  map.put("reading_places_position_label", Res.string.reading_places_position_label)
  map.put("reading_places_seed_new_testament", Res.string.reading_places_seed_new_testament)
  map.put("reading_places_seed_nt_epistles", Res.string.reading_places_seed_nt_epistles)
  map.put("reading_places_seed_old_testament", Res.string.reading_places_seed_old_testament)
  map.put("reading_places_sort_name", Res.string.reading_places_sort_name)
  map.put("reading_places_sort_updated", Res.string.reading_places_sort_updated)
  // This is the last reading_places key registered, before the reading_plans entries start.
  map.put("reading_places_title", Res.string.reading_places_title)
  map.put("reading_plans_action_apply", Res.string.reading_plans_action_apply)
  map.put("reading_plans_action_deactivate", Res.string.reading_plans_action_deactivate)
  map.put("reading_plans_action_overwrite", Res.string.reading_plans_action_overwrite)
  map.put("reading_plans_actions_delete", Res.string.reading_plans_actions_delete)
  map.put("reading_plans_actions_download_more", Res.string.reading_plans_actions_download_more)
  map.put("reading_plans_actions_edit", Res.string.reading_plans_actions_edit)
  map.put("reading_plans_ahead", Res.string.reading_plans_ahead)
  map.put("reading_plans_align_first_unread_cd", Res.string.reading_plans_align_first_unread_cd)
  map.put("reading_plans_behind", Res.string.reading_plans_behind)
  map.put("reading_plans_browse_active_empty", Res.string.reading_plans_browse_active_empty)
  map.put("reading_plans_browse_empty", Res.string.reading_plans_browse_empty)
  map.put("reading_plans_browse_explanation", Res.string.reading_plans_browse_explanation)
  map.put("reading_plans_browse_start_label", Res.string.reading_plans_browse_start_label)
  map.put("reading_plans_browse_title", Res.string.reading_plans_browse_title)
  map.put("reading_plans_confirm_clear_progress_button", Res.string.reading_plans_confirm_clear_progress_button)
  map.put("reading_plans_create_explanation", Res.string.reading_plans_create_explanation)
  map.put("reading_plans_create_title", Res.string.reading_plans_create_title)
  map.put("reading_plans_day_mark_as_skipped", Res.string.reading_plans_day_mark_as_skipped)
  // This is the final put, for the last of the 100 properties. A property declared above but left
  // out of this list would still work through direct access, but could not be found by name in the
  // map.
  map.put("reading_plans_day_repetitions", Res.string.reading_plans_day_repetitions)
}
