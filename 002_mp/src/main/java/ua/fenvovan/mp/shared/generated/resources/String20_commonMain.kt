/*
 * Defines lazily created StringResource handles for a run of keys, plus a function that registers
 * each of them in a map under the same name. Each handle is an extension property on Res.string.
 * Its single ResourceItem points at a byte range inside one shared values file under the MD prefix
 * and has an empty qualifier set. No handle is built until it is first read;
 * _collectCommonMainString20Resources reads every one, so calling it creates all the handles in
 * this file at once. Keys appear in ascending order, and their offsets ascend with them, each
 * range starting one byte after the previous one ends.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix for every ResourceItem below; being private, only this file's declarations use it.
 * Each path appends values/strings.commonMain.cvr to it, so all entries read from one file and
 * differ only in offset and size. Changing the prefix moves every entry at once, and the offsets
 * stay meaningful only if the file at the new path keeps the same layout.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The lazy delegate builds the handle on first read and returns the cached instance afterwards;
 * Kotlin's default lazy mode is synchronized, so concurrent first reads still yield one object.
 * The first argument is the id, which is the key with a string: prefix, and the second is the bare
 * key, which must match the literal used in the map below. The item covers 85 bytes from offset
 * 132566, that is 132566 through 132650; byte 132651 is left between entries and the next one
 * starts at 132652.
 */
