/*
 * Declares lazily built StringResource handles for a run of string keys, each pointing at one byte
 * range inside a single shared values/strings.commonMain.cvr file, plus a function that registers
 * every handle in a caller-supplied map under its plain key. Building a handle only records its
 * id, key and file location, so no file is read here. Reading any property creates that one handle
 * on first access and returns the same object afterwards. The collector reads each property in
 * turn, so calling it builds all handles at once and lets callers resolve a key string to the same
 * object that direct property access gives. The file-level opt-in lets this code call the resource
 * constructors the library marks as internal API.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every path below is built as "${MD}values/strings.commonMain.cvr", which expands to
 * "composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr".
 * Editing this prefix moves every entry in the file at once, so it has to keep matching where that
 * file is packaged. Being private, it is visible only inside this source file.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Each declaration follows one pattern: StringResource(id, key, items), where the id is the key
 * prefixed with "string:" and items holds one ResourceItem(qualifiers, path, offset, size). The
 * empty qualifier set means this entry carries no locale, theme or density condition, so it is the
 * only variant listed for the key. Here the range starts at byte 92397 and spans 68 bytes, ending
 * before 92465. Because extension properties get no per-receiver backing field, the lazy delegate
 * is held once at file level, so every read returns one shared instance, built under the default
 * synchronized lazy mode.
 */
