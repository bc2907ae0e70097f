/*
 * Declares a hundred lazily built extension properties, each a StringResource that points at one
 * byte span of the same values/strings.commonMain.cvr file under the MD prefix, and registers them
 * all by key in a map the caller passes in. Each property builds its StringResource only on its
 * first read and returns that same object afterwards. The collector function at the end reads
 * every property in turn, which forces each one to build, and puts it under its bare key. A lookup
 * by name in that map then returns the same instance a direct property read gives. The file-level
 * opt-in lets the declarations below call constructors that carry the internal resource API
 * marker.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem below. It ends in a slash, so that appending
 * "values/strings.commonMain.cvr" gives one path:
 * composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr.
 * Because it is private, nothing outside this file can read or depend on it. Changing it moves
 * every entry's file at once, since no item spells the prefix out by itself.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Every property here has the same shape: an id made of "string:" plus the key, the bare key, and
 * a one-element set holding a ResourceItem with an empty qualifier set, the shared path, a start
 * offset and a byte length. This span starts at 5515 and runs 57 bytes, so it ends before 5515 +
 * 57 = 5572. The next entry starts at 5573, one byte later, and that one-byte spacing holds
 * between every pair of neighbours down to the last entry.
 */
internal val Res.string.annotations_collections_empty: StringResource by lazy { StringResource("string:annotations_collections_empty", "annotations_collections_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5515, 57))) }
/**
 * A by lazy with no mode argument uses Kotlin's synchronized mode. Two threads reading this
 * property for the first time at once therefore still get one shared StringResource, and the
 * initializer runs only once. Span: 5573 + 53 = 5626, and the next entry starts at 5627.
 */
internal val Res.string.annotations_collections_title: StringResource by lazy { StringResource("string:annotations_collections_title", "annotations_collections_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5573, 53))) }
internal val Res.string.annotations_comment_label: StringResource by lazy { StringResource("string:annotations_comment_label", "annotations_comment_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5627, 45))) }
/**
 * Because each item's qualifier set is empty and it is the only item in its set, no qualifier
 * decides anything for this key: the one span at 5673, 69 bytes long, is the only candidate
 * whatever the environment. Check: 5673 + 69 = 5742, and the next start is 5743.
 */
internal val Res.string.annotations_comment_preceding: StringResource by lazy { StringResource("string:annotations_comment_preceding", "annotations_comment_preceding", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5673, 69))) }
/**
 * This key and the one on the next line differ only by an "s", yet they are separate properties
 * with separate spans: 5743 for 83 bytes here and 5827 for 80 bytes there. 5743 + 83 = 5826, so
 * one byte again separates them. The map in the collector uses both full keys, so neither
 * overwrites the other.
 */
internal val Res.string.annotations_confirm_collection_deletion: StringResource by lazy { StringResource("string:annotations_confirm_collection_deletion", "annotations_confirm_collection_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5743, 83))) }
internal val Res.string.annotations_confirm_collections_deletion: StringResource by lazy { StringResource("string:annotations_confirm_collections_deletion", "annotations_confirm_collections_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5827, 80))) }
/**
 * Offsets and sizes have to match the bytes of the .cvr file exactly. If this entry's length
 * changed from 34, every later start would have to shift by the same amount to keep the one-byte
 * spacing. Here 5908 + 34 = 5942, and the following start is 5943.
 */
internal val Res.string.annotations_delete: StringResource by lazy { StringResource("string:annotations_delete", "annotations_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5908, 34))) }
internal val Res.string.annotations_delete_cd: StringResource by lazy { StringResource("string:annotations_delete_cd", "annotations_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5943, 37))) }
/**
 * The id string and the key string are written out separately, and both must stay in step with the
 * property name. The collector's map key is a third copy of the same text. Span: 5981 to 5981 + 78
 * = 6059, with the next start at 6060.
 */
internal val Res.string.annotations_delete_confirm: StringResource by lazy { StringResource("string:annotations_delete_confirm", "annotations_delete_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 5981, 78))) }
internal val Res.string.annotations_discard_changes_question: StringResource by lazy { StringResource("string:annotations_discard_changes_question", "annotations_discard_changes_question", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6060, 72))) }
internal val Res.string.annotations_edit_annotation_cd: StringResource by lazy { StringResource("string:annotations_edit_annotation_cd", "annotations_edit_annotation_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6133, 58))) }
internal val Res.string.annotations_edit_annotation_title: StringResource by lazy { StringResource("string:annotations_edit_annotation_title", "annotations_edit_annotation_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6192, 61))) }
internal val Res.string.annotations_edit_this_category: StringResource by lazy { StringResource("string:annotations_edit_this_category", "annotations_edit_this_category", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6254, 62))) }
internal val Res.string.annotations_editor_category: StringResource by lazy { StringResource("string:annotations_editor_category", "annotations_editor_category", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6317, 47))) }
internal val Res.string.annotations_editor_collapse_all_cd: StringResource by lazy { StringResource("string:annotations_editor_collapse_all_cd", "annotations_editor_collapse_all_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6365, 58))) }
/**
 * Neighbouring keys need not have neighbouring lengths. This span is 54 bytes (6424 to 6478),
 * while the next one is 56 bytes starting at 6479. Sizes come only from the file's bytes, not from
 * the key names, so none can be worked out from the name.
 */
internal val Res.string.annotations_editor_created: StringResource by lazy { StringResource("string:annotations_editor_created", "annotations_editor_created", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6424, 54))) }
internal val Res.string.annotations_editor_expand_all_cd: StringResource by lazy { StringResource("string:annotations_editor_expand_all_cd", "annotations_editor_expand_all_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6479, 56))) }
internal val Res.string.annotations_editor_from: StringResource by lazy { StringResource("string:annotations_editor_from", "annotations_editor_from", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6536, 39))) }
internal val Res.string.annotations_editor_modified: StringResource by lazy { StringResource("string:annotations_editor_modified", "annotations_editor_modified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6576, 55))) }
/**
 * One of the shortest spans in this file at 33 bytes: 6632 + 33 = 6665. Only app_name is shorter,
 * at 32. The next entry starts at 6666.
 */
internal val Res.string.annotations_editor_to: StringResource by lazy { StringResource("string:annotations_editor_to", "annotations_editor_to", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6632, 33))) }
internal val Res.string.annotations_exit_selection_cd: StringResource by lazy { StringResource("string:annotations_exit_selection_cd", "annotations_exit_selection_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6666, 57))) }
/**
 * 6724 + 92 = 6816, so the following property's span begins at 6817. An entry whose offset was off
 * by even one byte would begin or end inside its neighbour's bytes.
 */
internal val Res.string.annotations_export_overwrite_confirm: StringResource by lazy { StringResource("string:annotations_export_overwrite_confirm", "annotations_export_overwrite_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6724, 92))) }
internal val Res.string.annotations_export_to_set: StringResource by lazy { StringResource("string:annotations_export_to_set", "annotations_export_to_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6817, 53))) }
/**
 * The longest span in this file, at 141 bytes. It starts at 6871 and ends before 6871 + 141 =
 * 7012. The next property starts at 7013, which keeps the same one-byte spacing as the short
 * entries.
 */
internal val Res.string.annotations_export_to_set_message: StringResource by lazy { StringResource("string:annotations_export_to_set_message", "annotations_export_to_set_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 6871, 141))) }
internal val Res.string.annotations_export_xml: StringResource by lazy { StringResource("string:annotations_export_xml", "annotations_export_xml", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7013, 46))) }
internal val Res.string.annotations_find_reference: StringResource by lazy { StringResource("string:annotations_find_reference", "annotations_find_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7060, 54))) }
internal val Res.string.annotations_find_text: StringResource by lazy { StringResource("string:annotations_find_text", "annotations_find_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7115, 41))) }
internal val Res.string.annotations_for_verse_share_cd: StringResource by lazy { StringResource("string:annotations_for_verse_share_cd", "annotations_for_verse_share_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7157, 58))) }
internal val Res.string.annotations_for_verse_title: StringResource by lazy { StringResource("string:annotations_for_verse_title", "annotations_for_verse_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7216, 63))) }
/**
 * All properties are internal, so code in the same module can read them directly without going
 * through the collector's map. The span runs from 7280 for 69 bytes, to 7349; the next start is
 * 7350.
 */
internal val Res.string.annotations_list_settings_book_set_filter: StringResource by lazy { StringResource("string:annotations_list_settings_book_set_filter", "annotations_list_settings_book_set_filter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7280, 69))) }
internal val Res.string.annotations_list_settings_category_always: StringResource by lazy { StringResource("string:annotations_list_settings_category_always", "annotations_list_settings_category_always", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7350, 69))) }
internal val Res.string.annotations_list_settings_info_comments: StringResource by lazy { StringResource("string:annotations_list_settings_info_comments", "annotations_list_settings_info_comments", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7420, 67))) }
internal val Res.string.annotations_list_settings_info_verses: StringResource by lazy { StringResource("string:annotations_list_settings_info_verses", "annotations_list_settings_info_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7488, 61))) }
/**
 * The longest key in this group has a 90-byte span: 7550 + 90 = 7640, and the next entry starts at
 * 7641. Key length and span length are unrelated in the arithmetic: every entry keeps the one-byte
 * spacing whatever the size of its key.
 */
internal val Res.string.annotations_list_settings_info_verses_and_comments: StringResource by lazy { StringResource("string:annotations_list_settings_info_verses_and_comments", "annotations_list_settings_info_verses_and_comments", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7550, 90))) }
internal val Res.string.annotations_list_settings_label_show: StringResource by lazy { StringResource("string:annotations_list_settings_label_show", "annotations_list_settings_label_show", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7641, 52))) }
internal val Res.string.annotations_list_settings_label_sorting: StringResource by lazy { StringResource("string:annotations_list_settings_label_sorting", "annotations_list_settings_label_sorting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7694, 59))) }
internal val Res.string.annotations_list_settings_label_use: StringResource by lazy { StringResource("string:annotations_list_settings_label_use", "annotations_list_settings_label_use", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7754, 47))) }
internal val Res.string.annotations_list_settings_text_search: StringResource by lazy { StringResource("string:annotations_list_settings_text_search", "annotations_list_settings_text_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7802, 61))) }
internal val Res.string.annotations_list_settings_timestamps: StringResource by lazy { StringResource("string:annotations_list_settings_timestamps", "annotations_list_settings_timestamps", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7864, 60))) }
internal val Res.string.annotations_list_settings_title: StringResource by lazy { StringResource("string:annotations_list_settings_title", "annotations_list_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7925, 51))) }
/**
 * Nothing is read from the file when this property is first accessed: the initializer only builds
 * the StringResource that holds the path, offset 7977 and size 66. Check: 7977 + 66 = 8043, and
 * the next entry starts at 8044.
 */
internal val Res.string.annotations_maximize_comment_label: StringResource by lazy { StringResource("string:annotations_maximize_comment_label", "annotations_maximize_comment_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 7977, 66))) }
internal val Res.string.annotations_merge_from_set: StringResource by lazy { StringResource("string:annotations_merge_from_set", "annotations_merge_from_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8044, 54))) }
internal val Res.string.annotations_new_annotation_title: StringResource by lazy { StringResource("string:annotations_new_annotation_title", "annotations_new_annotation_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8099, 60))) }
internal val Res.string.annotations_overflow_cd: StringResource by lazy { StringResource("string:annotations_overflow_cd", "annotations_overflow_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8160, 43))) }
internal val Res.string.annotations_overwrite: StringResource by lazy { StringResource("string:annotations_overwrite", "annotations_overwrite", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8204, 41))) }
internal val Res.string.annotations_preview_comment_label: StringResource by lazy { StringResource("string:annotations_preview_comment_label", "annotations_preview_comment_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8246, 61))) }
internal val Res.string.annotations_properties: StringResource by lazy { StringResource("string:annotations_properties", "annotations_properties", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8308, 46))) }
/**
 * 8355 + 34 = 8389, and the next entry starts at 8390. This key is also a prefix of the five
 * report keys that follow, but each is its own property and map entry, and no prefix matching
 * happens anywhere here.
 */
internal val Res.string.annotations_report: StringResource by lazy { StringResource("string:annotations_report", "annotations_report", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8355, 34))) }
internal val Res.string.annotations_report_all_only: StringResource by lazy { StringResource("string:annotations_report_all_only", "annotations_report_all_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8390, 47))) }
internal val Res.string.annotations_report_group_by_category: StringResource by lazy { StringResource("string:annotations_report_group_by_category", "annotations_report_group_by_category", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8438, 68))) }
internal val Res.string.annotations_report_html_label: StringResource by lazy { StringResource("string:annotations_report_html_label", "annotations_report_html_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8507, 45))) }
internal val Res.string.annotations_report_include_comments: StringResource by lazy { StringResource("string:annotations_report_include_comments", "annotations_report_include_comments", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8553, 67))) }
internal val Res.string.annotations_report_include_timestamps: StringResource by lazy { StringResource("string:annotations_report_include_timestamps", "annotations_report_include_timestamps", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8621, 69))) }
internal val Res.string.annotations_report_include_verses: StringResource by lazy { StringResource("string:annotations_report_include_verses", "annotations_report_include_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8691, 61))) }
internal val Res.string.annotations_report_plain_text_label: StringResource by lazy { StringResource("string:annotations_report_plain_text_label", "annotations_report_plain_text_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8753, 59))) }
internal val Res.string.annotations_report_share_body: StringResource by lazy { StringResource("string:annotations_report_share_body", "annotations_report_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8813, 45))) }
internal val Res.string.annotations_report_title: StringResource by lazy { StringResource("string:annotations_report_title", "annotations_report_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8859, 40))) }
/**
 * Declarations are in alphabetical key order, and offsets rise in that same order. This entry's
 * 8900 lies between the 8859 before it and the 8957 after it, and 8900 + 56 = 8956 leaves one byte
 * before 8957.
 */
internal val Res.string.annotations_sort_bible_order: StringResource by lazy { StringResource("string:annotations_sort_bible_order", "annotations_sort_bible_order", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8900, 56))) }
internal val Res.string.annotations_sort_comment: StringResource by lazy { StringResource("string:annotations_sort_comment", "annotations_sort_comment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 8957, 48))) }
internal val Res.string.annotations_sort_created_asc: StringResource by lazy { StringResource("string:annotations_sort_created_asc", "annotations_sort_created_asc", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9006, 68))) }
internal val Res.string.annotations_sort_created_desc: StringResource by lazy { StringResource("string:annotations_sort_created_desc", "annotations_sort_created_desc", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9075, 69))) }
internal val Res.string.annotations_sort_modified_asc: StringResource by lazy { StringResource("string:annotations_sort_modified_asc", "annotations_sort_modified_asc", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9145, 69))) }
internal val Res.string.annotations_sort_modified_desc: StringResource by lazy { StringResource("string:annotations_sort_modified_desc", "annotations_sort_modified_desc", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9215, 70))) }
internal val Res.string.annotations_styles: StringResource by lazy { StringResource("string:annotations_styles", "annotations_styles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9286, 34))) }
/**
 * The shortest span in the file, at 32 bytes: 9321 + 32 = 9353, and the next start is 9354.
 * Alphabetical order puts this key between the annotations_ and app_startup_ groups, so its offset
 * sits between theirs too.
 */
internal val Res.string.app_name: StringResource by lazy { StringResource("string:app_name", "app_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9321, 32))) }
/**
 * 9354 + 94 = 9448, and the next entry begins at 9449. Even at 94 bytes, a span follows the same
 * one-byte spacing as the 32-byte one above.
 */
internal val Res.string.app_startup_initial_download_cancel_import_locally: StringResource by lazy { StringResource("string:app_startup_initial_download_cancel_import_locally", "app_startup_initial_download_cancel_import_locally", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9354, 94))) }
internal val Res.string.app_startup_initial_download_determining_language: StringResource by lazy { StringResource("string:app_startup_initial_download_determining_language", "app_startup_initial_download_determining_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9449, 85))) }
internal val Res.string.app_startup_initial_download_downloading_modules: StringResource by lazy { StringResource("string:app_startup_initial_download_downloading_modules", "app_startup_initial_download_downloading_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9535, 84))) }
internal val Res.string.app_startup_initial_download_finding_defaults: StringResource by lazy { StringResource("string:app_startup_initial_download_finding_defaults", "app_startup_initial_download_finding_defaults", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9620, 77))) }
internal val Res.string.app_startup_initial_download_module_item: StringResource by lazy { StringResource("string:app_startup_initial_download_module_item", "app_startup_initial_download_module_item", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9698, 68))) }
internal val Res.string.app_startup_initial_download_opening_bible: StringResource by lazy { StringResource("string:app_startup_initial_download_opening_bible", "app_startup_initial_download_opening_bible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9767, 70))) }
internal val Res.string.app_startup_initial_download_registry: StringResource by lazy { StringResource("string:app_startup_initial_download_registry", "app_startup_initial_download_registry", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9838, 57))) }
internal val Res.string.app_startup_installing_module: StringResource by lazy { StringResource("string:app_startup_installing_module", "app_startup_installing_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9896, 61))) }
internal val Res.string.app_startup_removing_module: StringResource by lazy { StringResource("string:app_startup_removing_module", "app_startup_removing_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 9958, 59))) }
/**
 * Offsets pass five digits here without any change in the shape of the entry: 10018 + 87 = 10105,
 * and the next start is 10106.
 */
internal val Res.string.appearance_books_group_colors_enabled_label: StringResource by lazy { StringResource("string:appearance_books_group_colors_enabled_label", "appearance_books_group_colors_enabled_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10018, 87))) }
internal val Res.string.appearance_interface_panel_elevation_label: StringResource by lazy { StringResource("string:appearance_interface_panel_elevation_label", "appearance_interface_panel_elevation_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10106, 70))) }
/**
 * At 98 bytes, the second-longest span: 10177 + 98 = 10275, and the next start is 10276.
 */
internal val Res.string.appearance_interface_window_control_button_width_label: StringResource by lazy { StringResource("string:appearance_interface_window_control_button_width_label", "appearance_interface_window_control_button_width_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10177, 98))) }
internal val Res.string.appearance_interface_window_controls_height_label: StringResource by lazy { StringResource("string:appearance_interface_window_controls_height_label", "appearance_interface_window_controls_height_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10276, 89))) }
internal val Res.string.appearance_interface_window_margin_description: StringResource by lazy { StringResource("string:appearance_interface_window_margin_description", "appearance_interface_window_margin_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10366, 86))) }
internal val Res.string.appearance_interface_window_margin_label: StringResource by lazy { StringResource("string:appearance_interface_window_margin_label", "appearance_interface_window_margin_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10453, 68))) }
internal val Res.string.appearance_style_auto_select_add_cd: StringResource by lazy { StringResource("string:appearance_style_auto_select_add_cd", "appearance_style_auto_select_add_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10522, 63))) }
internal val Res.string.appearance_style_auto_select_by_language: StringResource by lazy { StringResource("string:appearance_style_auto_select_by_language", "appearance_style_auto_select_by_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10586, 80))) }
internal val Res.string.appearance_style_auto_select_by_module: StringResource by lazy { StringResource("string:appearance_style_auto_select_by_module", "appearance_style_auto_select_by_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10667, 74))) }
internal val Res.string.appearance_style_auto_select_remove_cd: StringResource by lazy { StringResource("string:appearance_style_auto_select_remove_cd", "appearance_style_auto_select_remove_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10742, 70))) }
internal val Res.string.appearance_style_auto_select_select_language: StringResource by lazy { StringResource("string:appearance_style_auto_select_select_language", "appearance_style_auto_select_select_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10813, 76))) }
internal val Res.string.appearance_style_auto_select_select_module: StringResource by lazy { StringResource("string:appearance_style_auto_select_select_module", "appearance_style_auto_select_select_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10890, 70))) }
internal val Res.string.appearance_style_auto_select_title: StringResource by lazy { StringResource("string:appearance_style_auto_select_title", "appearance_style_auto_select_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10961, 58))) }
internal val Res.string.appearance_style_button_save_and_select: StringResource by lazy { StringResource("string:appearance_style_button_save_and_select", "appearance_style_button_save_and_select", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11020, 67))) }
internal val Res.string.appearance_style_catalog_subtitle_bundled_classic: StringResource by lazy { StringResource("string:appearance_style_catalog_subtitle_bundled_classic", "appearance_style_catalog_subtitle_bundled_classic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11088, 81))) }
internal val Res.string.appearance_style_catalog_subtitle_custom: StringResource by lazy { StringResource("string:appearance_style_catalog_subtitle_custom", "appearance_style_catalog_subtitle_custom", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11170, 56))) }
internal val Res.string.appearance_style_catalog_subtitle_imported: StringResource by lazy { StringResource("string:appearance_style_catalog_subtitle_imported", "appearance_style_catalog_subtitle_imported", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11227, 62))) }
/**
 * The trailing "_1" is part of the key as written. The id, the key and the map key all carry it,
 * so a lookup has to include it. Span: 11290 + 64 = 11354, and the next start is 11355.
 */
internal val Res.string.appearance_style_catalog_subtitle_material_1: StringResource by lazy { StringResource("string:appearance_style_catalog_subtitle_material_1", "appearance_style_catalog_subtitle_material_1", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11290, 64))) }
internal val Res.string.appearance_style_create_confirm: StringResource by lazy { StringResource("string:appearance_style_create_confirm", "appearance_style_create_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11355, 47))) }
internal val Res.string.appearance_style_create_title: StringResource by lazy { StringResource("string:appearance_style_create_title", "appearance_style_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11403, 45))) }
internal val Res.string.appearance_style_delete_message: StringResource by lazy { StringResource("string:appearance_style_delete_message", "appearance_style_delete_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11449, 71))) }
internal val Res.string.appearance_style_dialog_cancel: StringResource by lazy { StringResource("string:appearance_style_dialog_cancel", "appearance_style_dialog_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11521, 46))) }
internal val Res.string.appearance_style_dialog_loading: StringResource by lazy { StringResource("string:appearance_style_dialog_loading", "appearance_style_dialog_loading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11568, 51))) }
internal val Res.string.appearance_style_dialog_more_actions: StringResource by lazy { StringResource("string:appearance_style_dialog_more_actions", "appearance_style_dialog_more_actions", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11620, 60))) }
internal val Res.string.appearance_style_dialog_page_bible: StringResource by lazy { StringResource("string:appearance_style_dialog_page_bible", "appearance_style_dialog_page_bible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11681, 50))) }
/**
 * The last entry: it starts at 11732 and ends before 11732 + 58 = 11790, and no property in this
 * file points past that. A new key inserted alphabetically above it would need a span, and every
 * later start would move by that span's size plus one.
 */
internal val Res.string.appearance_style_dialog_page_interface: StringResource by lazy { StringResource("string:appearance_style_dialog_page_interface", "appearance_style_dialog_page_interface", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11732, 58))) }

/**
 * Fills the given map with all hundred properties above, each under the same bare key its
 * StringResource carries as its second argument. Reading each property triggers its lazy
 * initializer, so after one call every property is built. A second call builds nothing new and
 * puts the same instances again. The function only adds: entries under other keys stay, and a
 * value already under one of these keys is replaced. Callers outside an opt-in scope must opt in
 * to the marker on this function.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // The puts run in the same alphabetical order as the declarations. With an insertion-ordered
  // map, such as the one Kotlin's mutableMapOf returns, that is also the order in which the map
  // iterates over these hundred keys.
  map.put("annotations_collections_empty", Res.string.annotations_collections_empty)
  map.put("annotations_collections_title", Res.string.annotations_collections_title)
  map.put("annotations_comment_label", Res.string.annotations_comment_label)
  map.put("annotations_comment_preceding", Res.string.annotations_comment_preceding)
  map.put("annotations_confirm_collection_deletion", Res.string.annotations_confirm_collection_deletion)
  map.put("annotations_confirm_collections_deletion", Res.string.annotations_confirm_collections_deletion)
  // This key and the one on the next line share a prefix, but map keys compare as whole strings,
  // so "annotations_delete" and "annotations_delete_cd" stay two entries.
  map.put("annotations_delete", Res.string.annotations_delete)
  map.put("annotations_delete_cd", Res.string.annotations_delete_cd)
  map.put("annotations_delete_confirm", Res.string.annotations_delete_confirm)
  map.put("annotations_discard_changes_question", Res.string.annotations_discard_changes_question)
  map.put("annotations_edit_annotation_cd", Res.string.annotations_edit_annotation_cd)
  map.put("annotations_edit_annotation_title", Res.string.annotations_edit_annotation_title)
  map.put("annotations_edit_this_category", Res.string.annotations_edit_this_category)
  map.put("annotations_editor_category", Res.string.annotations_editor_category)
  map.put("annotations_editor_collapse_all_cd", Res.string.annotations_editor_collapse_all_cd)
  map.put("annotations_editor_created", Res.string.annotations_editor_created)
  map.put("annotations_editor_expand_all_cd", Res.string.annotations_editor_expand_all_cd)
  map.put("annotations_editor_from", Res.string.annotations_editor_from)
  map.put("annotations_editor_modified", Res.string.annotations_editor_modified)
  map.put("annotations_editor_to", Res.string.annotations_editor_to)
  map.put("annotations_exit_selection_cd", Res.string.annotations_exit_selection_cd)
  map.put("annotations_export_overwrite_confirm", Res.string.annotations_export_overwrite_confirm)
  map.put("annotations_export_to_set", Res.string.annotations_export_to_set)
  map.put("annotations_export_to_set_message", Res.string.annotations_export_to_set_message)
  map.put("annotations_export_xml", Res.string.annotations_export_xml)
  map.put("annotations_find_reference", Res.string.annotations_find_reference)
  map.put("annotations_find_text", Res.string.annotations_find_text)
  map.put("annotations_for_verse_share_cd", Res.string.annotations_for_verse_share_cd)
  map.put("annotations_for_verse_title", Res.string.annotations_for_verse_title)
  map.put("annotations_list_settings_book_set_filter", Res.string.annotations_list_settings_book_set_filter)
  map.put("annotations_list_settings_category_always", Res.string.annotations_list_settings_category_always)
  map.put("annotations_list_settings_info_comments", Res.string.annotations_list_settings_info_comments)
  map.put("annotations_list_settings_info_verses", Res.string.annotations_list_settings_info_verses)
  // The map key is the literal string, not taken from the StringResource. Renaming a property
  // therefore leaves this text unchanged unless it is edited here as well.
  map.put("annotations_list_settings_info_verses_and_comments", Res.string.annotations_list_settings_info_verses_and_comments)
  map.put("annotations_list_settings_label_show", Res.string.annotations_list_settings_label_show)
  map.put("annotations_list_settings_label_sorting", Res.string.annotations_list_settings_label_sorting)
  map.put("annotations_list_settings_label_use", Res.string.annotations_list_settings_label_use)
  map.put("annotations_list_settings_text_search", Res.string.annotations_list_settings_text_search)
  map.put("annotations_list_settings_timestamps", Res.string.annotations_list_settings_timestamps)
  map.put("annotations_list_settings_title", Res.string.annotations_list_settings_title)
  map.put("annotations_maximize_comment_label", Res.string.annotations_maximize_comment_label)
  map.put("annotations_merge_from_set", Res.string.annotations_merge_from_set)
  map.put("annotations_new_annotation_title", Res.string.annotations_new_annotation_title)
  map.put("annotations_overflow_cd", Res.string.annotations_overflow_cd)
  map.put("annotations_overwrite", Res.string.annotations_overwrite)
  map.put("annotations_preview_comment_label", Res.string.annotations_preview_comment_label)
  map.put("annotations_properties", Res.string.annotations_properties)
  // The first of six report-related puts that share this key as a prefix. Each one forces its own
  // property to build the first time it is read, independently of the others.
  map.put("annotations_report", Res.string.annotations_report)
  map.put("annotations_report_all_only", Res.string.annotations_report_all_only)
  map.put("annotations_report_group_by_category", Res.string.annotations_report_group_by_category)
  map.put("annotations_report_html_label", Res.string.annotations_report_html_label)
  map.put("annotations_report_include_comments", Res.string.annotations_report_include_comments)
  map.put("annotations_report_include_timestamps", Res.string.annotations_report_include_timestamps)
  map.put("annotations_report_include_verses", Res.string.annotations_report_include_verses)
  map.put("annotations_report_plain_text_label", Res.string.annotations_report_plain_text_label)
  map.put("annotations_report_share_body", Res.string.annotations_report_share_body)
  map.put("annotations_report_title", Res.string.annotations_report_title)
  map.put("annotations_sort_bible_order", Res.string.annotations_sort_bible_order)
  map.put("annotations_sort_comment", Res.string.annotations_sort_comment)
  map.put("annotations_sort_created_asc", Res.string.annotations_sort_created_asc)
  map.put("annotations_sort_created_desc", Res.string.annotations_sort_created_desc)
  map.put("annotations_sort_modified_asc", Res.string.annotations_sort_modified_asc)
  map.put("annotations_sort_modified_desc", Res.string.annotations_sort_modified_desc)
  map.put("annotations_styles", Res.string.annotations_styles)
  // Switches from the annotations_ group to app_ keys, keeping the declaration order, so the put
  // order and the offset order still agree.
  map.put("app_name", Res.string.app_name)
  map.put("app_startup_initial_download_cancel_import_locally", Res.string.app_startup_initial_download_cancel_import_locally)
  map.put("app_startup_initial_download_determining_language", Res.string.app_startup_initial_download_determining_language)
  map.put("app_startup_initial_download_downloading_modules", Res.string.app_startup_initial_download_downloading_modules)
  map.put("app_startup_initial_download_finding_defaults", Res.string.app_startup_initial_download_finding_defaults)
  map.put("app_startup_initial_download_module_item", Res.string.app_startup_initial_download_module_item)
  map.put("app_startup_initial_download_opening_bible", Res.string.app_startup_initial_download_opening_bible)
  map.put("app_startup_initial_download_registry", Res.string.app_startup_initial_download_registry)
  map.put("app_startup_installing_module", Res.string.app_startup_installing_module)
  map.put("app_startup_removing_module", Res.string.app_startup_removing_module)
  // The appearance_ group begins here and continues to the end. Every put in it reads a property
  // whose span lies after 10017 in the shared file.
  map.put("appearance_books_group_colors_enabled_label", Res.string.appearance_books_group_colors_enabled_label)
  map.put("appearance_interface_panel_elevation_label", Res.string.appearance_interface_panel_elevation_label)
  map.put("appearance_interface_window_control_button_width_label", Res.string.appearance_interface_window_control_button_width_label)
  map.put("appearance_interface_window_controls_height_label", Res.string.appearance_interface_window_controls_height_label)
  map.put("appearance_interface_window_margin_description", Res.string.appearance_interface_window_margin_description)
  map.put("appearance_interface_window_margin_label", Res.string.appearance_interface_window_margin_label)
  map.put("appearance_style_auto_select_add_cd", Res.string.appearance_style_auto_select_add_cd)
  map.put("appearance_style_auto_select_by_language", Res.string.appearance_style_auto_select_by_language)
  map.put("appearance_style_auto_select_by_module", Res.string.appearance_style_auto_select_by_module)
  map.put("appearance_style_auto_select_remove_cd", Res.string.appearance_style_auto_select_remove_cd)
  map.put("appearance_style_auto_select_select_language", Res.string.appearance_style_auto_select_select_language)
  map.put("appearance_style_auto_select_select_module", Res.string.appearance_style_auto_select_select_module)
  map.put("appearance_style_auto_select_title", Res.string.appearance_style_auto_select_title)
  map.put("appearance_style_button_save_and_select", Res.string.appearance_style_button_save_and_select)
  map.put("appearance_style_catalog_subtitle_bundled_classic", Res.string.appearance_style_catalog_subtitle_bundled_classic)
  map.put("appearance_style_catalog_subtitle_custom", Res.string.appearance_style_catalog_subtitle_custom)
  map.put("appearance_style_catalog_subtitle_imported", Res.string.appearance_style_catalog_subtitle_imported)
  map.put("appearance_style_catalog_subtitle_material_1", Res.string.appearance_style_catalog_subtitle_material_1)
  map.put("appearance_style_create_confirm", Res.string.appearance_style_create_confirm)
  map.put("appearance_style_create_title", Res.string.appearance_style_create_title)
  map.put("appearance_style_delete_message", Res.string.appearance_style_delete_message)
  map.put("appearance_style_dialog_cancel", Res.string.appearance_style_dialog_cancel)
  map.put("appearance_style_dialog_loading", Res.string.appearance_style_dialog_loading)
  map.put("appearance_style_dialog_more_actions", Res.string.appearance_style_dialog_more_actions)
  map.put("appearance_style_dialog_page_bible", Res.string.appearance_style_dialog_page_bible)
  // The last put, for the entry at offset 11732. After this line the map holds a value under each
  // of the hundred keys declared above, and every property has been built.
  map.put("appearance_style_dialog_page_interface", Res.string.appearance_style_dialog_page_interface)
}
