/*
 * Declares lazily built StringResource handles for a block of UI text keys, plus a function that
 * registers them by key in a map the caller supplies. Each handle carries an id of the form
 * string:<key>, the bare key, and one ResourceItem with no qualifiers. That item points at a byte
 * range, given as an offset and a size, inside values/strings.commonMain.cvr under the MD
 * directory. Code reaches a string either through its typed property on Res.string or by name
 * through the map that _collectCommonMainString10Resources fills, and both paths give the same
 * cached object. The file-level opt-in is needed because ResourceItem and these constructors
 * belong to the internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Directory prefix inside the packaged resources that is joined in front of
 * values/strings.commonMain.cvr in every item below. As a private compile-time constant it can't
 * be reused outside this file, so relocating the resource directory means editing this one value.
 * It must match where the .cvr file is actually packaged, or every item here names a path that
 * does not exist.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Every row has this shape: an extension property on Res.string whose lazy delegate builds one
 * StringResource on first read and returns that same instance afterwards. The empty qualifier set
 * makes this the unqualified entry, and since it is the only item in the set, every environment
 * resolves to it. Here the text occupies the 90 bytes that start at offset 66227 of the .cvr file.
 */
internal val Res.string.dictionary_window_control_buttons_config_title: StringResource by lazy { StringResource("string:dictionary_window_control_buttons_config_title", "dictionary_window_control_buttons_config_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66227, 90))) }
/**
 * Offsets rise by the previous size plus one. 66227 + 90 = 66317 is the first byte after the row
 * above, and this row starts at 66318, leaving exactly one byte between the ranges. Because of
 * this packing, resizing one string shifts every later offset, and all following rows must be
 * rewritten together.
 */
internal val Res.string.dictionary_window_control_buttons_show_more_cd: StringResource by lazy { StringResource("string:dictionary_window_control_buttons_show_more_cd", "dictionary_window_control_buttons_show_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66318, 90))) }
/**
 * The spacing holds again: 66318 + 90 = 66408, and this row begins at 66409. Its 46 bytes end
 * before 66455, and the next row opens at 66456.
 */
internal val Res.string.dictionary_window_not_open: StringResource by lazy { StringResource("string:dictionary_window_not_open", "dictionary_window_not_open", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66409, 46))) }
/**
 * lazy with no mode argument uses synchronized initialization. If two threads read this property
 * at once, only one StringResource is built and both threads receive it.
 */
internal val Res.string.dictionary_window_start_page: StringResource by lazy { StringResource("string:dictionary_window_start_page", "dictionary_window_start_page", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66456, 52))) }
/**
 * If the initializer threw, lazy would cache nothing and the next read would run the constructor
 * again. All arguments are literals, so such a retry passes exactly the same values.
 */
internal val Res.string.dictionary_window_topic_not_found: StringResource by lazy { StringResource("string:dictionary_window_topic_not_found", "dictionary_window_topic_not_found", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66509, 61))) }
/**
 * The delegate is a single top-level holder per property, not one per receiver. The lambda never
 * refers to the Res.string receiver, so every read reaches the same cached object.
 */
internal val Res.string.download_more: StringResource by lazy { StringResource("string:download_more", "download_more", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66571, 41))) }
/**
 * The id differs from the key only by the string: prefix. Here that gives
 * string:download_more_word_placeholder against download_more_word_placeholder, and every row
 * keeps this rule. Renaming a key therefore means changing both literals and the matching map key
 * in the function below.
 */
