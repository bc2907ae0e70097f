/*
 * Declares string resource descriptors and a function that registers them all by key in a map the
 * caller supplies. Each property is an extension on Res.string. On first read it builds a
 * StringResource from an id, a key and one ResourceItem, which names a byte range inside a single
 * shared strings file under the MD prefix. The collector function reads every property in
 * declaration order, which forces each lazy delegate, and stores each result under its own key. No
 * string text is read here: the descriptors only record where each string lives, and the library
 * reads the bytes later, when a string is resolved.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Shared path prefix for every ResourceItem below, relative to the library's resource root. The
 * trailing slash matters because each template appends "values/strings.commonMain.cvr" straight
 * after it. Without the slash the path would end in "resourcesvalues/strings.commonMain.cvr" and
 * every lookup in this file would miss. As a const val it is inlined at each use. Changing it
 * relocates all 100 descriptors at once, so it must match where the strings file actually sits
 * among the packaged resources.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Shape shared by every declaration in this file. The first argument is the id, "string:" plus the
 * key. The second is the bare key, which the collector also uses as its map key. The third is a
 * set holding one ResourceItem: an empty qualifier set, the file path, a byte offset and a byte
 * size. Here the library reads 84 bytes starting at offset 84805, that is bytes 84805 through
 * 84888. The lazy delegate runs the constructor once on first access and then returns the same
 * cached instance on every later read.
 */
