/*
 * Declares lazily built string resource handles for an alphabetical run of keys,
 * title_custom_book_set through user_defined_cross_references_set_abbreviation, and registers them
 * by key in a map the caller passes in. Each Res.string extension property builds a StringResource
 * whose id is "string:" plus the key. Each handle holds one unqualified ResourceItem naming the
 * shared strings.commonMain.cvr file under MD, plus an offset and a length.
 * _collectCommonMainString19Resources reads every property, so one call creates all 100 handles;
 * otherwise each is created on first access. The file-wide opt-in covers the InternalResourceApi
 * members these declarations use.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Folder prefix for every item path below. With "values/strings.commonMain.cvr" appended it gives
 * composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr. It is
 * private, so only this file reads it, and changing it moves all 100 paths at once. Each path must
 * still name the packaged file that the offsets here were computed against.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The first read runs the lambda and caches the result, and every later read returns that same
 * object. A delegated extension property keeps one lazy holder at file level, not one per
 * receiver. Kotlin's default lazy mode is synchronized, so two threads racing on the first read
 * still build only one instance. The id is "string:title_custom_book_set" and the key repeats the
 * property name. The single item starts at 125674 with length 49, covering 125674 through 125722.
 */
internal val Res.string.title_custom_book_set: StringResource by lazy { StringResource("string:title_custom_book_set", "title_custom_book_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125674, 49))) }
/**
 * Offsets chain with a one-position gap: 125674 + 49 = 125723, and this entry starts at 125724.
 * Every neighbouring pair in this file follows that rule; for example, 125724 + 54 = 125778 comes
 * before 125779 on the next line. Changing one length without shifting every later offset makes
 * spans overlap or leave holes. Sharing the prefix title_custom_book_set with the entry above
 * shares nothing: each has its own id, holder and span.
 */
internal val Res.string.title_custom_book_sets: StringResource by lazy { StringResource("string:title_custom_book_sets", "title_custom_book_sets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125724, 54))) }
/**
 * The property name, the key argument, the id after its "string:" prefix and the literal in the
 * matching map.put below all read title_dictionary_topic_lookup. A rename therefore has to touch
 * the property, both constructor strings and the registration line together.
 */
internal val Res.string.title_dictionary_topic_lookup: StringResource by lazy { StringResource("string:title_dictionary_topic_lookup", "title_dictionary_topic_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125779, 69))) }
internal val Res.string.title_favorite_bible_module: StringResource by lazy { StringResource("string:title_favorite_bible_module", "title_favorite_bible_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125849, 63))) }
internal val Res.string.title_favorite_commentaries: StringResource by lazy { StringResource("string:title_favorite_commentaries", "title_favorite_commentaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125913, 63))) }
internal val Res.string.title_favorite_dictionary_topics: StringResource by lazy { StringResource("string:title_favorite_dictionary_topics", "title_favorite_dictionary_topics", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 125977, 76))) }
internal val Res.string.title_frequent_action_shortcuts: StringResource by lazy { StringResource("string:title_frequent_action_shortcuts", "title_frequent_action_shortcuts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126054, 75))) }
internal val Res.string.title_individual_books_selection: StringResource by lazy { StringResource("string:title_individual_books_selection", "title_individual_books_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126130, 76))) }
internal val Res.string.title_maximize_window: StringResource by lazy { StringResource("string:title_maximize_window", "title_maximize_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126207, 49))) }
/**
 * The empty qualifier set gives this item no locale, theme or density condition. It is the only
 * item in its set, so any variant choice made when the text is looked up has just this one span,
 * 126257 through 126298, to return.
 */
internal val Res.string.title_message_info: StringResource by lazy { StringResource("string:title_message_info", "title_message_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126257, 42))) }
internal val Res.string.title_multi_strong_numbers_entry: StringResource by lazy { StringResource("string:title_multi_strong_numbers_entry", "title_multi_strong_numbers_entry", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126300, 80))) }
/**
 * Shortest span in this file: length 35 from 126381 ends at 126415. The gap falls at 126416 and
 * the next entry begins at 126417.
 */
internal val Res.string.title_notes_new: StringResource by lazy { StringResource("string:title_notes_new", "title_notes_new", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126381, 35))) }
internal val Res.string.title_open_notes: StringResource by lazy { StringResource("string:title_open_notes", "title_open_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126417, 40))) }
internal val Res.string.title_rename_custom_book_set: StringResource by lazy { StringResource("string:title_rename_custom_book_set", "title_rename_custom_book_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126458, 68))) }
internal val Res.string.title_search_in_commentaries: StringResource by lazy { StringResource("string:title_search_in_commentaries", "title_search_in_commentaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126527, 68))) }
internal val Res.string.title_search_in_dictionaries: StringResource by lazy { StringResource("string:title_search_in_dictionaries", "title_search_in_dictionaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126596, 68))) }
internal val Res.string.title_search_in_notes: StringResource by lazy { StringResource("string:title_search_in_notes", "title_search_in_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126665, 49))) }
internal val Res.string.title_share_bible_commentaries: StringResource by lazy { StringResource("string:title_share_bible_commentaries", "title_share_bible_commentaries", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126715, 70))) }
internal val Res.string.title_single_chapter_mode: StringResource by lazy { StringResource("string:title_single_chapter_mode", "title_single_chapter_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126786, 61))) }
/**
 * Longest key in the title_ group, but the key string plays no part in the span arithmetic. 126848
 * + 97 = 126945 is the gap, and the next entry starts at 126946.
 */
internal val Res.string.title_start_bible_tts_with_duration_limit: StringResource by lazy { StringResource("string:title_start_bible_tts_with_duration_limit", "title_start_bible_tts_with_duration_limit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126848, 97))) }
internal val Res.string.title_subheadings: StringResource by lazy { StringResource("string:title_subheadings", "title_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126946, 41))) }
internal val Res.string.title_subheadings_settings: StringResource by lazy { StringResource("string:title_subheadings_settings", "title_subheadings_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 126988, 62))) }
internal val Res.string.title_words_dictionaries_indexing: StringResource by lazy { StringResource("string:title_words_dictionaries_indexing", "title_words_dictionaries_indexing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127051, 69))) }
/**
 * Key order and offset order agree throughout this file. translation_unknown sorts between
 * title_words_dictionaries_indexing and troubleshoot_dialog_clear_logs_after_sending, and its
 * offset 127121 likewise sits between 127051 and 127177. Its span runs from 127121 through 127175.
 */
internal val Res.string.translation_unknown: StringResource by lazy { StringResource("string:translation_unknown", "translation_unknown", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127121, 55))) }
internal val Res.string.troubleshoot_dialog_clear_logs_after_sending: StringResource by lazy { StringResource("string:troubleshoot_dialog_clear_logs_after_sending", "troubleshoot_dialog_clear_logs_after_sending", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127177, 84))) }
internal val Res.string.troubleshoot_dialog_close: StringResource by lazy { StringResource("string:troubleshoot_dialog_close", "troubleshoot_dialog_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127262, 41))) }
internal val Res.string.troubleshoot_dialog_copy_logs: StringResource by lazy { StringResource("string:troubleshoot_dialog_copy_logs", "troubleshoot_dialog_copy_logs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127304, 49))) }
internal val Res.string.troubleshoot_dialog_email: StringResource by lazy { StringResource("string:troubleshoot_dialog_email", "troubleshoot_dialog_email", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127354, 41))) }
internal val Res.string.troubleshoot_dialog_issue_description: StringResource by lazy { StringResource("string:troubleshoot_dialog_issue_description", "troubleshoot_dialog_issue_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127396, 69))) }
/**
 * Length 113 is the largest among the troubleshoot_ entries. The span covers 127466 through
 * 127578, the gap sits at 127579, and the next entry starts at 127580.
 */
internal val Res.string.troubleshoot_dialog_log_saved_to_file: StringResource by lazy { StringResource("string:troubleshoot_dialog_log_saved_to_file", "troubleshoot_dialog_log_saved_to_file", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127466, 113))) }
internal val Res.string.troubleshoot_dialog_log_size: StringResource by lazy { StringResource("string:troubleshoot_dialog_log_size", "troubleshoot_dialog_log_size", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127580, 56))) }
internal val Res.string.troubleshoot_dialog_message: StringResource by lazy { StringResource("string:troubleshoot_dialog_message", "troubleshoot_dialog_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127637, 63))) }
internal val Res.string.troubleshoot_dialog_no_log: StringResource by lazy { StringResource("string:troubleshoot_dialog_no_log", "troubleshoot_dialog_no_log", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127701, 58))) }
internal val Res.string.troubleshoot_dialog_open_reason: StringResource by lazy { StringResource("string:troubleshoot_dialog_open_reason", "troubleshoot_dialog_open_reason", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127760, 55))) }
/**
 * Lengths in this file range from 35 to 142; here 40 gives 127816 through 127855. No span overlaps
 * another, because each end is followed by a one-position gap before the next, higher start.
 */
internal val Res.string.troubleshoot_dialog_send: StringResource by lazy { StringResource("string:troubleshoot_dialog_send", "troubleshoot_dialog_send", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127816, 40))) }
internal val Res.string.troubleshoot_dialog_send_failed: StringResource by lazy { StringResource("string:troubleshoot_dialog_send_failed", "troubleshoot_dialog_send_failed", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127857, 67))) }
internal val Res.string.troubleshoot_dialog_share_unavailable: StringResource by lazy { StringResource("string:troubleshoot_dialog_share_unavailable", "troubleshoot_dialog_share_unavailable", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127925, 69))) }
internal val Res.string.troubleshoot_dialog_title: StringResource by lazy { StringResource("string:troubleshoot_dialog_title", "troubleshoot_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 127995, 49))) }
internal val Res.string.troubleshoot_email_subject: StringResource by lazy { StringResource("string:troubleshoot_email_subject", "troubleshoot_email_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128045, 66))) }
/**
 * Among the smallest lengths here: 39 from 128112 covers 128112 through 128150. The gap is at
 * 128151 and the next entry starts at 128152.
 */
internal val Res.string.tts_engine_menu: StringResource by lazy { StringResource("string:tts_engine_menu", "tts_engine_menu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128112, 39))) }
internal val Res.string.tts_language_dialog_title: StringResource by lazy { StringResource("string:tts_language_dialog_title", "tts_language_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128152, 53))) }
internal val Res.string.tts_pronunciation_dialog_assign_place_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_assign_place_cd", "tts_pronunciation_dialog_assign_place_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128206, 64))) }
internal val Res.string.tts_pronunciation_dialog_clear_occurrence_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_clear_occurrence_cd", "tts_pronunciation_dialog_clear_occurrence_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128271, 76))) }
internal val Res.string.tts_pronunciation_dialog_clear_place_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_clear_place_cd", "tts_pronunciation_dialog_clear_place_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128348, 63))) }
/**
 * Equal lengths do not mean shared storage. This entry and the consonants and diacritics tab
 * entries at 129019 and 129116 all have length 96, yet each pair of offset and length names its
 * own disjoint span; this one runs 128412 through 128507.
 */
internal val Res.string.tts_pronunciation_dialog_default_to_current_position: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_default_to_current_position", "tts_pronunciation_dialog_default_to_current_position", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128412, 96))) }
internal val Res.string.tts_pronunciation_dialog_delete_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_delete_cd", "tts_pronunciation_dialog_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128509, 50))) }
internal val Res.string.tts_pronunciation_dialog_filter_from_beginning_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_filter_from_beginning_cd", "tts_pronunciation_dialog_filter_from_beginning_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128560, 85))) }
internal val Res.string.tts_pronunciation_dialog_filter_label: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_filter_label", "tts_pronunciation_dialog_filter_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128646, 53))) }
internal val Res.string.tts_pronunciation_dialog_ipa_experimental: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_experimental", "tts_pronunciation_dialog_ipa_experimental", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128700, 73))) }
/**
 * Resizing any entry shifts every later offset by the same amount. If this length of 90 grew by 5,
 * the next start would become 128870 instead of 128865. Each offset after it, up to the last at
 * 132487, would also have to rise by 5.
 */
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_backspace_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_backspace_cd", "tts_pronunciation_dialog_ipa_keyboard_backspace_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128774, 90))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_close_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_close_cd", "tts_pronunciation_dialog_ipa_keyboard_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128865, 78))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_open: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_open", "tts_pronunciation_dialog_ipa_keyboard_open", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 128944, 74))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_consonants: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_consonants", "tts_pronunciation_dialog_ipa_keyboard_tab_consonants", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129019, 96))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_diacritics: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_diacritics", "tts_pronunciation_dialog_ipa_keyboard_tab_diacritics", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129116, 96))) }
/**
 * The seven IPA keyboard tab keys have lengths from 82 to 96 and are built the same way as every
 * other entry. Nothing in this file groups them: each is reached only through its own property or
 * its own map key.
 */
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_full: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_full", "tts_pronunciation_dialog_ipa_keyboard_tab_full", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129213, 82))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_minimal: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_minimal", "tts_pronunciation_dialog_ipa_keyboard_tab_minimal", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129296, 89))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_other: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_other", "tts_pronunciation_dialog_ipa_keyboard_tab_other", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129386, 87))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_prosody: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_prosody", "tts_pronunciation_dialog_ipa_keyboard_tab_prosody", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129474, 89))) }
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_vowels: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_tab_vowels", "tts_pronunciation_dialog_ipa_keyboard_tab_vowels", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129564, 88))) }
/**
 * Once initialized, each lazy holder keeps its StringResource for as long as the holder itself is
 * reachable. At most 100 such objects are retained from this file.
 */
