/*
 * Declares lazily built string-resource handles for a group of the app's common strings and
 * registers them by key in a map supplied by the caller. Each Res.string property wraps a
 * StringResource with a single ResourceItem. That item points at a byte range, given as offset and
 * size, inside one shared strings.commonMain.cvr file under the MD prefix. No text is read here;
 * the library reads that range only when a string is resolved. The properties are independent
 * lazies, so reading one builds only that handle, while _collectCommonMainString8Resources reads
 * all of them and fills the map. The file-level opt-in lets the code use library APIs marked
 * InternalResourceApi without annotating each declaration.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem in this file; it is private, so only this file can see
 * it. Each item path is MD followed by "values/strings.commonMain.cvr", so MD must keep its
 * trailing slash because the template adds none. Editing it moves all 100 entries together. The
 * template is evaluated only inside each lazy block on first access, not when the file loads.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Every accessor has one shape: StringResource(id, key, items). The id is "string:" plus the key,
 * the key equals the property name and the map key used below, and items holds one ResourceItem.
 * Here the item names offset 54064 and size 84, so the entry covers bytes 54064 through 54147. The
 * by lazy delegate builds the object on first read and returns the same instance afterwards.
 * Kotlin's default lazy mode is synchronized, so concurrent first reads still yield one instance.
 */
