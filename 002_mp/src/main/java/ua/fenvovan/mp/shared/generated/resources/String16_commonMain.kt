/*
 * Declares lazily built StringResource handles, each pointing at one byte range inside a single
 * packed strings file, plus a function that registers them all by name. Each handle pairs an id of
 * the form "string:<key>" with the bare key and one ResourceItem whose path is MD followed by
 * values/strings.commonMain.cvr. The ranges run in the same alphabetical order as the keys, and
 * each starts exactly one byte after the previous one ends, so no two overlap.
 * _collectCommonMainString16Resources reads every handle once, which runs its lazy initializer,
 * and stores it under its bare key in a map the caller owns. The file-level opt-in is needed
 * because the StringResource and ResourceItem constructors used here are marked as internal
 * resource API.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Shared path prefix that every ResourceItem below joins with "values/strings.commonMain.cvr"
 * through a string template. Changing it moves all 100 handles at once, so it must match the
 * folder the packed file is bundled under. As a private const it is inlined at compile time and is
 * not visible outside this file.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * First handle of this batch, covering bytes 104213 through 104272 (offset 104213, length 60). The
 * empty qualifier set makes this the single unqualified variant, so no language, region or theme
 * choice can pick a different range. The lazy block runs only on first read, under Kotlin's
 * default synchronized mode, and every later read returns that same instance.
 */
internal val Res.string.reading_plans_day_unmark_skipped: StringResource by lazy { StringResource("string:reading_plans_day_unmark_skipped", "reading_plans_day_unmark_skipped", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104213, 60))) }
/**
 * Offset chain worked through: the previous range ends at 104213 + 60 = 104273, and this one
 * starts at 104274, one byte later. Every following offset obeys the same rule of previous offset
 * plus previous length plus one, which is what keeps the ranges disjoint.
 */