internal val Res.string.tts_pronunciation_dialog_ipa_keyboard_title: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_keyboard_title", "tts_pronunciation_dialog_ipa_keyboard_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129653, 67))) }
internal val Res.string.tts_pronunciation_dialog_ipa_note: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_ipa_note", "tts_pronunciation_dialog_ipa_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129721, 53))) }
internal val Res.string.tts_pronunciation_dialog_label_occurrence: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_label_occurrence", "tts_pronunciation_dialog_label_occurrence", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129775, 65))) }
internal val Res.string.tts_pronunciation_dialog_label_place: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_label_place", "tts_pronunciation_dialog_label_place", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129841, 52))) }
internal val Res.string.tts_pronunciation_dialog_label_pronun: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_label_pronun", "tts_pronunciation_dialog_label_pronun", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129894, 65))) }
internal val Res.string.tts_pronunciation_dialog_label_word: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_label_word", "tts_pronunciation_dialog_label_word", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 129960, 51))) }
/**
 * Creating this handle only records a path, an offset and a length. A wrong offset or length
 * therefore surfaces when the text is read, not when this property is first accessed.
 */
internal val Res.string.tts_pronunciation_dialog_list_empty: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_list_empty", "tts_pronunciation_dialog_list_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130012, 63))) }
internal val Res.string.tts_pronunciation_dialog_occurrence_decrement_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_occurrence_decrement_cd", "tts_pronunciation_dialog_occurrence_decrement_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130076, 84))) }
internal val Res.string.tts_pronunciation_dialog_occurrence_increment_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_occurrence_increment_cd", "tts_pronunciation_dialog_occurrence_increment_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130161, 84))) }
internal val Res.string.tts_pronunciation_dialog_pick_place_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_pick_place_cd", "tts_pronunciation_dialog_pick_place_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130246, 62))) }
internal val Res.string.tts_pronunciation_dialog_place_accent_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_place_accent_cd", "tts_pronunciation_dialog_place_accent_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130309, 64))) }
internal val Res.string.tts_pronunciation_dialog_play_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_play_cd", "tts_pronunciation_dialog_play_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130374, 48))) }
internal val Res.string.tts_pronunciation_dialog_save_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_save_cd", "tts_pronunciation_dialog_save_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130423, 48))) }
internal val Res.string.tts_pronunciation_dialog_set_menu: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_set_menu", "tts_pronunciation_dialog_set_menu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130472, 53))) }
internal val Res.string.tts_pronunciation_dialog_stop_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_stop_cd", "tts_pronunciation_dialog_stop_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130526, 48))) }
/**
 * Offset 130575 with length 88 gives a span of 130575 through 130662. The gap is at 130663, and
 * the next start, 130664, matches the line below.
 */