internal val Res.string.checkbox_show_cognate_strong_numbers: StringResource by lazy { StringResource("string:checkbox_show_cognate_strong_numbers", "checkbox_show_cognate_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54064, 84))) }
/**
 * Offsets are chained: the previous entry gives 54064 + 84 + 1 = 54149, which is this offset.
 * Every consecutive pair in this file keeps the rule next offset = offset + size + 1. If one
 * entry's size changes, every later offset here must shift by the same amount, or reads will land
 * in the wrong record.
 */
internal val Res.string.checkbox_show_synonymous_strong_numbers: StringResource by lazy { StringResource("string:checkbox_show_synonymous_strong_numbers", "checkbox_show_synonymous_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54149, 91))) }
/**
 * Size 21 is the smallest range in this file, and sizes vary per entry, so nothing may assume a
 * fixed record length. Check: 54241 + 21 + 1 = 54263, the next line's offset.
 */
internal val Res.string.close: StringResource by lazy { StringResource("string:close", "close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54241, 21))) }
/**
 * The empty qualifier set passed as the first ResourceItem argument ties the item to no locale,
 * theme or density, so it is the variant used in any environment. With exactly one item per
 * resource, lookup has only one candidate to pick.
 */
internal val Res.string.cloud_sync_account_heading: StringResource by lazy { StringResource("string:cloud_sync_account_heading", "cloud_sync_account_heading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54263, 46))) }
/**
 * The four account_status entries are separate resources, and nothing here links them; choosing
 * which one to show is the caller's job. The chain continues: 54310 + 63 + 1 = 54374, the next
 * offset.
 */
internal val Res.string.cloud_sync_account_status_connected: StringResource by lazy { StringResource("string:cloud_sync_account_status_connected", "cloud_sync_account_status_connected", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54310, 63))) }
internal val Res.string.cloud_sync_account_status_connecting: StringResource by lazy { StringResource("string:cloud_sync_account_status_connecting", "cloud_sync_account_status_connecting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54374, 64))) }
internal val Res.string.cloud_sync_account_status_disconnected: StringResource by lazy { StringResource("string:cloud_sync_account_status_disconnected", "cloud_sync_account_status_disconnected", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54439, 66))) }
internal val Res.string.cloud_sync_account_status_error: StringResource by lazy { StringResource("string:cloud_sync_account_status_error", "cloud_sync_account_status_error", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54506, 67))) }
/**
 * Each id is the "string:" prefix plus a key that appears only once in this file, for example
 * "string:cloud_sync_action_connect" for the key cloud_sync_action_connect. Keep id and key in
 * step when renaming.
 */
internal val Res.string.cloud_sync_action_connect: StringResource by lazy { StringResource("string:cloud_sync_action_connect", "cloud_sync_action_connect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54574, 45))) }
internal val Res.string.cloud_sync_action_disconnect: StringResource by lazy { StringResource("string:cloud_sync_action_disconnect", "cloud_sync_action_disconnect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54620, 52))) }
internal val Res.string.cloud_sync_action_sync: StringResource by lazy { StringResource("string:cloud_sync_action_sync", "cloud_sync_action_sync", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54673, 38))) }
internal val Res.string.cloud_sync_action_sync_all: StringResource by lazy { StringResource("string:cloud_sync_action_sync_all", "cloud_sync_action_sync_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54712, 46))) }
/**
 * Entries in the activity group differ only in key and byte range. Adding one means inserting its
 * property here and its put in the collector below, then adjusting the following offsets as the
 * chain rule requires.
 */
internal val Res.string.cloud_sync_activity_deleting_local: StringResource by lazy { StringResource("string:cloud_sync_activity_deleting_local", "cloud_sync_activity_deleting_local", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54759, 62))) }
internal val Res.string.cloud_sync_activity_deleting_remote: StringResource by lazy { StringResource("string:cloud_sync_activity_deleting_remote", "cloud_sync_activity_deleting_remote", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54822, 83))) }
/**
 * Worked range: offset 54906 with size 63 covers bytes 54906 to 54968, and 54970 is the next
 * offset.
 */
internal val Res.string.cloud_sync_activity_downloading: StringResource by lazy { StringResource("string:cloud_sync_activity_downloading", "cloud_sync_activity_downloading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54906, 63))) }
internal val Res.string.cloud_sync_activity_merging: StringResource by lazy { StringResource("string:cloud_sync_activity_merging", "cloud_sync_activity_merging", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 54970, 51))) }
internal val Res.string.cloud_sync_activity_preparing: StringResource by lazy { StringResource("string:cloud_sync_activity_preparing", "cloud_sync_activity_preparing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55022, 61))) }
internal val Res.string.cloud_sync_activity_uploading: StringResource by lazy { StringResource("string:cloud_sync_activity_uploading", "cloud_sync_activity_uploading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55084, 57))) }
/**
 * Size 83 here: 55142 + 83 + 1 = 55226, which matches the offset on the next line.
 */
internal val Res.string.cloud_sync_activity_waiting_for_network: StringResource by lazy { StringResource("string:cloud_sync_activity_waiting_for_network", "cloud_sync_activity_waiting_for_network", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55142, 83))) }
internal val Res.string.cloud_sync_cancel_connect: StringResource by lazy { StringResource("string:cloud_sync_cancel_connect", "cloud_sync_cancel_connect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55226, 53))) }
internal val Res.string.cloud_sync_connect: StringResource by lazy { StringResource("string:cloud_sync_connect", "cloud_sync_connect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55280, 38))) }
/**
 * connect_failed follows connect at 55280 + 38 + 1 = 55319. Keys on adjacent lines here also
 * occupy adjacent ranges in the file, and offsets rise line by line all the way down.
 */
internal val Res.string.cloud_sync_connect_failed: StringResource by lazy { StringResource("string:cloud_sync_connect_failed", "cloud_sync_connect_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55319, 57))) }
internal val Res.string.cloud_sync_copy_error_cd: StringResource by lazy { StringResource("string:cloud_sync_copy_error_cd", "cloud_sync_copy_error_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55377, 48))) }
internal val Res.string.cloud_sync_description: StringResource by lazy { StringResource("string:cloud_sync_description", "cloud_sync_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55426, 46))) }
/**
 * Size 114 puts this range at bytes 55473 to 55586, and the next entry starts at 55588 after the
 * single-byte step. Only offset and size locate a record, so reordering these property lines in
 * the source changes nothing at runtime, as long as each line keeps its own pair.
 */
internal val Res.string.cloud_sync_direction_download_only_explanation: StringResource by lazy { StringResource("string:cloud_sync_direction_download_only_explanation", "cloud_sync_direction_download_only_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55473, 114))) }
internal val Res.string.cloud_sync_direction_heading: StringResource by lazy { StringResource("string:cloud_sync_direction_heading", "cloud_sync_direction_heading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55588, 48))) }
internal val Res.string.cloud_sync_direction_title: StringResource by lazy { StringResource("string:cloud_sync_direction_title", "cloud_sync_direction_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55637, 46))) }
internal val Res.string.cloud_sync_direction_two_way_explanation: StringResource by lazy { StringResource("string:cloud_sync_direction_two_way_explanation", "cloud_sync_direction_two_way_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55684, 96))) }
internal val Res.string.cloud_sync_direction_upload_only_explanation: StringResource by lazy { StringResource("string:cloud_sync_direction_upload_only_explanation", "cloud_sync_direction_upload_only_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55781, 104))) }
internal val Res.string.cloud_sync_disconnect: StringResource by lazy { StringResource("string:cloud_sync_disconnect", "cloud_sync_disconnect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55886, 45))) }
/**
 * Size 150 is the largest in this file and spans bytes 55932 to 56081; 55932 + 150 + 1 = 56083
 * gives the next offset.
 */
internal val Res.string.cloud_sync_explanation: StringResource by lazy { StringResource("string:cloud_sync_explanation", "cloud_sync_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 55932, 150))) }
internal val Res.string.cloud_sync_info: StringResource by lazy { StringResource("string:cloud_sync_info", "cloud_sync_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56083, 39))) }
internal val Res.string.cloud_sync_info_issue_description: StringResource by lazy { StringResource("string:cloud_sync_info_issue_description", "cloud_sync_info_issue_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56123, 65))) }
/**
 * Two keys with a shared prefix, such as last_sync and last_synced_format, are still fully
 * separate resources: 56189 + 60 + 1 = 56250, the next line's offset.
 */
internal val Res.string.cloud_sync_last_sync: StringResource by lazy { StringResource("string:cloud_sync_last_sync", "cloud_sync_last_sync", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56189, 60))) }
internal val Res.string.cloud_sync_last_synced_format: StringResource by lazy { StringResource("string:cloud_sync_last_synced_format", "cloud_sync_last_synced_format", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56250, 61))) }
/**
 * Size 87: 56312 + 87 + 1 = 56400, the offset of the not_synced entry that follows.
 */
internal val Res.string.cloud_sync_no_providers: StringResource by lazy { StringResource("string:cloud_sync_no_providers", "cloud_sync_no_providers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56312, 87))) }
internal val Res.string.cloud_sync_not_synced: StringResource by lazy { StringResource("string:cloud_sync_not_synced", "cloud_sync_not_synced", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56400, 45))) }
internal val Res.string.cloud_sync_notify_error_title: StringResource by lazy { StringResource("string:cloud_sync_notify_error_title", "cloud_sync_notify_error_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56446, 65))) }
internal val Res.string.cloud_sync_now_button: StringResource by lazy { StringResource("string:cloud_sync_now_button", "cloud_sync_now_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56512, 33))) }
internal val Res.string.cloud_sync_pause_sync: StringResource by lazy { StringResource("string:cloud_sync_pause_sync", "cloud_sync_pause_sync", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56546, 45))) }
/**
 * The provider entries only locate text. Nothing in this file decides whether a provider is
 * offered or usable; these accessors just return handles.
 */
internal val Res.string.cloud_sync_provider_dropbox: StringResource by lazy { StringResource("string:cloud_sync_provider_dropbox", "cloud_sync_provider_dropbox", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56592, 47))) }
internal val Res.string.cloud_sync_provider_google_drive: StringResource by lazy { StringResource("string:cloud_sync_provider_google_drive", "cloud_sync_provider_google_drive", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56640, 56))) }
internal val Res.string.cloud_sync_provider_icloud: StringResource by lazy { StringResource("string:cloud_sync_provider_icloud", "cloud_sync_provider_icloud", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56697, 42))) }
internal val Res.string.cloud_sync_provider_not_debugged_label: StringResource by lazy { StringResource("string:cloud_sync_provider_not_debugged_label", "cloud_sync_provider_not_debugged_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56740, 62))) }
internal val Res.string.cloud_sync_provider_not_implemented: StringResource by lazy { StringResource("string:cloud_sync_provider_not_implemented", "cloud_sync_provider_not_implemented", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56803, 63))) }
internal val Res.string.cloud_sync_provider_not_implemented_label: StringResource by lazy { StringResource("string:cloud_sync_provider_not_implemented_label", "cloud_sync_provider_not_implemented_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56867, 69))) }
internal val Res.string.cloud_sync_provider_onedrive: StringResource by lazy { StringResource("string:cloud_sync_provider_onedrive", "cloud_sync_provider_onedrive", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56937, 48))) }
internal val Res.string.cloud_sync_provider_page_title: StringResource by lazy { StringResource("string:cloud_sync_provider_page_title", "cloud_sync_provider_page_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 56986, 66))) }
internal val Res.string.cloud_sync_provider_section: StringResource by lazy { StringResource("string:cloud_sync_provider_section", "cloud_sync_provider_section", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57053, 47))) }
internal val Res.string.cloud_sync_resume_sync: StringResource by lazy { StringResource("string:cloud_sync_resume_sync", "cloud_sync_resume_sync", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57101, 46))) }
/**
 * cloud_sync_status_error and cloud_sync_account_status_error are distinct resources at offsets
 * 57148 and 54506. A shared suffix does not link them.
 */
internal val Res.string.cloud_sync_status_error: StringResource by lazy { StringResource("string:cloud_sync_status_error", "cloud_sync_status_error", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57148, 67))) }
internal val Res.string.cloud_sync_stop_sync: StringResource by lazy { StringResource("string:cloud_sync_stop_sync", "cloud_sync_stop_sync", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57216, 40))) }
internal val Res.string.cloud_sync_sync_heading: StringResource by lazy { StringResource("string:cloud_sync_sync_heading", "cloud_sync_sync_heading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57257, 39))) }
/**
 * The five sync_mode entries are independent resources: 57297 + 62 + 1 = 57360, the offset of the
 * none entry on the next line.
 */
internal val Res.string.cloud_sync_sync_mode_download_only: StringResource by lazy { StringResource("string:cloud_sync_sync_mode_download_only", "cloud_sync_sync_mode_download_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57297, 62))) }
internal val Res.string.cloud_sync_sync_mode_none: StringResource by lazy { StringResource("string:cloud_sync_sync_mode_none", "cloud_sync_sync_mode_none", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57360, 37))) }
internal val Res.string.cloud_sync_sync_mode_paused: StringResource by lazy { StringResource("string:cloud_sync_sync_mode_paused", "cloud_sync_sync_mode_paused", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57398, 43))) }
internal val Res.string.cloud_sync_sync_mode_two_way: StringResource by lazy { StringResource("string:cloud_sync_sync_mode_two_way", "cloud_sync_sync_mode_two_way", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57442, 48))) }
internal val Res.string.cloud_sync_sync_mode_upload_only: StringResource by lazy { StringResource("string:cloud_sync_sync_mode_upload_only", "cloud_sync_sync_mode_upload_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57491, 56))) }
internal val Res.string.cloud_sync_sync_now: StringResource by lazy { StringResource("string:cloud_sync_sync_now", "cloud_sync_sync_now", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57548, 39))) }
/**
 * Last cloud_sync entry: its range covers 57588 to 57627. The next group starts at 57629 with the
 * same single-byte step and no reset, because all entries share one file and one running offset.
 */
internal val Res.string.cloud_sync_title: StringResource by lazy { StringResource("string:cloud_sync_title", "cloud_sync_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57588, 40))) }
/**
 * Size 131 is second only to 150 among these entries. The length of the property name has no
 * effect on the range; only the offset and size given here locate the text.
 */
internal val Res.string.commentaries_for_verse_bible_text_links_modules_explanation: StringResource by lazy { StringResource("string:commentaries_for_verse_bible_text_links_modules_explanation", "commentaries_for_verse_bible_text_links_modules_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57629, 131))) }
internal val Res.string.commentaries_for_verse_collapse_cd: StringResource by lazy { StringResource("string:commentaries_for_verse_collapse_cd", "commentaries_for_verse_collapse_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57761, 54))) }
internal val Res.string.commentaries_for_verse_empty: StringResource by lazy { StringResource("string:commentaries_for_verse_empty", "commentaries_for_verse_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57816, 56))) }
internal val Res.string.commentaries_for_verse_expand_cd: StringResource by lazy { StringResource("string:commentaries_for_verse_expand_cd", "commentaries_for_verse_expand_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57873, 48))) }
internal val Res.string.commentaries_for_verse_filter_empty: StringResource by lazy { StringResource("string:commentaries_for_verse_filter_empty", "commentaries_for_verse_filter_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57922, 63))) }
internal val Res.string.commentaries_for_verse_from_bible_text_links: StringResource by lazy { StringResource("string:commentaries_for_verse_from_bible_text_links", "commentaries_for_verse_from_bible_text_links", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 57986, 92))) }
internal val Res.string.commentaries_for_verse_include_footnotes: StringResource by lazy { StringResource("string:commentaries_for_verse_include_footnotes", "commentaries_for_verse_include_footnotes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58079, 72))) }
internal val Res.string.commentaries_for_verse_module_sets_title: StringResource by lazy { StringResource("string:commentaries_for_verse_module_sets_title", "commentaries_for_verse_module_sets_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58152, 64))) }
internal val Res.string.commentaries_for_verse_modules_cd: StringResource by lazy { StringResource("string:commentaries_for_verse_modules_cd", "commentaries_for_verse_modules_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58217, 53))) }
internal val Res.string.commentaries_for_verse_modules_title: StringResource by lazy { StringResource("string:commentaries_for_verse_modules_title", "commentaries_for_verse_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58271, 56))) }
internal val Res.string.commentaries_for_verse_progress: StringResource by lazy { StringResource("string:commentaries_for_verse_progress", "commentaries_for_verse_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58328, 71))) }
internal val Res.string.commentaries_for_verse_share_subject: StringResource by lazy { StringResource("string:commentaries_for_verse_share_subject", "commentaries_for_verse_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58400, 64))) }
internal val Res.string.commentaries_for_verse_show_descriptions: StringResource by lazy { StringResource("string:commentaries_for_verse_show_descriptions", "commentaries_for_verse_show_descriptions", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58465, 72))) }
internal val Res.string.commentaries_for_verse_title: StringResource by lazy { StringResource("string:commentaries_for_verse_title", "commentaries_for_verse_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58538, 64))) }
internal val Res.string.commentaries_for_verse_use_all_modules: StringResource by lazy { StringResource("string:commentaries_for_verse_use_all_modules", "commentaries_for_verse_use_all_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58603, 66))) }
internal val Res.string.commentaries_for_verse_use_module_sets: StringResource by lazy { StringResource("string:commentaries_for_verse_use_module_sets", "commentaries_for_verse_use_module_sets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58670, 66))) }
/**
 * Keys starting with commentaries_in_bible_text begin here, and the chain carries on from the
 * previous group: 58670 + 66 + 1 = 58737.
 */
internal val Res.string.commentaries_in_bible_text_add_cd: StringResource by lazy { StringResource("string:commentaries_in_bible_text_add_cd", "commentaries_in_bible_text_add_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58737, 53))) }
internal val Res.string.commentaries_in_bible_text_collapse_multiple_links: StringResource by lazy { StringResource("string:commentaries_in_bible_text_collapse_multiple_links", "commentaries_in_bible_text_collapse_multiple_links", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58791, 90))) }
internal val Res.string.commentaries_in_bible_text_collapsed_link_clear_cd: StringResource by lazy { StringResource("string:commentaries_in_bible_text_collapsed_link_clear_cd", "commentaries_in_bible_text_collapsed_link_clear_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58882, 94))) }
internal val Res.string.commentaries_in_bible_text_collapsed_link_default: StringResource by lazy { StringResource("string:commentaries_in_bible_text_collapsed_link_default", "commentaries_in_bible_text_collapsed_link_default", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 58977, 93))) }
internal val Res.string.commentaries_in_bible_text_collapsed_link_label: StringResource by lazy { StringResource("string:commentaries_in_bible_text_collapsed_link_label", "commentaries_in_bible_text_collapsed_link_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59071, 83))) }
/**
 * Each commentaries_in_bible_text entry is reached only through its own accessor or through the
 * map below: 59155 + 60 + 1 = 59216.
 */
internal val Res.string.commentaries_in_bible_text_delete_cd: StringResource by lazy { StringResource("string:commentaries_in_bible_text_delete_cd", "commentaries_in_bible_text_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59155, 60))) }
internal val Res.string.commentaries_in_bible_text_drag_cd: StringResource by lazy { StringResource("string:commentaries_in_bible_text_drag_cd", "commentaries_in_bible_text_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59216, 54))) }
internal val Res.string.commentaries_in_bible_text_empty: StringResource by lazy { StringResource("string:commentaries_in_bible_text_empty", "commentaries_in_bible_text_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59271, 60))) }
internal val Res.string.commentaries_in_bible_text_module_cd: StringResource by lazy { StringResource("string:commentaries_in_bible_text_module_cd", "commentaries_in_bible_text_module_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59332, 60))) }
internal val Res.string.commentaries_in_bible_text_modules_title: StringResource by lazy { StringResource("string:commentaries_in_bible_text_modules_title", "commentaries_in_bible_text_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59393, 64))) }
/**
 * The four none_for entries each point at their own range and are resolved independently. Reading
 * one accessor does not build the others.
 */
internal val Res.string.commentaries_none_for_book: StringResource by lazy { StringResource("string:commentaries_none_for_book", "commentaries_none_for_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59458, 74))) }
internal val Res.string.commentaries_none_for_current_chapter: StringResource by lazy { StringResource("string:commentaries_none_for_current_chapter", "commentaries_none_for_current_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59533, 89))) }
internal val Res.string.commentaries_none_for_current_fragment: StringResource by lazy { StringResource("string:commentaries_none_for_current_fragment", "commentaries_none_for_current_fragment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59623, 90))) }
internal val Res.string.commentaries_none_for_current_verse: StringResource by lazy { StringResource("string:commentaries_none_for_current_verse", "commentaries_none_for_current_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59714, 83))) }
/**
 * 59798 + 69 + 1 = 59868, the search_empty offset on the next line.
 */
internal val Res.string.commentaries_not_open: StringResource by lazy { StringResource("string:commentaries_not_open", "commentaries_not_open", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59798, 69))) }
internal val Res.string.commentaries_search_empty: StringResource by lazy { StringResource("string:commentaries_search_empty", "commentaries_search_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59868, 53))) }
internal val Res.string.commentaries_search_module_sets_title: StringResource by lazy { StringResource("string:commentaries_search_module_sets_title", "commentaries_search_module_sets_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 59922, 89))) }
internal val Res.string.commentaries_search_no_results_yet: StringResource by lazy { StringResource("string:commentaries_search_no_results_yet", "commentaries_search_no_results_yet", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60012, 62))) }
internal val Res.string.commentaries_search_selected_modules_title: StringResource by lazy { StringResource("string:commentaries_search_selected_modules_title", "commentaries_search_selected_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60075, 98))) }
/**
 * Size 102: 60174 + 102 + 1 = 60277, the offset of config_title below.
 */
internal val Res.string.commentary_window_control_buttons_close_cd: StringResource by lazy { StringResource("string:commentary_window_control_buttons_close_cd", "commentary_window_control_buttons_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60174, 102))) }
internal val Res.string.commentary_window_control_buttons_config_title: StringResource by lazy { StringResource("string:commentary_window_control_buttons_config_title", "commentary_window_control_buttons_config_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60277, 90))) }
/**
 * Size 114 is the same as the direction_download_only_explanation entry. Equal sizes are fine
 * because ranges are told apart by offset, not by size.
 */
internal val Res.string.commentary_window_control_buttons_show_more_cd: StringResource by lazy { StringResource("string:commentary_window_control_buttons_show_more_cd", "commentary_window_control_buttons_show_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60368, 114))) }
internal val Res.string.commentary_window_normalize: StringResource by lazy { StringResource("string:commentary_window_normalize", "commentary_window_normalize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60483, 51))) }
/**
 * Last accessor: its range is 60535 to 60577, so 60578 marks the end of the highest range any
 * accessor in this file reads.
 */
internal val Res.string.common_abbreviation: StringResource by lazy { StringResource("string:common_abbreviation", "common_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 60535, 43))) }

@InternalResourceApi
internal fun _collectCommonMainString8Resources(map: MutableMap<String, StringResource>) {
  // Reading Res.string.checkbox_show_cognate_strong_numbers here runs its lazy initializer if it
  // has not run yet. One call of this function therefore builds all 100 handles. A second call
  // reuses the cached handles and puts the same instances again.
  map.put("checkbox_show_cognate_strong_numbers", Res.string.checkbox_show_cognate_strong_numbers)
  map.put("checkbox_show_synonymous_strong_numbers", Res.string.checkbox_show_synonymous_strong_numbers)
  // put replaces any value already stored under the same key, so a value the caller stored under
  // "close" before this call is overwritten. The keys within this function are all distinct, so no
  // put here overwrites another put from this function.
  map.put("close", Res.string.close)
  // Each map key matches the key argument of its StringResource, which keeps lookup by key
  // consistent with lookup by property. A mismatch would register a handle under a name its own
  // key does not carry.
  map.put("cloud_sync_account_heading", Res.string.cloud_sync_account_heading)
  map.put("cloud_sync_account_status_connected", Res.string.cloud_sync_account_status_connected)
  map.put("cloud_sync_account_status_connecting", Res.string.cloud_sync_account_status_connecting)
  map.put("cloud_sync_account_status_disconnected", Res.string.cloud_sync_account_status_disconnected)
  map.put("cloud_sync_account_status_error", Res.string.cloud_sync_account_status_error)
  map.put("cloud_sync_action_connect", Res.string.cloud_sync_action_connect)
  map.put("cloud_sync_action_disconnect", Res.string.cloud_sync_action_disconnect)
  map.put("cloud_sync_action_sync", Res.string.cloud_sync_action_sync)
  map.put("cloud_sync_action_sync_all", Res.string.cloud_sync_action_sync_all)
  map.put("cloud_sync_activity_deleting_local", Res.string.cloud_sync_activity_deleting_local)
  map.put("cloud_sync_activity_deleting_remote", Res.string.cloud_sync_activity_deleting_remote)
  map.put("cloud_sync_activity_downloading", Res.string.cloud_sync_activity_downloading)
  map.put("cloud_sync_activity_merging", Res.string.cloud_sync_activity_merging)
  map.put("cloud_sync_activity_preparing", Res.string.cloud_sync_activity_preparing)
  map.put("cloud_sync_activity_uploading", Res.string.cloud_sync_activity_uploading)
  map.put("cloud_sync_activity_waiting_for_network", Res.string.cloud_sync_activity_waiting_for_network)
  map.put("cloud_sync_cancel_connect", Res.string.cloud_sync_cancel_connect)
  // cloud_sync_connect and cloud_sync_connect_failed are distinct String keys, and the map treats
  // them independently despite the shared prefix.
  map.put("cloud_sync_connect", Res.string.cloud_sync_connect)
  map.put("cloud_sync_connect_failed", Res.string.cloud_sync_connect_failed)
  map.put("cloud_sync_copy_error_cd", Res.string.cloud_sync_copy_error_cd)
  map.put("cloud_sync_description", Res.string.cloud_sync_description)
  map.put("cloud_sync_direction_download_only_explanation", Res.string.cloud_sync_direction_download_only_explanation)
  map.put("cloud_sync_direction_heading", Res.string.cloud_sync_direction_heading)
  map.put("cloud_sync_direction_title", Res.string.cloud_sync_direction_title)
  map.put("cloud_sync_direction_two_way_explanation", Res.string.cloud_sync_direction_two_way_explanation)
  map.put("cloud_sync_direction_upload_only_explanation", Res.string.cloud_sync_direction_upload_only_explanation)
  map.put("cloud_sync_disconnect", Res.string.cloud_sync_disconnect)
  map.put("cloud_sync_explanation", Res.string.cloud_sync_explanation)
  map.put("cloud_sync_info", Res.string.cloud_sync_info)
  map.put("cloud_sync_info_issue_description", Res.string.cloud_sync_info_issue_description)
  map.put("cloud_sync_last_sync", Res.string.cloud_sync_last_sync)
  map.put("cloud_sync_last_synced_format", Res.string.cloud_sync_last_synced_format)
  map.put("cloud_sync_no_providers", Res.string.cloud_sync_no_providers)
  map.put("cloud_sync_not_synced", Res.string.cloud_sync_not_synced)
  map.put("cloud_sync_notify_error_title", Res.string.cloud_sync_notify_error_title)
  map.put("cloud_sync_now_button", Res.string.cloud_sync_now_button)
  map.put("cloud_sync_pause_sync", Res.string.cloud_sync_pause_sync)
  map.put("cloud_sync_provider_dropbox", Res.string.cloud_sync_provider_dropbox)
  map.put("cloud_sync_provider_google_drive", Res.string.cloud_sync_provider_google_drive)
  map.put("cloud_sync_provider_icloud", Res.string.cloud_sync_provider_icloud)
  map.put("cloud_sync_provider_not_debugged_label", Res.string.cloud_sync_provider_not_debugged_label)
  map.put("cloud_sync_provider_not_implemented", Res.string.cloud_sync_provider_not_implemented)
  map.put("cloud_sync_provider_not_implemented_label", Res.string.cloud_sync_provider_not_implemented_label)
  map.put("cloud_sync_provider_onedrive", Res.string.cloud_sync_provider_onedrive)
  map.put("cloud_sync_provider_page_title", Res.string.cloud_sync_provider_page_title)
  map.put("cloud_sync_provider_section", Res.string.cloud_sync_provider_section)
  map.put("cloud_sync_resume_sync", Res.string.cloud_sync_resume_sync)
  map.put("cloud_sync_status_error", Res.string.cloud_sync_status_error)
  map.put("cloud_sync_stop_sync", Res.string.cloud_sync_stop_sync)
  map.put("cloud_sync_sync_heading", Res.string.cloud_sync_sync_heading)
  map.put("cloud_sync_sync_mode_download_only", Res.string.cloud_sync_sync_mode_download_only)
  map.put("cloud_sync_sync_mode_none", Res.string.cloud_sync_sync_mode_none)
  map.put("cloud_sync_sync_mode_paused", Res.string.cloud_sync_sync_mode_paused)
  map.put("cloud_sync_sync_mode_two_way", Res.string.cloud_sync_sync_mode_two_way)
  map.put("cloud_sync_sync_mode_upload_only", Res.string.cloud_sync_sync_mode_upload_only)
  map.put("cloud_sync_sync_now", Res.string.cloud_sync_sync_now)
  map.put("cloud_sync_title", Res.string.cloud_sync_title)
  // A property left out of this list would still resolve when referenced directly, but it could
  // not be found through the map. This list must stay in step with the declarations above.
  map.put("commentaries_for_verse_bible_text_links_modules_explanation", Res.string.commentaries_for_verse_bible_text_links_modules_explanation)
  map.put("commentaries_for_verse_collapse_cd", Res.string.commentaries_for_verse_collapse_cd)
  map.put("commentaries_for_verse_empty", Res.string.commentaries_for_verse_empty)
  map.put("commentaries_for_verse_expand_cd", Res.string.commentaries_for_verse_expand_cd)
  map.put("commentaries_for_verse_filter_empty", Res.string.commentaries_for_verse_filter_empty)
  map.put("commentaries_for_verse_from_bible_text_links", Res.string.commentaries_for_verse_from_bible_text_links)
  map.put("commentaries_for_verse_include_footnotes", Res.string.commentaries_for_verse_include_footnotes)
  map.put("commentaries_for_verse_module_sets_title", Res.string.commentaries_for_verse_module_sets_title)
  map.put("commentaries_for_verse_modules_cd", Res.string.commentaries_for_verse_modules_cd)
  map.put("commentaries_for_verse_modules_title", Res.string.commentaries_for_verse_modules_title)
  map.put("commentaries_for_verse_progress", Res.string.commentaries_for_verse_progress)
  map.put("commentaries_for_verse_share_subject", Res.string.commentaries_for_verse_share_subject)
  map.put("commentaries_for_verse_show_descriptions", Res.string.commentaries_for_verse_show_descriptions)
  map.put("commentaries_for_verse_title", Res.string.commentaries_for_verse_title)
  map.put("commentaries_for_verse_use_all_modules", Res.string.commentaries_for_verse_use_all_modules)
  map.put("commentaries_for_verse_use_module_sets", Res.string.commentaries_for_verse_use_module_sets)
  map.put("commentaries_in_bible_text_add_cd", Res.string.commentaries_in_bible_text_add_cd)
  map.put("commentaries_in_bible_text_collapse_multiple_links", Res.string.commentaries_in_bible_text_collapse_multiple_links)
  map.put("commentaries_in_bible_text_collapsed_link_clear_cd", Res.string.commentaries_in_bible_text_collapsed_link_clear_cd)
  map.put("commentaries_in_bible_text_collapsed_link_default", Res.string.commentaries_in_bible_text_collapsed_link_default)
  map.put("commentaries_in_bible_text_collapsed_link_label", Res.string.commentaries_in_bible_text_collapsed_link_label)
  map.put("commentaries_in_bible_text_delete_cd", Res.string.commentaries_in_bible_text_delete_cd)
  map.put("commentaries_in_bible_text_drag_cd", Res.string.commentaries_in_bible_text_drag_cd)
  map.put("commentaries_in_bible_text_empty", Res.string.commentaries_in_bible_text_empty)
  map.put("commentaries_in_bible_text_module_cd", Res.string.commentaries_in_bible_text_module_cd)
  map.put("commentaries_in_bible_text_modules_title", Res.string.commentaries_in_bible_text_modules_title)
  // Order of puts matters only for which value wins on a duplicate key, and no key repeats within
  // this list.
  map.put("commentaries_none_for_book", Res.string.commentaries_none_for_book)
  map.put("commentaries_none_for_current_chapter", Res.string.commentaries_none_for_current_chapter)
  map.put("commentaries_none_for_current_fragment", Res.string.commentaries_none_for_current_fragment)
  map.put("commentaries_none_for_current_verse", Res.string.commentaries_none_for_current_verse)
  map.put("commentaries_not_open", Res.string.commentaries_not_open)
  map.put("commentaries_search_empty", Res.string.commentaries_search_empty)
  map.put("commentaries_search_module_sets_title", Res.string.commentaries_search_module_sets_title)
  map.put("commentaries_search_no_results_yet", Res.string.commentaries_search_no_results_yet)
  map.put("commentaries_search_selected_modules_title", Res.string.commentaries_search_selected_modules_title)
  map.put("commentary_window_control_buttons_close_cd", Res.string.commentary_window_control_buttons_close_cd)
  map.put("commentary_window_control_buttons_config_title", Res.string.commentary_window_control_buttons_config_title)
  map.put("commentary_window_control_buttons_show_more_cd", Res.string.commentary_window_control_buttons_show_more_cd)
  map.put("commentary_window_normalize", Res.string.commentary_window_normalize)
  // After this last put the map holds these 100 entries plus anything the caller added earlier
  // under other keys. Nothing here synchronizes on the map, so if its type is not thread-safe the
  // caller must keep other writers off it during the call.
  map.put("common_abbreviation", Res.string.common_abbreviation)
}
