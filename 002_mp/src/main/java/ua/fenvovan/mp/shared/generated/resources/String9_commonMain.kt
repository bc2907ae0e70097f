/*
 * Registers 100 string resource handles that all point into one shared
 * values/strings.commonMain.cvr file, each naming the byte offset and length of its own slice.
 * Every handle is an extension property on Res.string that builds its StringResource lazily on
 * first read and returns that same instance afterwards. The collector function at the end reads
 * each handle in key order and stores it in a caller-supplied map under its plain key, which also
 * forces every lazy property to initialize. For each entry, the property name, the map key, the
 * key argument and the part of the id after "string:" are the same text, so a rename must change
 * all four. The file-level opt-in covers this file's use of declarations marked
 * InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Directory prefix shared by every path below, so each item's path expands to
 * composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr.
 * Because it is private, no code outside this file can read it, and moving the directory means
 * editing only this one value.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Every entry has this shape. The id is "string:" followed by the key, and the key matches the
 * property name. The set holds one ResourceItem whose empty qualifier set makes it the only,
 * unqualified variant. Offset 60579 and size 36 select bytes 60579 through 60614 of the shared
 * .cvr file for this key.
 */
internal val Res.string.common_action_cancel: StringResource by lazy { StringResource("string:common_action_cancel", "common_action_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60579, 36))) }
/**
 * Offsets obey one stride rule throughout the list: each entry starts at the previous offset plus
 * its size plus one. Here 60579 + 36 + 1 = 60616, so byte 60615 belongs to neither entry.
 * Inserting or resizing a slice in the .cvr file therefore shifts the offset of every later entry
 * here, and each of those offsets must be changed to match.
 */
internal val Res.string.common_additional_info: StringResource by lazy { StringResource("string:common_additional_info", "common_additional_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60616, 62))) }
/**
 * The lazy delegate uses Kotlin's default synchronized mode. If several threads read this property
 * for the first time at once, only one StringResource is built and all of them get it. Later reads
 * skip construction entirely.
 */
internal val Res.string.common_cancel: StringResource by lazy { StringResource("string:common_cancel", "common_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60679, 29))) }
/**
 * A top-level extension property has no per-receiver storage, so this lazy delegate is one
 * file-level instance. Whatever Res.string receiver is used, the same StringResource object comes
 * back.
 */
internal val Res.string.common_close: StringResource by lazy { StringResource("string:common_close", "common_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60709, 28))) }
/**
 * Traced with the stride rule: 60738 + 42 = 60780 is the first byte past this slice, and
 * common_disabled starts one byte later at 60781.
 */
internal val Res.string.common_description: StringResource by lazy { StringResource("string:common_description", "common_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60738, 42))) }
internal val Res.string.common_disabled: StringResource by lazy { StringResource("string:common_disabled", "common_disabled", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60781, 35))) }
/**
 * common_edit and common_save both use 27 bytes but start at 60817 and 60968. Equal sizes never
 * mean shared bytes, because each key reads only the slice at its own offset.
 */
internal val Res.string.common_edit: StringResource by lazy { StringResource("string:common_edit", "common_edit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60817, 27))) }
internal val Res.string.common_enabled: StringResource by lazy { StringResource("string:common_enabled", "common_enabled", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60845, 34))) }
internal val Res.string.common_export: StringResource by lazy { StringResource("string:common_export", "common_export", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60880, 29))) }
internal val Res.string.common_language: StringResource by lazy { StringResource("string:common_language", "common_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60910, 35))) }
/**
 * At 21 bytes this is one of the two smallest slices, matched only by dialog_ok. The largest is
 * 131 bytes, so sizes in this list range from 21 to 131.
 */
internal val Res.string.common_ok: StringResource by lazy { StringResource("string:common_ok", "common_ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60946, 21))) }
internal val Res.string.common_save: StringResource by lazy { StringResource("string:common_save", "common_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60968, 27))) }
/**
 * This 99-byte slice runs from 60996 to 61094, and the next entry begins at 61096 after the single
 * skipped byte. A large size moves every later offset by that size plus one, not by a fixed step.
 */
internal val Res.string.composite_bible_delete_module_confirmation_text: StringResource by lazy { StringResource("string:composite_bible_delete_module_confirmation_text", "composite_bible_delete_module_confirmation_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60996, 99))) }
internal val Res.string.composite_bible_modules_add_cd: StringResource by lazy { StringResource("string:composite_bible_modules_add_cd", "composite_bible_modules_add_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61096, 42))) }
internal val Res.string.composite_bible_modules_add_component_cd: StringResource by lazy { StringResource("string:composite_bible_modules_add_component_cd", "composite_bible_modules_add_component_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61139, 68))) }
internal val Res.string.composite_bible_modules_delete_cd: StringResource by lazy { StringResource("string:composite_bible_modules_delete_cd", "composite_bible_modules_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61208, 49))) }
/**
 * 61258 + 82 = 61340 is the skipped byte, so composite_bible_modules_delete_module begins at
 * 61341.
 */
internal val Res.string.composite_bible_modules_delete_confirm: StringResource by lazy { StringResource("string:composite_bible_modules_delete_confirm", "composite_bible_modules_delete_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61258, 82))) }
internal val Res.string.composite_bible_modules_delete_module: StringResource by lazy { StringResource("string:composite_bible_modules_delete_module", "composite_bible_modules_delete_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61341, 65))) }
internal val Res.string.composite_bible_modules_drag_cd: StringResource by lazy { StringResource("string:composite_bible_modules_drag_cd", "composite_bible_modules_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61407, 47))) }
/**
 * The create and edit title entries sit side by side only because of key order. Their slices,
 * 61455 for 79 bytes and then 61535 for 77 bytes, follow the same stride: 61455 + 79 + 1 = 61535.
 */
internal val Res.string.composite_bible_modules_editor_create_title: StringResource by lazy { StringResource("string:composite_bible_modules_editor_create_title", "composite_bible_modules_editor_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61455, 79))) }
internal val Res.string.composite_bible_modules_editor_edit_title: StringResource by lazy { StringResource("string:composite_bible_modules_editor_edit_title", "composite_bible_modules_editor_edit_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61535, 77))) }
internal val Res.string.composite_bible_modules_empty: StringResource by lazy { StringResource("string:composite_bible_modules_empty", "composite_bible_modules_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61613, 57))) }
internal val Res.string.composite_bible_modules_manage_parts: StringResource by lazy { StringResource("string:composite_bible_modules_manage_parts", "composite_bible_modules_manage_parts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61671, 60))) }
internal val Res.string.composite_bible_modules_module_cd: StringResource by lazy { StringResource("string:composite_bible_modules_module_cd", "composite_bible_modules_module_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61732, 49))) }
internal val Res.string.composite_bible_modules_set_default: StringResource by lazy { StringResource("string:composite_bible_modules_set_default", "composite_bible_modules_set_default", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61782, 59))) }
internal val Res.string.composite_bible_modules_show_log: StringResource by lazy { StringResource("string:composite_bible_modules_show_log", "composite_bible_modules_show_log", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61842, 52))) }
/**
 * This 79-byte slice covers 61895 through 61973, and sort_by_priority follows at 61975.
 */
internal val Res.string.composite_bible_modules_sort_alphabetically: StringResource by lazy { StringResource("string:composite_bible_modules_sort_alphabetically", "composite_bible_modules_sort_alphabetically", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61895, 79))) }
internal val Res.string.composite_bible_modules_sort_by_priority: StringResource by lazy { StringResource("string:composite_bible_modules_sort_by_priority", "composite_bible_modules_sort_by_priority", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 61975, 72))) }
internal val Res.string.composite_bible_modules_view_location: StringResource by lazy { StringResource("string:composite_bible_modules_view_location", "composite_bible_modules_view_location", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62048, 65))) }
/**
 * Keys are listed in plain character order, and offsets rise with them, so the .cvr slices are
 * laid out in that same order. "composite_" sorts before "content_" because their third characters
 * compare as 'm' before 'n'.
 */
internal val Res.string.content_description_open_link: StringResource by lazy { StringResource("string:content_description_open_link", "content_description_open_link", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62114, 77))) }
internal val Res.string.content_scale_ancillary_sample: StringResource by lazy { StringResource("string:content_scale_ancillary_sample", "content_scale_ancillary_sample", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62192, 62))) }
internal val Res.string.content_scale_ancillary_section: StringResource by lazy { StringResource("string:content_scale_ancillary_section", "content_scale_ancillary_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62255, 59))) }
internal val Res.string.content_scale_bible_sample: StringResource by lazy { StringResource("string:content_scale_bible_sample", "content_scale_bible_sample", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62315, 58))) }
/**
 * 62374 + 43 + 1 = 62418 gives the start of content_scale_copy_cd.
 */
internal val Res.string.content_scale_bible_section: StringResource by lazy { StringResource("string:content_scale_bible_section", "content_scale_bible_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62374, 43))) }
internal val Res.string.content_scale_copy_cd: StringResource by lazy { StringResource("string:content_scale_copy_cd", "content_scale_copy_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62418, 37))) }
/**
 * This 90-byte slice ends at byte 62545, and content_scale_copy_confirm_action starts at 62547.
 */
internal val Res.string.content_scale_copy_confirm: StringResource by lazy { StringResource("string:content_scale_copy_confirm", "content_scale_copy_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62456, 90))) }
internal val Res.string.content_scale_copy_confirm_action: StringResource by lazy { StringResource("string:content_scale_copy_confirm_action", "content_scale_copy_confirm_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62547, 49))) }
internal val Res.string.content_scale_copy_confirm_primary: StringResource by lazy { StringResource("string:content_scale_copy_confirm_primary", "content_scale_copy_confirm_primary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62597, 70))) }
internal val Res.string.content_scale_copy_confirm_secondary: StringResource by lazy { StringResource("string:content_scale_copy_confirm_secondary", "content_scale_copy_confirm_secondary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62668, 68))) }
/**
 * The decrease and increase entries both take 45 bytes. The increase entry starts at 62737 + 45 +
 * 1 = 62783.
 */
internal val Res.string.content_scale_decrease_cd: StringResource by lazy { StringResource("string:content_scale_decrease_cd", "content_scale_decrease_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62737, 45))) }
internal val Res.string.content_scale_increase_cd: StringResource by lazy { StringResource("string:content_scale_increase_cd", "content_scale_increase_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62783, 45))) }
internal val Res.string.content_scale_interface_sample: StringResource by lazy { StringResource("string:content_scale_interface_sample", "content_scale_interface_sample", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62829, 66))) }
internal val Res.string.content_scale_interface_section: StringResource by lazy { StringResource("string:content_scale_interface_section", "content_scale_interface_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62896, 51))) }
internal val Res.string.content_scale_keep: StringResource by lazy { StringResource("string:content_scale_keep", "content_scale_keep", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62948, 34))) }
internal val Res.string.content_scale_notes_sample: StringResource by lazy { StringResource("string:content_scale_notes_sample", "content_scale_notes_sample", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 62983, 58))) }
internal val Res.string.content_scale_notes_section: StringResource by lazy { StringResource("string:content_scale_notes_section", "content_scale_notes_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63042, 43))) }
internal val Res.string.content_scale_title: StringResource by lazy { StringResource("string:content_scale_title", "content_scale_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63086, 47))) }
/**
 * "cr_chapter_actual_verse" sorts after "content_" because 'r' comes after 'o'. It sorts before
 * "cross_" because '_' has a lower code than 'o', which shows the ordering is by character code,
 * not by word.
 */
internal val Res.string.cr_chapter_actual_verse: StringResource by lazy { StringResource("string:cr_chapter_actual_verse", "cr_chapter_actual_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63134, 47))) }
internal val Res.string.cross_references_for_verse_modules_for_window: StringResource by lazy { StringResource("string:cross_references_for_verse_modules_for_window", "cross_references_for_verse_modules_for_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63182, 105))) }
internal val Res.string.cross_references_for_verse_modules_in_bible_text: StringResource by lazy { StringResource("string:cross_references_for_verse_modules_in_bible_text", "cross_references_for_verse_modules_in_bible_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63288, 112))) }
/**
 * This is the largest slice before the dialog entries: 122 bytes, from 63401 through 63522.
 */
internal val Res.string.cross_references_in_bible_text_auto_show_same_abbreviation: StringResource by lazy { StringResource("string:cross_references_in_bible_text_auto_show_same_abbreviation", "cross_references_in_bible_text_auto_show_same_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63401, 122))) }
/**
 * 63401 + 122 + 1 = 63524 confirms the stride across the large slice above.
 */
internal val Res.string.dashboard_arrange_cd: StringResource by lazy { StringResource("string:dashboard_arrange_cd", "dashboard_arrange_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63524, 40))) }
internal val Res.string.dashboard_done_arranging_cd: StringResource by lazy { StringResource("string:dashboard_done_arranging_cd", "dashboard_done_arranging_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63565, 55))) }
internal val Res.string.dashboard_open_memorize_cd: StringResource by lazy { StringResource("string:dashboard_open_memorize_cd", "dashboard_open_memorize_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63621, 54))) }
internal val Res.string.dashboard_open_reading_places_cd: StringResource by lazy { StringResource("string:dashboard_open_reading_places_cd", "dashboard_open_reading_places_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63676, 68))) }
internal val Res.string.dashboard_open_reading_plans_cd: StringResource by lazy { StringResource("string:dashboard_open_reading_plans_cd", "dashboard_open_reading_plans_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63745, 63))) }
internal val Res.string.dashboard_reading_places_title: StringResource by lazy { StringResource("string:dashboard_reading_places_title", "dashboard_reading_places_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63809, 58))) }
internal val Res.string.dashboard_section_drag_cd: StringResource by lazy { StringResource("string:dashboard_section_drag_cd", "dashboard_section_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63868, 49))) }
internal val Res.string.dashboard_title: StringResource by lazy { StringResource("string:dashboard_title", "dashboard_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63918, 35))) }
/**
 * A single-word key follows the same pattern, with id "string:delete". It sorts after
 * "dashboard_title" ('a' before 'e') and before "delete_book_dialog_cancel", because a key that is
 * a prefix of another comes first.
 */
internal val Res.string.delete: StringResource by lazy { StringResource("string:delete", "delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63954, 22))) }
/**
 * 63954 + 22 + 1 = 63977, so this slice starts right after the short "delete" slice and its
 * skipped byte.
 */
internal val Res.string.delete_book_dialog_cancel: StringResource by lazy { StringResource("string:delete_book_dialog_cancel", "delete_book_dialog_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 63977, 41))) }
internal val Res.string.dialog_action_add: StringResource by lazy { StringResource("string:dialog_action_add", "dialog_action_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64019, 29))) }
internal val Res.string.dialog_action_apply: StringResource by lazy { StringResource("string:dialog_action_apply", "dialog_action_apply", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64049, 35))) }
/**
 * This entry and common_action_cancel both take 36 bytes but start at 64085 and 60579. They are
 * separate keys with separate slices, and nothing here merges them.
 */
internal val Res.string.dialog_action_cancel: StringResource by lazy { StringResource("string:dialog_action_cancel", "dialog_action_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64085, 36))) }
internal val Res.string.dialog_action_clone: StringResource by lazy { StringResource("string:dialog_action_clone", "dialog_action_clone", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64122, 35))) }
internal val Res.string.dialog_action_copy: StringResource by lazy { StringResource("string:dialog_action_copy", "dialog_action_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64158, 34))) }
internal val Res.string.dialog_action_delete: StringResource by lazy { StringResource("string:dialog_action_delete", "dialog_action_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64193, 36))) }
internal val Res.string.dialog_action_edit: StringResource by lazy { StringResource("string:dialog_action_edit", "dialog_action_edit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64230, 34))) }
internal val Res.string.dialog_action_new: StringResource by lazy { StringResource("string:dialog_action_new", "dialog_action_new", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64265, 29))) }
internal val Res.string.dialog_action_reset: StringResource by lazy { StringResource("string:dialog_action_reset", "dialog_action_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64295, 35))) }
internal val Res.string.dialog_action_save: StringResource by lazy { StringResource("string:dialog_action_save", "dialog_action_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64331, 34))) }
/**
 * All "dialog_action_" keys come before "dialog_actions_menu_cd" because '_' has a lower code than
 * 's'. That places this 38-byte slice at 64366, after dialog_action_save.
 */
internal val Res.string.dialog_actions_menu_cd: StringResource by lazy { StringResource("string:dialog_actions_menu_cd", "dialog_actions_menu_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64366, 38))) }
internal val Res.string.dialog_cancel: StringResource by lazy { StringResource("string:dialog_cancel", "dialog_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64405, 29))) }
internal val Res.string.dialog_cancel_cd: StringResource by lazy { StringResource("string:dialog_cancel_cd", "dialog_cancel_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64435, 32))) }
internal val Res.string.dialog_close: StringResource by lazy { StringResource("string:dialog_close", "dialog_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64468, 28))) }
internal val Res.string.dialog_delete: StringResource by lazy { StringResource("string:dialog_delete", "dialog_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64497, 29))) }
internal val Res.string.dialog_exit_selection_cd: StringResource by lazy { StringResource("string:dialog_exit_selection_cd", "dialog_exit_selection_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64527, 52))) }
/**
 * dialog_ok at 64580 with 21 bytes is followed by dialog_ok_cd at 64580 + 21 + 1 = 64602.
 */
internal val Res.string.dialog_ok: StringResource by lazy { StringResource("string:dialog_ok", "dialog_ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64580, 21))) }
internal val Res.string.dialog_ok_cd: StringResource by lazy { StringResource("string:dialog_ok_cd", "dialog_ok_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64602, 24))) }
internal val Res.string.dialog_reset_positions_submenu_title: StringResource by lazy { StringResource("string:dialog_reset_positions_submenu_title", "dialog_reset_positions_submenu_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64627, 64))) }
internal val Res.string.dialog_show: StringResource by lazy { StringResource("string:dialog_show", "dialog_show", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64692, 27))) }
internal val Res.string.dictionaries_indexing_cancel: StringResource by lazy { StringResource("string:dictionaries_indexing_cancel", "dictionaries_indexing_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64720, 44))) }
internal val Res.string.dictionaries_indexing_failed: StringResource by lazy { StringResource("string:dictionaries_indexing_failed", "dictionaries_indexing_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64765, 84))) }
/**
 * This 118-byte slice spans 64850 through 64967, and dictionaries_indexing_hide starts at 64969.
 */
internal val Res.string.dictionaries_indexing_failed_disk_full: StringResource by lazy { StringResource("string:dictionaries_indexing_failed_disk_full", "dictionaries_indexing_failed_disk_full", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64850, 118))) }
internal val Res.string.dictionaries_indexing_hide: StringResource by lazy { StringResource("string:dictionaries_indexing_hide", "dictionaries_indexing_hide", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 64969, 42))) }
/**
 * The "dictionaries_" keys come before the "dictionary_" keys because, at the first differing
 * character, 'i' comes before 'y'.
 */
internal val Res.string.dictionaries_search_empty: StringResource by lazy { StringResource("string:dictionaries_search_empty", "dictionaries_search_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65012, 53))) }
internal val Res.string.dictionaries_search_module_sets_title: StringResource by lazy { StringResource("string:dictionaries_search_module_sets_title", "dictionaries_search_module_sets_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65066, 89))) }
internal val Res.string.dictionaries_search_no_results_yet: StringResource by lazy { StringResource("string:dictionaries_search_no_results_yet", "dictionaries_search_no_results_yet", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65156, 62))) }
internal val Res.string.dictionaries_search_selected_modules_title: StringResource by lazy { StringResource("string:dictionaries_search_selected_modules_title", "dictionaries_search_selected_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65219, 98))) }
internal val Res.string.dictionary_article_not_found_in_dictionaries: StringResource by lazy { StringResource("string:dictionary_article_not_found_in_dictionaries", "dictionary_article_not_found_in_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65318, 116))) }
/**
 * The largest slice in the list: 131 bytes from 65435 through 65565. The next entry starts at
 * 65567.
 */
internal val Res.string.dictionary_article_not_found_in_selected_dictionary: StringResource by lazy { StringResource("string:dictionary_article_not_found_in_selected_dictionary", "dictionary_article_not_found_in_selected_dictionary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65435, 131))) }
internal val Res.string.dictionary_no_strong_number: StringResource by lazy { StringResource("string:dictionary_no_strong_number", "dictionary_no_strong_number", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65567, 59))) }
internal val Res.string.dictionary_no_topic: StringResource by lazy { StringResource("string:dictionary_no_topic", "dictionary_no_topic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65627, 39))) }
internal val Res.string.dictionary_preferred_module_toggle_cd: StringResource by lazy { StringResource("string:dictionary_preferred_module_toggle_cd", "dictionary_preferred_module_toggle_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65667, 93))) }
internal val Res.string.dictionary_primary_window_mark_cd: StringResource by lazy { StringResource("string:dictionary_primary_window_mark_cd", "dictionary_primary_window_mark_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65761, 81))) }
internal val Res.string.dictionary_topic_lookup_empty: StringResource by lazy { StringResource("string:dictionary_topic_lookup_empty", "dictionary_topic_lookup_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65843, 57))) }
internal val Res.string.dictionary_topic_lookup_no_results_yet: StringResource by lazy { StringResource("string:dictionary_topic_lookup_no_results_yet", "dictionary_topic_lookup_no_results_yet", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65901, 66))) }
/**
 * 65968 + 110 + 1 = 66079 gives the start of dictionary_window_control_button_switch_mode.
 */
internal val Res.string.dictionary_topic_lookup_selected_modules_title: StringResource by lazy { StringResource("string:dictionary_topic_lookup_selected_modules_title", "dictionary_topic_lookup_selected_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 65968, 110))) }
internal val Res.string.dictionary_window_control_button_switch_mode: StringResource by lazy { StringResource("string:dictionary_window_control_button_switch_mode", "dictionary_window_control_button_switch_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66079, 68))) }
/**
 * The last entry covers 66148 through 66225. Together the 100 entries span bytes 60579 through
 * 66225, which is 5647 bytes including the skipped byte after each of the first 99 slices.
 */
internal val Res.string.dictionary_window_control_buttons_close_cd: StringResource by lazy { StringResource("string:dictionary_window_control_buttons_close_cd", "dictionary_window_control_buttons_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66148, 78))) }

/**
 * The annotation makes any caller of this function opt in to InternalResourceApi as well. The
 * function returns nothing and works only by mutating the map it is given, adding one entry per
 * key.
 */
@InternalResourceApi
internal fun _collectCommonMainString9Resources(map: MutableMap<String, StringResource>) {
  // Reading Res.string.common_action_cancel here runs its lazy initializer if nothing has read it
  // before. Because put replaces any earlier value under the same key and the returned old value
  // is discarded, a key already present ends up holding this StringResource.
  map.put("common_action_cancel", Res.string.common_action_cancel)
  map.put("common_additional_info", Res.string.common_additional_info)
  map.put("common_cancel", Res.string.common_cancel)
  map.put("common_close", Res.string.common_close)
  map.put("common_description", Res.string.common_description)
  map.put("common_disabled", Res.string.common_disabled)
  map.put("common_edit", Res.string.common_edit)
  map.put("common_enabled", Res.string.common_enabled)
  map.put("common_export", Res.string.common_export)
  map.put("common_language", Res.string.common_language)
  map.put("common_ok", Res.string.common_ok)
  map.put("common_save", Res.string.common_save)
  // The map keys are written out again as string literals rather than taken from the
  // StringResource. A typo in a literal would still compile and would store the resource under the
  // wrong key, so each literal must match its property name by hand.
  map.put("composite_bible_delete_module_confirmation_text", Res.string.composite_bible_delete_module_confirmation_text)
  map.put("composite_bible_modules_add_cd", Res.string.composite_bible_modules_add_cd)
  map.put("composite_bible_modules_add_component_cd", Res.string.composite_bible_modules_add_component_cd)
  map.put("composite_bible_modules_delete_cd", Res.string.composite_bible_modules_delete_cd)
  map.put("composite_bible_modules_delete_confirm", Res.string.composite_bible_modules_delete_confirm)
  map.put("composite_bible_modules_delete_module", Res.string.composite_bible_modules_delete_module)
  map.put("composite_bible_modules_drag_cd", Res.string.composite_bible_modules_drag_cd)
  map.put("composite_bible_modules_editor_create_title", Res.string.composite_bible_modules_editor_create_title)
  map.put("composite_bible_modules_editor_edit_title", Res.string.composite_bible_modules_editor_edit_title)
  map.put("composite_bible_modules_empty", Res.string.composite_bible_modules_empty)
  map.put("composite_bible_modules_manage_parts", Res.string.composite_bible_modules_manage_parts)
  map.put("composite_bible_modules_module_cd", Res.string.composite_bible_modules_module_cd)
  map.put("composite_bible_modules_set_default", Res.string.composite_bible_modules_set_default)
  map.put("composite_bible_modules_show_log", Res.string.composite_bible_modules_show_log)
  map.put("composite_bible_modules_sort_alphabetically", Res.string.composite_bible_modules_sort_alphabetically)
  map.put("composite_bible_modules_sort_by_priority", Res.string.composite_bible_modules_sort_by_priority)
  map.put("composite_bible_modules_view_location", Res.string.composite_bible_modules_view_location)
  // Because every put reads its property, the first call constructs all 100 StringResource
  // objects. A second call builds nothing new and puts the same instances back under the same
  // keys.
  map.put("content_description_open_link", Res.string.content_description_open_link)
  map.put("content_scale_ancillary_sample", Res.string.content_scale_ancillary_sample)
  map.put("content_scale_ancillary_section", Res.string.content_scale_ancillary_section)
  map.put("content_scale_bible_sample", Res.string.content_scale_bible_sample)
  map.put("content_scale_bible_section", Res.string.content_scale_bible_section)
  map.put("content_scale_copy_cd", Res.string.content_scale_copy_cd)
  map.put("content_scale_copy_confirm", Res.string.content_scale_copy_confirm)
  map.put("content_scale_copy_confirm_action", Res.string.content_scale_copy_confirm_action)
  map.put("content_scale_copy_confirm_primary", Res.string.content_scale_copy_confirm_primary)
  map.put("content_scale_copy_confirm_secondary", Res.string.content_scale_copy_confirm_secondary)
  map.put("content_scale_decrease_cd", Res.string.content_scale_decrease_cd)
  map.put("content_scale_increase_cd", Res.string.content_scale_increase_cd)
  map.put("content_scale_interface_sample", Res.string.content_scale_interface_sample)
  map.put("content_scale_interface_section", Res.string.content_scale_interface_section)
  map.put("content_scale_keep", Res.string.content_scale_keep)
  map.put("content_scale_notes_sample", Res.string.content_scale_notes_sample)
  map.put("content_scale_notes_section", Res.string.content_scale_notes_section)
  map.put("content_scale_title", Res.string.content_scale_title)
  map.put("cr_chapter_actual_verse", Res.string.cr_chapter_actual_verse)
  map.put("cross_references_for_verse_modules_for_window", Res.string.cross_references_for_verse_modules_for_window)
  map.put("cross_references_for_verse_modules_in_bible_text", Res.string.cross_references_for_verse_modules_in_bible_text)
  map.put("cross_references_in_bible_text_auto_show_same_abbreviation", Res.string.cross_references_in_bible_text_auto_show_same_abbreviation)
  map.put("dashboard_arrange_cd", Res.string.dashboard_arrange_cd)
  map.put("dashboard_done_arranging_cd", Res.string.dashboard_done_arranging_cd)
  map.put("dashboard_open_memorize_cd", Res.string.dashboard_open_memorize_cd)
  map.put("dashboard_open_reading_places_cd", Res.string.dashboard_open_reading_places_cd)
  map.put("dashboard_open_reading_plans_cd", Res.string.dashboard_open_reading_plans_cd)
  map.put("dashboard_reading_places_title", Res.string.dashboard_reading_places_title)
  map.put("dashboard_section_drag_cd", Res.string.dashboard_section_drag_cd)
  map.put("dashboard_title", Res.string.dashboard_title)
  // The single-word "delete" key is stored the same way as the prefixed keys, so the map holds it
  // under "delete", not under its id "string:delete".
  map.put("delete", Res.string.delete)
  map.put("delete_book_dialog_cancel", Res.string.delete_book_dialog_cancel)
  map.put("dialog_action_add", Res.string.dialog_action_add)
  map.put("dialog_action_apply", Res.string.dialog_action_apply)
  map.put("dialog_action_cancel", Res.string.dialog_action_cancel)
  map.put("dialog_action_clone", Res.string.dialog_action_clone)
  map.put("dialog_action_copy", Res.string.dialog_action_copy)
  map.put("dialog_action_delete", Res.string.dialog_action_delete)
  map.put("dialog_action_edit", Res.string.dialog_action_edit)
  map.put("dialog_action_new", Res.string.dialog_action_new)
  map.put("dialog_action_reset", Res.string.dialog_action_reset)
  map.put("dialog_action_save", Res.string.dialog_action_save)
  map.put("dialog_actions_menu_cd", Res.string.dialog_actions_menu_cd)
  map.put("dialog_cancel", Res.string.dialog_cancel)
  map.put("dialog_cancel_cd", Res.string.dialog_cancel_cd)
  map.put("dialog_close", Res.string.dialog_close)
  map.put("dialog_delete", Res.string.dialog_delete)
  map.put("dialog_exit_selection_cd", Res.string.dialog_exit_selection_cd)
  map.put("dialog_ok", Res.string.dialog_ok)
  map.put("dialog_ok_cd", Res.string.dialog_ok_cd)
  map.put("dialog_reset_positions_submenu_title", Res.string.dialog_reset_positions_submenu_title)
  map.put("dialog_show", Res.string.dialog_show)
  // The puts follow the same key order as the properties above. Whether the map keeps that order
  // when iterated depends only on the map implementation the caller passes in.
  map.put("dictionaries_indexing_cancel", Res.string.dictionaries_indexing_cancel)
  map.put("dictionaries_indexing_failed", Res.string.dictionaries_indexing_failed)
  map.put("dictionaries_indexing_failed_disk_full", Res.string.dictionaries_indexing_failed_disk_full)
  map.put("dictionaries_indexing_hide", Res.string.dictionaries_indexing_hide)
  map.put("dictionaries_search_empty", Res.string.dictionaries_search_empty)
  map.put("dictionaries_search_module_sets_title", Res.string.dictionaries_search_module_sets_title)
  map.put("dictionaries_search_no_results_yet", Res.string.dictionaries_search_no_results_yet)
  map.put("dictionaries_search_selected_modules_title", Res.string.dictionaries_search_selected_modules_title)
  map.put("dictionary_article_not_found_in_dictionaries", Res.string.dictionary_article_not_found_in_dictionaries)
  map.put("dictionary_article_not_found_in_selected_dictionary", Res.string.dictionary_article_not_found_in_selected_dictionary)
  map.put("dictionary_no_strong_number", Res.string.dictionary_no_strong_number)
  map.put("dictionary_no_topic", Res.string.dictionary_no_topic)
  map.put("dictionary_preferred_module_toggle_cd", Res.string.dictionary_preferred_module_toggle_cd)
  map.put("dictionary_primary_window_mark_cd", Res.string.dictionary_primary_window_mark_cd)
  map.put("dictionary_topic_lookup_empty", Res.string.dictionary_topic_lookup_empty)
  map.put("dictionary_topic_lookup_no_results_yet", Res.string.dictionary_topic_lookup_no_results_yet)
  map.put("dictionary_topic_lookup_selected_modules_title", Res.string.dictionary_topic_lookup_selected_modules_title)
  map.put("dictionary_window_control_button_switch_mode", Res.string.dictionary_window_control_button_switch_mode)
  // This is the last of the 100 puts. When the call returns, the map has an entry for each key
  // listed here, existing values under those keys have been replaced, and no entry has been
  // removed.
  map.put("dictionary_window_control_buttons_close_cd", Res.string.dictionary_window_control_buttons_close_cd)
}