internal val Res.string.reading_plans_deactivate: StringResource by lazy { StringResource("string:reading_plans_deactivate", "reading_plans_deactivate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104274, 48))) }
/**
 * Covers 104323 to 104402 (80 bytes). Lengths differ from entry to entry, so lengthening or
 * shortening any one stored string would shift the offset of every entry after it, and the batch
 * must then be regenerated as a whole rather than edited line by line.
 */
internal val Res.string.reading_plans_deactivate_confirm: StringResource by lazy { StringResource("string:reading_plans_deactivate_confirm", "reading_plans_deactivate_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104323, 80))) }
/**
 * Only 36 bytes long, the shortest so far; because each StringResource is built independently,
 * nothing here depends on neighbouring lengths except the offset chain, which still gives 104404 +
 * 36 + 1 = 104441 for the next entry.
 */
internal val Res.string.reading_plans_delete: StringResource by lazy { StringResource("string:reading_plans_delete", "reading_plans_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104404, 36))) }
internal val Res.string.reading_plans_delete_confirm: StringResource by lazy { StringResource("string:reading_plans_delete_confirm", "reading_plans_delete_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104441, 76))) }
/**
 * The first constructor argument is always the key with a "string:" prefix and the second is the
 * bare key. The collect function below stores handles under the bare key, not this prefixed id, so
 * any lookup by name must use the unprefixed form.
 */
internal val Res.string.reading_plans_delete_confirm_message: StringResource by lazy { StringResource("string:reading_plans_delete_confirm_message", "reading_plans_delete_confirm_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104518, 108))) }
/**
 * Range 104627 to 104725, 99 bytes. The lambda body is not evaluated until this property is read,
 * so a wrong offset or length here goes unnoticed until this particular string is actually loaded.
 */
internal val Res.string.reading_plans_delete_custom_confirm_message: StringResource by lazy { StringResource("string:reading_plans_delete_custom_confirm_message", "reading_plans_delete_custom_confirm_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104627, 99))) }
internal val Res.string.reading_plans_done_for_today: StringResource by lazy { StringResource("string:reading_plans_done_for_today", "reading_plans_done_for_today", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104727, 56))) }
internal val Res.string.reading_plans_download_more: StringResource by lazy { StringResource("string:reading_plans_download_more", "reading_plans_download_more", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104784, 55))) }
/**
 * Starts at 104840, which is 104784 + 55 + 1 from the entry above; the length 55 repeats the
 * previous one, and the chain does not care whether lengths repeat.
 */
internal val Res.string.reading_plans_duration_days: StringResource by lazy { StringResource("string:reading_plans_duration_days", "reading_plans_duration_days", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104840, 55))) }
internal val Res.string.reading_plans_editor_abbreviation: StringResource by lazy { StringResource("string:reading_plans_editor_abbreviation", "reading_plans_editor_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104896, 57))) }
internal val Res.string.reading_plans_editor_break_chapters: StringResource by lazy { StringResource("string:reading_plans_editor_break_chapters", "reading_plans_editor_break_chapters", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 104954, 63))) }
internal val Res.string.reading_plans_editor_break_forced: StringResource by lazy { StringResource("string:reading_plans_editor_break_forced", "reading_plans_editor_break_forced", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105018, 57))) }
/**
 * Range 105076 to 105144 (69 bytes). Each ResourceItem holds one path and one range, so this
 * handle can only ever resolve to these bytes of the one shared file.
 */
internal val Res.string.reading_plans_editor_break_unsuitable: StringResource by lazy { StringResource("string:reading_plans_editor_break_unsuitable", "reading_plans_editor_break_unsuitable", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105076, 69))) }
internal val Res.string.reading_plans_editor_description: StringResource by lazy { StringResource("string:reading_plans_editor_description", "reading_plans_editor_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105146, 56))) }
internal val Res.string.reading_plans_editor_duration: StringResource by lazy { StringResource("string:reading_plans_editor_duration", "reading_plans_editor_duration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105203, 49))) }
internal val Res.string.reading_plans_editor_edit_title: StringResource by lazy { StringResource("string:reading_plans_editor_edit_title", "reading_plans_editor_edit_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105253, 47))) }
/**
 * Covers 105301 to 105385, 85 bytes. The keys from here through
 * reading_plans_editor_error_save_failed share one prefix and sit next to one another because the
 * whole batch is ordered alphabetically by key.
 */
internal val Res.string.reading_plans_editor_error_abbreviation_blank: StringResource by lazy { StringResource("string:reading_plans_editor_error_abbreviation_blank", "reading_plans_editor_error_abbreviation_blank", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105301, 85))) }
internal val Res.string.reading_plans_editor_error_abbreviation_invalid: StringResource by lazy { StringResource("string:reading_plans_editor_error_abbreviation_invalid", "reading_plans_editor_error_abbreviation_invalid", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105387, 95))) }
/**
 * One of the few ranges over 100 bytes: 101 bytes from 105483 to 105583. The next entry begins at
 * 105483 + 101 + 1 = 105585.
 */
internal val Res.string.reading_plans_editor_error_abbreviation_taken: StringResource by lazy { StringResource("string:reading_plans_editor_error_abbreviation_taken", "reading_plans_editor_error_abbreviation_taken", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105483, 101))) }
internal val Res.string.reading_plans_editor_error_description_blank: StringResource by lazy { StringResource("string:reading_plans_editor_error_description_blank", "reading_plans_editor_error_description_blank", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105585, 80))) }
internal val Res.string.reading_plans_editor_error_duration: StringResource by lazy { StringResource("string:reading_plans_editor_error_duration", "reading_plans_editor_error_duration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105666, 75))) }
/**
 * Starts at 105742, right after 105666 + 75 ends at 105740, with the usual one-byte gap at 105741.
 * The two entries either side are unrelated handles; their order comes only from key sorting.
 */
internal val Res.string.reading_plans_editor_error_insufficient_verses: StringResource by lazy { StringResource("string:reading_plans_editor_error_insufficient_verses", "reading_plans_editor_error_insufficient_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105742, 98))) }
internal val Res.string.reading_plans_editor_error_no_chapters: StringResource by lazy { StringResource("string:reading_plans_editor_error_no_chapters", "reading_plans_editor_error_no_chapters", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105841, 86))) }
internal val Res.string.reading_plans_editor_error_save_failed: StringResource by lazy { StringResource("string:reading_plans_editor_error_save_failed", "reading_plans_editor_error_save_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105928, 66))) }
internal val Res.string.reading_plans_editor_overwrite: StringResource by lazy { StringResource("string:reading_plans_editor_overwrite", "reading_plans_editor_overwrite", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 105995, 50))) }
/**
 * 114 bytes from 106046 to 106159. Being internal, this and every other handle here is visible
 * across the module but not to code outside it.
 */
internal val Res.string.reading_plans_editor_overwrite_message: StringResource by lazy { StringResource("string:reading_plans_editor_overwrite_message", "reading_plans_editor_overwrite_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106046, 114))) }
/**
 * Largest range in the batch: 138 bytes, 106161 through 106298. The next handle starts at 106161 +
 * 138 + 1 = 106300.
 */
internal val Res.string.reading_plans_editor_stats: StringResource by lazy { StringResource("string:reading_plans_editor_stats", "reading_plans_editor_stats", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106161, 138))) }
internal val Res.string.reading_plans_mark_until_today_confirm: StringResource by lazy { StringResource("string:reading_plans_mark_until_today_confirm", "reading_plans_mark_until_today_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106300, 98))) }
internal val Res.string.reading_plans_mark_until_today_decline: StringResource by lazy { StringResource("string:reading_plans_mark_until_today_decline", "reading_plans_mark_until_today_decline", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106399, 50))) }
/**
 * 107 bytes from 106450 to 106556. Properties are extension vals on Res.string, so call sites read
 * them as Res.string.reading_plans_overwrite_confirm, and each read goes through the lazy delegate
 * rather than a plain field.
 */
internal val Res.string.reading_plans_overwrite_confirm: StringResource by lazy { StringResource("string:reading_plans_overwrite_confirm", "reading_plans_overwrite_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106450, 107))) }
internal val Res.string.reading_plans_set_todays_date: StringResource by lazy { StringResource("string:reading_plans_set_todays_date", "reading_plans_set_todays_date", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106558, 61))) }
internal val Res.string.reading_plans_settings_advancing_lagging: StringResource by lazy { StringResource("string:reading_plans_settings_advancing_lagging", "reading_plans_settings_advancing_lagging", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106620, 72))) }
/**
 * 128 bytes, 106693 to 106820; the following entry starts at 106822 after the one-byte gap at
 * 106821.
 */