internal val Res.string.tts_pronunciation_dialog_title_with_language: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_title_with_language", "tts_pronunciation_dialog_title_with_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130575, 88))) }
internal val Res.string.tts_pronunciation_dialog_toggle_list_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_toggle_list_cd", "tts_pronunciation_dialog_toggle_list_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130664, 63))) }
internal val Res.string.tts_pronunciation_dialog_verse_text: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_verse_text", "tts_pronunciation_dialog_verse_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130728, 59))) }
internal val Res.string.tts_pronunciation_dialog_verse_text_cd: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_verse_text_cd", "tts_pronunciation_dialog_verse_text_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130788, 62))) }
internal val Res.string.tts_pronunciation_dialog_verse_text_empty: StringResource by lazy { StringResource("string:tts_pronunciation_dialog_verse_text_empty", "tts_pronunciation_dialog_verse_text_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130851, 69))) }
internal val Res.string.tts_voice_menu: StringResource by lazy { StringResource("string:tts_voice_menu", "tts_voice_menu", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130921, 38))) }
/**
 * Length 138 is the second longest in this file, after 142 at 131420. The arithmetic does not
 * change with size: 130960 + 138 = 131098 is the gap, and 131099 begins the next entry.
 */
internal val Res.string.use_cross_references_in_navigation_history_details: StringResource by lazy { StringResource("string:use_cross_references_in_navigation_history_details", "use_cross_references_in_navigation_history_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 130960, 138))) }
internal val Res.string.use_cross_references_in_navigation_history_title: StringResource by lazy { StringResource("string:use_cross_references_in_navigation_history_title", "use_cross_references_in_navigation_history_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131099, 112))) }
internal val Res.string.use_module_in_navigation_history_details: StringResource by lazy { StringResource("string:use_module_in_navigation_history_details", "use_module_in_navigation_history_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131212, 116))) }
internal val Res.string.use_module_in_navigation_history_title: StringResource by lazy { StringResource("string:use_module_in_navigation_history_title", "use_module_in_navigation_history_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131329, 90))) }
/**
 * Longest span here: 142 from 131420, ending at 131561. The next entry starts at 131563.
 */
internal val Res.string.use_strong_usage_in_navigation_history_details: StringResource by lazy { StringResource("string:use_strong_usage_in_navigation_history_details", "use_strong_usage_in_navigation_history_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131420, 142))) }
internal val Res.string.use_strong_usage_in_navigation_history_title: StringResource by lazy { StringResource("string:use_strong_usage_in_navigation_history_title", "use_strong_usage_in_navigation_history_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131563, 108))) }
internal val Res.string.user_defined_cross_references_add_cd: StringResource by lazy { StringResource("string:user_defined_cross_references_add_cd", "user_defined_cross_references_add_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131672, 48))) }
internal val Res.string.user_defined_cross_references_add_set: StringResource by lazy { StringResource("string:user_defined_cross_references_add_set", "user_defined_cross_references_add_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131721, 57))) }
internal val Res.string.user_defined_cross_references_add_set_title: StringResource by lazy { StringResource("string:user_defined_cross_references_add_set_title", "user_defined_cross_references_add_set_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131779, 63))) }
/**
 * Every id in this file uses the same "string:" prefix, so ids stay distinct exactly when keys do.
 * This one is "string:user_defined_cross_references_delete_cd".
 */
internal val Res.string.user_defined_cross_references_delete_cd: StringResource by lazy { StringResource("string:user_defined_cross_references_delete_cd", "user_defined_cross_references_delete_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131843, 55))) }
internal val Res.string.user_defined_cross_references_delete_set: StringResource by lazy { StringResource("string:user_defined_cross_references_delete_set", "user_defined_cross_references_delete_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131899, 64))) }
internal val Res.string.user_defined_cross_references_delete_set_message: StringResource by lazy { StringResource("string:user_defined_cross_references_delete_set_message", "user_defined_cross_references_delete_set_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 131964, 84))) }
internal val Res.string.user_defined_cross_references_drag_handle_cd: StringResource by lazy { StringResource("string:user_defined_cross_references_drag_handle_cd", "user_defined_cross_references_drag_handle_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132049, 68))) }
internal val Res.string.user_defined_cross_references_edit_set: StringResource by lazy { StringResource("string:user_defined_cross_references_edit_set", "user_defined_cross_references_edit_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132118, 58))) }
internal val Res.string.user_defined_cross_references_edit_set_title: StringResource by lazy { StringResource("string:user_defined_cross_references_edit_set_title", "user_defined_cross_references_edit_set_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132177, 64))) }
internal val Res.string.user_defined_cross_references_from: StringResource by lazy { StringResource("string:user_defined_cross_references_from", "user_defined_cross_references_from", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132242, 50))) }
/**
 * Entries are independent at runtime. Reading this property initializes only its own holder, not
 * those of the lines above or below, even though their spans sit side by side at 132242, 132293
 * and 132358.
 */
internal val Res.string.user_defined_cross_references_list_arrow: StringResource by lazy { StringResource("string:user_defined_cross_references_list_arrow", "user_defined_cross_references_list_arrow", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132293, 64))) }
internal val Res.string.user_defined_cross_references_open_for_verse_cd: StringResource by lazy { StringResource("string:user_defined_cross_references_open_for_verse_cd", "user_defined_cross_references_open_for_verse_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132358, 75))) }
internal val Res.string.user_defined_cross_references_range_dash: StringResource by lazy { StringResource("string:user_defined_cross_references_range_dash", "user_defined_cross_references_range_dash", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132434, 52))) }
/**
 * Last entry: 132487 + 78 = 132565, so its span ends at 132564. Together, this file's entries
 * cover 125674 through 132564, which is 6891 positions including the 99 gaps.
 */
internal val Res.string.user_defined_cross_references_set_abbreviation: StringResource by lazy { StringResource("string:user_defined_cross_references_set_abbreviation", "user_defined_cross_references_set_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132487, 78))) }

/**
 * The InternalResourceApi marker on the function itself, unlike the file-level OptIn, carries the
 * opt-in requirement to callers. Any code that calls it must opt in or carry the same marker. It
 * takes a map owned by the caller, adds this file's entries and returns nothing. It never clears
 * or reads the map, so entries under other keys survive.
 */
@InternalResourceApi
internal fun _collectCommonMainString19Resources(map: MutableMap<String, StringResource>) {
  // Each put reads its property, which forces the lazy initializer. After this function runs, all
  // 100 handles here exist, and the map holds the same objects the properties return, since put
  // stores references.
  map.put("title_custom_book_set", Res.string.title_custom_book_set)
  map.put("title_custom_book_sets", Res.string.title_custom_book_sets)
  map.put("title_dictionary_topic_lookup", Res.string.title_dictionary_topic_lookup)
  map.put("title_favorite_bible_module", Res.string.title_favorite_bible_module)
  map.put("title_favorite_commentaries", Res.string.title_favorite_commentaries)
  map.put("title_favorite_dictionary_topics", Res.string.title_favorite_dictionary_topics)
  map.put("title_frequent_action_shortcuts", Res.string.title_frequent_action_shortcuts)
  map.put("title_individual_books_selection", Res.string.title_individual_books_selection)
  map.put("title_maximize_window", Res.string.title_maximize_window)
  map.put("title_message_info", Res.string.title_message_info)
  map.put("title_multi_strong_numbers_entry", Res.string.title_multi_strong_numbers_entry)
  map.put("title_notes_new", Res.string.title_notes_new)
  map.put("title_open_notes", Res.string.title_open_notes)
  map.put("title_rename_custom_book_set", Res.string.title_rename_custom_book_set)
  map.put("title_search_in_commentaries", Res.string.title_search_in_commentaries)
  map.put("title_search_in_dictionaries", Res.string.title_search_in_dictionaries)
  map.put("title_search_in_notes", Res.string.title_search_in_notes)
  map.put("title_share_bible_commentaries", Res.string.title_share_bible_commentaries)
  map.put("title_single_chapter_mode", Res.string.title_single_chapter_mode)
  map.put("title_start_bible_tts_with_duration_limit", Res.string.title_start_bible_tts_with_duration_limit)
  map.put("title_subheadings", Res.string.title_subheadings)
  map.put("title_subheadings_settings", Res.string.title_subheadings_settings)
  map.put("title_words_dictionaries_indexing", Res.string.title_words_dictionaries_indexing)
  // put replaces any value already stored under the same key, and its return value is ignored
  // here. If another collector had registered translation_unknown earlier, this call would win
  // without notice. Within this file each key appears once.
  map.put("translation_unknown", Res.string.translation_unknown)
  map.put("troubleshoot_dialog_clear_logs_after_sending", Res.string.troubleshoot_dialog_clear_logs_after_sending)
  map.put("troubleshoot_dialog_close", Res.string.troubleshoot_dialog_close)
  map.put("troubleshoot_dialog_copy_logs", Res.string.troubleshoot_dialog_copy_logs)
  map.put("troubleshoot_dialog_email", Res.string.troubleshoot_dialog_email)
  map.put("troubleshoot_dialog_issue_description", Res.string.troubleshoot_dialog_issue_description)
  map.put("troubleshoot_dialog_log_saved_to_file", Res.string.troubleshoot_dialog_log_saved_to_file)
  map.put("troubleshoot_dialog_log_size", Res.string.troubleshoot_dialog_log_size)
  map.put("troubleshoot_dialog_message", Res.string.troubleshoot_dialog_message)
  map.put("troubleshoot_dialog_no_log", Res.string.troubleshoot_dialog_no_log)
  map.put("troubleshoot_dialog_open_reason", Res.string.troubleshoot_dialog_open_reason)
  map.put("troubleshoot_dialog_send", Res.string.troubleshoot_dialog_send)
  map.put("troubleshoot_dialog_send_failed", Res.string.troubleshoot_dialog_send_failed)
  map.put("troubleshoot_dialog_share_unavailable", Res.string.troubleshoot_dialog_share_unavailable)
  map.put("troubleshoot_dialog_title", Res.string.troubleshoot_dialog_title)
  map.put("troubleshoot_email_subject", Res.string.troubleshoot_email_subject)
  // The function takes no lock, so if the map is shared between threads the caller has to
  // serialize calls. Repeating the call on the same map is harmless, because each key is rewritten
  // with the identical object.
  map.put("tts_engine_menu", Res.string.tts_engine_menu)
  map.put("tts_language_dialog_title", Res.string.tts_language_dialog_title)
  map.put("tts_pronunciation_dialog_assign_place_cd", Res.string.tts_pronunciation_dialog_assign_place_cd)
  map.put("tts_pronunciation_dialog_clear_occurrence_cd", Res.string.tts_pronunciation_dialog_clear_occurrence_cd)
  map.put("tts_pronunciation_dialog_clear_place_cd", Res.string.tts_pronunciation_dialog_clear_place_cd)
  map.put("tts_pronunciation_dialog_default_to_current_position", Res.string.tts_pronunciation_dialog_default_to_current_position)
  map.put("tts_pronunciation_dialog_delete_cd", Res.string.tts_pronunciation_dialog_delete_cd)
  map.put("tts_pronunciation_dialog_filter_from_beginning_cd", Res.string.tts_pronunciation_dialog_filter_from_beginning_cd)
  map.put("tts_pronunciation_dialog_filter_label", Res.string.tts_pronunciation_dialog_filter_label)
  map.put("tts_pronunciation_dialog_ipa_experimental", Res.string.tts_pronunciation_dialog_ipa_experimental)
  map.put("tts_pronunciation_dialog_ipa_keyboard_backspace_cd", Res.string.tts_pronunciation_dialog_ipa_keyboard_backspace_cd)
  map.put("tts_pronunciation_dialog_ipa_keyboard_close_cd", Res.string.tts_pronunciation_dialog_ipa_keyboard_close_cd)
  map.put("tts_pronunciation_dialog_ipa_keyboard_open", Res.string.tts_pronunciation_dialog_ipa_keyboard_open)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_consonants", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_consonants)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_diacritics", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_diacritics)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_full", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_full)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_minimal", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_minimal)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_other", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_other)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_prosody", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_prosody)
  map.put("tts_pronunciation_dialog_ipa_keyboard_tab_vowels", Res.string.tts_pronunciation_dialog_ipa_keyboard_tab_vowels)
  map.put("tts_pronunciation_dialog_ipa_keyboard_title", Res.string.tts_pronunciation_dialog_ipa_keyboard_title)
  // The literal passed to put must match the key argument in the property's constructor; here both
  // are tts_pronunciation_dialog_ipa_note. A typo in only the literal would register the right
  // handle under a wrong name, and lookups by the correct name would miss it.
  map.put("tts_pronunciation_dialog_ipa_note", Res.string.tts_pronunciation_dialog_ipa_note)
  map.put("tts_pronunciation_dialog_label_occurrence", Res.string.tts_pronunciation_dialog_label_occurrence)
  map.put("tts_pronunciation_dialog_label_place", Res.string.tts_pronunciation_dialog_label_place)
  map.put("tts_pronunciation_dialog_label_pronun", Res.string.tts_pronunciation_dialog_label_pronun)
  map.put("tts_pronunciation_dialog_label_word", Res.string.tts_pronunciation_dialog_label_word)
  map.put("tts_pronunciation_dialog_list_empty", Res.string.tts_pronunciation_dialog_list_empty)
  map.put("tts_pronunciation_dialog_occurrence_decrement_cd", Res.string.tts_pronunciation_dialog_occurrence_decrement_cd)
  map.put("tts_pronunciation_dialog_occurrence_increment_cd", Res.string.tts_pronunciation_dialog_occurrence_increment_cd)
  map.put("tts_pronunciation_dialog_pick_place_cd", Res.string.tts_pronunciation_dialog_pick_place_cd)
  map.put("tts_pronunciation_dialog_place_accent_cd", Res.string.tts_pronunciation_dialog_place_accent_cd)
  map.put("tts_pronunciation_dialog_play_cd", Res.string.tts_pronunciation_dialog_play_cd)
  map.put("tts_pronunciation_dialog_save_cd", Res.string.tts_pronunciation_dialog_save_cd)
  map.put("tts_pronunciation_dialog_set_menu", Res.string.tts_pronunciation_dialog_set_menu)
  map.put("tts_pronunciation_dialog_stop_cd", Res.string.tts_pronunciation_dialog_stop_cd)
  map.put("tts_pronunciation_dialog_title_with_language", Res.string.tts_pronunciation_dialog_title_with_language)
  map.put("tts_pronunciation_dialog_toggle_list_cd", Res.string.tts_pronunciation_dialog_toggle_list_cd)
  map.put("tts_pronunciation_dialog_verse_text", Res.string.tts_pronunciation_dialog_verse_text)
  map.put("tts_pronunciation_dialog_verse_text_cd", Res.string.tts_pronunciation_dialog_verse_text_cd)
  map.put("tts_pronunciation_dialog_verse_text_empty", Res.string.tts_pronunciation_dialog_verse_text_empty)
  map.put("tts_voice_menu", Res.string.tts_voice_menu)
  // Puts follow the same alphabetical order as the property declarations. A map that keeps
  // insertion order, such as LinkedHashMap, lists these keys in that order; a HashMap gives no
  // order.
  map.put("use_cross_references_in_navigation_history_details", Res.string.use_cross_references_in_navigation_history_details)
  map.put("use_cross_references_in_navigation_history_title", Res.string.use_cross_references_in_navigation_history_title)
  map.put("use_module_in_navigation_history_details", Res.string.use_module_in_navigation_history_details)
  map.put("use_module_in_navigation_history_title", Res.string.use_module_in_navigation_history_title)
  map.put("use_strong_usage_in_navigation_history_details", Res.string.use_strong_usage_in_navigation_history_details)
  map.put("use_strong_usage_in_navigation_history_title", Res.string.use_strong_usage_in_navigation_history_title)
  map.put("user_defined_cross_references_add_cd", Res.string.user_defined_cross_references_add_cd)
  map.put("user_defined_cross_references_add_set", Res.string.user_defined_cross_references_add_set)
  map.put("user_defined_cross_references_add_set_title", Res.string.user_defined_cross_references_add_set_title)
  map.put("user_defined_cross_references_delete_cd", Res.string.user_defined_cross_references_delete_cd)
  map.put("user_defined_cross_references_delete_set", Res.string.user_defined_cross_references_delete_set)
  map.put("user_defined_cross_references_delete_set_message", Res.string.user_defined_cross_references_delete_set_message)
  map.put("user_defined_cross_references_drag_handle_cd", Res.string.user_defined_cross_references_drag_handle_cd)
  map.put("user_defined_cross_references_edit_set", Res.string.user_defined_cross_references_edit_set)
  map.put("user_defined_cross_references_edit_set_title", Res.string.user_defined_cross_references_edit_set_title)
  map.put("user_defined_cross_references_from", Res.string.user_defined_cross_references_from)
  map.put("user_defined_cross_references_list_arrow", Res.string.user_defined_cross_references_list_arrow)
  map.put("user_defined_cross_references_open_for_verse_cd", Res.string.user_defined_cross_references_open_for_verse_cd)
  map.put("user_defined_cross_references_range_dash", Res.string.user_defined_cross_references_range_dash)
  // Final registration. Afterwards the map holds all 100 keys from this file alongside any other
  // keys it held before the call.
  map.put("user_defined_cross_references_set_abbreviation", Res.string.user_defined_cross_references_set_abbreviation)
}
