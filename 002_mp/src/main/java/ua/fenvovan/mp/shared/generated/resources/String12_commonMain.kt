/*
 * Creates lazily built StringResource handles for a block of string keys, plus a function that
 * files each handle under its key in a map the caller supplies. Each handle holds one ResourceItem
 * with an empty qualifier set. That item points at a byte range, given as an offset and a length,
 * in one shared values file found under the MD prefix. Nothing is built until a property is first
 * read. _collectCommonMainString12Resources reads every property in turn, so filling the map also
 * builds every handle. The file-level opt-in lets this code use APIs marked InternalResourceApi
 * without marking each declaration.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Directory prefix for every path below. Each ResourceItem adds values/strings.commonMain.cvr to
 * it, so changing this one constant moves the lookup for all 100 keys here at once. Because it is
 * a private const, it can't be seen outside this file.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Pattern for every property below. The first argument is the key with "string:" in front, the
 * second is the bare key, and the third is a set holding exactly one ResourceItem. Its empty
 * qualifier set leaves no other variant to choose between. Its offset 78588 and length 42 cover
 * bytes 78588 through 78629 of the shared file. The lazy delegate builds the object on first read
 * and returns that same instance on every later read.
 */
internal val Res.string.label_duration_minutes: StringResource by lazy { StringResource("string:label_duration_minutes", "label_duration_minutes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78588, 42))) }
/**
 * Starts at 78631, one byte past the end of the previous range (78588 + 42 = 78630). That one-byte
 * gap holds between every pair of neighbouring entries here, so a change to any length shifts
 * every later offset by the same amount.
 */
internal val Res.string.label_enter_one_or_several_strong_numbers: StringResource by lazy { StringResource("string:label_enter_one_or_several_strong_numbers", "label_enter_one_or_several_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78631, 101))) }
/**
 * Keys in this file rise in code-point order, and their offsets rise with them. Here 78733 follows
 * 78631 + 101 = 78732 plus the one-byte gap.
 */
internal val Res.string.label_language: StringResource by lazy { StringResource("string:label_language", "label_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78733, 34))) }
/**
 * Worked example of the layout: 78733 + 34 = 78767, and the gap makes this range start at 78768
 * and run through 78828 for its 61 bytes.
 */
internal val Res.string.label_last_strong_numbers: StringResource by lazy { StringResource("string:label_last_strong_numbers", "label_last_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78768, 61))) }
/**
 * Ends at 78830 + 77 = 78907, so the next entry begins at 78908. The length is taken as given and
 * is not checked against the file here.
 */
internal val Res.string.label_list_of_subheadings_to_show: StringResource by lazy { StringResource("string:label_list_of_subheadings_to_show", "label_list_of_subheadings_to_show", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78830, 77))) }
internal val Res.string.label_milliseconds: StringResource by lazy { StringResource("string:label_milliseconds", "label_milliseconds", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78908, 42))) }
/**
 * The range runs from 78951 to 78990 inclusive (40 bytes). A wrong offset would not fail here,
 * because nothing is read until the resource is resolved.
 */
internal val Res.string.label_name_taken: StringResource by lazy { StringResource("string:label_name_taken", "label_name_taken", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78951, 40))) }
/**
 * At 27 bytes this is the shortest range in the file. It starts at 78992 = 78951 + 40 + 1.
 */
internal val Res.string.label_never: StringResource by lazy { StringResource("string:label_never", "label_never", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78992, 27))) }
internal val Res.string.label_number_of_chapters: StringResource by lazy { StringResource("string:label_number_of_chapters", "label_number_of_chapters", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79020, 56))) }
/**
 * This key and the next share a long prefix but are separate entries with ranges that do not
 * overlap. 79077 + 70 = 79147 ends just before the next start of 79148.
 */
internal val Res.string.label_removed_due_to_copyright: StringResource by lazy { StringResource("string:label_removed_due_to_copyright", "label_removed_due_to_copyright", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79077, 70))) }
/**
 * Spans 96 bytes, from 79148 up to 79243. The next start, 79245, again leaves one byte after
 * 79244.
 */
internal val Res.string.label_removed_due_to_potential_copyright: StringResource by lazy { StringResource("string:label_removed_due_to_potential_copyright", "label_removed_due_to_potential_copyright", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79148, 96))) }
internal val Res.string.label_rub_horizontally: StringResource by lazy { StringResource("string:label_rub_horizontally", "label_rub_horizontally", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79245, 54))) }
/**
 * Starts at 79300 = 79245 + 54 + 1. The lazy initializer stays idle until either this property or
 * the collecting function reads it.
 */