internal val Res.string.reading_plans_settings_advancing_lagging_explanation: StringResource by lazy { StringResource("string:reading_plans_settings_advancing_lagging_explanation", "reading_plans_settings_advancing_lagging_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106693, 128))) }
internal val Res.string.reading_plans_settings_auto_next: StringResource by lazy { StringResource("string:reading_plans_settings_auto_next", "reading_plans_settings_auto_next", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106822, 52))) }
/**
 * 124 bytes ending at 106998, so the next range begins on the round offset 107000 purely from the
 * arithmetic 106875 + 124 + 1.
 */
internal val Res.string.reading_plans_settings_auto_next_explanation: StringResource by lazy { StringResource("string:reading_plans_settings_auto_next_explanation", "reading_plans_settings_auto_next_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 106875, 124))) }
internal val Res.string.reading_plans_settings_explanation: StringResource by lazy { StringResource("string:reading_plans_settings_explanation", "reading_plans_settings_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107000, 82))) }
internal val Res.string.reading_plans_settings_title: StringResource by lazy { StringResource("string:reading_plans_settings_title", "reading_plans_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107083, 48))) }
internal val Res.string.reading_plans_settings_tracking: StringResource by lazy { StringResource("string:reading_plans_settings_tracking", "reading_plans_settings_tracking", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107132, 51))) }
/**
 * 115 bytes, 107184 to 107298. Nothing in this handle validates that the range lies inside the
 * packed file; that check, if any, happens where the bytes are read.
 */
internal val Res.string.reading_plans_settings_tracking_explanation: StringResource by lazy { StringResource("string:reading_plans_settings_tracking_explanation", "reading_plans_settings_tracking_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107184, 115))) }
internal val Res.string.reading_plans_show_active_only: StringResource by lazy { StringResource("string:reading_plans_show_active_only", "reading_plans_show_active_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107300, 62))) }
internal val Res.string.reading_plans_start_date: StringResource by lazy { StringResource("string:reading_plans_start_date", "reading_plans_start_date", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107363, 48))) }
/**
 * Two consecutive long ranges: this one is 128 bytes (107412 to 107539) and the next is 127 bytes
 * (107541 to 107667).
 */
internal val Res.string.reading_plans_start_date_clear_progress_body: StringResource by lazy { StringResource("string:reading_plans_start_date_clear_progress_body", "reading_plans_start_date_clear_progress_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107412, 128))) }
internal val Res.string.reading_plans_start_date_clear_progress_confirm: StringResource by lazy { StringResource("string:reading_plans_start_date_clear_progress_confirm", "reading_plans_start_date_clear_progress_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107541, 127))) }
/**
 * 47 bytes from 107669. Since only the offset and length are stored, two handles could point at
 * identical text and still need separate ranges; here every range is distinct.
 */
internal val Res.string.reading_plans_title: StringResource by lazy { StringResource("string:reading_plans_title", "reading_plans_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107669, 47))) }
internal val Res.string.reading_plans_today_empty: StringResource by lazy { StringResource("string:reading_plans_today_empty", "reading_plans_today_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107717, 53))) }
internal val Res.string.reading_plans_today_explanation: StringResource by lazy { StringResource("string:reading_plans_today_explanation", "reading_plans_today_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107771, 91))) }
internal val Res.string.reading_plans_today_screen_title: StringResource by lazy { StringResource("string:reading_plans_today_screen_title", "reading_plans_today_screen_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107863, 56))) }
/**
 * Last reading_plans_ key, 41 bytes ending at 107960. The next key group begins at 107920 + 41 + 1
 * = 107962, with no jump in the chain where the prefix changes.
 */
internal val Res.string.reading_plans_today_title: StringResource by lazy { StringResource("string:reading_plans_today_title", "reading_plans_today_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107920, 41))) }
/**
 * The key prefix switches to reference_dialog_ here, yet this range simply continues the sequence.
 * Sorting is plain character order, which also explains why remark_ keys come before remarks_ keys
 * further down: underscore sorts before the letter s.
 */
internal val Res.string.reference_dialog_continue_editing: StringResource by lazy { StringResource("string:reference_dialog_continue_editing", "reference_dialog_continue_editing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 107962, 85))) }
/**
 * 84 bytes, and the next entry is also 84 bytes; 108048 + 84 + 1 = 108133 and 108133 + 84 + 1 =
 * 108218.
 */
internal val Res.string.reference_dialog_discard_changes: StringResource by lazy { StringResource("string:reference_dialog_discard_changes", "reference_dialog_discard_changes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108048, 84))) }
internal val Res.string.reference_dialog_unsaved_changes: StringResource by lazy { StringResource("string:reference_dialog_unsaved_changes", "reference_dialog_unsaved_changes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108133, 84))) }
internal val Res.string.reference_dialog_unsaved_changes_message: StringResource by lazy { StringResource("string:reference_dialog_unsaved_changes_message", "reference_dialog_unsaved_changes_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108218, 88))) }
internal val Res.string.remark_continue_editing: StringResource by lazy { StringResource("string:remark_continue_editing", "remark_continue_editing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108307, 55))) }
/**
 * 29 bytes from 108363 to 108391. The key sits between remark_continue_editing and remark_discard
 * because "del" sorts between "con" and "dis".
 */
internal val Res.string.remark_delete: StringResource by lazy { StringResource("string:remark_delete", "remark_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108363, 29))) }
internal val Res.string.remark_discard: StringResource by lazy { StringResource("string:remark_discard", "remark_discard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108393, 34))) }
internal val Res.string.remark_editor_delete: StringResource by lazy { StringResource("string:remark_editor_delete", "remark_editor_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108428, 48))) }
internal val Res.string.remark_editor_delete_confirm: StringResource by lazy { StringResource("string:remark_editor_delete_confirm", "remark_editor_delete_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108477, 64))) }
/**
 * First remarks_ key, 54 bytes from 108542. Its offset is 108477 + 64 + 1, continuing from the
 * last remark_ entry above.
 */
internal val Res.string.remarks_review_collapse_all_cd: StringResource by lazy { StringResource("string:remarks_review_collapse_all_cd", "remarks_review_collapse_all_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108542, 54))) }
internal val Res.string.remarks_review_confirm_delete_message: StringResource by lazy { StringResource("string:remarks_review_confirm_delete_message", "remarks_review_confirm_delete_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108597, 73))) }
internal val Res.string.remarks_review_copy_cd: StringResource by lazy { StringResource("string:remarks_review_copy_cd", "remarks_review_copy_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108671, 38))) }
internal val Res.string.remarks_review_empty: StringResource by lazy { StringResource("string:remarks_review_empty", "remarks_review_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108710, 48))) }
internal val Res.string.remarks_review_exit_selection_cd: StringResource by lazy { StringResource("string:remarks_review_exit_selection_cd", "remarks_review_exit_selection_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108759, 60))) }
internal val Res.string.remarks_review_expand_all_cd: StringResource by lazy { StringResource("string:remarks_review_expand_all_cd", "remarks_review_expand_all_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108820, 52))) }
internal val Res.string.remarks_review_filter_empty: StringResource by lazy { StringResource("string:remarks_review_filter_empty", "remarks_review_filter_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108873, 55))) }
internal val Res.string.remarks_review_overflow_cd: StringResource by lazy { StringResource("string:remarks_review_overflow_cd", "remarks_review_overflow_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108929, 46))) }
/**
 * 37 bytes, 108976 to 109012. Its key is a prefix of the next two keys, and a shorter prefix
 * always sorts first, so it precedes both format handles.
 */
internal val Res.string.remarks_review_report: StringResource by lazy { StringResource("string:remarks_review_report", "remarks_review_report", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 108976, 37))) }
internal val Res.string.remarks_review_report_format_html: StringResource by lazy { StringResource("string:remarks_review_report_format_html", "remarks_review_report_format_html", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109014, 49))) }
internal val Res.string.remarks_review_report_format_plain_text: StringResource by lazy { StringResource("string:remarks_review_report_format_plain_text", "remarks_review_report_format_plain_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109064, 63))) }
internal val Res.string.remarks_review_report_share_body: StringResource by lazy { StringResource("string:remarks_review_report_share_body", "remarks_review_report_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109128, 60))) }
internal val Res.string.remarks_review_share_subject: StringResource by lazy { StringResource("string:remarks_review_share_subject", "remarks_review_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109189, 56))) }
/**
 * Ends at 109246 + 48 - 1 = 109293, so the one-word key that follows starts at 109295.
 */
internal val Res.string.remarks_review_title: StringResource by lazy { StringResource("string:remarks_review_title", "remarks_review_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109246, 48))) }
/**
 * Only 22 bytes, 109295 to 109316. Short keys with no group prefix still fall into alphabetical
 * position, after remarks_ and before reset.
 */
internal val Res.string.remove: StringResource by lazy { StringResource("string:remove", "remove", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109295, 22))) }
/**
 * Smallest range in the batch: 21 bytes starting at 109318, which is 109295 + 22 + 1.
 */
internal val Res.string.reset: StringResource by lazy { StringResource("string:reset", "reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109318, 21))) }
internal val Res.string.search_continuation_count_cd: StringResource by lazy { StringResource("string:search_continuation_count_cd", "search_continuation_count_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109340, 72))) }
/**
 * 93 bytes, 109413 to 109505; the following handle is also 93 bytes, so the two offsets differ by
 * exactly 94.
 */
internal val Res.string.search_continuation_count_decrease_cd: StringResource by lazy { StringResource("string:search_continuation_count_decrease_cd", "search_continuation_count_decrease_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109413, 93))) }
internal val Res.string.search_continuation_count_increase_cd: StringResource by lazy { StringResource("string:search_continuation_count_increase_cd", "search_continuation_count_increase_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109507, 93))) }
/**
 * 54 bytes from 109601; the next entry has the same length and starts at 109601 + 54 + 1 = 109656.
 */
internal val Res.string.search_continuation_stop_after: StringResource by lazy { StringResource("string:search_continuation_stop_after", "search_continuation_stop_after", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109601, 54))) }
internal val Res.string.search_continuation_to_the_end: StringResource by lazy { StringResource("string:search_continuation_to_the_end", "search_continuation_to_the_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109656, 54))) }
internal val Res.string.search_filter_label: StringResource by lazy { StringResource("string:search_filter_label", "search_filter_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109711, 47))) }
/**
 * 108 bytes, 109759 to 109866. The "details" key sorts before the "title" key on the next line
 * because d precedes t.
 */
internal val Res.string.search_in_module_selection_dropdowns_details: StringResource by lazy { StringResource("string:search_in_module_selection_dropdowns_details", "search_in_module_selection_dropdowns_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109759, 108))) }
internal val Res.string.search_in_module_selection_dropdowns_title: StringResource by lazy { StringResource("string:search_in_module_selection_dropdowns_title", "search_in_module_selection_dropdowns_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109868, 98))) }
internal val Res.string.search_more_button: StringResource by lazy { StringResource("string:search_more_button", "search_more_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 109967, 42))) }
internal val Res.string.search_more_cd: StringResource by lazy { StringResource("string:search_more_cd", "search_more_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110010, 38))) }
/**
 * First settings_ key, 82 bytes from 110049. It starts where 110010 + 38 + 1 puts it, right after
 * the search_ group ends.
 */
internal val Res.string.settings_balloon_control_buttons_ancillary: StringResource by lazy { StringResource("string:settings_balloon_control_buttons_ancillary", "settings_balloon_control_buttons_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110049, 82))) }
internal val Res.string.settings_cloud_download: StringResource by lazy { StringResource("string:settings_cloud_download", "settings_cloud_download", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110132, 51))) }
internal val Res.string.settings_cloud_upload: StringResource by lazy { StringResource("string:settings_cloud_upload", "settings_cloud_upload", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110184, 45))) }
/**
 * 105 bytes, 110230 to 110334; the settings_group_ keys follow because "confirm" sorts before
 * "group".
 */
internal val Res.string.settings_confirm_localization_language_change: StringResource by lazy { StringResource("string:settings_confirm_localization_language_change", "settings_confirm_localization_language_change", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110230, 105))) }
internal val Res.string.settings_group_balloons: StringResource by lazy { StringResource("string:settings_group_balloons", "settings_group_balloons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110336, 43))) }
internal val Res.string.settings_group_bible_window_gestures: StringResource by lazy { StringResource("string:settings_group_bible_window_gestures", "settings_group_bible_window_gestures", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110380, 72))) }
internal val Res.string.settings_group_dictionaries: StringResource by lazy { StringResource("string:settings_group_dictionaries", "settings_group_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110453, 51))) }
internal val Res.string.settings_group_full_screen: StringResource by lazy { StringResource("string:settings_group_full_screen", "settings_group_full_screen", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110505, 50))) }
internal val Res.string.settings_group_keyboard: StringResource by lazy { StringResource("string:settings_group_keyboard", "settings_group_keyboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110556, 43))) }
internal val Res.string.settings_group_localization: StringResource by lazy { StringResource("string:settings_group_localization", "settings_group_localization", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110600, 51))) }
/**
 * 91 bytes, 110652 to 110742, the longest of the settings_group_ handles.
 */
internal val Res.string.settings_group_navigation_and_control_panel: StringResource by lazy { StringResource("string:settings_group_navigation_and_control_panel", "settings_group_navigation_and_control_panel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110652, 91))) }
internal val Res.string.settings_group_notes_and_remarks: StringResource by lazy { StringResource("string:settings_group_notes_and_remarks", "settings_group_notes_and_remarks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110744, 64))) }
internal val Res.string.settings_group_screen_off: StringResource by lazy { StringResource("string:settings_group_screen_off", "settings_group_screen_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110809, 49))) }
internal val Res.string.settings_group_scrolling: StringResource by lazy { StringResource("string:settings_group_scrolling", "settings_group_scrolling", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110859, 44))) }
internal val Res.string.settings_group_selection_and_sharing: StringResource by lazy { StringResource("string:settings_group_selection_and_sharing", "settings_group_selection_and_sharing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110904, 72))) }
/**
 * Last handle of the batch: 42 bytes from 110977, ending at 111018. All 100 handles therefore
 * cover one unbroken run from 104213 to 111018, with a single unused byte between each pair of
 * neighbours.
 */
internal val Res.string.settings_group_tapping: StringResource by lazy { StringResource("string:settings_group_tapping", "settings_group_tapping", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 110977, 42))) }

/**
 * Adds every handle declared above to the caller's map, keyed by the same bare name used as the
 * second StringResource argument. Each value expression reads a lazy property, so one call creates
 * all 100 StringResource objects even if none is ever shown. put replaces any existing value for a
 * key, so if another call writes the same key into the same map, whichever runs last wins; the
 * keys written here are all distinct. The function keeps no state and returns nothing, and its
 * annotation means callers must opt in as well.
 */
@InternalResourceApi
internal fun _collectCommonMainString16Resources(map: MutableMap<String, StringResource>) {
  // Entries are written in the same order as the declarations, so the first put also forces the
  // first lazy initializer. The map key is typed as a literal string, so a misspelling would still
  // compile and would simply register the right handle under a name no lookup expects.
  map.put("reading_plans_day_unmark_skipped", Res.string.reading_plans_day_unmark_skipped)
  map.put("reading_plans_deactivate", Res.string.reading_plans_deactivate)
  map.put("reading_plans_deactivate_confirm", Res.string.reading_plans_deactivate_confirm)
  map.put("reading_plans_delete", Res.string.reading_plans_delete)
  map.put("reading_plans_delete_confirm", Res.string.reading_plans_delete_confirm)
  map.put("reading_plans_delete_confirm_message", Res.string.reading_plans_delete_confirm_message)
  map.put("reading_plans_delete_custom_confirm_message", Res.string.reading_plans_delete_custom_confirm_message)
  map.put("reading_plans_done_for_today", Res.string.reading_plans_done_for_today)
  map.put("reading_plans_download_more", Res.string.reading_plans_download_more)
  map.put("reading_plans_duration_days", Res.string.reading_plans_duration_days)
  map.put("reading_plans_editor_abbreviation", Res.string.reading_plans_editor_abbreviation)
  map.put("reading_plans_editor_break_chapters", Res.string.reading_plans_editor_break_chapters)
  map.put("reading_plans_editor_break_forced", Res.string.reading_plans_editor_break_forced)
  map.put("reading_plans_editor_break_unsuitable", Res.string.reading_plans_editor_break_unsuitable)
  map.put("reading_plans_editor_description", Res.string.reading_plans_editor_description)
  map.put("reading_plans_editor_duration", Res.string.reading_plans_editor_duration)
  map.put("reading_plans_editor_edit_title", Res.string.reading_plans_editor_edit_title)
  map.put("reading_plans_editor_error_abbreviation_blank", Res.string.reading_plans_editor_error_abbreviation_blank)
  map.put("reading_plans_editor_error_abbreviation_invalid", Res.string.reading_plans_editor_error_abbreviation_invalid)
  map.put("reading_plans_editor_error_abbreviation_taken", Res.string.reading_plans_editor_error_abbreviation_taken)
  map.put("reading_plans_editor_error_description_blank", Res.string.reading_plans_editor_error_description_blank)
  map.put("reading_plans_editor_error_duration", Res.string.reading_plans_editor_error_duration)
  map.put("reading_plans_editor_error_insufficient_verses", Res.string.reading_plans_editor_error_insufficient_verses)
  map.put("reading_plans_editor_error_no_chapters", Res.string.reading_plans_editor_error_no_chapters)
  // The string key and the property name have to stay in step by hand: renaming the property
  // without changing this literal keeps the old name in the map, while the handle's own stored key
  // would carry the new one.
  map.put("reading_plans_editor_error_save_failed", Res.string.reading_plans_editor_error_save_failed)
  map.put("reading_plans_editor_overwrite", Res.string.reading_plans_editor_overwrite)
  map.put("reading_plans_editor_overwrite_message", Res.string.reading_plans_editor_overwrite_message)
  map.put("reading_plans_editor_stats", Res.string.reading_plans_editor_stats)
  map.put("reading_plans_mark_until_today_confirm", Res.string.reading_plans_mark_until_today_confirm)
  map.put("reading_plans_mark_until_today_decline", Res.string.reading_plans_mark_until_today_decline)
  map.put("reading_plans_overwrite_confirm", Res.string.reading_plans_overwrite_confirm)
  map.put("reading_plans_set_todays_date", Res.string.reading_plans_set_todays_date)
  map.put("reading_plans_settings_advancing_lagging", Res.string.reading_plans_settings_advancing_lagging)
  map.put("reading_plans_settings_advancing_lagging_explanation", Res.string.reading_plans_settings_advancing_lagging_explanation)
  map.put("reading_plans_settings_auto_next", Res.string.reading_plans_settings_auto_next)
  map.put("reading_plans_settings_auto_next_explanation", Res.string.reading_plans_settings_auto_next_explanation)
  map.put("reading_plans_settings_explanation", Res.string.reading_plans_settings_explanation)
  map.put("reading_plans_settings_title", Res.string.reading_plans_settings_title)
  map.put("reading_plans_settings_tracking", Res.string.reading_plans_settings_tracking)
  map.put("reading_plans_settings_tracking_explanation", Res.string.reading_plans_settings_tracking_explanation)
  map.put("reading_plans_show_active_only", Res.string.reading_plans_show_active_only)
  map.put("reading_plans_start_date", Res.string.reading_plans_start_date)
  map.put("reading_plans_start_date_clear_progress_body", Res.string.reading_plans_start_date_clear_progress_body)
  map.put("reading_plans_start_date_clear_progress_confirm", Res.string.reading_plans_start_date_clear_progress_confirm)
  map.put("reading_plans_title", Res.string.reading_plans_title)
  map.put("reading_plans_today_empty", Res.string.reading_plans_today_empty)
  map.put("reading_plans_today_explanation", Res.string.reading_plans_today_explanation)
  map.put("reading_plans_today_screen_title", Res.string.reading_plans_today_screen_title)
  map.put("reading_plans_today_title", Res.string.reading_plans_today_title)
  // The reference_dialog_ group starts here, mirroring the declaration order; the map itself keeps
  // no ordering unless the caller passes an ordered implementation.
  map.put("reference_dialog_continue_editing", Res.string.reference_dialog_continue_editing)
  map.put("reference_dialog_discard_changes", Res.string.reference_dialog_discard_changes)
  map.put("reference_dialog_unsaved_changes", Res.string.reference_dialog_unsaved_changes)
  map.put("reference_dialog_unsaved_changes_message", Res.string.reference_dialog_unsaved_changes_message)
  map.put("remark_continue_editing", Res.string.remark_continue_editing)
  map.put("remark_delete", Res.string.remark_delete)
  map.put("remark_discard", Res.string.remark_discard)
  map.put("remark_editor_delete", Res.string.remark_editor_delete)
  map.put("remark_editor_delete_confirm", Res.string.remark_editor_delete_confirm)
  map.put("remarks_review_collapse_all_cd", Res.string.remarks_review_collapse_all_cd)
  map.put("remarks_review_confirm_delete_message", Res.string.remarks_review_confirm_delete_message)
  map.put("remarks_review_copy_cd", Res.string.remarks_review_copy_cd)
  map.put("remarks_review_empty", Res.string.remarks_review_empty)
  map.put("remarks_review_exit_selection_cd", Res.string.remarks_review_exit_selection_cd)
  map.put("remarks_review_expand_all_cd", Res.string.remarks_review_expand_all_cd)
  map.put("remarks_review_filter_empty", Res.string.remarks_review_filter_empty)
  map.put("remarks_review_overflow_cd", Res.string.remarks_review_overflow_cd)
  map.put("remarks_review_report", Res.string.remarks_review_report)
  map.put("remarks_review_report_format_html", Res.string.remarks_review_report_format_html)
  map.put("remarks_review_report_format_plain_text", Res.string.remarks_review_report_format_plain_text)
  map.put("remarks_review_report_share_body", Res.string.remarks_review_report_share_body)
  map.put("remarks_review_share_subject", Res.string.remarks_review_share_subject)
  map.put("remarks_review_title", Res.string.remarks_review_title)
  // A one-word key like this one is as likely to clash with a key from another group as with
  // anything here; since put overwrites silently, a clash would show up only as the wrong text
  // appearing.
  map.put("remove", Res.string.remove)
  map.put("reset", Res.string.reset)
  map.put("search_continuation_count_cd", Res.string.search_continuation_count_cd)
  map.put("search_continuation_count_decrease_cd", Res.string.search_continuation_count_decrease_cd)
  map.put("search_continuation_count_increase_cd", Res.string.search_continuation_count_increase_cd)
  map.put("search_continuation_stop_after", Res.string.search_continuation_stop_after)
  map.put("search_continuation_to_the_end", Res.string.search_continuation_to_the_end)
  map.put("search_filter_label", Res.string.search_filter_label)
  map.put("search_in_module_selection_dropdowns_details", Res.string.search_in_module_selection_dropdowns_details)
  map.put("search_in_module_selection_dropdowns_title", Res.string.search_in_module_selection_dropdowns_title)
  map.put("search_more_button", Res.string.search_more_button)
  map.put("search_more_cd", Res.string.search_more_cd)
  // Start of the settings_ keys; from here to the end each put still reads its property through
  // the lazy delegate, so the first call to this function pays for building every remaining
  // handle.
  map.put("settings_balloon_control_buttons_ancillary", Res.string.settings_balloon_control_buttons_ancillary)
  map.put("settings_cloud_download", Res.string.settings_cloud_download)
  map.put("settings_cloud_upload", Res.string.settings_cloud_upload)
  map.put("settings_confirm_localization_language_change", Res.string.settings_confirm_localization_language_change)
  map.put("settings_group_balloons", Res.string.settings_group_balloons)
  map.put("settings_group_bible_window_gestures", Res.string.settings_group_bible_window_gestures)
  map.put("settings_group_dictionaries", Res.string.settings_group_dictionaries)
  map.put("settings_group_full_screen", Res.string.settings_group_full_screen)
  map.put("settings_group_keyboard", Res.string.settings_group_keyboard)
  map.put("settings_group_localization", Res.string.settings_group_localization)
  map.put("settings_group_navigation_and_control_panel", Res.string.settings_group_navigation_and_control_panel)
  map.put("settings_group_notes_and_remarks", Res.string.settings_group_notes_and_remarks)
  map.put("settings_group_screen_off", Res.string.settings_group_screen_off)
  map.put("settings_group_scrolling", Res.string.settings_group_scrolling)
  map.put("settings_group_selection_and_sharing", Res.string.settings_group_selection_and_sharing)
  // Final entry. After this line the map holds exactly 100 more keys than before, provided none of
  // them was already present.
  map.put("settings_group_tapping", Res.string.settings_group_tapping)
}