internal val Res.string.download_more_word_placeholder: StringResource by lazy { StringResource("string:download_more_word_placeholder", "download_more_word_placeholder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66613, 62))) }
/**
 * Worked bounds: 66676 + 49 = 66725 is the first byte after this text, and exit_action starts at
 * 66726. The row above ended at 66613 + 62 = 66675, one byte before this offset.
 */
internal val Res.string.edit_reading_plan: StringResource by lazy { StringResource("string:edit_reading_plan", "edit_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66676, 49))) }
/**
 * The size counts bytes of the .cvr file, not characters of the text. This range covers 35 bytes
 * from 66726 and stops before 66761.
 */
internal val Res.string.exit_action: StringResource by lazy { StringResource("string:exit_action", "exit_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66726, 35))) }
internal val Res.string.exit_confirm_message: StringResource by lazy { StringResource("string:exit_confirm_message", "exit_confirm_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66762, 52))) }
internal val Res.string.exit_ful_screen_cd: StringResource by lazy { StringResource("string:exit_ful_screen_cd", "exit_ful_screen_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66815, 46))) }
/**
 * Among the smallest ranges at 29 bytes. 66862 + 29 = 66891, and export_dialog_title starts at
 * 66892.
 */
internal val Res.string.export_cancel: StringResource by lazy { StringResource("string:export_cancel", "export_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66862, 29))) }
internal val Res.string.export_dialog_title: StringResource by lazy { StringResource("string:export_dialog_title", "export_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66892, 35))) }
internal val Res.string.export_failed_title: StringResource by lazy { StringResource("string:export_failed_title", "export_failed_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66928, 47))) }
/**
 * Longer keys make the id and key literals longer, but the range does not depend on the name. Only
 * the offset 66976 and the size 86 locate the stored text.
 */
internal val Res.string.export_into_commentary_module_dialog_title: StringResource by lazy { StringResource("string:export_into_commentary_module_dialog_title", "export_into_commentary_module_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 66976, 86))) }
internal val Res.string.export_into_commentary_module_failed: StringResource by lazy { StringResource("string:export_into_commentary_module_failed", "export_into_commentary_module_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67063, 72))) }
/**
 * 67136 + 86 = 67222, and the overwrite message row starts at 67223. The preceding row ended at
 * 67063 + 72 = 67135, so this offset sits one byte past it.
 */
internal val Res.string.export_into_commentary_module_language_unspecified: StringResource by lazy { StringResource("string:export_into_commentary_module_language_unspecified", "export_into_commentary_module_language_unspecified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67136, 86))) }
/**
 * At 115 bytes this is one of the larger entries, and the one-byte spacing still holds: 67223 +
 * 115 = 67338, with the next offset at 67339.
 */
internal val Res.string.export_into_commentary_module_overwrite_message: StringResource by lazy { StringResource("string:export_into_commentary_module_overwrite_message", "export_into_commentary_module_overwrite_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67223, 115))) }
internal val Res.string.export_into_commentary_module_progress: StringResource by lazy { StringResource("string:export_into_commentary_module_progress", "export_into_commentary_module_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67339, 62))) }
/**
 * 67402 + 96 = 67498, and the remarks row begins at 67499. Annotations and remarks therefore sit
 * next to each other in the file in the same order as their keys.
 */
internal val Res.string.export_into_commentary_module_source_annotations: StringResource by lazy { StringResource("string:export_into_commentary_module_source_annotations", "export_into_commentary_module_source_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67402, 96))) }
internal val Res.string.export_into_commentary_module_source_remarks: StringResource by lazy { StringResource("string:export_into_commentary_module_source_remarks", "export_into_commentary_module_source_remarks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67499, 72))) }
/**
 * Declaration order is alphabetical by key, and offsets rise with it. The row above ends at 67499
 * + 72 = 67571, and this one starts at 67572.
 */
internal val Res.string.export_selection_message: StringResource by lazy { StringResource("string:export_selection_message", "export_selection_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67572, 64))) }
internal val Res.string.export_share_body: StringResource by lazy { StringResource("string:export_share_body", "export_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67637, 53))) }
internal val Res.string.export_share_modules_note: StringResource by lazy { StringResource("string:export_share_modules_note", "export_share_modules_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67691, 69))) }
/**
 * 67761 + 48 = 67809, and export_share_unavailable starts at 67810. The share subject and body are
 * separate ranges, so changing one never moves the other's offset, although both move every row
 * after them.
 */
internal val Res.string.export_share_subject: StringResource by lazy { StringResource("string:export_share_subject", "export_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67761, 48))) }
internal val Res.string.export_share_unavailable: StringResource by lazy { StringResource("string:export_share_unavailable", "export_share_unavailable", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67810, 72))) }
internal val Res.string.export_with_modules: StringResource by lazy { StringResource("string:export_with_modules", "export_with_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67883, 43))) }
internal val Res.string.export_without_modules: StringResource by lazy { StringResource("string:export_without_modules", "export_without_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67927, 50))) }
/**
 * 67978 + 54 = 68032, and favorites_empty starts at 68033. The packing continues unbroken from one
 * group of related keys to the next.
 */
internal val Res.string.export_zipping: StringResource by lazy { StringResource("string:export_zipping", "export_zipping", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 67978, 54))) }
/**
 * Reading this property yields only the descriptor. The 43 bytes at 68033 are read when the text
 * is requested through the resources API, for example stringResource or getString.
 */
internal val Res.string.favorites_empty: StringResource by lazy { StringResource("string:favorites_empty", "favorites_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68033, 43))) }
internal val Res.string.favorites_filter_empty: StringResource by lazy { StringResource("string:favorites_filter_empty", "favorites_filter_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68077, 50))) }
internal val Res.string.favorites_import_replace_or_add: StringResource by lazy { StringResource("string:favorites_import_replace_or_add", "favorites_import_replace_or_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68128, 99))) }
/**
 * The previous row ends at 68128 + 99 = 68227, and this one starts at 68228, opening the
 * found_items group.
 */
internal val Res.string.found_items_tap_hint_long_press_copy: StringResource by lazy { StringResource("string:found_items_tap_hint_long_press_copy", "found_items_tap_hint_long_press_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68228, 88))) }
/**
 * At 127 bytes this is the largest range in the found_items group. It runs from 68317 to just
 * before 68444, and the next row starts at 68445.
 */
internal val Res.string.found_items_tap_hint_long_press_copy_button: StringResource by lazy { StringResource("string:found_items_tap_hint_long_press_copy_button", "found_items_tap_hint_long_press_copy_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68317, 127))) }
internal val Res.string.found_items_tap_hint_long_press_go: StringResource by lazy { StringResource("string:found_items_tap_hint_long_press_go", "found_items_tap_hint_long_press_go", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68445, 82))) }
internal val Res.string.found_items_tap_hint_long_press_select: StringResource by lazy { StringResource("string:found_items_tap_hint_long_press_select", "found_items_tap_hint_long_press_select", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68528, 74))) }
/**
 * 68603 + 45 = 68648, and the tap_copy row starts at 68649. The order is by key (long_press rows,
 * then none, then tap rows), not by how the hints are shown.
 */
internal val Res.string.found_items_tap_hint_none: StringResource by lazy { StringResource("string:found_items_tap_hint_none", "found_items_tap_hint_none", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68603, 45))) }
internal val Res.string.found_items_tap_hint_tap_copy: StringResource by lazy { StringResource("string:found_items_tap_hint_tap_copy", "found_items_tap_hint_tap_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68649, 57))) }
internal val Res.string.found_items_tap_hint_tap_go: StringResource by lazy { StringResource("string:found_items_tap_hint_tap_go", "found_items_tap_hint_tap_go", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68707, 67))) }
internal val Res.string.found_items_tap_hint_tap_select_and_copy: StringResource by lazy { StringResource("string:found_items_tap_hint_tap_select_and_copy", "found_items_tap_hint_tap_select_and_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68775, 84))) }
internal val Res.string.help_copy_version: StringResource by lazy { StringResource("string:help_copy_version", "help_copy_version", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68860, 41))) }
internal val Res.string.help_dialog_title: StringResource by lazy { StringResource("string:help_dialog_title", "help_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68902, 33))) }
/**
 * Even a 30-byte string gets its own StringResource and ResourceItem. The objects are only
 * allocated when this property is read or when the map is filled.
 */
internal val Res.string.help_link_blog: StringResource by lazy { StringResource("string:help_link_blog", "help_link_blog", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68936, 30))) }
internal val Res.string.help_link_blog_description: StringResource by lazy { StringResource("string:help_link_blog_description", "help_link_blog_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 68967, 58))) }
internal val Res.string.help_link_contacts: StringResource by lazy { StringResource("string:help_link_contacts", "help_link_contacts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69026, 38))) }
internal val Res.string.help_link_contacts_description: StringResource by lazy { StringResource("string:help_link_contacts_description", "help_link_contacts_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69065, 70))) }
/**
 * 69136 + 58 = 69194, and the matching description starts at 69195. Each help link title is stored
 * directly before its description, because the description key sorts right after it.
 */
internal val Res.string.help_link_extra_registries: StringResource by lazy { StringResource("string:help_link_extra_registries", "help_link_extra_registries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69136, 58))) }
internal val Res.string.help_link_extra_registries_description: StringResource by lazy { StringResource("string:help_link_extra_registries_description", "help_link_extra_registries_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69195, 98))) }
internal val Res.string.help_link_guides: StringResource by lazy { StringResource("string:help_link_guides", "help_link_guides", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69294, 32))) }
internal val Res.string.help_link_guides_description: StringResource by lazy { StringResource("string:help_link_guides_description", "help_link_guides_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69327, 84))) }
/**
 * 69412 + 30 = 69442, and help_link_home_description starts at 69443.
 */
internal val Res.string.help_link_home: StringResource by lazy { StringResource("string:help_link_home", "help_link_home", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69412, 30))) }
internal val Res.string.help_link_home_description: StringResource by lazy { StringResource("string:help_link_home_description", "help_link_home_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69443, 74))) }
internal val Res.string.help_link_how_to: StringResource by lazy { StringResource("string:help_link_how_to", "help_link_how_to", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69518, 32))) }
internal val Res.string.help_link_how_to_description: StringResource by lazy { StringResource("string:help_link_how_to_description", "help_link_how_to_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69551, 72))) }
internal val Res.string.help_link_modules: StringResource by lazy { StringResource("string:help_link_modules", "help_link_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69624, 37))) }
/**
 * At 113 bytes this is the largest range among the help rows. 69662 + 113 = 69775, and
 * help_link_privacy starts at 69776.
 */
internal val Res.string.help_link_modules_description: StringResource by lazy { StringResource("string:help_link_modules_description", "help_link_modules_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69662, 113))) }
internal val Res.string.help_link_privacy: StringResource by lazy { StringResource("string:help_link_privacy", "help_link_privacy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69776, 37))) }
internal val Res.string.help_link_privacy_description: StringResource by lazy { StringResource("string:help_link_privacy_description", "help_link_privacy_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69814, 69))) }
internal val Res.string.help_link_releases: StringResource by lazy { StringResource("string:help_link_releases", "help_link_releases", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69884, 38))) }
internal val Res.string.help_link_releases_description: StringResource by lazy { StringResource("string:help_link_releases_description", "help_link_releases_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69923, 74))) }
internal val Res.string.help_link_search: StringResource by lazy { StringResource("string:help_link_search", "help_link_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 69998, 32))) }
internal val Res.string.help_link_search_description: StringResource by lazy { StringResource("string:help_link_search_description", "help_link_search_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70031, 92))) }
internal val Res.string.help_link_sync: StringResource by lazy { StringResource("string:help_link_sync", "help_link_sync", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70124, 30))) }
/**
 * 70155 + 94 = 70249, and help_link_tips starts at 70250.
 */
internal val Res.string.help_link_sync_description: StringResource by lazy { StringResource("string:help_link_sync_description", "help_link_sync_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70155, 94))) }
internal val Res.string.help_link_tips: StringResource by lazy { StringResource("string:help_link_tips", "help_link_tips", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70250, 30))) }
internal val Res.string.help_link_tips_description: StringResource by lazy { StringResource("string:help_link_tips_description", "help_link_tips_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70281, 70))) }
internal val Res.string.help_link_troubleshoot: StringResource by lazy { StringResource("string:help_link_troubleshoot", "help_link_troubleshoot", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70352, 46))) }
internal val Res.string.help_link_troubleshoot_description: StringResource by lazy { StringResource("string:help_link_troubleshoot_description", "help_link_troubleshoot_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70399, 82))) }
/**
 * 70482 + 34 = 70516, and help_section_learn starts at 70517. The section titles follow the link
 * rows in key order.
 */
internal val Res.string.help_section_about: StringResource by lazy { StringResource("string:help_section_about", "help_section_about", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70482, 34))) }
internal val Res.string.help_section_learn: StringResource by lazy { StringResource("string:help_section_learn", "help_section_learn", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70517, 34))) }
internal val Res.string.help_section_modules: StringResource by lazy { StringResource("string:help_section_modules", "help_section_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70552, 40))) }
internal val Res.string.help_section_news: StringResource by lazy { StringResource("string:help_section_news", "help_section_news", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70593, 33))) }
/**
 * 70627 + 36 = 70663, and the next row starts at 70664.
 */
internal val Res.string.help_version: StringResource by lazy { StringResource("string:help_version", "help_version", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70627, 36))) }
/**
 * At 20 bytes this is the smallest range in this file. It covers 70664 through 70683, and the next
 * row begins at 70685.
 */
internal val Res.string.hide: StringResource by lazy { StringResource("string:hide", "hide", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70664, 20))) }
internal val Res.string.hint_countdown_type: StringResource by lazy { StringResource("string:hint_countdown_type", "hint_countdown_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70685, 79))) }
internal val Res.string.hint_frequent_action_shortcuts: StringResource by lazy { StringResource("string:hint_frequent_action_shortcuts", "hint_frequent_action_shortcuts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70765, 90))) }
/**
 * 70856 + 38 = 70894, and imp_action_apply_all starts at 70895. Because imp_ sorts before import_,
 * these three rows sit ahead of the import rows.
 */
internal val Res.string.imp_action_add_new: StringResource by lazy { StringResource("string:imp_action_add_new", "imp_action_add_new", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70856, 38))) }
internal val Res.string.imp_action_apply_all: StringResource by lazy { StringResource("string:imp_action_apply_all", "imp_action_apply_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70895, 40))) }
internal val Res.string.imp_action_update_existing: StringResource by lazy { StringResource("string:imp_action_update_existing", "imp_action_update_existing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70936, 54))) }
/**
 * 70991 + 49 = 71040, and import_confirm_from starts at 71041.
 */
internal val Res.string.import_completed_from: StringResource by lazy { StringResource("string:import_completed_from", "import_completed_from", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 70991, 49))) }
internal val Res.string.import_confirm_from: StringResource by lazy { StringResource("string:import_confirm_from", "import_confirm_from", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71041, 43))) }
internal val Res.string.import_copy_errors_cd: StringResource by lazy { StringResource("string:import_copy_errors_cd", "import_copy_errors_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71085, 45))) }
internal val Res.string.import_dialog_close: StringResource by lazy { StringResource("string:import_dialog_close", "import_dialog_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71131, 35))) }
internal val Res.string.import_dialog_title: StringResource by lazy { StringResource("string:import_dialog_title", "import_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71167, 35))) }
/**
 * 71203 + 130 = 71333, and import_explanation begins at 71334.
 */
internal val Res.string.import_done_result: StringResource by lazy { StringResource("string:import_done_result", "import_done_result", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71203, 130))) }
/**
 * At 142 bytes this is the largest range in the file. 71334 + 142 = 71476, and the first
 * import_kind row starts at 71477.
 */
internal val Res.string.import_explanation: StringResource by lazy { StringResource("string:import_explanation", "import_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71334, 142))) }
internal val Res.string.import_kind_abbreviations: StringResource by lazy { StringResource("string:import_kind_abbreviations", "import_kind_abbreviations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71477, 53))) }
internal val Res.string.import_kind_annotations: StringResource by lazy { StringResource("string:import_kind_annotations", "import_kind_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71531, 47))) }
/**
 * 71579 + 53 = 71632, and the bundle markers row starts at 71633.
 */
internal val Res.string.import_kind_bible_modules: StringResource by lazy { StringResource("string:import_kind_bible_modules", "import_kind_bible_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71579, 53))) }
internal val Res.string.import_kind_bundle_markers: StringResource by lazy { StringResource("string:import_kind_bundle_markers", "import_kind_bundle_markers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71633, 54))) }
internal val Res.string.import_kind_classic_bookmarks: StringResource by lazy { StringResource("string:import_kind_classic_bookmarks", "import_kind_classic_bookmarks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71688, 61))) }
internal val Res.string.import_kind_classic_settings: StringResource by lazy { StringResource("string:import_kind_classic_settings", "import_kind_classic_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71750, 60))) }
internal val Res.string.import_kind_classic_themes: StringResource by lazy { StringResource("string:import_kind_classic_themes", "import_kind_classic_themes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71811, 54))) }
/**
 * 71866 + 81 = 71947, and the commentary modules row starts at 71948.
 */
internal val Res.string.import_kind_classic_word_enhancements: StringResource by lazy { StringResource("string:import_kind_classic_word_enhancements", "import_kind_classic_word_enhancements", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71866, 81))) }
internal val Res.string.import_kind_commentary_modules: StringResource by lazy { StringResource("string:import_kind_commentary_modules", "import_kind_commentary_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 71948, 62))) }
internal val Res.string.import_kind_cross_reference_modules: StringResource by lazy { StringResource("string:import_kind_cross_reference_modules", "import_kind_cross_reference_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72011, 75))) }
/**
 * 72087 + 68 = 72155, and the devotion modules row starts at 72156.
 */
internal val Res.string.import_kind_custom_reading_plans: StringResource by lazy { StringResource("string:import_kind_custom_reading_plans", "import_kind_custom_reading_plans", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72087, 68))) }
internal val Res.string.import_kind_devotion_modules: StringResource by lazy { StringResource("string:import_kind_devotion_modules", "import_kind_devotion_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72156, 60))) }
internal val Res.string.import_kind_dictionary_modules: StringResource by lazy { StringResource("string:import_kind_dictionary_modules", "import_kind_dictionary_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72217, 62))) }
/**
 * Last range in this block: 72280 + 75 = 72355 is the first byte after it. Counted from 66227, the
 * block spans 6128 bytes. The .cvr file must be at least 72355 bytes long for this range to lie
 * inside it.
 */
internal val Res.string.import_kind_extra_module_registries: StringResource by lazy { StringResource("string:import_kind_extra_module_registries", "import_kind_extra_module_registries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72280, 75))) }

/**
 * Fills the caller's map with this block's resources, keyed by the bare key, so code that holds
 * only a key string can find the typed handle. Each put reads a property and so runs its lazy
 * initializer, which means one call builds all 100 StringResource objects. put replaces any
 * existing value for the same key, so after the call these keys map to the objects from this file.
 * The annotation makes callers opt in to the internal resource API.
 */
@InternalResourceApi
internal fun _collectCommonMainString10Resources(map: MutableMap<String, StringResource>) {
  // The map key here is a separate literal from the key passed into each StringResource. In every
  // row the two are equal, which is what lets a lookup by key return the resource with that key.
  // Puts follow declaration order, so a map that keeps insertion order holds these keys
  // alphabetically.
  map.put("dictionary_window_control_buttons_config_title", Res.string.dictionary_window_control_buttons_config_title)
  map.put("dictionary_window_control_buttons_show_more_cd", Res.string.dictionary_window_control_buttons_show_more_cd)
  map.put("dictionary_window_not_open", Res.string.dictionary_window_not_open)
  map.put("dictionary_window_start_page", Res.string.dictionary_window_start_page)
  map.put("dictionary_window_topic_not_found", Res.string.dictionary_window_topic_not_found)
  map.put("download_more", Res.string.download_more)
  map.put("download_more_word_placeholder", Res.string.download_more_word_placeholder)
  map.put("edit_reading_plan", Res.string.edit_reading_plan)
  map.put("exit_action", Res.string.exit_action)
  map.put("exit_confirm_message", Res.string.exit_confirm_message)
  map.put("exit_ful_screen_cd", Res.string.exit_ful_screen_cd)
  map.put("export_cancel", Res.string.export_cancel)
  map.put("export_dialog_title", Res.string.export_dialog_title)
  map.put("export_failed_title", Res.string.export_failed_title)
  map.put("export_into_commentary_module_dialog_title", Res.string.export_into_commentary_module_dialog_title)
  map.put("export_into_commentary_module_failed", Res.string.export_into_commentary_module_failed)
  map.put("export_into_commentary_module_language_unspecified", Res.string.export_into_commentary_module_language_unspecified)
  map.put("export_into_commentary_module_overwrite_message", Res.string.export_into_commentary_module_overwrite_message)
  map.put("export_into_commentary_module_progress", Res.string.export_into_commentary_module_progress)
  map.put("export_into_commentary_module_source_annotations", Res.string.export_into_commentary_module_source_annotations)
  map.put("export_into_commentary_module_source_remarks", Res.string.export_into_commentary_module_source_remarks)
  map.put("export_selection_message", Res.string.export_selection_message)
  map.put("export_share_body", Res.string.export_share_body)
  map.put("export_share_modules_note", Res.string.export_share_modules_note)
  map.put("export_share_subject", Res.string.export_share_subject)
  map.put("export_share_unavailable", Res.string.export_share_unavailable)
  map.put("export_with_modules", Res.string.export_with_modules)
  map.put("export_without_modules", Res.string.export_without_modules)
  map.put("export_zipping", Res.string.export_zipping)
  map.put("favorites_empty", Res.string.favorites_empty)
  map.put("favorites_filter_empty", Res.string.favorites_filter_empty)
  map.put("favorites_import_replace_or_add", Res.string.favorites_import_replace_or_add)
  map.put("found_items_tap_hint_long_press_copy", Res.string.found_items_tap_hint_long_press_copy)
  map.put("found_items_tap_hint_long_press_copy_button", Res.string.found_items_tap_hint_long_press_copy_button)
  map.put("found_items_tap_hint_long_press_go", Res.string.found_items_tap_hint_long_press_go)
  map.put("found_items_tap_hint_long_press_select", Res.string.found_items_tap_hint_long_press_select)
  map.put("found_items_tap_hint_none", Res.string.found_items_tap_hint_none)
  map.put("found_items_tap_hint_tap_copy", Res.string.found_items_tap_hint_tap_copy)
  map.put("found_items_tap_hint_tap_go", Res.string.found_items_tap_hint_tap_go)
  map.put("found_items_tap_hint_tap_select_and_copy", Res.string.found_items_tap_hint_tap_select_and_copy)
  map.put("help_copy_version", Res.string.help_copy_version)
  map.put("help_dialog_title", Res.string.help_dialog_title)
  map.put("help_link_blog", Res.string.help_link_blog)
  map.put("help_link_blog_description", Res.string.help_link_blog_description)
  map.put("help_link_contacts", Res.string.help_link_contacts)
  map.put("help_link_contacts_description", Res.string.help_link_contacts_description)
  map.put("help_link_extra_registries", Res.string.help_link_extra_registries)
  map.put("help_link_extra_registries_description", Res.string.help_link_extra_registries_description)
  map.put("help_link_guides", Res.string.help_link_guides)
  map.put("help_link_guides_description", Res.string.help_link_guides_description)
  map.put("help_link_home", Res.string.help_link_home)
  map.put("help_link_home_description", Res.string.help_link_home_description)
  map.put("help_link_how_to", Res.string.help_link_how_to)
  map.put("help_link_how_to_description", Res.string.help_link_how_to_description)
  map.put("help_link_modules", Res.string.help_link_modules)
  // The 100 puts match the 100 properties one to one. A property added above without a put here
  // would be reachable only through Res.string, never by key.
  map.put("help_link_modules_description", Res.string.help_link_modules_description)
  map.put("help_link_privacy", Res.string.help_link_privacy)
  map.put("help_link_privacy_description", Res.string.help_link_privacy_description)
  map.put("help_link_releases", Res.string.help_link_releases)
  map.put("help_link_releases_description", Res.string.help_link_releases_description)
  map.put("help_link_search", Res.string.help_link_search)
  map.put("help_link_search_description", Res.string.help_link_search_description)
  map.put("help_link_sync", Res.string.help_link_sync)
  map.put("help_link_sync_description", Res.string.help_link_sync_description)
  map.put("help_link_tips", Res.string.help_link_tips)
  map.put("help_link_tips_description", Res.string.help_link_tips_description)
  map.put("help_link_troubleshoot", Res.string.help_link_troubleshoot)
  map.put("help_link_troubleshoot_description", Res.string.help_link_troubleshoot_description)
  map.put("help_section_about", Res.string.help_section_about)
  map.put("help_section_learn", Res.string.help_section_learn)
  map.put("help_section_modules", Res.string.help_section_modules)
  map.put("help_section_news", Res.string.help_section_news)
  map.put("help_version", Res.string.help_version)
  // The value returned by put is discarded, so an earlier entry for the same key is overwritten
  // silently, not reported.
  map.put("hide", Res.string.hide)
  map.put("hint_countdown_type", Res.string.hint_countdown_type)
  map.put("hint_frequent_action_shortcuts", Res.string.hint_frequent_action_shortcuts)
  map.put("imp_action_add_new", Res.string.imp_action_add_new)
  map.put("imp_action_apply_all", Res.string.imp_action_apply_all)
  map.put("imp_action_update_existing", Res.string.imp_action_update_existing)
  map.put("import_completed_from", Res.string.import_completed_from)
  map.put("import_confirm_from", Res.string.import_confirm_from)
  map.put("import_copy_errors_cd", Res.string.import_copy_errors_cd)
  map.put("import_dialog_close", Res.string.import_dialog_close)
  map.put("import_dialog_title", Res.string.import_dialog_title)
  map.put("import_done_result", Res.string.import_done_result)
  map.put("import_explanation", Res.string.import_explanation)
  map.put("import_kind_abbreviations", Res.string.import_kind_abbreviations)
  map.put("import_kind_annotations", Res.string.import_kind_annotations)
  map.put("import_kind_bible_modules", Res.string.import_kind_bible_modules)
  map.put("import_kind_bundle_markers", Res.string.import_kind_bundle_markers)
  map.put("import_kind_classic_bookmarks", Res.string.import_kind_classic_bookmarks)
  map.put("import_kind_classic_settings", Res.string.import_kind_classic_settings)
  map.put("import_kind_classic_themes", Res.string.import_kind_classic_themes)
  map.put("import_kind_classic_word_enhancements", Res.string.import_kind_classic_word_enhancements)
  map.put("import_kind_commentary_modules", Res.string.import_kind_commentary_modules)
  map.put("import_kind_cross_reference_modules", Res.string.import_kind_cross_reference_modules)
  map.put("import_kind_custom_reading_plans", Res.string.import_kind_custom_reading_plans)
  map.put("import_kind_devotion_modules", Res.string.import_kind_devotion_modules)
  map.put("import_kind_dictionary_modules", Res.string.import_kind_dictionary_modules)
  // Last put in the block. The map grows by exactly 100 entries only when none of these keys were
  // present before the call.
  map.put("import_kind_extra_module_registries", Res.string.import_kind_extra_module_registries)
}