internal val Res.string.label_screen_off_minutes: StringResource by lazy { StringResource("string:label_screen_off_minutes", "label_screen_off_minutes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79300, 56))) }
internal val Res.string.label_scroll_by_screen_quarters_tap: StringResource by lazy { StringResource("string:label_scroll_by_screen_quarters_tap", "label_scroll_by_screen_quarters_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79357, 83))) }
/**
 * This key sorts before the two keys that follow, because 'd' comes before 'i'. That is why its
 * offset 79441 is the lower one.
 */
internal val Res.string.label_searching_dictionary_topics: StringResource by lazy { StringResource("string:label_searching_dictionary_topics", "label_searching_dictionary_topics", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79441, 77))) }
internal val Res.string.label_searching_in_commentaries: StringResource by lazy { StringResource("string:label_searching_in_commentaries", "label_searching_in_commentaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79519, 75))) }
internal val Res.string.label_searching_in_dictionaries: StringResource by lazy { StringResource("string:label_searching_in_dictionaries", "label_searching_in_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79595, 75))) }
/**
 * 79595 + 75 + 1 = 79671. The two preceding searching keys both have a length of 75 but distinct
 * offsets, so equal lengths do not imply a shared range.
 */
internal val Res.string.label_settings_tts_ancillary_pitch: StringResource by lazy { StringResource("string:label_settings_tts_ancillary_pitch", "label_settings_tts_ancillary_pitch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79671, 62))) }
internal val Res.string.label_settings_tts_auto_off_chapters: StringResource by lazy { StringResource("string:label_settings_tts_auto_off_chapters", "label_settings_tts_auto_off_chapters", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79734, 68))) }
/**
 * Its key extends the previous key with a suffix. Lookup matches whole keys, so the two never
 * collide. Its range starts at 79734 + 68 + 1 = 79803.
 */
internal val Res.string.label_settings_tts_auto_off_chapters_always: StringResource by lazy { StringResource("string:label_settings_tts_auto_off_chapters_always", "label_settings_tts_auto_off_chapters_always", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79803, 83))) }
/**
 * Sorts ahead of the intro key because '_' comes before 't' in code-point order. Its range starts
 * at 79887 = 79803 + 83 + 1.
 */
internal val Res.string.label_settings_tts_auto_off_in_minutes: StringResource by lazy { StringResource("string:label_settings_tts_auto_off_in_minutes", "label_settings_tts_auto_off_in_minutes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79887, 74))) }
internal val Res.string.label_settings_tts_auto_off_intro: StringResource by lazy { StringResource("string:label_settings_tts_auto_off_intro", "label_settings_tts_auto_off_intro", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 79962, 81))) }
/**
 * Starts at 80044 = 79962 + 81 + 1 and ends at 80110 after 67 bytes.
 */
internal val Res.string.label_settings_tts_auto_off_minutes: StringResource by lazy { StringResource("string:label_settings_tts_auto_off_minutes", "label_settings_tts_auto_off_minutes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80044, 67))) }
internal val Res.string.label_settings_tts_bible_pitch: StringResource by lazy { StringResource("string:label_settings_tts_bible_pitch", "label_settings_tts_bible_pitch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80112, 54))) }
internal val Res.string.label_settings_tts_pause_between_units: StringResource by lazy { StringResource("string:label_settings_tts_pause_between_units", "label_settings_tts_pause_between_units", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80167, 74))) }
/**
 * Its 94 bytes run from 80242 to 80335. The next entry therefore starts at 80337.
 */
internal val Res.string.label_settings_tts_pause_between_units_seconds: StringResource by lazy { StringResource("string:label_settings_tts_pause_between_units_seconds", "label_settings_tts_pause_between_units_seconds", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80242, 94))) }
/**
 * One of the shorter ranges at 39 bytes, from 80337 through 80375.
 */
internal val Res.string.label_settings_tts_rate: StringResource by lazy { StringResource("string:label_settings_tts_rate", "label_settings_tts_rate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80337, 39))) }
internal val Res.string.label_shortcut_entry_explanation: StringResource by lazy { StringResource("string:label_shortcut_entry_explanation", "label_shortcut_entry_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80377, 84))) }
internal val Res.string.label_smooth_scroll_duration: StringResource by lazy { StringResource("string:label_smooth_scroll_duration", "label_smooth_scroll_duration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80462, 68))) }
/**
 * Begins at 80462 + 68 + 1 = 80531. Its key differs from the previous one only by a suffix, and it
 * still gets its own range.
 */
internal val Res.string.label_smooth_scroll_duration_ms: StringResource by lazy { StringResource("string:label_smooth_scroll_duration_ms", "label_smooth_scroll_duration_ms", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80531, 75))) }
/**
 * 29 bytes, the second shortest in this file. It starts at 80607 = 80531 + 75 + 1.
 */
internal val Res.string.legacy_cancel: StringResource by lazy { StringResource("string:legacy_cancel", "legacy_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80607, 29))) }
internal val Res.string.legacy_discard: StringResource by lazy { StringResource("string:legacy_discard", "legacy_discard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80637, 34))) }
/**
 * Here and on the next line, two keys of equal length (63) sit back to back: 80672 + 63 + 1 =
 * 80736.
 */
internal val Res.string.lexicon_history_hide_button: StringResource by lazy { StringResource("string:lexicon_history_hide_button", "lexicon_history_hide_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80672, 63))) }
internal val Res.string.lexicon_history_show_button: StringResource by lazy { StringResource("string:lexicon_history_show_button", "lexicon_history_show_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80736, 63))) }
/**
 * At 107 bytes this is the longest range here, running from 80800 to 80906.
 */
internal val Res.string.long_touch_starts_selection_details: StringResource by lazy { StringResource("string:long_touch_starts_selection_details", "long_touch_starts_selection_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80800, 107))) }
internal val Res.string.long_touch_starts_selection_title: StringResource by lazy { StringResource("string:long_touch_starts_selection_title", "long_touch_starts_selection_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80908, 77))) }
/**
 * Starts at 80908 + 77 + 1 = 80986 and covers 91 bytes.
 */
internal val Res.string.main_menu_reset_description: StringResource by lazy { StringResource("string:main_menu_reset_description", "main_menu_reset_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 80986, 91))) }
internal val Res.string.markup_delete: StringResource by lazy { StringResource("string:markup_delete", "markup_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81078, 41))) }
/**
 * Begins the run of memorize keys at 81120 = 81078 + 41 + 1.
 */
internal val Res.string.memorize_collection_create: StringResource by lazy { StringResource("string:memorize_collection_create", "memorize_collection_create", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81120, 42))) }
/**
 * Its key extends the previous one with a suffix, and it sits at 81163 = 81120 + 42 + 1.
 */
internal val Res.string.memorize_collection_create_cd: StringResource by lazy { StringResource("string:memorize_collection_create_cd", "memorize_collection_create_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81163, 45))) }
internal val Res.string.memorize_collection_create_title: StringResource by lazy { StringResource("string:memorize_collection_create_title", "memorize_collection_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81209, 48))) }
internal val Res.string.memorize_collection_file_details: StringResource by lazy { StringResource("string:memorize_collection_file_details", "memorize_collection_file_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81258, 60))) }
internal val Res.string.memorize_collection_name: StringResource by lazy { StringResource("string:memorize_collection_name", "memorize_collection_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81319, 40))) }
internal val Res.string.memorize_collection_rename: StringResource by lazy { StringResource("string:memorize_collection_rename", "memorize_collection_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81360, 42))) }
/**
 * 81360 + 42 + 1 = 81403. Like the others, this handle is built once and then shared by every
 * reader.
 */
internal val Res.string.memorize_collection_rename_title: StringResource by lazy { StringResource("string:memorize_collection_rename_title", "memorize_collection_rename_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81403, 48))) }
internal val Res.string.memorize_collection_share: StringResource by lazy { StringResource("string:memorize_collection_share", "memorize_collection_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81452, 41))) }
internal val Res.string.memorize_collection_share_body: StringResource by lazy { StringResource("string:memorize_collection_share_body", "memorize_collection_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81494, 78))) }
/**
 * 81494 + 78 + 1 = 81573, for a 81-byte range.
 */
internal val Res.string.memorize_collection_share_subject: StringResource by lazy { StringResource("string:memorize_collection_share_subject", "memorize_collection_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81573, 81))) }
/**
 * Sorts after every memorize_collection_ key because '_' comes before 's'. Hence its offset 81655
 * comes after the share_subject range that ends at 81653.
 */
internal val Res.string.memorize_collections_empty: StringResource by lazy { StringResource("string:memorize_collections_empty", "memorize_collections_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81655, 54))) }
internal val Res.string.memorize_collections_title: StringResource by lazy { StringResource("string:memorize_collections_title", "memorize_collections_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81710, 50))) }
internal val Res.string.memorize_confirm_collection_deletion: StringResource by lazy { StringResource("string:memorize_confirm_collection_deletion", "memorize_confirm_collection_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81761, 80))) }
/**
 * The singular key on the line above and this plural key are distinct map keys with separate
 * ranges: 81761 + 80 + 1 = 81842.
 */
internal val Res.string.memorize_confirm_collections_deletion: StringResource by lazy { StringResource("string:memorize_confirm_collections_deletion", "memorize_confirm_collections_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81842, 77))) }
internal val Res.string.memorize_confirm_delete_passage: StringResource by lazy { StringResource("string:memorize_confirm_delete_passage", "memorize_confirm_delete_passage", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81920, 71))) }
/**
 * Same singular and plural pairing as above. Here 81920 + 71 + 1 = 81992.
 */
internal val Res.string.memorize_confirm_delete_passages: StringResource by lazy { StringResource("string:memorize_confirm_delete_passages", "memorize_confirm_delete_passages", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 81992, 68))) }
internal val Res.string.memorize_confirm_move_passages: StringResource by lazy { StringResource("string:memorize_confirm_move_passages", "memorize_confirm_move_passages", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82061, 66))) }
internal val Res.string.memorize_delete_cd: StringResource by lazy { StringResource("string:memorize_delete_cd", "memorize_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82128, 34))) }
internal val Res.string.memorize_exercise_hide_words: StringResource by lazy { StringResource("string:memorize_exercise_hide_words", "memorize_exercise_hide_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82163, 52))) }
internal val Res.string.memorize_exercise_mic_cd: StringResource by lazy { StringResource("string:memorize_exercise_mic_cd", "memorize_exercise_mic_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82216, 36))) }
internal val Res.string.memorize_exercise_permission_denied: StringResource by lazy { StringResource("string:memorize_exercise_permission_denied", "memorize_exercise_permission_denied", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82253, 67))) }
/**
 * 82253 + 67 + 1 = 82321, and 78 bytes follow.
 */
internal val Res.string.memorize_exercise_recitation_typed_placeholder: StringResource by lazy { StringResource("string:memorize_exercise_recitation_typed_placeholder", "memorize_exercise_recitation_typed_placeholder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82321, 78))) }
internal val Res.string.memorize_exercise_reset: StringResource by lazy { StringResource("string:memorize_exercise_reset", "memorize_exercise_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82400, 39))) }
internal val Res.string.memorize_exercise_speech_unavailable: StringResource by lazy { StringResource("string:memorize_exercise_speech_unavailable", "memorize_exercise_speech_unavailable", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82440, 68))) }
internal val Res.string.memorize_exercise_substitution_add: StringResource by lazy { StringResource("string:memorize_exercise_substitution_add", "memorize_exercise_substitution_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82509, 66))) }
internal val Res.string.memorize_exercise_substitution_candidate: StringResource by lazy { StringResource("string:memorize_exercise_substitution_candidate", "memorize_exercise_substitution_candidate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82576, 80))) }
internal val Res.string.memorize_exercise_substitution_heard: StringResource by lazy { StringResource("string:memorize_exercise_substitution_heard", "memorize_exercise_substitution_heard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82657, 60))) }
/**
 * Ends at 82718 + 81 - 1 = 82798. The title keys that follow begin at 82800.
 */
internal val Res.string.memorize_exercise_substitution_recognized: StringResource by lazy { StringResource("string:memorize_exercise_substitution_recognized", "memorize_exercise_substitution_recognized", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82718, 81))) }
internal val Res.string.memorize_exercise_title_first_letter: StringResource by lazy { StringResource("string:memorize_exercise_title_first_letter", "memorize_exercise_title_first_letter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82800, 60))) }
internal val Res.string.memorize_exercise_title_recitation: StringResource by lazy { StringResource("string:memorize_exercise_title_recitation", "memorize_exercise_title_recitation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82861, 58))) }
internal val Res.string.memorize_exercise_title_text_ordering: StringResource by lazy { StringResource("string:memorize_exercise_title_text_ordering", "memorize_exercise_title_text_ordering", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82920, 65))) }
internal val Res.string.memorize_exercise_title_word_hiding: StringResource by lazy { StringResource("string:memorize_exercise_title_word_hiding", "memorize_exercise_title_word_hiding", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82986, 59))) }
/**
 * Starts at 83046 = 82986 + 59 + 1.
 */
internal val Res.string.memorize_exercise_unavailable: StringResource by lazy { StringResource("string:memorize_exercise_unavailable", "memorize_exercise_unavailable", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83046, 53))) }
internal val Res.string.memorize_list_memorized: StringResource by lazy { StringResource("string:memorize_list_memorized", "memorize_list_memorized", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83100, 43))) }
internal val Res.string.memorize_list_to_memorize: StringResource by lazy { StringResource("string:memorize_list_to_memorize", "memorize_list_to_memorize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83144, 49))) }
internal val Res.string.memorize_mark_memorized: StringResource by lazy { StringResource("string:memorize_mark_memorized", "memorize_mark_memorized", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83194, 51))) }
internal val Res.string.memorize_memorize_again: StringResource by lazy { StringResource("string:memorize_memorize_again", "memorize_memorize_again", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83246, 51))) }
/**
 * 32 bytes, starting at 83298 = 83246 + 51 + 1.
 */
internal val Res.string.memorize_move_cd: StringResource by lazy { StringResource("string:memorize_move_cd", "memorize_move_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83298, 32))) }
internal val Res.string.memorize_open_in_bible: StringResource by lazy { StringResource("string:memorize_open_in_bible", "memorize_open_in_bible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83331, 50))) }
internal val Res.string.memorize_settings_first_letter_group: StringResource by lazy { StringResource("string:memorize_settings_first_letter_group", "memorize_settings_first_letter_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83382, 60))) }
internal val Res.string.memorize_settings_hide_blur: StringResource by lazy { StringResource("string:memorize_settings_hide_blur", "memorize_settings_hide_blur", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83443, 47))) }
internal val Res.string.memorize_settings_hide_invisible: StringResource by lazy { StringResource("string:memorize_settings_hide_invisible", "memorize_settings_hide_invisible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83491, 60))) }
internal val Res.string.memorize_settings_hide_words_label: StringResource by lazy { StringResource("string:memorize_settings_hide_words_label", "memorize_settings_hide_words_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83552, 58))) }
internal val Res.string.memorize_settings_recitation_group: StringResource by lazy { StringResource("string:memorize_settings_recitation_group", "memorize_settings_recitation_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83611, 58))) }
/**
 * 83611 + 58 + 1 = 83670. Two equal lengths in a row do not break the gap rule.
 */
internal val Res.string.memorize_settings_remind_at: StringResource by lazy { StringResource("string:memorize_settings_remind_at", "memorize_settings_remind_at", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83670, 55))) }
internal val Res.string.memorize_settings_reminder_group: StringResource by lazy { StringResource("string:memorize_settings_reminder_group", "memorize_settings_reminder_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83726, 52))) }
internal val Res.string.memorize_settings_substitutions_empty: StringResource by lazy { StringResource("string:memorize_settings_substitutions_empty", "memorize_settings_substitutions_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83779, 65))) }
/**
 * Shares the length 65 with the line above. It starts at 83779 + 65 + 1 = 83845.
 */
internal val Res.string.memorize_settings_substitutions_title: StringResource by lazy { StringResource("string:memorize_settings_substitutions_title", "memorize_settings_substitutions_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83845, 65))) }
internal val Res.string.memorize_settings_title: StringResource by lazy { StringResource("string:memorize_settings_title", "memorize_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83911, 43))) }
internal val Res.string.memorize_settings_vibrate: StringResource by lazy { StringResource("string:memorize_settings_vibrate", "memorize_settings_vibrate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 83955, 45))) }
internal val Res.string.memorize_settings_word_hiding_group: StringResource by lazy { StringResource("string:memorize_settings_word_hiding_group", "memorize_settings_word_hiding_group", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84001, 59))) }
/**
 * 84001 + 59 + 1 = 84061, a 34-byte range that ends the memorize keys.
 */
internal val Res.string.memorize_title: StringResource by lazy { StringResource("string:memorize_title", "memorize_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84061, 34))) }
internal val Res.string.menu_copy_all_settings_pro: StringResource by lazy { StringResource("string:menu_copy_all_settings_pro", "menu_copy_all_settings_pro", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84096, 50))) }
internal val Res.string.menu_copy_window_settings_pro: StringResource by lazy { StringResource("string:menu_copy_window_settings_pro", "menu_copy_window_settings_pro", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84147, 57))) }
/**
 * 84147 + 57 + 1 = 84205.
 */
internal val Res.string.menu_reset_settings: StringResource by lazy { StringResource("string:menu_reset_settings", "menu_reset_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84205, 55))) }
internal val Res.string.menu_slider_settings_subtitle: StringResource by lazy { StringResource("string:menu_slider_settings_subtitle", "menu_slider_settings_subtitle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84261, 77))) }
internal val Res.string.menu_slider_settings_title: StringResource by lazy { StringResource("string:menu_slider_settings_title", "menu_slider_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84339, 62))) }
internal val Res.string.message_cancel_countdown_confirmation: StringResource by lazy { StringResource("string:message_cancel_countdown_confirmation", "message_cancel_countdown_confirmation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84402, 73))) }
/**
 * 84402 + 73 + 1 = 84476, with 93 bytes following.
 */
internal val Res.string.message_cannot_move_already_exist: StringResource by lazy { StringResource("string:message_cannot_move_already_exist", "message_cannot_move_already_exist", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84476, 93))) }
internal val Res.string.message_confirm_additional_module_deletion: StringResource by lazy { StringResource("string:message_confirm_additional_module_deletion", "message_confirm_additional_module_deletion", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84570, 90))) }
internal val Res.string.message_confirm_bundle_deleting: StringResource by lazy { StringResource("string:message_confirm_bundle_deleting", "message_confirm_bundle_deleting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84661, 71))) }
/**
 * The final range ends at 84733 + 71 = 84804, so the shared file must be at least that many bytes
 * long for this handle to resolve.
 */
internal val Res.string.message_confirm_bundle_updating: StringResource by lazy { StringResource("string:message_confirm_bundle_updating", "message_confirm_bundle_updating", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 84733, 71))) }

/**
 * Callers must opt in to InternalResourceApi as well, because this annotation passes the
 * requirement on. The function changes only the map it is given and returns nothing. It puts 100
 * entries, one per property above, in the same key order.
 */
@InternalResourceApi
internal fun _collectCommonMainString12Resources(map: MutableMap<String, StringResource>) {
  // Reading Res.string.label_duration_minutes runs its lazy initializer if nothing has read it
  // yet. After this call, the map and the property hold the same instance.
  map.put("label_duration_minutes", Res.string.label_duration_minutes)
  // The key literal is typed separately from the property. Nothing ties the two together, so
  // renaming one without the other would file the handle under a stale key.
  map.put("label_enter_one_or_several_strong_numbers", Res.string.label_enter_one_or_several_strong_numbers)
  // If the map already holds this key, put replaces the old value. The previous value that put
  // returns is dropped.
  map.put("label_language", Res.string.label_language)
  map.put("label_last_strong_numbers", Res.string.label_last_strong_numbers)
  map.put("label_list_of_subheadings_to_show", Res.string.label_list_of_subheadings_to_show)
  map.put("label_milliseconds", Res.string.label_milliseconds)
  // Like every put here, this is a plain insert with no check for duplicates.
  map.put("label_name_taken", Res.string.label_name_taken)
  map.put("label_never", Res.string.label_never)
  map.put("label_number_of_chapters", Res.string.label_number_of_chapters)
  // These two removed-due keys differ only in the middle, and both get separate entries.
  map.put("label_removed_due_to_copyright", Res.string.label_removed_due_to_copyright)
  map.put("label_removed_due_to_potential_copyright", Res.string.label_removed_due_to_potential_copyright)
  map.put("label_rub_horizontally", Res.string.label_rub_horizontally)
  // Each line reads exactly one property, so the order of the lines sets the order in which the
  // lazy handles are built.
  map.put("label_screen_off_minutes", Res.string.label_screen_off_minutes)
  map.put("label_scroll_by_screen_quarters_tap", Res.string.label_scroll_by_screen_quarters_tap)
  map.put("label_searching_dictionary_topics", Res.string.label_searching_dictionary_topics)
  map.put("label_searching_in_commentaries", Res.string.label_searching_in_commentaries)
  map.put("label_searching_in_dictionaries", Res.string.label_searching_in_dictionaries)
  map.put("label_settings_tts_ancillary_pitch", Res.string.label_settings_tts_ancillary_pitch)
  map.put("label_settings_tts_auto_off_chapters", Res.string.label_settings_tts_auto_off_chapters)
  // This is a separate entry from the key one line above, even though its key begins with that
  // key.
  map.put("label_settings_tts_auto_off_chapters_always", Res.string.label_settings_tts_auto_off_chapters_always)
  map.put("label_settings_tts_auto_off_in_minutes", Res.string.label_settings_tts_auto_off_in_minutes)
  map.put("label_settings_tts_auto_off_intro", Res.string.label_settings_tts_auto_off_intro)
  map.put("label_settings_tts_auto_off_minutes", Res.string.label_settings_tts_auto_off_minutes)
  map.put("label_settings_tts_bible_pitch", Res.string.label_settings_tts_bible_pitch)
  map.put("label_settings_tts_pause_between_units", Res.string.label_settings_tts_pause_between_units)
  // Key and property name match exactly, as with every other line in this function.
  map.put("label_settings_tts_pause_between_units_seconds", Res.string.label_settings_tts_pause_between_units_seconds)
  map.put("label_settings_tts_rate", Res.string.label_settings_tts_rate)
  map.put("label_shortcut_entry_explanation", Res.string.label_shortcut_entry_explanation)
  map.put("label_smooth_scroll_duration", Res.string.label_smooth_scroll_duration)
  map.put("label_smooth_scroll_duration_ms", Res.string.label_smooth_scroll_duration_ms)
  // Keys are case- and character-exact, so a lookup must use this same spelling to find the entry.
  map.put("legacy_cancel", Res.string.legacy_cancel)
  map.put("legacy_discard", Res.string.legacy_discard)
  map.put("lexicon_history_hide_button", Res.string.lexicon_history_hide_button)
  map.put("lexicon_history_show_button", Res.string.lexicon_history_show_button)
  // The details key and the title key on the next line are two independent entries.
  map.put("long_touch_starts_selection_details", Res.string.long_touch_starts_selection_details)
  map.put("long_touch_starts_selection_title", Res.string.long_touch_starts_selection_title)
  map.put("main_menu_reset_description", Res.string.main_menu_reset_description)
  map.put("markup_delete", Res.string.markup_delete)
  // From here on the memorize keys go in, in the same order as the properties.
  map.put("memorize_collection_create", Res.string.memorize_collection_create)
  map.put("memorize_collection_create_cd", Res.string.memorize_collection_create_cd)
  map.put("memorize_collection_create_title", Res.string.memorize_collection_create_title)
  map.put("memorize_collection_file_details", Res.string.memorize_collection_file_details)
  map.put("memorize_collection_name", Res.string.memorize_collection_name)
  map.put("memorize_collection_rename", Res.string.memorize_collection_rename)
  map.put("memorize_collection_rename_title", Res.string.memorize_collection_rename_title)
  map.put("memorize_collection_share", Res.string.memorize_collection_share)
  map.put("memorize_collection_share_body", Res.string.memorize_collection_share_body)
  map.put("memorize_collection_share_subject", Res.string.memorize_collection_share_subject)
  map.put("memorize_collections_empty", Res.string.memorize_collections_empty)
  map.put("memorize_collections_title", Res.string.memorize_collections_title)
  // Singular and plural entries both go in, one after the other.
  map.put("memorize_confirm_collection_deletion", Res.string.memorize_confirm_collection_deletion)
  map.put("memorize_confirm_collections_deletion", Res.string.memorize_confirm_collections_deletion)
  map.put("memorize_confirm_delete_passage", Res.string.memorize_confirm_delete_passage)
  // Like the line above, this adds the plural key next to the singular one.
  map.put("memorize_confirm_delete_passages", Res.string.memorize_confirm_delete_passages)
  map.put("memorize_confirm_move_passages", Res.string.memorize_confirm_move_passages)
  map.put("memorize_delete_cd", Res.string.memorize_delete_cd)
  map.put("memorize_exercise_hide_words", Res.string.memorize_exercise_hide_words)
  map.put("memorize_exercise_mic_cd", Res.string.memorize_exercise_mic_cd)
  map.put("memorize_exercise_permission_denied", Res.string.memorize_exercise_permission_denied)
  // This key and its handle go in like every other.
  map.put("memorize_exercise_recitation_typed_placeholder", Res.string.memorize_exercise_recitation_typed_placeholder)
  map.put("memorize_exercise_reset", Res.string.memorize_exercise_reset)
  map.put("memorize_exercise_speech_unavailable", Res.string.memorize_exercise_speech_unavailable)
  map.put("memorize_exercise_substitution_add", Res.string.memorize_exercise_substitution_add)
  map.put("memorize_exercise_substitution_candidate", Res.string.memorize_exercise_substitution_candidate)
  map.put("memorize_exercise_substitution_heard", Res.string.memorize_exercise_substitution_heard)
  map.put("memorize_exercise_substitution_recognized", Res.string.memorize_exercise_substitution_recognized)
  map.put("memorize_exercise_title_first_letter", Res.string.memorize_exercise_title_first_letter)
  map.put("memorize_exercise_title_recitation", Res.string.memorize_exercise_title_recitation)
  map.put("memorize_exercise_title_text_ordering", Res.string.memorize_exercise_title_text_ordering)
  map.put("memorize_exercise_title_word_hiding", Res.string.memorize_exercise_title_word_hiding)
  // Reading this property here forces its initializer if no earlier caller has read it.
  map.put("memorize_exercise_unavailable", Res.string.memorize_exercise_unavailable)
  map.put("memorize_list_memorized", Res.string.memorize_list_memorized)
  map.put("memorize_list_to_memorize", Res.string.memorize_list_to_memorize)
  map.put("memorize_mark_memorized", Res.string.memorize_mark_memorized)
  map.put("memorize_memorize_again", Res.string.memorize_memorize_again)
  map.put("memorize_move_cd", Res.string.memorize_move_cd)
  // The insertion order follows the property declarations. The order the map keeps depends on the
  // map implementation the caller passed in.
  map.put("memorize_open_in_bible", Res.string.memorize_open_in_bible)
  map.put("memorize_settings_first_letter_group", Res.string.memorize_settings_first_letter_group)
  map.put("memorize_settings_hide_blur", Res.string.memorize_settings_hide_blur)
  map.put("memorize_settings_hide_invisible", Res.string.memorize_settings_hide_invisible)
  map.put("memorize_settings_hide_words_label", Res.string.memorize_settings_hide_words_label)
  map.put("memorize_settings_recitation_group", Res.string.memorize_settings_recitation_group)
  map.put("memorize_settings_remind_at", Res.string.memorize_settings_remind_at)
  map.put("memorize_settings_reminder_group", Res.string.memorize_settings_reminder_group)
  // The empty key and the title key on the next line both go in, each holding its own handle.
  map.put("memorize_settings_substitutions_empty", Res.string.memorize_settings_substitutions_empty)
  map.put("memorize_settings_substitutions_title", Res.string.memorize_settings_substitutions_title)
  map.put("memorize_settings_title", Res.string.memorize_settings_title)
  map.put("memorize_settings_vibrate", Res.string.memorize_settings_vibrate)
  map.put("memorize_settings_word_hiding_group", Res.string.memorize_settings_word_hiding_group)
  map.put("memorize_title", Res.string.memorize_title)
  // These menu keys reuse the same lazily built instances that direct property reads elsewhere
  // would return.
  map.put("menu_copy_all_settings_pro", Res.string.menu_copy_all_settings_pro)
  map.put("menu_copy_window_settings_pro", Res.string.menu_copy_window_settings_pro)
  map.put("menu_reset_settings", Res.string.menu_reset_settings)
  map.put("menu_slider_settings_subtitle", Res.string.menu_slider_settings_subtitle)
  map.put("menu_slider_settings_title", Res.string.menu_slider_settings_title)
  // Message keys come last, matching the last properties in the file.
  map.put("message_cancel_countdown_confirmation", Res.string.message_cancel_countdown_confirmation)
  map.put("message_cannot_move_already_exist", Res.string.message_cannot_move_already_exist)
  map.put("message_confirm_additional_module_deletion", Res.string.message_confirm_additional_module_deletion)
  map.put("message_confirm_bundle_deleting", Res.string.message_confirm_bundle_deleting)
  // After this final put, the map holds every entry from this function along with whatever it held
  // before.
  map.put("message_confirm_bundle_updating", Res.string.message_confirm_bundle_updating)
}