internal val Res.string.module_management_unavailable_status: StringResource by lazy { StringResource("string:module_management_unavailable_status", "module_management_unavailable_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92397, 68))) }
/**
 * The offset follows from the previous entry: 92397 + 68 = 92465, plus one gives 92466, so the
 * ranges sit in key order with a single byte left between them. Lengthening or shortening any
 * string inside the cvr file shifts every later offset, so all following entries must change
 * together or they will read the wrong bytes.
 */
internal val Res.string.module_management_unzipping_progress: StringResource by lazy { StringResource("string:module_management_unzipping_progress", "module_management_unzipping_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92466, 60))) }
/**
 * 92466 + 60 + 1 = 92527, the same one-byte step. A length of 40 gives bytes 92527 to 92566; the
 * size is taken as given and is not derived from the key name.
 */
internal val Res.string.module_management_update: StringResource by lazy { StringResource("string:module_management_update", "module_management_update", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92527, 40))) }
/**
 * Starts at 92527 + 40 + 1 = 92568 and runs 73 bytes, up to 92640. Sizes differ from entry to
 * entry, so an offset can only be checked against its predecessor, never computed from its
 * position in the list.
 */
internal val Res.string.module_management_update_available_status: StringResource by lazy { StringResource("string:module_management_update_available_status", "module_management_update_available_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92568, 73))) }
/**
 * 92568 + 73 + 1 = 92642, and 76 bytes take it up to 92717; the next entry begins two bytes later
 * at 92719.
 */
internal val Res.string.module_management_updating_on_restart_status: StringResource by lazy { StringResource("string:module_management_updating_on_restart_status", "module_management_updating_on_restart_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92642, 76))) }
internal val Res.string.module_management_word_forms_module: StringResource by lazy { StringResource("string:module_management_word_forms_module", "module_management_word_forms_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92719, 67))) }
/**
 * 92719 + 67 + 1 = 92787. This range is 98 bytes long, one of the longest in the file, yet it is
 * handled exactly like the short ones, as no size limit is enforced here.
 */
internal val Res.string.module_overlay_unsupported_hyperlink_title: StringResource by lazy { StringResource("string:module_overlay_unsupported_hyperlink_title", "module_overlay_unsupported_hyperlink_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92787, 98))) }
/**
 * 92787 + 98 + 1 = 92886. From here the keys switch to the module_selection prefix, and the
 * declarations stay in plain alphabetical order by key.
 */
internal val Res.string.module_selection_abbreviation_column: StringResource by lazy { StringResource("string:module_selection_abbreviation_column", "module_selection_abbreviation_column", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92886, 60))) }
internal val Res.string.module_selection_add_modules: StringResource by lazy { StringResource("string:module_selection_add_modules", "module_selection_add_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92947, 52))) }
/**
 * 92947 + 52 + 1 = 93000. Like every other entry, it is built only when the property is first
 * read, either directly or through the collector function below.
 */
internal val Res.string.module_selection_all_languages: StringResource by lazy { StringResource("string:module_selection_all_languages", "module_selection_all_languages", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93000, 58))) }
internal val Res.string.module_selection_apply_add_modules_cd: StringResource by lazy { StringResource("string:module_selection_apply_add_modules_cd", "module_selection_apply_add_modules_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93059, 69))) }
internal val Res.string.module_selection_apply_set_edit_cd: StringResource by lazy { StringResource("string:module_selection_apply_set_edit_cd", "module_selection_apply_set_edit_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93129, 62))) }
/**
 * 93129 + 62 + 1 = 93192. Only the offset, size and names change from line to line; the path and
 * the empty qualifier set stay the same, so every entry here reads from the same single file.
 */
internal val Res.string.module_selection_bible_dialog_title: StringResource by lazy { StringResource("string:module_selection_bible_dialog_title", "module_selection_bible_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93192, 63))) }
internal val Res.string.module_selection_cancel_add_modules_cd: StringResource by lazy { StringResource("string:module_selection_cancel_add_modules_cd", "module_selection_cancel_add_modules_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93256, 70))) }
internal val Res.string.module_selection_cancel_set_edit_cd: StringResource by lazy { StringResource("string:module_selection_cancel_set_edit_cd", "module_selection_cancel_set_edit_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93327, 63))) }
internal val Res.string.module_selection_clear_search_cd: StringResource by lazy { StringResource("string:module_selection_clear_search_cd", "module_selection_clear_search_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93391, 56))) }
internal val Res.string.module_selection_close_cd: StringResource by lazy { StringResource("string:module_selection_close_cd", "module_selection_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93448, 41))) }
/**
 * 93448 + 41 + 1 = 93490, a 49-byte range. The key and the id differ only by the "string:" prefix,
 * and that holds for every declaration in the file.
 */
internal val Res.string.module_selection_default_set_name: StringResource by lazy { StringResource("string:module_selection_default_set_name", "module_selection_default_set_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93490, 49))) }
internal val Res.string.module_selection_delete_set_cd: StringResource by lazy { StringResource("string:module_selection_delete_set_cd", "module_selection_delete_set_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93540, 54))) }
internal val Res.string.module_selection_description_column: StringResource by lazy { StringResource("string:module_selection_description_column", "module_selection_description_column", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93595, 59))) }
internal val Res.string.module_selection_dictionary_dialog_title: StringResource by lazy { StringResource("string:module_selection_dictionary_dialog_title", "module_selection_dictionary_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93655, 76))) }
/**
 * 93655 + 76 + 1 = 93732. This key shares its start with the previous key yet gets its own id, its
 * own range and its own lazy holder; entries never share bytes.
 */
internal val Res.string.module_selection_dictionary_window_dialog_title: StringResource by lazy { StringResource("string:module_selection_dictionary_window_dialog_title", "module_selection_dictionary_window_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93732, 83))) }
internal val Res.string.module_selection_download_more_modules_button: StringResource by lazy { StringResource("string:module_selection_download_more_modules_button", "module_selection_download_more_modules_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93816, 81))) }
internal val Res.string.module_selection_drag_module_cd: StringResource by lazy { StringResource("string:module_selection_drag_module_cd", "module_selection_drag_module_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93898, 55))) }
/**
 * 93898 + 55 + 1 = 93954 and the length is 99, reaching byte 94052, so the next entry starts at
 * 94054.
 */
internal val Res.string.module_selection_dropdown_scope_explanation: StringResource by lazy { StringResource("string:module_selection_dropdown_scope_explanation", "module_selection_dropdown_scope_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 93954, 99))) }
internal val Res.string.module_selection_edit_set_cd: StringResource by lazy { StringResource("string:module_selection_edit_set_cd", "module_selection_edit_set_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94054, 48))) }
internal val Res.string.module_selection_edit_visibility: StringResource by lazy { StringResource("string:module_selection_edit_visibility", "module_selection_edit_visibility", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94103, 60))) }
internal val Res.string.module_selection_for_search_current_module_cd: StringResource by lazy { StringResource("string:module_selection_for_search_current_module_cd", "module_selection_for_search_current_module_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94164, 89))) }
internal val Res.string.module_selection_for_search_module_picker_cd: StringResource by lazy { StringResource("string:module_selection_for_search_module_picker_cd", "module_selection_for_search_module_picker_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94254, 84))) }
/**
 * 94254 + 84 + 1 = 94339. The 72-byte range ends at 94410, and the next offset, 94412, keeps the
 * one-byte step.
 */
internal val Res.string.module_selection_for_search_selected: StringResource by lazy { StringResource("string:module_selection_for_search_selected", "module_selection_for_search_selected", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94339, 72))) }
internal val Res.string.module_selection_for_search_set: StringResource by lazy { StringResource("string:module_selection_for_search_set", "module_selection_for_search_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94412, 59))) }
internal val Res.string.module_selection_installed_modules_mode: StringResource by lazy { StringResource("string:module_selection_installed_modules_mode", "module_selection_installed_modules_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94472, 71))) }
internal val Res.string.module_selection_language_column: StringResource by lazy { StringResource("string:module_selection_language_column", "module_selection_language_column", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94544, 52))) }
internal val Res.string.module_selection_language_label: StringResource by lazy { StringResource("string:module_selection_language_label", "module_selection_language_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94597, 51))) }
internal val Res.string.module_selection_lexicon_dialog_title: StringResource by lazy { StringResource("string:module_selection_lexicon_dialog_title", "module_selection_lexicon_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94649, 69))) }
/**
 * 94649 + 69 + 1 = 94719. A lazy initializer that threw would rethrow on every later read, but
 * these initializers only build value objects from constants.
 */
internal val Res.string.module_selection_loading: StringResource by lazy { StringResource("string:module_selection_loading", "module_selection_loading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94719, 44))) }
internal val Res.string.module_selection_module_set_label: StringResource by lazy { StringResource("string:module_selection_module_set_label", "module_selection_module_set_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94764, 57))) }
internal val Res.string.module_selection_module_sets_mode: StringResource by lazy { StringResource("string:module_selection_module_sets_mode", "module_selection_module_sets_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94822, 57))) }
internal val Res.string.module_selection_new_set: StringResource by lazy { StringResource("string:module_selection_new_set", "module_selection_new_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94880, 44))) }
internal val Res.string.module_selection_no_modules: StringResource by lazy { StringResource("string:module_selection_no_modules", "module_selection_no_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94925, 51))) }
internal val Res.string.module_selection_no_modules_in_set: StringResource by lazy { StringResource("string:module_selection_no_modules_in_set", "module_selection_no_modules_in_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 94977, 74))) }
internal val Res.string.module_selection_no_modules_to_add: StringResource by lazy { StringResource("string:module_selection_no_modules_to_add", "module_selection_no_modules_to_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95052, 66))) }
/**
 * 95052 + 66 + 1 = 95119, a 79-byte range ending at 95197; the next entry sits at 95199.
 */
internal val Res.string.module_selection_no_selected_module_set: StringResource by lazy { StringResource("string:module_selection_no_selected_module_set", "module_selection_no_selected_module_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95119, 79))) }
internal val Res.string.module_selection_remove_module_cd: StringResource by lazy { StringResource("string:module_selection_remove_module_cd", "module_selection_remove_module_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95199, 61))) }
internal val Res.string.module_selection_select_set_cd: StringResource by lazy { StringResource("string:module_selection_select_set_cd", "module_selection_select_set_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95261, 54))) }
internal val Res.string.module_selection_set_edit_dialog_title: StringResource by lazy { StringResource("string:module_selection_set_edit_dialog_title", "module_selection_set_edit_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95316, 66))) }
internal val Res.string.module_selection_set_name: StringResource by lazy { StringResource("string:module_selection_set_name", "module_selection_set_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95383, 45))) }
/**
 * 95383 + 45 + 1 = 95429, with 87 bytes reaching 95515, then 95517 for the next key.
 */
internal val Res.string.module_selection_show_all_installed_modules: StringResource by lazy { StringResource("string:module_selection_show_all_installed_modules", "module_selection_show_all_installed_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95429, 87))) }
internal val Res.string.module_selection_show_all_modules: StringResource by lazy { StringResource("string:module_selection_show_all_modules", "module_selection_show_all_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95517, 65))) }
internal val Res.string.module_selection_show_hide_dialog_title: StringResource by lazy { StringResource("string:module_selection_show_hide_dialog_title", "module_selection_show_hide_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95583, 75))) }
/**
 * The prefix changes from module_ to modules_, and the key sorts after
 * module_selection_show_hide_dialog_title because '_' comes before 's'. The offset agrees with
 * that order: 95583 + 75 + 1 = 95659.
 */
internal val Res.string.modules_selection_all: StringResource by lazy { StringResource("string:modules_selection_all", "modules_selection_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95659, 33))) }
internal val Res.string.modules_selection_unspecified_language: StringResource by lazy { StringResource("string:modules_selection_unspecified_language", "modules_selection_unspecified_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95693, 74))) }
/**
 * 95693 + 74 + 1 = 95768. The note_ group starts here, sorted before notes_ by the same '_' before
 * 's' rule, so note_window_title_fallback comes before notes_browser_create_folder.
 */
internal val Res.string.note_formatting_control_buttons_close_cd: StringResource by lazy { StringResource("string:note_formatting_control_buttons_close_cd", "note_formatting_control_buttons_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95768, 56))) }
internal val Res.string.note_formatting_control_buttons_config_title: StringResource by lazy { StringResource("string:note_formatting_control_buttons_config_title", "note_formatting_control_buttons_config_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95825, 76))) }
internal val Res.string.note_formatting_control_buttons_show_more_cd: StringResource by lazy { StringResource("string:note_formatting_control_buttons_show_more_cd", "note_formatting_control_buttons_show_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95902, 64))) }
/**
 * 95902 + 64 + 1 = 95967. The note_mi keys that follow advance in the same way: 95967 + 43 + 1 =
 * 96011.
 */
internal val Res.string.note_mi_create_note: StringResource by lazy { StringResource("string:note_mi_create_note", "note_mi_create_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 95967, 43))) }
internal val Res.string.note_mi_create_note_folder: StringResource by lazy { StringResource("string:note_mi_create_note_folder", "note_mi_create_note_folder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96011, 58))) }
internal val Res.string.note_mi_delete_node: StringResource by lazy { StringResource("string:note_mi_delete_node", "note_mi_delete_node", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96070, 43))) }
internal val Res.string.note_mi_move_node: StringResource by lazy { StringResource("string:note_mi_move_node", "note_mi_move_node", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96114, 37))) }
internal val Res.string.note_mi_open_note: StringResource by lazy { StringResource("string:note_mi_open_note", "note_mi_open_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96152, 37))) }
internal val Res.string.note_mi_rename_note_or_folder: StringResource by lazy { StringResource("string:note_mi_rename_note_or_folder", "note_mi_rename_note_or_folder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96190, 65))) }
/**
 * 96190 + 65 + 1 = 96256. Keys are matched by exact string, so a key that differs by one letter
 * from another is a separate, unrelated resource.
 */
internal val Res.string.note_selection_dictionary_lookup: StringResource by lazy { StringResource("string:note_selection_dictionary_lookup", "note_selection_dictionary_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96256, 72))) }
internal val Res.string.note_share_as_file: StringResource by lazy { StringResource("string:note_share_as_file", "note_share_as_file", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96329, 38))) }
internal val Res.string.note_share_as_text: StringResource by lazy { StringResource("string:note_share_as_text", "note_share_as_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96368, 38))) }
internal val Res.string.note_share_title: StringResource by lazy { StringResource("string:note_share_title", "note_share_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96407, 40))) }
/**
 * 96407 + 40 + 1 = 96448. This key shares its suffix with the note_formatting one above, but its
 * range is 84 bytes against 56 there, so similar keys do not imply similar sizes.
 */
internal val Res.string.note_window_control_buttons_close_cd: StringResource by lazy { StringResource("string:note_window_control_buttons_close_cd", "note_window_control_buttons_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96448, 84))) }
internal val Res.string.note_window_control_buttons_config_title: StringResource by lazy { StringResource("string:note_window_control_buttons_config_title", "note_window_control_buttons_config_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96533, 76))) }
internal val Res.string.note_window_control_buttons_show_more_cd: StringResource by lazy { StringResource("string:note_window_control_buttons_show_more_cd", "note_window_control_buttons_show_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96610, 92))) }
/**
 * 96610 + 92 + 1 = 96703, with 42 bytes reaching 96744, then the notes_ group begins at 96746.
 */
internal val Res.string.note_window_title_fallback: StringResource by lazy { StringResource("string:note_window_title_fallback", "note_window_title_fallback", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96703, 42))) }
internal val Res.string.notes_browser_create_folder: StringResource by lazy { StringResource("string:notes_browser_create_folder", "notes_browser_create_folder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96746, 55))) }
internal val Res.string.notes_browser_create_note: StringResource by lazy { StringResource("string:notes_browser_create_note", "notes_browser_create_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96802, 49))) }
internal val Res.string.notes_browser_create_note_cd: StringResource by lazy { StringResource("string:notes_browser_create_note_cd", "notes_browser_create_note_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96852, 52))) }
/**
 * 96852 + 52 + 1 = 96905, with a 75-byte range; the next entry, 96981, equals 96905 + 75 + 1.
 */
internal val Res.string.notes_browser_delete_folder_confirm: StringResource by lazy { StringResource("string:notes_browser_delete_folder_confirm", "notes_browser_delete_folder_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96905, 75))) }
internal val Res.string.notes_browser_delete_note_confirm: StringResource by lazy { StringResource("string:notes_browser_delete_note_confirm", "notes_browser_delete_note_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 96981, 69))) }
internal val Res.string.notes_browser_navigate_up_cd: StringResource by lazy { StringResource("string:notes_browser_navigate_up_cd", "notes_browser_navigate_up_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97051, 52))) }
internal val Res.string.notes_browser_rename: StringResource by lazy { StringResource("string:notes_browser_rename", "notes_browser_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97104, 36))) }
internal val Res.string.notes_browser_rename_title: StringResource by lazy { StringResource("string:notes_browser_rename_title", "notes_browser_rename_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97141, 42))) }
/**
 * 97141 + 42 + 1 = 97184. Its 68 bytes end at 97251, and the next entry follows at 97253.
 */
internal val Res.string.notes_search_empty_query: StringResource by lazy { StringResource("string:notes_search_empty_query", "notes_search_empty_query", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97184, 68))) }
internal val Res.string.notes_search_no_results_yet: StringResource by lazy { StringResource("string:notes_search_no_results_yet", "notes_search_no_results_yet", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97253, 55))) }
internal val Res.string.notes_search_select_folder_title: StringResource by lazy { StringResource("string:notes_search_select_folder_title", "notes_search_select_folder_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97309, 76))) }
internal val Res.string.notes_select_action_move: StringResource by lazy { StringResource("string:notes_select_action_move", "notes_select_action_move", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97386, 40))) }
/**
 * 97386 + 40 + 1 = 97427. The 64-byte range ends at 97490, leaving the usual single byte before
 * 97492.
 */
internal val Res.string.notes_select_delete_confirm_many: StringResource by lazy { StringResource("string:notes_select_delete_confirm_many", "notes_select_delete_confirm_many", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97427, 64))) }
internal val Res.string.notes_select_divider_drag_cd: StringResource by lazy { StringResource("string:notes_select_divider_drag_cd", "notes_select_divider_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97492, 52))) }
internal val Res.string.notes_select_divider_reset_cd: StringResource by lazy { StringResource("string:notes_select_divider_reset_cd", "notes_select_divider_reset_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97545, 57))) }
internal val Res.string.notes_select_move_title: StringResource by lazy { StringResource("string:notes_select_move_title", "notes_select_move_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97603, 51))) }
internal val Res.string.notes_select_overflow_cd: StringResource by lazy { StringResource("string:notes_select_overflow_cd", "notes_select_overflow_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97655, 44))) }
/**
 * 97655 + 44 + 1 = 97700. The tts-language keys after it advance the same way, for example 97700 +
 * 59 + 1 = 97760.
 */
internal val Res.string.notes_tts_language_dialog_title: StringResource by lazy { StringResource("string:notes_tts_language_dialog_title", "notes_tts_language_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97700, 59))) }
internal val Res.string.notes_tts_language_menu: StringResource by lazy { StringResource("string:notes_tts_language_menu", "notes_tts_language_menu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97760, 51))) }
internal val Res.string.notes_tts_language_menu_auto: StringResource by lazy { StringResource("string:notes_tts_language_menu_auto", "notes_tts_language_menu_auto", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97812, 64))) }
internal val Res.string.notes_tts_language_menu_ui: StringResource by lazy { StringResource("string:notes_tts_language_menu_ui", "notes_tts_language_menu_ui", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97877, 70))) }
/**
 * 97877 + 70 + 1 = 97948. Each mode key has its own range: 97948 + 68 + 1 = 98017 for the next
 * one.
 */
internal val Res.string.notes_tts_language_mode_auto: StringResource by lazy { StringResource("string:notes_tts_language_mode_auto", "notes_tts_language_mode_auto", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 97948, 68))) }
internal val Res.string.notes_tts_language_mode_interface: StringResource by lazy { StringResource("string:notes_tts_language_mode_interface", "notes_tts_language_mode_interface", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98017, 65))) }
internal val Res.string.notes_tts_language_mode_manual: StringResource by lazy { StringResource("string:notes_tts_language_mode_manual", "notes_tts_language_mode_manual", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98083, 66))) }
/**
 * 98083 + 66 + 1 = 98150, and 44 bytes reach 98193, so the next entry starts at 98195.
 */
internal val Res.string.notes_tts_language_title: StringResource by lazy { StringResource("string:notes_tts_language_title", "notes_tts_language_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98150, 44))) }
/**
 * The shortest key and the shortest range in the file: 14 bytes starting at 98150 + 44 + 1 =
 * 98195. The id becomes "string:ok" by the same prefix rule.
 */
internal val Res.string.ok: StringResource by lazy { StringResource("string:ok", "ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98195, 14))) }
/**
 * 98195 + 14 + 1 = 98210, then 90 bytes up to 98299. The following title entry starts at 98301.
 */
internal val Res.string.pinch_changes_contentscale_details: StringResource by lazy { StringResource("string:pinch_changes_contentscale_details", "pinch_changes_contentscale_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98210, 90))) }
internal val Res.string.pinch_changes_contentscale_title: StringResource by lazy { StringResource("string:pinch_changes_contentscale_title", "pinch_changes_contentscale_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98301, 76))) }
internal val Res.string.popup_dialog_cancel: StringResource by lazy { StringResource("string:popup_dialog_cancel", "popup_dialog_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98378, 35))) }
internal val Res.string.popup_dialog_no: StringResource by lazy { StringResource("string:popup_dialog_no", "popup_dialog_no", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98414, 27))) }
/**
 * 98414 + 27 + 1 = 98442, and 28 bytes make this the last range declared here, covering bytes
 * 98442 to 98469.
 */
internal val Res.string.popup_dialog_yes: StringResource by lazy { StringResource("string:popup_dialog_yes", "popup_dialog_yes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 98442, 28))) }

/**
 * The same marker on the function means any caller outside this file must opt in before it can
 * call it.
 */
@InternalResourceApi
internal fun _collectCommonMainString14Resources(map: MutableMap<String, StringResource>) {
  // The map key is a separate string literal, not taken from the property, so renaming a property
  // or its StringResource key without editing this literal would leave the map key and the
  // resource key out of step. Lookups use the bare key, not the "string:" id.
  map.put("module_management_unavailable_status", Res.string.module_management_unavailable_status)
  map.put("module_management_unzipping_progress", Res.string.module_management_unzipping_progress)
  map.put("module_management_update", Res.string.module_management_update)
  map.put("module_management_update_available_status", Res.string.module_management_update_available_status)
  map.put("module_management_updating_on_restart_status", Res.string.module_management_updating_on_restart_status)
  map.put("module_management_word_forms_module", Res.string.module_management_word_forms_module)
  map.put("module_overlay_unsupported_hyperlink_title", Res.string.module_overlay_unsupported_hyperlink_title)
  map.put("module_selection_abbreviation_column", Res.string.module_selection_abbreviation_column)
  map.put("module_selection_add_modules", Res.string.module_selection_add_modules)
  map.put("module_selection_all_languages", Res.string.module_selection_all_languages)
  map.put("module_selection_apply_add_modules_cd", Res.string.module_selection_apply_add_modules_cd)
  map.put("module_selection_apply_set_edit_cd", Res.string.module_selection_apply_set_edit_cd)
  map.put("module_selection_bible_dialog_title", Res.string.module_selection_bible_dialog_title)
  map.put("module_selection_cancel_add_modules_cd", Res.string.module_selection_cancel_add_modules_cd)
  map.put("module_selection_cancel_set_edit_cd", Res.string.module_selection_cancel_set_edit_cd)
  map.put("module_selection_clear_search_cd", Res.string.module_selection_clear_search_cd)
  map.put("module_selection_close_cd", Res.string.module_selection_close_cd)
  map.put("module_selection_default_set_name", Res.string.module_selection_default_set_name)
  map.put("module_selection_delete_set_cd", Res.string.module_selection_delete_set_cd)
  map.put("module_selection_description_column", Res.string.module_selection_description_column)
  map.put("module_selection_dictionary_dialog_title", Res.string.module_selection_dictionary_dialog_title)
  map.put("module_selection_dictionary_window_dialog_title", Res.string.module_selection_dictionary_window_dialog_title)
  map.put("module_selection_download_more_modules_button", Res.string.module_selection_download_more_modules_button)
  map.put("module_selection_drag_module_cd", Res.string.module_selection_drag_module_cd)
  map.put("module_selection_dropdown_scope_explanation", Res.string.module_selection_dropdown_scope_explanation)
  map.put("module_selection_edit_set_cd", Res.string.module_selection_edit_set_cd)
  map.put("module_selection_edit_visibility", Res.string.module_selection_edit_visibility)
  map.put("module_selection_for_search_current_module_cd", Res.string.module_selection_for_search_current_module_cd)
  map.put("module_selection_for_search_module_picker_cd", Res.string.module_selection_for_search_module_picker_cd)
  map.put("module_selection_for_search_selected", Res.string.module_selection_for_search_selected)
  map.put("module_selection_for_search_set", Res.string.module_selection_for_search_set)
  map.put("module_selection_installed_modules_mode", Res.string.module_selection_installed_modules_mode)
  map.put("module_selection_language_column", Res.string.module_selection_language_column)
  map.put("module_selection_language_label", Res.string.module_selection_language_label)
  map.put("module_selection_lexicon_dialog_title", Res.string.module_selection_lexicon_dialog_title)
  // The puts follow the declaration order, but since the map is keyed by string, order matters
  // only when two puts use the same key, and then the later one wins.
  map.put("module_selection_loading", Res.string.module_selection_loading)
  map.put("module_selection_module_set_label", Res.string.module_selection_module_set_label)
  map.put("module_selection_module_sets_mode", Res.string.module_selection_module_sets_mode)
  map.put("module_selection_new_set", Res.string.module_selection_new_set)
  map.put("module_selection_no_modules", Res.string.module_selection_no_modules)
  map.put("module_selection_no_modules_in_set", Res.string.module_selection_no_modules_in_set)
  map.put("module_selection_no_modules_to_add", Res.string.module_selection_no_modules_to_add)
  map.put("module_selection_no_selected_module_set", Res.string.module_selection_no_selected_module_set)
  map.put("module_selection_remove_module_cd", Res.string.module_selection_remove_module_cd)
  map.put("module_selection_select_set_cd", Res.string.module_selection_select_set_cd)
  map.put("module_selection_set_edit_dialog_title", Res.string.module_selection_set_edit_dialog_title)
  map.put("module_selection_set_name", Res.string.module_selection_set_name)
  map.put("module_selection_show_all_installed_modules", Res.string.module_selection_show_all_installed_modules)
  map.put("module_selection_show_all_modules", Res.string.module_selection_show_all_modules)
  map.put("module_selection_show_hide_dialog_title", Res.string.module_selection_show_hide_dialog_title)
  // The modules_ keys must be written exactly as declared; a map keyed on "module_selection_all"
  // would find nothing for this entry.
  map.put("modules_selection_all", Res.string.modules_selection_all)
  map.put("modules_selection_unspecified_language", Res.string.modules_selection_unspecified_language)
  map.put("note_formatting_control_buttons_close_cd", Res.string.note_formatting_control_buttons_close_cd)
  map.put("note_formatting_control_buttons_config_title", Res.string.note_formatting_control_buttons_config_title)
  map.put("note_formatting_control_buttons_show_more_cd", Res.string.note_formatting_control_buttons_show_more_cd)
  map.put("note_mi_create_note", Res.string.note_mi_create_note)
  map.put("note_mi_create_note_folder", Res.string.note_mi_create_note_folder)
  map.put("note_mi_delete_node", Res.string.note_mi_delete_node)
  map.put("note_mi_move_node", Res.string.note_mi_move_node)
  map.put("note_mi_open_note", Res.string.note_mi_open_note)
  map.put("note_mi_rename_note_or_folder", Res.string.note_mi_rename_note_or_folder)
  map.put("note_selection_dictionary_lookup", Res.string.note_selection_dictionary_lookup)
  map.put("note_share_as_file", Res.string.note_share_as_file)
  map.put("note_share_as_text", Res.string.note_share_as_text)
  map.put("note_share_title", Res.string.note_share_title)
  map.put("note_window_control_buttons_close_cd", Res.string.note_window_control_buttons_close_cd)
  map.put("note_window_control_buttons_config_title", Res.string.note_window_control_buttons_config_title)
  map.put("note_window_control_buttons_show_more_cd", Res.string.note_window_control_buttons_show_more_cd)
  map.put("note_window_title_fallback", Res.string.note_window_title_fallback)
  map.put("notes_browser_create_folder", Res.string.notes_browser_create_folder)
  map.put("notes_browser_create_note", Res.string.notes_browser_create_note)
  map.put("notes_browser_create_note_cd", Res.string.notes_browser_create_note_cd)
  map.put("notes_browser_delete_folder_confirm", Res.string.notes_browser_delete_folder_confirm)
  map.put("notes_browser_delete_note_confirm", Res.string.notes_browser_delete_note_confirm)
  map.put("notes_browser_navigate_up_cd", Res.string.notes_browser_navigate_up_cd)
  map.put("notes_browser_rename", Res.string.notes_browser_rename)
  map.put("notes_browser_rename_title", Res.string.notes_browser_rename_title)
  map.put("notes_search_empty_query", Res.string.notes_search_empty_query)
  map.put("notes_search_no_results_yet", Res.string.notes_search_no_results_yet)
  map.put("notes_search_select_folder_title", Res.string.notes_search_select_folder_title)
  map.put("notes_select_action_move", Res.string.notes_select_action_move)
  map.put("notes_select_delete_confirm_many", Res.string.notes_select_delete_confirm_many)
  map.put("notes_select_divider_drag_cd", Res.string.notes_select_divider_drag_cd)
  map.put("notes_select_divider_reset_cd", Res.string.notes_select_divider_reset_cd)
  map.put("notes_select_move_title", Res.string.notes_select_move_title)
  map.put("notes_select_overflow_cd", Res.string.notes_select_overflow_cd)
  map.put("notes_tts_language_dialog_title", Res.string.notes_tts_language_dialog_title)
  map.put("notes_tts_language_menu", Res.string.notes_tts_language_menu)
  map.put("notes_tts_language_menu_auto", Res.string.notes_tts_language_menu_auto)
  map.put("notes_tts_language_menu_ui", Res.string.notes_tts_language_menu_ui)
  map.put("notes_tts_language_mode_auto", Res.string.notes_tts_language_mode_auto)
  map.put("notes_tts_language_mode_interface", Res.string.notes_tts_language_mode_interface)
  map.put("notes_tts_language_mode_manual", Res.string.notes_tts_language_mode_manual)
  map.put("notes_tts_language_title", Res.string.notes_tts_language_title)
  // Both the literal and the property stay "ok"; the value stored is the same instance that a
  // direct read of the property returns.
  map.put("ok", Res.string.ok)
  map.put("pinch_changes_contentscale_details", Res.string.pinch_changes_contentscale_details)
  map.put("pinch_changes_contentscale_title", Res.string.pinch_changes_contentscale_title)
  map.put("popup_dialog_cancel", Res.string.popup_dialog_cancel)
  map.put("popup_dialog_no", Res.string.popup_dialog_no)
  // Once this last put runs, every property declared above has been initialized and has an entry
  // in the map.
  map.put("popup_dialog_yes", Res.string.popup_dialog_yes)
}