internal val Res.string.message_confirm_custom_book_set_deletion: StringResource by lazy { StringResource("string:message_confirm_custom_book_set_deletion", "message_confirm_custom_book_set_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84805, 84))) }
/**
 * Records sit back to back with exactly one byte between them. The previous record starts at 84805
 * and is 84 bytes long, so it ends at 84888, leaves byte 84889 free and this one starts at 84890.
 * Checking each pair shows the same one-byte step between all 100 consecutive records in this
 * file. A wrong offset or size therefore does not fail here. It makes the library read a slice
 * that overlaps a neighbouring record.
 */
internal val Res.string.message_confirm_custom_book_sets_deletion: StringResource by lazy { StringResource("string:message_confirm_custom_book_sets_deletion", "message_confirm_custom_book_sets_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84890, 81))) }
/**
 * The size counts bytes in the strings file, not characters of the text a user sees. At 124 bytes
 * this record ends at 85095. The next record begins at 85097, past the one-byte separator.
 * Multi-byte characters in a translation change the byte count without changing the visible
 * length, so these numbers cannot be used to estimate how wide a label will be.
 */
internal val Res.string.message_confirm_deletion_of_still_used_files: StringResource by lazy { StringResource("string:message_confirm_deletion_of_still_used_files", "message_confirm_deletion_of_still_used_files", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84972, 124))) }
internal val Res.string.message_confirm_favorite_items_deleting: StringResource by lazy { StringResource("string:message_confirm_favorite_items_deleting", "message_confirm_favorite_items_deleting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85097, 83))) }
/**
 * The empty qualifier set marks this item as the unqualified variant. Because the set holds only
 * this one item, it is the only candidate the library can resolve this descriptor to, whatever the
 * locale, theme or density.
 */
internal val Res.string.message_confirm_module_dependencies: StringResource by lazy { StringResource("string:message_confirm_module_dependencies", "message_confirm_module_dependencies", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85181, 103))) }
internal val Res.string.message_confirm_module_set_deletion: StringResource by lazy { StringResource("string:message_confirm_module_set_deletion", "message_confirm_module_set_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85285, 79))) }
internal val Res.string.message_confirm_module_sets_deletion: StringResource by lazy { StringResource("string:message_confirm_module_sets_deletion", "message_confirm_module_sets_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85365, 76))) }
internal val Res.string.message_confirm_modules_deleting_with_extra_files_modified: StringResource by lazy { StringResource("string:message_confirm_modules_deleting_with_extra_files_modified", "message_confirm_modules_deleting_with_extra_files_modified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85442, 134))) }
/**
 * At 169 bytes, spanning 85577 through 85745, this is the largest record declared in this file.
 * The three extra-files confirmations on these neighbouring lines are 134, 169 and 162 bytes long.
 * Each is laid out like every other entry, since the descriptor carries no special handling for
 * longer text.
 */
internal val Res.string.message_confirm_modules_downloading_with_extra_files_modified: StringResource by lazy { StringResource("string:message_confirm_modules_downloading_with_extra_files_modified", "message_confirm_modules_downloading_with_extra_files_modified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85577, 169))) }
internal val Res.string.message_confirm_modules_updating_with_extra_files_modified: StringResource by lazy { StringResource("string:message_confirm_modules_updating_with_extra_files_modified", "message_confirm_modules_updating_with_extra_files_modified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85747, 162))) }
/**
 * Reading this property costs only the first-time construction of a small descriptor object. The
 * bytes at 85910 through 86017 stay untouched until a caller resolves the string through the
 * library. A property that nothing ever reads, and that the collector never touches, is never
 * constructed at all.
 */
internal val Res.string.message_removed_due_to_copyright: StringResource by lazy { StringResource("string:message_removed_due_to_copyright", "message_removed_due_to_copyright", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 85910, 108))) }
/**
 * The lazy delegate uses Kotlin's default synchronized mode. If two threads read this property for
 * the first time at once, both receive the same instance and the constructor runs only once. This
 * record occupies 86019 through 86156, 138 bytes.
 */
internal val Res.string.message_removed_due_to_potential_copyright: StringResource by lazy { StringResource("string:message_removed_due_to_potential_copyright", "message_removed_due_to_potential_copyright", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86019, 138))) }
internal val Res.string.message_reset_shortcuts_confirmation: StringResource by lazy { StringResource("string:message_reset_shortcuts_confirmation", "message_reset_shortcuts_confirmation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86158, 96))) }
internal val Res.string.message_search_in_notes_not_found: StringResource by lazy { StringResource("string:message_search_in_notes_not_found", "message_search_in_notes_not_found", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86255, 73))) }
internal val Res.string.mi_menu_tts_read_from_here: StringResource by lazy { StringResource("string:mi_menu_tts_read_from_here", "mi_menu_tts_read_from_here", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86329, 58))) }
/**
 * The smallest record in this file, only 22 bytes, spanning 86388 through 86409. Keys ascend in
 * plain string order and offsets ascend with them. "module" sorts before "module_hide_modules"
 * because a string sorts ahead of any longer string it is a prefix of, so its record comes first
 * in the file.
 */
internal val Res.string.module: StringResource by lazy { StringResource("string:module", "module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86388, 22))) }
internal val Res.string.module_hide_modules: StringResource by lazy { StringResource("string:module_hide_modules", "module_hide_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86411, 43))) }
internal val Res.string.module_loading_add: StringResource by lazy { StringResource("string:module_loading_add", "module_loading_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86455, 50))) }
internal val Res.string.module_management_action_hide: StringResource by lazy { StringResource("string:module_management_action_hide", "module_management_action_hide", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86506, 45))) }
internal val Res.string.module_management_action_update_modules_list: StringResource by lazy { StringResource("string:module_management_action_update_modules_list", "module_management_action_update_modules_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86552, 80))) }
internal val Res.string.module_management_additional_status: StringResource by lazy { StringResource("string:module_management_additional_status", "module_management_additional_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86633, 67))) }
internal val Res.string.module_management_all_languages: StringResource by lazy { StringResource("string:module_management_all_languages", "module_management_all_languages", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86701, 59))) }
internal val Res.string.module_management_available_status: StringResource by lazy { StringResource("string:module_management_available_status", "module_management_available_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86761, 66))) }
/**
 * Short keys do not share storage with longer keys that begin the same way. This 38-byte record at
 * 86828 is separate from the 65-byte record at 86867 that follows it.
 */
internal val Res.string.module_management_back: StringResource by lazy { StringResource("string:module_management_back", "module_management_back", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86828, 38))) }
internal val Res.string.module_management_bible_modules_group: StringResource by lazy { StringResource("string:module_management_bible_modules_group", "module_management_bible_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86867, 65))) }
internal val Res.string.module_management_bundle_contents_present_mark: StringResource by lazy { StringResource("string:module_management_bundle_contents_present_mark", "module_management_bundle_contents_present_mark", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 86933, 66))) }
internal val Res.string.module_management_bundle_modules_group: StringResource by lazy { StringResource("string:module_management_bundle_modules_group", "module_management_bundle_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87000, 58))) }
internal val Res.string.module_management_cancel_deletion: StringResource by lazy { StringResource("string:module_management_cancel_deletion", "module_management_cancel_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87059, 61))) }
internal val Res.string.module_management_cancel_download: StringResource by lazy { StringResource("string:module_management_cancel_download", "module_management_cancel_download", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87121, 61))) }
internal val Res.string.module_management_cancel_update: StringResource by lazy { StringResource("string:module_management_cancel_update", "module_management_cancel_update", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87183, 59))) }
/**
 * Offsets are fixed numbers tied to the current contents of the strings file. If any earlier
 * record changes length, this one, starting at 87243 for 59 bytes, and every later one would have
 * to move by the same amount. Otherwise each would read a shifted slice.
 */
internal val Res.string.module_management_clear_all_updates_confirm: StringResource by lazy { StringResource("string:module_management_clear_all_updates_confirm", "module_management_clear_all_updates_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87243, 59))) }
internal val Res.string.module_management_clear_all_updates_message: StringResource by lazy { StringResource("string:module_management_clear_all_updates_message", "module_management_clear_all_updates_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87303, 91))) }
internal val Res.string.module_management_clear_module_highlighting_cd: StringResource by lazy { StringResource("string:module_management_clear_module_highlighting_cd", "module_management_clear_module_highlighting_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87395, 90))) }
internal val Res.string.module_management_close_cd: StringResource by lazy { StringResource("string:module_management_close_cd", "module_management_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87486, 42))) }
internal val Res.string.module_management_commentary_modules_group: StringResource by lazy { StringResource("string:module_management_commentary_modules_group", "module_management_commentary_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87529, 74))) }
internal val Res.string.module_management_composite_bible: StringResource by lazy { StringResource("string:module_management_composite_bible", "module_management_composite_bible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87604, 61))) }
/**
 * One of the longer entries: 157 bytes from 87666 through 87822. The following record at 87824
 * again confirms the one-byte separator after 87822 + 1 = 87823.
 */
internal val Res.string.module_management_composite_bible_explanation: StringResource by lazy { StringResource("string:module_management_composite_bible_explanation", "module_management_composite_bible_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87666, 157))) }
internal val Res.string.module_management_context_dialog_title: StringResource by lazy { StringResource("string:module_management_context_dialog_title", "module_management_context_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87824, 62))) }
internal val Res.string.module_management_cross_reference_modules_group: StringResource by lazy { StringResource("string:module_management_cross_reference_modules_group", "module_management_cross_reference_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87887, 87))) }
internal val Res.string.module_management_delete: StringResource by lazy { StringResource("string:module_management_delete", "module_management_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 87975, 40))) }
internal val Res.string.module_management_deleting_on_restart_status: StringResource by lazy { StringResource("string:module_management_deleting_on_restart_status", "module_management_deleting_on_restart_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88016, 76))) }
internal val Res.string.module_management_deleting_progress: StringResource by lazy { StringResource("string:module_management_deleting_progress", "module_management_deleting_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88093, 59))) }
internal val Res.string.module_management_devotion_modules_group: StringResource by lazy { StringResource("string:module_management_devotion_modules_group", "module_management_devotion_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88153, 72))) }
internal val Res.string.module_management_dialog_title: StringResource by lazy { StringResource("string:module_management_dialog_title", "module_management_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88226, 50))) }
internal val Res.string.module_management_dictionary_modules_group: StringResource by lazy { StringResource("string:module_management_dictionary_modules_group", "module_management_dictionary_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88277, 74))) }
/**
 * The key string is matched exactly, character for character, both in the id after "string:" and
 * in the map key the collector uses. Any lookup by name must spell it exactly as written here.
 * Renaming only the Kotlin property would leave the id, the key and the map entry unchanged.
 */
internal val Res.string.module_management_dowload_confirm_dialog_confirm_button_label: StringResource by lazy { StringResource("string:module_management_dowload_confirm_dialog_confirm_button_label", "module_management_dowload_confirm_dialog_confirm_button_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88352, 81))) }
internal val Res.string.module_management_download: StringResource by lazy { StringResource("string:module_management_download", "module_management_download", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88434, 46))) }
internal val Res.string.module_management_download_failed: StringResource by lazy { StringResource("string:module_management_download_failed", "module_management_download_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88481, 69))) }
internal val Res.string.module_management_downloading_progress: StringResource by lazy { StringResource("string:module_management_downloading_progress", "module_management_downloading_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88551, 66))) }
internal val Res.string.module_management_extra_module_marker: StringResource by lazy { StringResource("string:module_management_extra_module_marker", "module_management_extra_module_marker", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88618, 57))) }
internal val Res.string.module_management_extra_registries: StringResource by lazy { StringResource("string:module_management_extra_registries", "module_management_extra_registries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88676, 58))) }
/**
 * Record of 118 bytes at 88735, ending at 88852. Like every descriptor here, it holds a location
 * only. The text in that range is decoded by the library, and this code never inspects it.
 */
internal val Res.string.module_management_extra_registries_explanation: StringResource by lazy { StringResource("string:module_management_extra_registries_explanation", "module_management_extra_registries_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88735, 118))) }
internal val Res.string.module_management_extra_registry_add: StringResource by lazy { StringResource("string:module_management_extra_registry_add", "module_management_extra_registry_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88854, 48))) }
internal val Res.string.module_management_extra_registry_add_title: StringResource by lazy { StringResource("string:module_management_extra_registry_add_title", "module_management_extra_registry_add_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88903, 54))) }
internal val Res.string.module_management_extra_registry_already_added: StringResource by lazy { StringResource("string:module_management_extra_registry_already_added", "module_management_extra_registry_already_added", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 88958, 74))) }
internal val Res.string.module_management_extra_registry_check: StringResource by lazy { StringResource("string:module_management_extra_registry_check", "module_management_extra_registry_check", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89033, 54))) }
internal val Res.string.module_management_extra_registry_copy_cd: StringResource by lazy { StringResource("string:module_management_extra_registry_copy_cd", "module_management_extra_registry_copy_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89088, 56))) }
internal val Res.string.module_management_extra_registry_delete_confirm: StringResource by lazy { StringResource("string:module_management_extra_registry_delete_confirm", "module_management_extra_registry_delete_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89145, 91))) }
/**
 * Kept as its own key with its own 92-byte record at 89237, separate from the 91-byte record on
 * the line before it. Each key maps to exactly one byte range, and nothing here links the two
 * entries.
 */
internal val Res.string.module_management_extra_registry_delete_confirm_many: StringResource by lazy { StringResource("string:module_management_extra_registry_delete_confirm_many", "module_management_extra_registry_delete_confirm_many", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89237, 92))) }
internal val Res.string.module_management_extra_registry_description_label: StringResource by lazy { StringResource("string:module_management_extra_registry_description_label", "module_management_extra_registry_description_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89330, 74))) }
internal val Res.string.module_management_extra_registry_details: StringResource by lazy { StringResource("string:module_management_extra_registry_details", "module_management_extra_registry_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89405, 80))) }
internal val Res.string.module_management_extra_registry_empty: StringResource by lazy { StringResource("string:module_management_extra_registry_empty", "module_management_extra_registry_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89486, 66))) }
internal val Res.string.module_management_extra_registry_file_name_label: StringResource by lazy { StringResource("string:module_management_extra_registry_file_name_label", "module_management_extra_registry_file_name_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89553, 68))) }
internal val Res.string.module_management_extra_registry_url_hint: StringResource by lazy { StringResource("string:module_management_extra_registry_url_hint", "module_management_extra_registry_url_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89622, 81))) }
internal val Res.string.module_management_extra_status_suffix: StringResource by lazy { StringResource("string:module_management_extra_status_suffix", "module_management_extra_status_suffix", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89704, 77))) }
internal val Res.string.module_management_failed_status: StringResource by lazy { StringResource("string:module_management_failed_status", "module_management_failed_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89782, 47))) }
internal val Res.string.module_management_filter_added_updated_only: StringResource by lazy { StringResource("string:module_management_filter_added_updated_only", "module_management_filter_added_updated_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89830, 79))) }
internal val Res.string.module_management_filter_available_only: StringResource by lazy { StringResource("string:module_management_filter_available_only", "module_management_filter_available_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89910, 67))) }
internal val Res.string.module_management_filter_from_extra_registries_only: StringResource by lazy { StringResource("string:module_management_filter_from_extra_registries_only", "module_management_filter_from_extra_registries_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 89978, 95))) }
internal val Res.string.module_management_filter_locally_available_only: StringResource by lazy { StringResource("string:module_management_filter_locally_available_only", "module_management_filter_locally_available_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90074, 87))) }
internal val Res.string.module_management_filter_not_downloaded_only: StringResource by lazy { StringResource("string:module_management_filter_not_downloaded_only", "module_management_filter_not_downloaded_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90162, 80))) }
internal val Res.string.module_management_group_count: StringResource by lazy { StringResource("string:module_management_group_count", "module_management_group_count", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90243, 53))) }
/**
 * A 97-byte record at 90297 through 90393. Any placeholder substitution happens when the string is
 * resolved, outside these declarations, which only say where the stored text begins and how long
 * it is.
 */
internal val Res.string.module_management_group_count_with_hidden: StringResource by lazy { StringResource("string:module_management_group_count_with_hidden", "module_management_group_count_with_hidden", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90297, 97))) }
internal val Res.string.module_management_installed_status: StringResource by lazy { StringResource("string:module_management_installed_status", "module_management_installed_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90395, 66))) }
internal val Res.string.module_management_installing_progress: StringResource by lazy { StringResource("string:module_management_installing_progress", "module_management_installing_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90462, 65))) }
internal val Res.string.module_management_loading: StringResource by lazy { StringResource("string:module_management_loading", "module_management_loading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90528, 45))) }
internal val Res.string.module_management_loading_languages: StringResource by lazy { StringResource("string:module_management_loading_languages", "module_management_loading_languages", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90574, 67))) }
internal val Res.string.module_management_menu_remove_all_highlighting: StringResource by lazy { StringResource("string:module_management_menu_remove_all_highlighting", "module_management_menu_remove_all_highlighting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90642, 86))) }
internal val Res.string.module_management_menu_update_modules_list: StringResource by lazy { StringResource("string:module_management_menu_update_modules_list", "module_management_menu_update_modules_list", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90729, 82))) }
internal val Res.string.module_management_module_update_info: StringResource by lazy { StringResource("string:module_management_module_update_info", "module_management_module_update_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90812, 68))) }
internal val Res.string.module_management_module_update_info_title: StringResource by lazy { StringResource("string:module_management_module_update_info_title", "module_management_module_update_info_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90881, 70))) }
internal val Res.string.module_management_modules_explanation: StringResource by lazy { StringResource("string:module_management_modules_explanation", "module_management_modules_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 90952, 93))) }
internal val Res.string.module_management_no_description: StringResource by lazy { StringResource("string:module_management_no_description", "module_management_no_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91046, 60))) }
internal val Res.string.module_management_no_modules: StringResource by lazy { StringResource("string:module_management_no_modules", "module_management_no_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91107, 52))) }
/**
 * The 89-byte record at 91160 ends at 91248. The next record starts at 91250, keeping the same
 * one-byte separator that holds across the whole file.
 */
internal val Res.string.module_management_preparing_download_progress: StringResource by lazy { StringResource("string:module_management_preparing_download_progress", "module_management_preparing_download_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91160, 89))) }
internal val Res.string.module_management_reading_plan_modules_group: StringResource by lazy { StringResource("string:module_management_reading_plan_modules_group", "module_management_reading_plan_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91250, 80))) }
internal val Res.string.module_management_recommended_status: StringResource by lazy { StringResource("string:module_management_recommended_status", "module_management_recommended_status", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91331, 68))) }
internal val Res.string.module_management_refresh_registry: StringResource by lazy { StringResource("string:module_management_refresh_registry", "module_management_refresh_registry", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91400, 66))) }
internal val Res.string.module_management_registry_downloading: StringResource by lazy { StringResource("string:module_management_registry_downloading", "module_management_registry_downloading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91467, 74))) }
internal val Res.string.module_management_registry_failed: StringResource by lazy { StringResource("string:module_management_registry_failed", "module_management_registry_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91542, 69))) }
internal val Res.string.module_management_registry_refresh_error_cd: StringResource by lazy { StringResource("string:module_management_registry_refresh_error_cd", "module_management_registry_refresh_error_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91612, 83))) }
internal val Res.string.module_management_registry_refresh_progress_cd: StringResource by lazy { StringResource("string:module_management_registry_refresh_progress_cd", "module_management_registry_refresh_progress_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91696, 90))) }
internal val Res.string.module_management_restart: StringResource by lazy { StringResource("string:module_management_restart", "module_management_restart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91787, 45))) }
/**
 * Record of 104 bytes from 91833 through 91936. Its lazy instance, once built, stays cached for
 * the rest of the process, because the delegate never releases it.
 */
internal val Res.string.module_management_restart_reason: StringResource by lazy { StringResource("string:module_management_restart_reason", "module_management_restart_reason", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91833, 104))) }
internal val Res.string.module_management_share_module_failed: StringResource by lazy { StringResource("string:module_management_share_module_failed", "module_management_share_module_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 91938, 73))) }
internal val Res.string.module_management_share_module_preparing: StringResource by lazy { StringResource("string:module_management_share_module_preparing", "module_management_share_module_preparing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92012, 96))) }
internal val Res.string.module_management_share_module_title: StringResource by lazy { StringResource("string:module_management_share_module_title", "module_management_share_module_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92109, 60))) }
internal val Res.string.module_management_show_all_languages_cd: StringResource by lazy { StringResource("string:module_management_show_all_languages_cd", "module_management_show_all_languages_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92170, 71))) }
internal val Res.string.module_management_staging_progress: StringResource by lazy { StringResource("string:module_management_staging_progress", "module_management_staging_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92242, 74))) }
/**
 * Last descriptor in this file: 79 bytes from 92317 through 92395. Together the 100 records here
 * span offsets 84805 through 92395. That is 7591 bytes, of which 99 are separators and 7492 are
 * record contents.
 */
internal val Res.string.module_management_subheadings_modules_group: StringResource by lazy { StringResource("string:module_management_subheadings_modules_group", "module_management_subheadings_modules_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 92317, 79))) }

/**
 * The library's internal-API annotation means callers outside this file must opt in before calling
 * the function. The file-level opt-in covers only the code inside this file.
 */
@InternalResourceApi
internal fun _collectCommonMainString13Resources(map: MutableMap<String, StringResource>) {
  // Passing a property to put reads it, which runs its lazy initializer if it has not run yet. One
  // call to this function therefore builds all 100 descriptors. put replaces any value already
  // stored under the same key and returns the old one, which is ignored here. The caller's map is
  // mutated in place, and entries under other keys are left as they were.
  map.put("message_confirm_custom_book_set_deletion", Res.string.message_confirm_custom_book_set_deletion)
  map.put("message_confirm_custom_book_sets_deletion", Res.string.message_confirm_custom_book_sets_deletion)
  map.put("message_confirm_deletion_of_still_used_files", Res.string.message_confirm_deletion_of_still_used_files)
  map.put("message_confirm_favorite_items_deleting", Res.string.message_confirm_favorite_items_deleting)
  map.put("message_confirm_module_dependencies", Res.string.message_confirm_module_dependencies)
  map.put("message_confirm_module_set_deletion", Res.string.message_confirm_module_set_deletion)
  map.put("message_confirm_module_sets_deletion", Res.string.message_confirm_module_sets_deletion)
  map.put("message_confirm_modules_deleting_with_extra_files_modified", Res.string.message_confirm_modules_deleting_with_extra_files_modified)
  map.put("message_confirm_modules_downloading_with_extra_files_modified", Res.string.message_confirm_modules_downloading_with_extra_files_modified)
  map.put("message_confirm_modules_updating_with_extra_files_modified", Res.string.message_confirm_modules_updating_with_extra_files_modified)
  map.put("message_removed_due_to_copyright", Res.string.message_removed_due_to_copyright)
  map.put("message_removed_due_to_potential_copyright", Res.string.message_removed_due_to_potential_copyright)
  map.put("message_reset_shortcuts_confirmation", Res.string.message_reset_shortcuts_confirmation)
  map.put("message_search_in_notes_not_found", Res.string.message_search_in_notes_not_found)
  map.put("mi_menu_tts_read_from_here", Res.string.mi_menu_tts_read_from_here)
  // Every key put here is distinct from the others, so a call adds exactly 100 entries to a map
  // that held none of these keys. Each map key is the same literal as the second constructor
  // argument of the property it maps to.
  map.put("module", Res.string.module)
  map.put("module_hide_modules", Res.string.module_hide_modules)
  map.put("module_loading_add", Res.string.module_loading_add)
  map.put("module_management_action_hide", Res.string.module_management_action_hide)
  map.put("module_management_action_update_modules_list", Res.string.module_management_action_update_modules_list)
  map.put("module_management_additional_status", Res.string.module_management_additional_status)
  map.put("module_management_all_languages", Res.string.module_management_all_languages)
  map.put("module_management_available_status", Res.string.module_management_available_status)
  map.put("module_management_back", Res.string.module_management_back)
  map.put("module_management_bible_modules_group", Res.string.module_management_bible_modules_group)
  map.put("module_management_bundle_contents_present_mark", Res.string.module_management_bundle_contents_present_mark)
  map.put("module_management_bundle_modules_group", Res.string.module_management_bundle_modules_group)
  map.put("module_management_cancel_deletion", Res.string.module_management_cancel_deletion)
  map.put("module_management_cancel_download", Res.string.module_management_cancel_download)
  map.put("module_management_cancel_update", Res.string.module_management_cancel_update)
  map.put("module_management_clear_all_updates_confirm", Res.string.module_management_clear_all_updates_confirm)
  map.put("module_management_clear_all_updates_message", Res.string.module_management_clear_all_updates_message)
  map.put("module_management_clear_module_highlighting_cd", Res.string.module_management_clear_module_highlighting_cd)
  map.put("module_management_close_cd", Res.string.module_management_close_cd)
  map.put("module_management_commentary_modules_group", Res.string.module_management_commentary_modules_group)
  map.put("module_management_composite_bible", Res.string.module_management_composite_bible)
  map.put("module_management_composite_bible_explanation", Res.string.module_management_composite_bible_explanation)
  map.put("module_management_context_dialog_title", Res.string.module_management_context_dialog_title)
  map.put("module_management_cross_reference_modules_group", Res.string.module_management_cross_reference_modules_group)
  map.put("module_management_delete", Res.string.module_management_delete)
  map.put("module_management_deleting_on_restart_status", Res.string.module_management_deleting_on_restart_status)
  map.put("module_management_deleting_progress", Res.string.module_management_deleting_progress)
  map.put("module_management_devotion_modules_group", Res.string.module_management_devotion_modules_group)
  map.put("module_management_dialog_title", Res.string.module_management_dialog_title)
  map.put("module_management_dictionary_modules_group", Res.string.module_management_dictionary_modules_group)
  // Each put must pair a key with the property carrying that same key. A mismatch would not fail
  // to compile. It would silently file one descriptor under another's name.
  map.put("module_management_dowload_confirm_dialog_confirm_button_label", Res.string.module_management_dowload_confirm_dialog_confirm_button_label)
  map.put("module_management_download", Res.string.module_management_download)
  map.put("module_management_download_failed", Res.string.module_management_download_failed)
  map.put("module_management_downloading_progress", Res.string.module_management_downloading_progress)
  map.put("module_management_extra_module_marker", Res.string.module_management_extra_module_marker)
  map.put("module_management_extra_registries", Res.string.module_management_extra_registries)
  map.put("module_management_extra_registries_explanation", Res.string.module_management_extra_registries_explanation)
  map.put("module_management_extra_registry_add", Res.string.module_management_extra_registry_add)
  map.put("module_management_extra_registry_add_title", Res.string.module_management_extra_registry_add_title)
  map.put("module_management_extra_registry_already_added", Res.string.module_management_extra_registry_already_added)
  map.put("module_management_extra_registry_check", Res.string.module_management_extra_registry_check)
  map.put("module_management_extra_registry_copy_cd", Res.string.module_management_extra_registry_copy_cd)
  map.put("module_management_extra_registry_delete_confirm", Res.string.module_management_extra_registry_delete_confirm)
  map.put("module_management_extra_registry_delete_confirm_many", Res.string.module_management_extra_registry_delete_confirm_many)
  map.put("module_management_extra_registry_description_label", Res.string.module_management_extra_registry_description_label)
  map.put("module_management_extra_registry_details", Res.string.module_management_extra_registry_details)
  map.put("module_management_extra_registry_empty", Res.string.module_management_extra_registry_empty)
  map.put("module_management_extra_registry_file_name_label", Res.string.module_management_extra_registry_file_name_label)
  map.put("module_management_extra_registry_url_hint", Res.string.module_management_extra_registry_url_hint)
  map.put("module_management_extra_status_suffix", Res.string.module_management_extra_status_suffix)
  map.put("module_management_failed_status", Res.string.module_management_failed_status)
  map.put("module_management_filter_added_updated_only", Res.string.module_management_filter_added_updated_only)
  map.put("module_management_filter_available_only", Res.string.module_management_filter_available_only)
  map.put("module_management_filter_from_extra_registries_only", Res.string.module_management_filter_from_extra_registries_only)
  map.put("module_management_filter_locally_available_only", Res.string.module_management_filter_locally_available_only)
  map.put("module_management_filter_not_downloaded_only", Res.string.module_management_filter_not_downloaded_only)
  // The puts follow the same order as the declarations. Lookups by key do not depend on that
  // order. Only a map that keeps insertion order would expose it, for example when iterating.
  map.put("module_management_group_count", Res.string.module_management_group_count)
  map.put("module_management_group_count_with_hidden", Res.string.module_management_group_count_with_hidden)
  map.put("module_management_installed_status", Res.string.module_management_installed_status)
  map.put("module_management_installing_progress", Res.string.module_management_installing_progress)
  map.put("module_management_loading", Res.string.module_management_loading)
  map.put("module_management_loading_languages", Res.string.module_management_loading_languages)
  map.put("module_management_menu_remove_all_highlighting", Res.string.module_management_menu_remove_all_highlighting)
  map.put("module_management_menu_update_modules_list", Res.string.module_management_menu_update_modules_list)
  map.put("module_management_module_update_info", Res.string.module_management_module_update_info)
  map.put("module_management_module_update_info_title", Res.string.module_management_module_update_info_title)
  map.put("module_management_modules_explanation", Res.string.module_management_modules_explanation)
  map.put("module_management_no_description", Res.string.module_management_no_description)
  map.put("module_management_no_modules", Res.string.module_management_no_modules)
  map.put("module_management_preparing_download_progress", Res.string.module_management_preparing_download_progress)
  map.put("module_management_reading_plan_modules_group", Res.string.module_management_reading_plan_modules_group)
  map.put("module_management_recommended_status", Res.string.module_management_recommended_status)
  map.put("module_management_refresh_registry", Res.string.module_management_refresh_registry)
  map.put("module_management_registry_downloading", Res.string.module_management_registry_downloading)
  map.put("module_management_registry_failed", Res.string.module_management_registry_failed)
  map.put("module_management_registry_refresh_error_cd", Res.string.module_management_registry_refresh_error_cd)
  map.put("module_management_registry_refresh_progress_cd", Res.string.module_management_registry_refresh_progress_cd)
  map.put("module_management_restart", Res.string.module_management_restart)
  map.put("module_management_restart_reason", Res.string.module_management_restart_reason)
  map.put("module_management_share_module_failed", Res.string.module_management_share_module_failed)
  map.put("module_management_share_module_preparing", Res.string.module_management_share_module_preparing)
  map.put("module_management_share_module_title", Res.string.module_management_share_module_title)
  map.put("module_management_show_all_languages_cd", Res.string.module_management_show_all_languages_cd)
  map.put("module_management_staging_progress", Res.string.module_management_staging_progress)
  // Final registration. The function returns Unit and reports nothing. Its only effect is the
  // filled map, and it neither clears the map first nor checks for existing entries.
  map.put("module_management_subheadings_modules_group", Res.string.module_management_subheadings_modules_group)
}