internal val Res.string.user_defined_cross_references_set_description: StringResource by lazy { StringResource("string:user_defined_cross_references_set_description", "user_defined_cross_references_set_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132566, 85))) }
/**
 * Follows the spacing rule every entry here keeps: offset equals previous offset plus previous
 * size plus one. Here 132566 + 85 + 1 = 132652, and these 83 bytes end at 132734, so the next
 * offset is 132736.
 */
internal val Res.string.user_defined_cross_references_title: StringResource by lazy { StringResource("string:user_defined_cross_references_title", "user_defined_cross_references_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132652, 83))) }
/**
 * The empty qualifier set makes this the single unqualified variant of the key, so resolution has
 * only this one item to pick, the 44 bytes at 132736, whatever the environment.
 */
internal val Res.string.user_defined_cross_references_to: StringResource by lazy { StringResource("string:user_defined_cross_references_to", "user_defined_cross_references_to", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132736, 44))) }
internal val Res.string.verses_in_different_modules_empty: StringResource by lazy { StringResource("string:verses_in_different_modules_empty", "verses_in_different_modules_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132781, 61))) }
/**
 * The size, 94 here, is a byte count within the file, not the length of the key name; key lengths
 * and sizes vary independently across these entries.
 */
internal val Res.string.verses_in_different_modules_modules_cd: StringResource by lazy { StringResource("string:verses_in_different_modules_modules_cd", "verses_in_different_modules_modules_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132843, 94))) }
internal val Res.string.verses_in_different_modules_modules_title: StringResource by lazy { StringResource("string:verses_in_different_modules_modules_title", "verses_in_different_modules_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132938, 97))) }
internal val Res.string.verses_in_different_modules_no_sets: StringResource by lazy { StringResource("string:verses_in_different_modules_no_sets", "verses_in_different_modules_no_sets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133036, 55))) }
/**
 * Spacing worked through: the previous entry spans 133036 through 133090 (133036 + 55 = 133091
 * exclusive), 133091 is the gap byte, and this entry starts at 133092. Reordering declarations
 * would not change lookups, since each one carries its own offset, but the file layout itself must
 * not shift under them.
 */
internal val Res.string.verses_in_different_modules_progress: StringResource by lazy { StringResource("string:verses_in_different_modules_progress", "verses_in_different_modules_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133092, 68))) }
internal val Res.string.verses_in_different_modules_sets_title: StringResource by lazy { StringResource("string:verses_in_different_modules_sets_title", "verses_in_different_modules_sets_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133161, 90))) }
internal val Res.string.verses_in_different_modules_share_cd: StringResource by lazy { StringResource("string:verses_in_different_modules_share_cd", "verses_in_different_modules_share_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133252, 88))) }
internal val Res.string.verses_in_different_modules_show_descriptions: StringResource by lazy { StringResource("string:verses_in_different_modules_show_descriptions", "verses_in_different_modules_show_descriptions", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133341, 85))) }
/**
 * At 100 bytes this is the largest entry among the verses_in_different_modules keys; it spans
 * 133427 through 133526, and the next entry starts at 133528.
 */
internal val Res.string.verses_in_different_modules_show_every_item_position: StringResource by lazy { StringResource("string:verses_in_different_modules_show_every_item_position", "verses_in_different_modules_show_every_item_position", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133427, 100))) }
internal val Res.string.verses_in_different_modules_title: StringResource by lazy { StringResource("string:verses_in_different_modules_title", "verses_in_different_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133528, 77))) }
internal val Res.string.verses_in_different_modules_use_all_modules: StringResource by lazy { StringResource("string:verses_in_different_modules_use_all_modules", "verses_in_different_modules_use_all_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133606, 71))) }
internal val Res.string.verses_in_different_modules_use_module_sets: StringResource by lazy { StringResource("string:verses_in_different_modules_use_module_sets", "verses_in_different_modules_use_module_sets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133678, 71))) }
/**
 * First of the verses_sharing keys. A change of prefix adds no extra space in the file: the
 * previous entry ends at 133678 + 71 = 133749 exclusive, 133749 is the usual gap byte, and this
 * one begins at 133750 like any other neighbour.
 */
internal val Res.string.verses_sharing_apply_cd: StringResource by lazy { StringResource("string:verses_sharing_apply_cd", "verses_sharing_apply_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133750, 39))) }
internal val Res.string.verses_sharing_button_copy: StringResource by lazy { StringResource("string:verses_sharing_button_copy", "verses_sharing_button_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133790, 42))) }
internal val Res.string.verses_sharing_button_share: StringResource by lazy { StringResource("string:verses_sharing_button_share", "verses_sharing_button_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133833, 43))) }
internal val Res.string.verses_sharing_cancel_edit_cd: StringResource by lazy { StringResource("string:verses_sharing_cancel_edit_cd", "verses_sharing_cancel_edit_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133877, 53))) }
/**
 * Each handle is a separate object. Reading one property builds only that StringResource; the rest
 * stay unbuilt until they are read or until the collect function below touches them.
 */
internal val Res.string.verses_sharing_close_cd: StringResource by lazy { StringResource("string:verses_sharing_close_cd", "verses_sharing_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133931, 39))) }
internal val Res.string.verses_sharing_dialog_title_copy: StringResource by lazy { StringResource("string:verses_sharing_dialog_title_copy", "verses_sharing_dialog_title_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 133971, 56))) }
/**
 * dialog_title_copy ends at 133971 + 56 = 134027 exclusive, so this entry starts at 134028; copy
 * sorts before share, which matches their offsets.
 */
internal val Res.string.verses_sharing_dialog_title_share: StringResource by lazy { StringResource("string:verses_sharing_dialog_title_share", "verses_sharing_dialog_title_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134028, 57))) }
internal val Res.string.verses_sharing_enclosing_quotes_label: StringResource by lazy { StringResource("string:verses_sharing_enclosing_quotes_label", "verses_sharing_enclosing_quotes_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134086, 69))) }
/**
 * In every declaration here the id and the key differ only by the string: prefix. Editing one
 * without the other would leave the two disagreeing for the same resource.
 */
internal val Res.string.verses_sharing_group_behavior: StringResource by lazy { StringResource("string:verses_sharing_group_behavior", "verses_sharing_group_behavior", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134156, 57))) }
internal val Res.string.verses_sharing_group_content: StringResource by lazy { StringResource("string:verses_sharing_group_content", "verses_sharing_group_content", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134214, 56))) }
internal val Res.string.verses_sharing_group_reference: StringResource by lazy { StringResource("string:verses_sharing_group_reference", "verses_sharing_group_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134271, 58))) }
internal val Res.string.verses_sharing_group_text_formatting: StringResource by lazy { StringResource("string:verses_sharing_group_text_formatting", "verses_sharing_group_text_formatting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134330, 64))) }
internal val Res.string.verses_sharing_group_verse_numbers: StringResource by lazy { StringResource("string:verses_sharing_group_verse_numbers", "verses_sharing_group_verse_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134395, 62))) }
internal val Res.string.verses_sharing_quotes_phrase: StringResource by lazy { StringResource("string:verses_sharing_quotes_phrase", "verses_sharing_quotes_phrase", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134458, 56))) }
/**
 * These 86 bytes run from 134515 to 134600 inclusive; after the gap byte at 134601, full_at_end
 * starts at 134602.
 */
internal val Res.string.verses_sharing_reference_full_at_beginning: StringResource by lazy { StringResource("string:verses_sharing_reference_full_at_beginning", "verses_sharing_reference_full_at_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134515, 86))) }
internal val Res.string.verses_sharing_reference_full_at_end: StringResource by lazy { StringResource("string:verses_sharing_reference_full_at_end", "verses_sharing_reference_full_at_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134602, 72))) }
internal val Res.string.verses_sharing_reference_no_reference: StringResource by lazy { StringResource("string:verses_sharing_reference_no_reference", "verses_sharing_reference_no_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134675, 61))) }
/**
 * reference_no_reference sorts before reference_only because n precedes o, and their offsets,
 * 134675 and 134737, keep that order.
 */
internal val Res.string.verses_sharing_reference_only: StringResource by lazy { StringResource("string:verses_sharing_reference_only", "verses_sharing_reference_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134737, 57))) }
internal val Res.string.verses_sharing_reference_short_at_beginning: StringResource by lazy { StringResource("string:verses_sharing_reference_short_at_beginning", "verses_sharing_reference_short_at_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134795, 91))) }
internal val Res.string.verses_sharing_reference_short_at_end: StringResource by lazy { StringResource("string:verses_sharing_reference_short_at_end", "verses_sharing_reference_short_at_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134887, 77))) }
/**
 * The three report_defect keys sit back to back because a key sorts ahead of any longer key it
 * prefixes: the message entry starts at 134965 + 68 + 1 = 135034, and the subject entry at 135034
 * + 72 + 1 = 135107.
 */
internal val Res.string.verses_sharing_report_defect: StringResource by lazy { StringResource("string:verses_sharing_report_defect", "verses_sharing_report_defect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134965, 68))) }
internal val Res.string.verses_sharing_report_defect_message: StringResource by lazy { StringResource("string:verses_sharing_report_defect_message", "verses_sharing_report_defect_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135034, 72))) }
internal val Res.string.verses_sharing_report_defect_subject: StringResource by lazy { StringResource("string:verses_sharing_report_defect_subject", "verses_sharing_report_defect_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135107, 68))) }
/**
 * The constructors only record path, offset and size and read nothing. A range that does not hold
 * the expected bytes therefore shows no error on first access to this property; any failure
 * appears only when the text is read.
 */
internal val Res.string.verses_sharing_set_delete: StringResource by lazy { StringResource("string:verses_sharing_set_delete", "verses_sharing_set_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135176, 49))) }
internal val Res.string.verses_sharing_set_delete_message: StringResource by lazy { StringResource("string:verses_sharing_set_delete_message", "verses_sharing_set_delete_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135226, 69))) }
internal val Res.string.verses_sharing_set_duplicate: StringResource by lazy { StringResource("string:verses_sharing_set_duplicate", "verses_sharing_set_duplicate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135296, 56))) }
internal val Res.string.verses_sharing_set_edit: StringResource by lazy { StringResource("string:verses_sharing_set_edit", "verses_sharing_set_edit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135353, 43))) }
internal val Res.string.verses_sharing_set_menu_cd: StringResource by lazy { StringResource("string:verses_sharing_set_menu_cd", "verses_sharing_set_menu_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135397, 46))) }
/**
 * A short entry, 44 bytes at 135444. Next to its neighbours it shows that sizes are per entry and
 * are not padded to a common width.
 */
internal val Res.string.verses_sharing_set_name_main: StringResource by lazy { StringResource("string:verses_sharing_set_name_main", "verses_sharing_set_name_main", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135444, 44))) }
internal val Res.string.verses_sharing_set_name_text_only: StringResource by lazy { StringResource("string:verses_sharing_set_name_text_only", "verses_sharing_set_name_text_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135489, 53))) }
/**
 * First of the setting_ keys, 65 bytes at 135543. The set_ keys sort ahead because the underscore
 * after set precedes t, and the last of them ends at 135489 + 53 = 135542 exclusive.
 */
internal val Res.string.verses_sharing_setting_allow_ellipsis: StringResource by lazy { StringResource("string:verses_sharing_setting_allow_ellipsis", "verses_sharing_setting_allow_ellipsis", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135543, 65))) }
internal val Res.string.verses_sharing_setting_ancillary_info: StringResource by lazy { StringResource("string:verses_sharing_setting_ancillary_info", "verses_sharing_setting_ancillary_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135609, 77))) }
/**
 * The largest entry in this file at 127 bytes, occupying 135687 through 135813. The next offset,
 * 135815, again equals 135687 + 127 + 1.
 */
internal val Res.string.verses_sharing_setting_ancillary_info_ancillary: StringResource by lazy { StringResource("string:verses_sharing_setting_ancillary_info_ancillary", "verses_sharing_setting_ancillary_info_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135687, 127))) }
internal val Res.string.verses_sharing_setting_auto_copy: StringResource by lazy { StringResource("string:verses_sharing_setting_auto_copy", "verses_sharing_setting_auto_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135815, 52))) }
internal val Res.string.verses_sharing_setting_cancel_individual_words: StringResource by lazy { StringResource("string:verses_sharing_setting_cancel_individual_words", "verses_sharing_setting_cancel_individual_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135868, 86))) }
/**
 * cancel_individual_words covers 86 bytes from 135868, so this entry starts at 135868 + 86 + 1 =
 * 135955.
 */
internal val Res.string.verses_sharing_setting_empty_line_after_heading: StringResource by lazy { StringResource("string:verses_sharing_setting_empty_line_after_heading", "verses_sharing_setting_empty_line_after_heading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135955, 79))) }
internal val Res.string.verses_sharing_setting_enclose_quotes: StringResource by lazy { StringResource("string:verses_sharing_setting_enclose_quotes", "verses_sharing_setting_enclose_quotes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136035, 65))) }
/**
 * The module_abbrev keys show the sort order the offsets follow: abbrev_at_beginning, then
 * abbrev_in_parentheses, then abbreviation, because the underscore sorts before the letter i.
 * Their offsets, 136101, 136207 and 136315, rise in the same order.
 */
internal val Res.string.verses_sharing_setting_module_abbrev_at_beginning: StringResource by lazy { StringResource("string:verses_sharing_setting_module_abbrev_at_beginning", "verses_sharing_setting_module_abbrev_at_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136101, 105))) }
internal val Res.string.verses_sharing_setting_module_abbrev_in_parentheses: StringResource by lazy { StringResource("string:verses_sharing_setting_module_abbrev_in_parentheses", "verses_sharing_setting_module_abbrev_in_parentheses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136207, 107))) }
internal val Res.string.verses_sharing_setting_module_abbreviation: StringResource by lazy { StringResource("string:verses_sharing_setting_module_abbreviation", "verses_sharing_setting_module_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136315, 78))) }
internal val Res.string.verses_sharing_setting_module_without_abbrev: StringResource by lazy { StringResource("string:verses_sharing_setting_module_without_abbrev", "verses_sharing_setting_module_without_abbrev", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136394, 88))) }
internal val Res.string.verses_sharing_setting_new_line_per_verse: StringResource by lazy { StringResource("string:verses_sharing_setting_new_line_per_verse", "verses_sharing_setting_new_line_per_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136483, 73))) }
/**
 * 78 bytes at 136557. Its _ancillary variant follows at 136557 + 78 + 1 = 136636. The same
 * adjacency holds for all three keys in this file that have an _ancillary variant, so each base
 * key sits directly before its variant in the file.
 */
internal val Res.string.verses_sharing_setting_preserve_list_order: StringResource by lazy { StringResource("string:verses_sharing_setting_preserve_list_order", "verses_sharing_setting_preserve_list_order", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136557, 78))) }
internal val Res.string.verses_sharing_setting_preserve_list_order_ancillary: StringResource by lazy { StringResource("string:verses_sharing_setting_preserve_list_order_ancillary", "verses_sharing_setting_preserve_list_order_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136636, 88))) }
internal val Res.string.verses_sharing_setting_reference_separate_line: StringResource by lazy { StringResource("string:verses_sharing_setting_reference_separate_line", "verses_sharing_setting_reference_separate_line", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136725, 86))) }
/**
 * setting_reference_separate_line sorts before setting_replace_non_ascii because f precedes p at
 * the first differing character, and the offsets 136725 and 136812 match that order.
 */
internal val Res.string.verses_sharing_setting_replace_non_ascii: StringResource by lazy { StringResource("string:verses_sharing_setting_replace_non_ascii", "verses_sharing_setting_replace_non_ascii", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136812, 88))) }
internal val Res.string.verses_sharing_setting_replace_non_ascii_ancillary: StringResource by lazy { StringResource("string:verses_sharing_setting_replace_non_ascii_ancillary", "verses_sharing_setting_replace_non_ascii_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136901, 82))) }
internal val Res.string.verses_sharing_setting_simplify_reference: StringResource by lazy { StringResource("string:verses_sharing_setting_simplify_reference", "verses_sharing_setting_simplify_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136984, 73))) }
/**
 * subscript sorts before superscript because b precedes p; they sit at 137058 and 137131, and
 * 137058 + 72 + 1 = 137131.
 */
internal val Res.string.verses_sharing_setting_subscript_numbers: StringResource by lazy { StringResource("string:verses_sharing_setting_subscript_numbers", "verses_sharing_setting_subscript_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137058, 72))) }
internal val Res.string.verses_sharing_setting_superscript_numbers: StringResource by lazy { StringResource("string:verses_sharing_setting_superscript_numbers", "verses_sharing_setting_superscript_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137131, 78))) }
internal val Res.string.verses_sharing_setting_verse_numbers: StringResource by lazy { StringResource("string:verses_sharing_setting_verse_numbers", "verses_sharing_setting_verse_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137210, 64))) }
/**
 * settings_set comes after every setting_ key because the underscore after setting sorts before s.
 * The previous entry covers 137210 through 137273, 137274 is the gap byte, and these 51 bytes
 * start at 137275.
 */
internal val Res.string.verses_sharing_settings_set: StringResource by lazy { StringResource("string:verses_sharing_settings_set", "verses_sharing_settings_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137275, 51))) }
internal val Res.string.verses_sharing_show_brief_preview: StringResource by lazy { StringResource("string:verses_sharing_show_brief_preview", "verses_sharing_show_brief_preview", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137327, 65))) }
/**
 * Last of the verses_sharing keys. Its range ends at 137393 + 64 = 137457 exclusive, and the first
 * widget entry starts at 137458.
 */
internal val Res.string.verses_sharing_show_more_preview: StringResource by lazy { StringResource("string:verses_sharing_show_more_preview", "verses_sharing_show_more_preview", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137393, 64))) }
/**
 * The widget_ keys begin here and run to the last declaration. They use the same path and the same
 * empty qualifier set as every earlier entry.
 */
internal val Res.string.widget_abbreviate_book_names: StringResource by lazy { StringResource("string:widget_abbreviate_book_names", "widget_abbreviate_book_names", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137458, 64))) }
internal val Res.string.widget_alignment_center: StringResource by lazy { StringResource("string:widget_alignment_center", "widget_alignment_center", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137523, 55))) }
internal val Res.string.widget_alignment_end: StringResource by lazy { StringResource("string:widget_alignment_end", "widget_alignment_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137579, 48))) }
internal val Res.string.widget_alignment_start: StringResource by lazy { StringResource("string:widget_alignment_start", "widget_alignment_start", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137628, 50))) }
/**
 * ancillary_below starts at 137679, and ancillary_indent follows at 137679 + 50 + 1 = 137730.
 */
internal val Res.string.widget_ancillary_below: StringResource by lazy { StringResource("string:widget_ancillary_below", "widget_ancillary_below", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137679, 50))) }
internal val Res.string.widget_ancillary_indent: StringResource by lazy { StringResource("string:widget_ancillary_indent", "widget_ancillary_indent", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137730, 55))) }
internal val Res.string.widget_annotation_order_by_description: StringResource by lazy { StringResource("string:widget_annotation_order_by_description", "widget_annotation_order_by_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137786, 66))) }
internal val Res.string.widget_annotation_order_by_position: StringResource by lazy { StringResource("string:widget_annotation_order_by_position", "widget_annotation_order_by_position", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137853, 59))) }
internal val Res.string.widget_annotation_order_label: StringResource by lazy { StringResource("string:widget_annotation_order_label", "widget_annotation_order_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137913, 61))) }
/**
 * The annotation_order keys sort as by_description, by_position, label, random, and their offsets,
 * 137786, 137853, 137913 and 137975, follow that order with one-byte gaps.
 */
internal val Res.string.widget_annotation_order_random: StringResource by lazy { StringResource("string:widget_annotation_order_random", "widget_annotation_order_random", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137975, 46))) }
/**
 * The appearance keys sort as and_preview, custom, dark, light, sample_comment, title, and their
 * offsets rise from 138022 to 138321 in the same order.
 */
internal val Res.string.widget_appearance_and_preview: StringResource by lazy { StringResource("string:widget_appearance_and_preview", "widget_appearance_and_preview", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138022, 69))) }
internal val Res.string.widget_appearance_custom: StringResource by lazy { StringResource("string:widget_appearance_custom", "widget_appearance_custom", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138092, 56))) }
internal val Res.string.widget_appearance_dark: StringResource by lazy { StringResource("string:widget_appearance_dark", "widget_appearance_dark", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138149, 50))) }
internal val Res.string.widget_appearance_light: StringResource by lazy { StringResource("string:widget_appearance_light", "widget_appearance_light", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138200, 55))) }
internal val Res.string.widget_appearance_sample_comment: StringResource by lazy { StringResource("string:widget_appearance_sample_comment", "widget_appearance_sample_comment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138256, 64))) }
internal val Res.string.widget_appearance_title: StringResource by lazy { StringResource("string:widget_appearance_title", "widget_appearance_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138321, 47))) }
internal val Res.string.widget_background_color: StringResource by lazy { StringResource("string:widget_background_color", "widget_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138369, 55))) }
internal val Res.string.widget_background_opacity: StringResource by lazy { StringResource("string:widget_background_opacity", "widget_background_opacity", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138425, 57))) }
internal val Res.string.widget_bible_module: StringResource by lazy { StringResource("string:widget_bible_module", "widget_bible_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138483, 43))) }
/**
 * The smallest entry here, 27 bytes covering 138527 through 138553. bold sorts before book because
 * l precedes o, which places it between bible_module and book_names_module.
 */
internal val Res.string.widget_bold: StringResource by lazy { StringResource("string:widget_bold", "widget_bold", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138527, 27))) }
internal val Res.string.widget_book_names_module: StringResource by lazy { StringResource("string:widget_book_names_module", "widget_book_names_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138555, 56))) }
/**
 * category_id starts at 138612, and collection_id follows at 138612 + 42 + 1 = 138655 under the
 * same spacing rule.
 */
internal val Res.string.widget_category_id: StringResource by lazy { StringResource("string:widget_category_id", "widget_category_id", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138612, 42))) }
internal val Res.string.widget_collection_id: StringResource by lazy { StringResource("string:widget_collection_id", "widget_collection_id", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138655, 48))) }
internal val Res.string.widget_comment_text: StringResource by lazy { StringResource("string:widget_comment_text", "widget_comment_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138704, 43))) }
internal val Res.string.widget_entire_sentence: StringResource by lazy { StringResource("string:widget_entire_sentence", "widget_entire_sentence", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138748, 50))) }
/**
 * 69 bytes at 138799, spanning 138799 through 138867; after the gap byte at 138868, font_size
 * begins at 138869.
 */
internal val Res.string.widget_first_verse_of_chapter: StringResource by lazy { StringResource("string:widget_first_verse_of_chapter", "widget_first_verse_of_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138799, 69))) }
internal val Res.string.widget_font_size: StringResource by lazy { StringResource("string:widget_font_size", "widget_font_size", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138869, 36))) }
/**
 * in_books sorts before the invisible_ keys because the underscore precedes v, so both in_ entries
 * come before them in the file.
 */
internal val Res.string.widget_in_books: StringResource by lazy { StringResource("string:widget_in_books", "widget_in_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138906, 35))) }
internal val Res.string.widget_in_chapter: StringResource by lazy { StringResource("string:widget_in_chapter", "widget_in_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138942, 41))) }
internal val Res.string.widget_invisible_next_prev: StringResource by lazy { StringResource("string:widget_invisible_next_prev", "widget_invisible_next_prev", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138984, 82))) }
/**
 * The last handle in this file: 57 bytes at 139067, ending at 139123 inclusive. Under the same
 * one-byte spacing, a following entry would start at 139125, but only if the file actually holds
 * one there.
 */
internal val Res.string.widget_invisible_settings: StringResource by lazy { StringResource("string:widget_invisible_settings", "widget_invisible_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139067, 57))) }

/**
 * Adds every handle declared above to the caller's map, under its key and in declaration order.
 * The annotation carries the opt-in requirement to callers, while the file-level OptIn covers only
 * the uses inside this file. The function only adds entries and never removes any, so a map shared
 * across several such calls accumulates their keys.
 */
@InternalResourceApi
internal fun _collectCommonMainString20Resources(map: MutableMap<String, StringResource>) {
  // Each put reads the property and so forces its lazy initializer; once the function returns,
  // every handle in this file exists. The literal key here is the same text as the key argument
  // inside that StringResource. put replaces an existing value for the same key and its returned
  // previous value is ignored, so a repeated call leaves the map unchanged in content.
  map.put("user_defined_cross_references_set_description", Res.string.user_defined_cross_references_set_description)
  map.put("user_defined_cross_references_title", Res.string.user_defined_cross_references_title)
  map.put("user_defined_cross_references_to", Res.string.user_defined_cross_references_to)
  map.put("verses_in_different_modules_empty", Res.string.verses_in_different_modules_empty)
  map.put("verses_in_different_modules_modules_cd", Res.string.verses_in_different_modules_modules_cd)
  map.put("verses_in_different_modules_modules_title", Res.string.verses_in_different_modules_modules_title)
  map.put("verses_in_different_modules_no_sets", Res.string.verses_in_different_modules_no_sets)
  map.put("verses_in_different_modules_progress", Res.string.verses_in_different_modules_progress)
  map.put("verses_in_different_modules_sets_title", Res.string.verses_in_different_modules_sets_title)
  map.put("verses_in_different_modules_share_cd", Res.string.verses_in_different_modules_share_cd)
  map.put("verses_in_different_modules_show_descriptions", Res.string.verses_in_different_modules_show_descriptions)
  map.put("verses_in_different_modules_show_every_item_position", Res.string.verses_in_different_modules_show_every_item_position)
  map.put("verses_in_different_modules_title", Res.string.verses_in_different_modules_title)
  map.put("verses_in_different_modules_use_all_modules", Res.string.verses_in_different_modules_use_all_modules)
  map.put("verses_in_different_modules_use_module_sets", Res.string.verses_in_different_modules_use_module_sets)
  // The puts run in the same order as the declarations. If the caller passes an insertion-ordered
  // map, as mutableMapOf creates, its keys end up in the same sorted order as the file offsets.
  map.put("verses_sharing_apply_cd", Res.string.verses_sharing_apply_cd)
  map.put("verses_sharing_button_copy", Res.string.verses_sharing_button_copy)
  map.put("verses_sharing_button_share", Res.string.verses_sharing_button_share)
  map.put("verses_sharing_cancel_edit_cd", Res.string.verses_sharing_cancel_edit_cd)
  map.put("verses_sharing_close_cd", Res.string.verses_sharing_close_cd)
  map.put("verses_sharing_dialog_title_copy", Res.string.verses_sharing_dialog_title_copy)
  map.put("verses_sharing_dialog_title_share", Res.string.verses_sharing_dialog_title_share)
  map.put("verses_sharing_enclosing_quotes_label", Res.string.verses_sharing_enclosing_quotes_label)
  map.put("verses_sharing_group_behavior", Res.string.verses_sharing_group_behavior)
  map.put("verses_sharing_group_content", Res.string.verses_sharing_group_content)
  map.put("verses_sharing_group_reference", Res.string.verses_sharing_group_reference)
  map.put("verses_sharing_group_text_formatting", Res.string.verses_sharing_group_text_formatting)
  map.put("verses_sharing_group_verse_numbers", Res.string.verses_sharing_group_verse_numbers)
  map.put("verses_sharing_quotes_phrase", Res.string.verses_sharing_quotes_phrase)
  map.put("verses_sharing_reference_full_at_beginning", Res.string.verses_sharing_reference_full_at_beginning)
  map.put("verses_sharing_reference_full_at_end", Res.string.verses_sharing_reference_full_at_end)
  // Each line pairs a string literal with a property reference. Renaming a property breaks
  // compilation here, but a mistyped literal compiles and registers the handle under a name that
  // differs from its own key, so literal, property name and key argument must change together.
  map.put("verses_sharing_reference_no_reference", Res.string.verses_sharing_reference_no_reference)
  map.put("verses_sharing_reference_only", Res.string.verses_sharing_reference_only)
  map.put("verses_sharing_reference_short_at_beginning", Res.string.verses_sharing_reference_short_at_beginning)
  map.put("verses_sharing_reference_short_at_end", Res.string.verses_sharing_reference_short_at_end)
  map.put("verses_sharing_report_defect", Res.string.verses_sharing_report_defect)
  map.put("verses_sharing_report_defect_message", Res.string.verses_sharing_report_defect_message)
  map.put("verses_sharing_report_defect_subject", Res.string.verses_sharing_report_defect_subject)
  map.put("verses_sharing_set_delete", Res.string.verses_sharing_set_delete)
  map.put("verses_sharing_set_delete_message", Res.string.verses_sharing_set_delete_message)
  map.put("verses_sharing_set_duplicate", Res.string.verses_sharing_set_duplicate)
  map.put("verses_sharing_set_edit", Res.string.verses_sharing_set_edit)
  map.put("verses_sharing_set_menu_cd", Res.string.verses_sharing_set_menu_cd)
  map.put("verses_sharing_set_name_main", Res.string.verses_sharing_set_name_main)
  map.put("verses_sharing_set_name_text_only", Res.string.verses_sharing_set_name_text_only)
  // The map holds the same instances the properties return later, because the lazy delegate caches
  // them; lookup through the map and direct access through Res.string give one object.
  map.put("verses_sharing_setting_allow_ellipsis", Res.string.verses_sharing_setting_allow_ellipsis)
  map.put("verses_sharing_setting_ancillary_info", Res.string.verses_sharing_setting_ancillary_info)
  map.put("verses_sharing_setting_ancillary_info_ancillary", Res.string.verses_sharing_setting_ancillary_info_ancillary)
  map.put("verses_sharing_setting_auto_copy", Res.string.verses_sharing_setting_auto_copy)
  map.put("verses_sharing_setting_cancel_individual_words", Res.string.verses_sharing_setting_cancel_individual_words)
  map.put("verses_sharing_setting_empty_line_after_heading", Res.string.verses_sharing_setting_empty_line_after_heading)
  map.put("verses_sharing_setting_enclose_quotes", Res.string.verses_sharing_setting_enclose_quotes)
  map.put("verses_sharing_setting_module_abbrev_at_beginning", Res.string.verses_sharing_setting_module_abbrev_at_beginning)
  map.put("verses_sharing_setting_module_abbrev_in_parentheses", Res.string.verses_sharing_setting_module_abbrev_in_parentheses)
  map.put("verses_sharing_setting_module_abbreviation", Res.string.verses_sharing_setting_module_abbreviation)
  map.put("verses_sharing_setting_module_without_abbrev", Res.string.verses_sharing_setting_module_without_abbrev)
  map.put("verses_sharing_setting_new_line_per_verse", Res.string.verses_sharing_setting_new_line_per_verse)
  map.put("verses_sharing_setting_preserve_list_order", Res.string.verses_sharing_setting_preserve_list_order)
  map.put("verses_sharing_setting_preserve_list_order_ancillary", Res.string.verses_sharing_setting_preserve_list_order_ancillary)
  map.put("verses_sharing_setting_reference_separate_line", Res.string.verses_sharing_setting_reference_separate_line)
  map.put("verses_sharing_setting_replace_non_ascii", Res.string.verses_sharing_setting_replace_non_ascii)
  map.put("verses_sharing_setting_replace_non_ascii_ancillary", Res.string.verses_sharing_setting_replace_non_ascii_ancillary)
  map.put("verses_sharing_setting_simplify_reference", Res.string.verses_sharing_setting_simplify_reference)
  map.put("verses_sharing_setting_subscript_numbers", Res.string.verses_sharing_setting_subscript_numbers)
  map.put("verses_sharing_setting_superscript_numbers", Res.string.verses_sharing_setting_superscript_numbers)
  map.put("verses_sharing_setting_verse_numbers", Res.string.verses_sharing_setting_verse_numbers)
  map.put("verses_sharing_settings_set", Res.string.verses_sharing_settings_set)
  map.put("verses_sharing_show_brief_preview", Res.string.verses_sharing_show_brief_preview)
  map.put("verses_sharing_show_more_preview", Res.string.verses_sharing_show_more_preview)
  // A declared property without a matching put here would still be reachable through Res.string
  // but absent from the map, so adding a declaration above needs a matching line in this function.
  map.put("widget_abbreviate_book_names", Res.string.widget_abbreviate_book_names)
  map.put("widget_alignment_center", Res.string.widget_alignment_center)
  map.put("widget_alignment_end", Res.string.widget_alignment_end)
  map.put("widget_alignment_start", Res.string.widget_alignment_start)
  map.put("widget_ancillary_below", Res.string.widget_ancillary_below)
  map.put("widget_ancillary_indent", Res.string.widget_ancillary_indent)
  map.put("widget_annotation_order_by_description", Res.string.widget_annotation_order_by_description)
  map.put("widget_annotation_order_by_position", Res.string.widget_annotation_order_by_position)
  map.put("widget_annotation_order_label", Res.string.widget_annotation_order_label)
  map.put("widget_annotation_order_random", Res.string.widget_annotation_order_random)
  map.put("widget_appearance_and_preview", Res.string.widget_appearance_and_preview)
  map.put("widget_appearance_custom", Res.string.widget_appearance_custom)
  map.put("widget_appearance_dark", Res.string.widget_appearance_dark)
  map.put("widget_appearance_light", Res.string.widget_appearance_light)
  map.put("widget_appearance_sample_comment", Res.string.widget_appearance_sample_comment)
  map.put("widget_appearance_title", Res.string.widget_appearance_title)
  map.put("widget_background_color", Res.string.widget_background_color)
  map.put("widget_background_opacity", Res.string.widget_background_opacity)
  map.put("widget_bible_module", Res.string.widget_bible_module)
  map.put("widget_bold", Res.string.widget_bold)
  map.put("widget_book_names_module", Res.string.widget_book_names_module)
  map.put("widget_category_id", Res.string.widget_category_id)
  map.put("widget_collection_id", Res.string.widget_collection_id)
  map.put("widget_comment_text", Res.string.widget_comment_text)
  map.put("widget_entire_sentence", Res.string.widget_entire_sentence)
  map.put("widget_first_verse_of_chapter", Res.string.widget_first_verse_of_chapter)
  map.put("widget_font_size", Res.string.widget_font_size)
  map.put("widget_in_books", Res.string.widget_in_books)
  map.put("widget_in_chapter", Res.string.widget_in_chapter)
  map.put("widget_invisible_next_prev", Res.string.widget_invisible_next_prev)
  // Last put, paired with the last declaration above: the function registers 100 keys, one for
  // each of the 100 properties in this file, in the same order.
  map.put("widget_invisible_settings", Res.string.widget_invisible_settings)
}
