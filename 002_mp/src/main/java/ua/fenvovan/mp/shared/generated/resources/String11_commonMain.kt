/*
 * Declares lazily built handles for a hundred strings and registers all of them by key in a map
 * that the caller supplies. Each handle points at one byte slice of a single shared compiled
 * strings file. Every handle pairs an id, a key and one ResourceItem, and that item carries no
 * qualifiers, the shared path, a start offset and a length. The slices are laid out in key order,
 * one byte apart. The collector at the end reads each property, which builds it on first use, so
 * afterwards every string is reachable by name as well as through its property. The file-wide
 * opt-in lets this code call constructors that are marked as internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * This prefix is private to this file and inlined as a compile-time constant into every path
 * below, so all hundred entries resolve against the same directory. If it stops naming the
 * directory that holds the strings file, every lookup in this file fails together rather than one
 * at a time.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The first argument is the key prefixed with "string:", the second is the bare key, and the set
 * holds this string's only file slice. Here that slice is 33 bytes starting at offset 72356, so
 * bytes 72356 through 72388, because the last byte is offset plus length minus one. The lazy
 * delegate builds the object on first read and returns the same instance afterwards, and Kotlin's
 * default lazy mode synchronizes that first build.
 */
internal val Res.string.import_kind_fonts: StringResource by lazy { StringResource("string:import_kind_fonts", "import_kind_fonts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72356, 33))) }
/**
 * This slice starts one byte past the previous one. 72356 + 33 = 72389 is left unclaimed, and this
 * slice begins at 72390 and runs 34 bytes to 72423. That one-byte step between neighbours holds
 * for every adjacent pair in this file.
 */
internal val Res.string.import_kind_markup: StringResource by lazy { StringResource("string:import_kind_markup", "import_kind_markup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72390, 34))) }
/**
 * With a single item and an empty qualifier set there is no variant to choose between. Every
 * lookup of this string therefore reads the same 40 bytes starting at 72425.
 */
internal val Res.string.import_kind_memorize: StringResource by lazy { StringResource("string:import_kind_memorize", "import_kind_memorize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72425, 40))) }
/**
 * Keys and offsets rise together down this list. A key inserted here in alphabetical order would
 * need an offset that does not overlap bytes 72466 through 72498, or reads would return part of a
 * neighbouring string.
 */
internal val Res.string.import_kind_notes: StringResource by lazy { StringResource("string:import_kind_notes", "import_kind_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72466, 33))) }
/**
 * 40 bytes from 72500 end at 72539, and the single free byte at 72540 sits before the next slice.
 */
internal val Res.string.import_kind_profiles: StringResource by lazy { StringResource("string:import_kind_profiles", "import_kind_profiles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72500, 40))) }
/**
 * The length is a byte count in the file, not a character count. It varies per entry in this file
 * from 26 to 140, and here 68 bytes from 72541 end at 72608.
 */
internal val Res.string.import_kind_reading_plan_modules: StringResource by lazy { StringResource("string:import_kind_reading_plan_modules", "import_kind_reading_plan_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72541, 68))) }
/**
 * 72610 + 69 reaches 72679, which is the unclaimed byte just before the following slice at 72680.
 */
internal val Res.string.import_kind_reading_plan_progress: StringResource by lazy { StringResource("string:import_kind_reading_plan_progress", "import_kind_reading_plan_progress", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72610, 69))) }
/**
 * The id, the key and the property name all spell the same identifier, and the collector below
 * stores the handle under that same text. Renaming one of them without the others leaves the map
 * key, the stored key and the property name disagreeing.
 */
internal val Res.string.import_kind_style_assets: StringResource by lazy { StringResource("string:import_kind_style_assets", "import_kind_style_assets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72680, 48))) }
internal val Res.string.import_kind_styles: StringResource by lazy { StringResource("string:import_kind_styles", "import_kind_styles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72729, 34))) }
/**
 * 67 bytes from 72764 end at 72830.
 */
internal val Res.string.import_kind_subheadings_modules: StringResource by lazy { StringResource("string:import_kind_subheadings_modules", "import_kind_subheadings_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72764, 67))) }
internal val Res.string.import_kind_tts_pronunciation: StringResource by lazy { StringResource("string:import_kind_tts_pronunciation", "import_kind_tts_pronunciation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72832, 61))) }
/**
 * The path is built by a string template from the shared prefix plus the same relative file name.
 * All hundred handles therefore read one file and differ only in offset and length.
 */
internal val Res.string.import_kind_unsupported: StringResource by lazy { StringResource("string:import_kind_unsupported", "import_kind_unsupported", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72894, 47))) }
internal val Res.string.import_kind_user_cross_references: StringResource by lazy { StringResource("string:import_kind_user_cross_references", "import_kind_user_cross_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 72942, 69))) }
/**
 * 53 bytes from 73012 end at 73064.
 */
internal val Res.string.import_kind_versification: StringResource by lazy { StringResource("string:import_kind_versification", "import_kind_versification", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73012, 53))) }
/**
 * 73066 + 69 − 1 gives 73134 as the last byte of this slice.
 */
internal val Res.string.import_no_supported_files: StringResource by lazy { StringResource("string:import_no_supported_files", "import_no_supported_files", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73066, 69))) }
/**
 * At 73 bytes this is among the longer slices so far; it starts at 73136 and ends at 73208.
 */
internal val Res.string.import_picker_unavailable: StringResource by lazy { StringResource("string:import_picker_unavailable", "import_picker_unavailable", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73136, 73))) }
/**
 * 48 bytes from 73210 end at 73257.
 */
internal val Res.string.import_progress_applying: StringResource by lazy { StringResource("string:import_progress_applying", "import_progress_applying", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73210, 48))) }
/**
 * 73259 + 73 = 73332 is the unclaimed byte, and the next slice starts at 73333.
 */
internal val Res.string.import_progress_examining_zip: StringResource by lazy { StringResource("string:import_progress_examining_zip", "import_progress_examining_zip", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73259, 73))) }
internal val Res.string.import_progress_importing: StringResource by lazy { StringResource("string:import_progress_importing", "import_progress_importing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73333, 53))) }
internal val Res.string.import_progress_reading_input: StringResource by lazy { StringResource("string:import_progress_reading_input", "import_progress_reading_input", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73387, 65))) }
/**
 * This key and the next one share a prefix, but they are separate entries with separate slices: 42
 * bytes at 73453 and 46 bytes at 73496. Neither reads the other's bytes.
 */
internal val Res.string.import_restart: StringResource by lazy { StringResource("string:import_restart", "import_restart", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73453, 42))) }
internal val Res.string.import_restart_app: StringResource by lazy { StringResource("string:import_restart_app", "import_restart_app", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73496, 46))) }
/**
 * 87 bytes from 73543 end at 73629.
 */
internal val Res.string.import_restart_reason_fonts: StringResource by lazy { StringResource("string:import_restart_reason_fonts", "import_restart_reason_fonts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73543, 87))) }
/**
 * 93 bytes from 73631 end at 73723.
 */
internal val Res.string.import_restart_reason_modules: StringResource by lazy { StringResource("string:import_restart_reason_modules", "import_restart_reason_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73631, 93))) }
/**
 * 106 bytes from 73725 end at 73830, which makes this the first slice over 100 bytes in this file.
 */
internal val Res.string.import_restart_reason_settings: StringResource by lazy { StringResource("string:import_restart_reason_settings", "import_restart_reason_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73725, 106))) }
internal val Res.string.import_select_folder: StringResource by lazy { StringResource("string:import_select_folder", "import_select_folder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73832, 48))) }
/**
 * 29 bytes from 73881 end at 73909, one of the shortest slices here.
 */
internal val Res.string.import_status_add: StringResource by lazy { StringResource("string:import_status_add", "import_status_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73881, 29))) }
internal val Res.string.import_status_update: StringResource by lazy { StringResource("string:import_status_update", "import_status_update", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73911, 36))) }
/**
 * Declaring the property creates only its lazy holder. The StringResource, its item set and the
 * path string are built inside the lambda at first access, whether that access is direct or comes
 * through the collector.
 */
internal val Res.string.interface_combo_module_label: StringResource by lazy { StringResource("string:interface_combo_module_label", "interface_combo_module_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73948, 44))) }
internal val Res.string.interface_combo_proceeds_to_label: StringResource by lazy { StringResource("string:interface_combo_proceeds_to_label", "interface_combo_proceeds_to_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 73993, 57))) }
internal val Res.string.interface_combo_quotes_label: StringResource by lazy { StringResource("string:interface_combo_quotes_label", "interface_combo_quotes_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74051, 44))) }
/**
 * 50 bytes from 74096 end at 74145.
 */
internal val Res.string.interface_combo_searches_label: StringResource by lazy { StringResource("string:interface_combo_searches_label", "interface_combo_searches_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74096, 50))) }
/**
 * 37 bytes from 74147 end at 74183.
 */
internal val Res.string.interface_combo_set_label: StringResource by lazy { StringResource("string:interface_combo_set_label", "interface_combo_set_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74147, 37))) }
internal val Res.string.interface_combo_style_label: StringResource by lazy { StringResource("string:interface_combo_style_label", "interface_combo_style_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74185, 43))) }
internal val Res.string.interlinear_row_explanation: StringResource by lazy { StringResource("string:interlinear_row_explanation", "interlinear_row_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74229, 51))) }
/**
 * 38 bytes from 74281 end at 74318.
 */
internal val Res.string.interlinear_row_lexeme: StringResource by lazy { StringResource("string:interlinear_row_lexeme", "interlinear_row_lexeme", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74281, 38))) }
internal val Res.string.interlinear_row_morphology: StringResource by lazy { StringResource("string:interlinear_row_morphology", "interlinear_row_morphology", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74320, 50))) }
internal val Res.string.interlinear_row_pronunciation: StringResource by lazy { StringResource("string:interlinear_row_pronunciation", "interlinear_row_pronunciation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74371, 57))) }
/**
 * 64 bytes from 74429 end at 74492.
 */
internal val Res.string.interlinear_row_short_definition: StringResource by lazy { StringResource("string:interlinear_row_short_definition", "interlinear_row_short_definition", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74429, 64))) }
internal val Res.string.interlinear_row_strong_number: StringResource by lazy { StringResource("string:interlinear_row_strong_number", "interlinear_row_strong_number", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74494, 57))) }
internal val Res.string.interlinear_row_transliteration: StringResource by lazy { StringResource("string:interlinear_row_transliteration", "interlinear_row_transliteration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74552, 59))) }
/**
 * 54 bytes from 74612 end at 74665.
 */
internal val Res.string.interlinear_rows_title: StringResource by lazy { StringResource("string:interlinear_rows_title", "interlinear_rows_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74612, 54))) }
/**
 * 95 bytes from 74667 end at 74761.
 */
internal val Res.string.item_all_commentaries_for_current_verse: StringResource by lazy { StringResource("string:item_all_commentaries_for_current_verse", "item_all_commentaries_for_current_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74667, 95))) }
internal val Res.string.item_clear_all_links: StringResource by lazy { StringResource("string:item_clear_all_links", "item_clear_all_links", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74763, 48))) }
internal val Res.string.item_clear_lexicon_history: StringResource by lazy { StringResource("string:item_clear_lexicon_history", "item_clear_lexicon_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74812, 62))) }
/**
 * 26 bytes from 74875 end at 74900, the shortest slice in this file.
 */
internal val Res.string.item_close: StringResource by lazy { StringResource("string:item_close", "item_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74875, 26))) }
internal val Res.string.item_commentaries_for_current_chapter: StringResource by lazy { StringResource("string:item_commentaries_for_current_chapter", "item_commentaries_for_current_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74902, 89))) }
internal val Res.string.item_commentaries_for_current_fragment: StringResource by lazy { StringResource("string:item_commentaries_for_current_fragment", "item_commentaries_for_current_fragment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 74992, 90))) }
/**
 * 83 bytes from 75083 end at 75165.
 */
internal val Res.string.item_commentaries_for_current_verse: StringResource by lazy { StringResource("string:item_commentaries_for_current_verse", "item_commentaries_for_current_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75083, 83))) }
internal val Res.string.item_download_more_abbreviation_replacement: StringResource by lazy { StringResource("string:item_download_more_abbreviation_replacement", "item_download_more_abbreviation_replacement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75167, 55))) }
internal val Res.string.item_download_more_description_replacement: StringResource by lazy { StringResource("string:item_download_more_description_replacement", "item_download_more_description_replacement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75223, 78))) }
internal val Res.string.item_favorite_commentary: StringResource by lazy { StringResource("string:item_favorite_commentary", "item_favorite_commentary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75302, 60))) }
/**
 * 74 bytes from 75363 end at 75436.
 */
internal val Res.string.item_favorite_dictionary_topic: StringResource by lazy { StringResource("string:item_favorite_dictionary_topic", "item_favorite_dictionary_topic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75363, 74))) }
internal val Res.string.item_history: StringResource by lazy { StringResource("string:item_history", "item_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75438, 32))) }
/**
 * 80 bytes from 75471 end at 75550.
 */
internal val Res.string.item_interlinear_strongs_numbers: StringResource by lazy { StringResource("string:item_interlinear_strongs_numbers", "item_interlinear_strongs_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75471, 80))) }
internal val Res.string.item_lexical_strongs_as_links: StringResource by lazy { StringResource("string:item_lexical_strongs_as_links", "item_lexical_strongs_as_links", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75552, 73))) }
internal val Res.string.item_navigation_history: StringResource by lazy { StringResource("string:item_navigation_history", "item_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75626, 55))) }
internal val Res.string.item_no_action: StringResource by lazy { StringResource("string:item_no_action", "item_no_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75682, 34))) }
/**
 * 41 bytes from 75717 end at 75757.
 */
internal val Res.string.item_notes_delete: StringResource by lazy { StringResource("string:item_notes_delete", "item_notes_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75717, 41))) }
/**
 * This entry and the next both span 39 bytes, 75759 to 75797 and 75799 to 75837. Equal lengths
 * share nothing, because each handle reads only its own offset.
 */
internal val Res.string.item_notes_move: StringResource by lazy { StringResource("string:item_notes_move", "item_notes_move", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75759, 39))) }
internal val Res.string.item_notes_open: StringResource by lazy { StringResource("string:item_notes_open", "item_notes_open", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75799, 39))) }
internal val Res.string.item_notes_rename: StringResource by lazy { StringResource("string:item_notes_rename", "item_notes_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75839, 41))) }
internal val Res.string.item_screen_back: StringResource by lazy { StringResource("string:item_screen_back", "item_screen_back", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75881, 40))) }
internal val Res.string.item_screen_forward: StringResource by lazy { StringResource("string:item_screen_forward", "item_screen_forward", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75922, 47))) }
/**
 * 68 bytes from 75970 end at 76037.
 */
internal val Res.string.item_share_selected_fragment: StringResource by lazy { StringResource("string:item_share_selected_fragment", "item_share_selected_fragment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 75970, 68))) }
internal val Res.string.item_show_all_downloaded_abbreviation_replacement: StringResource by lazy { StringResource("string:item_show_all_downloaded_abbreviation_replacement", "item_show_all_downloaded_abbreviation_replacement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76039, 61))) }
internal val Res.string.item_show_all_downloaded_description_replacement: StringResource by lazy { StringResource("string:item_show_all_downloaded_description_replacement", "item_show_all_downloaded_description_replacement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76101, 92))) }
/**
 * 123 bytes from 76194 end at 76316.
 */
internal val Res.string.item_show_single_nearest_to_strong_number_word_only: StringResource by lazy { StringResource("string:item_show_single_nearest_to_strong_number_word_only", "item_show_single_nearest_to_strong_number_word_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76194, 123))) }
internal val Res.string.item_sort_strong_number_usage_summary_alphabetically: StringResource by lazy { StringResource("string:item_sort_strong_number_usage_summary_alphabetically", "item_sort_strong_number_usage_summary_alphabetically", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76318, 88))) }
internal val Res.string.item_sort_strong_number_usage_summary_by_morphology: StringResource by lazy { StringResource("string:item_sort_strong_number_usage_summary_by_morphology", "item_sort_strong_number_usage_summary_by_morphology", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76407, 83))) }
/**
 * 79 bytes from 76491 end at 76569.
 */
internal val Res.string.item_sort_strong_number_usage_summary_in_column: StringResource by lazy { StringResource("string:item_sort_strong_number_usage_summary_in_column", "item_sort_strong_number_usage_summary_in_column", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76491, 79))) }
internal val Res.string.item_strong_number_usage: StringResource by lazy { StringResource("string:item_strong_number_usage", "item_strong_number_usage", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76571, 60))) }
/**
 * 140 bytes from 76632 end at 76771, the longest slice in this file, and the next slice begins at
 * 76773.
 */
internal val Res.string.item_strong_number_usage_copy_verses_with_strong_numbers: StringResource by lazy { StringResource("string:item_strong_number_usage_copy_verses_with_strong_numbers", "item_strong_number_usage_copy_verses_with_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76632, 140))) }
internal val Res.string.item_strong_number_usage_show_explanations: StringResource by lazy { StringResource("string:item_strong_number_usage_show_explanations", "item_strong_number_usage_show_explanations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76773, 74))) }
/**
 * 108 bytes from 76848 end at 76955.
 */
internal val Res.string.item_summary_of_title_lexicon_strong_numbers: StringResource by lazy { StringResource("string:item_summary_of_title_lexicon_strong_numbers", "item_summary_of_title_lexicon_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76848, 108))) }
/**
 * 102 bytes from 76957 end at 77058.
 */
internal val Res.string.item_use_morphology_in_strong_number_usage: StringResource by lazy { StringResource("string:item_use_morphology_in_strong_number_usage", "item_use_morphology_in_strong_number_usage", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 76957, 102))) }
internal val Res.string.label_1_finger_swipe_left_action: StringResource by lazy { StringResource("string:label_1_finger_swipe_left_action", "label_1_finger_swipe_left_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77060, 76))) }
internal val Res.string.label_1_finger_swipe_right_action: StringResource by lazy { StringResource("string:label_1_finger_swipe_right_action", "label_1_finger_swipe_right_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77137, 77))) }
internal val Res.string.label_2_finger_swipe_left_action: StringResource by lazy { StringResource("string:label_2_finger_swipe_left_action", "label_2_finger_swipe_left_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77215, 76))) }
internal val Res.string.label_2_finger_swipe_right_action: StringResource by lazy { StringResource("string:label_2_finger_swipe_right_action", "label_2_finger_swipe_right_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77292, 77))) }
/**
 * 42 bytes from 77370 end at 77411.
 */
internal val Res.string.label_abbreviation: StringResource by lazy { StringResource("string:label_abbreviation", "label_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77370, 42))) }
internal val Res.string.label_activate_as_hyperlink: StringResource by lazy { StringResource("string:label_activate_as_hyperlink", "label_activate_as_hyperlink", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77413, 63))) }
/**
 * 98 bytes from 77477 end at 77574.
 */
internal val Res.string.label_activate_as_hyperlink_with_extra_tap: StringResource by lazy { StringResource("string:label_activate_as_hyperlink_with_extra_tap", "label_activate_as_hyperlink_with_extra_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77477, 98))) }
internal val Res.string.label_activate_hyperlink_or_word_by: StringResource by lazy { StringResource("string:label_activate_hyperlink_or_word_by", "label_activate_hyperlink_or_word_by", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77576, 83))) }
internal val Res.string.label_automatic_screen_off: StringResource by lazy { StringResource("string:label_automatic_screen_off", "label_automatic_screen_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77660, 62))) }
/**
 * 70 bytes from 77723 end at 77792.
 */
internal val Res.string.label_bible_position_selection: StringResource by lazy { StringResource("string:label_bible_position_selection", "label_bible_position_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77723, 70))) }
internal val Res.string.label_bible_tts_limitation: StringResource by lazy { StringResource("string:label_bible_tts_limitation", "label_bible_tts_limitation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77794, 62))) }
/**
 * 84 bytes from 77857 end at 77940.
 */
internal val Res.string.label_by_time_then_until_chapter_end: StringResource by lazy { StringResource("string:label_by_time_then_until_chapter_end", "label_by_time_then_until_chapter_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77857, 84))) }
internal val Res.string.label_circular_gesture: StringResource by lazy { StringResource("string:label_circular_gesture", "label_circular_gesture", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77942, 54))) }
internal val Res.string.label_countdown_duration: StringResource by lazy { StringResource("string:label_countdown_duration", "label_countdown_duration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 77997, 52))) }
/**
 * 70 bytes from 78050 end at 78119.
 */
internal val Res.string.label_countdown_duration_entry: StringResource by lazy { StringResource("string:label_countdown_duration_entry", "label_countdown_duration_entry", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78050, 70))) }
internal val Res.string.label_countdown_end_entry: StringResource by lazy { StringResource("string:label_countdown_end_entry", "label_countdown_end_entry", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78121, 61))) }
/**
 * 49 bytes from 78183 end at 78231.
 */
internal val Res.string.label_countdown_hours: StringResource by lazy { StringResource("string:label_countdown_hours", "label_countdown_hours", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78183, 49))) }
internal val Res.string.label_countdown_minutes: StringResource by lazy { StringResource("string:label_countdown_minutes", "label_countdown_minutes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78233, 55))) }
internal val Res.string.label_countdown_until: StringResource by lazy { StringResource("string:label_countdown_until", "label_countdown_until", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78289, 45))) }
internal val Res.string.label_default_tts_engine: StringResource by lazy { StringResource("string:label_default_tts_engine", "label_default_tts_engine", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78335, 56))) }
/**
 * 55 bytes from 78392 end at 78446.
 */
internal val Res.string.label_default_tts_voice: StringResource by lazy { StringResource("string:label_default_tts_voice", "label_default_tts_voice", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78392, 55))) }
internal val Res.string.label_description: StringResource by lazy { StringResource("string:label_description", "label_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78448, 41))) }
internal val Res.string.label_duration_hours: StringResource by lazy { StringResource("string:label_duration_hours", "label_duration_hours", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78490, 36))) }
/**
 * This is the last and highest slice: 60 bytes from 78527, ending at byte 78586. The entries in
 * this file therefore occupy offsets 72356 through 78586.
 */
internal val Res.string.label_duration_hours_and_minutes: StringResource by lazy { StringResource("string:label_duration_hours_and_minutes", "label_duration_hours_and_minutes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 78527, 60))) }

/**
 * Marks the collector itself as internal resource API. Code that calls it has to opt in to that
 * marker, as this file does at the top.
 */
@InternalResourceApi
internal fun _collectCommonMainString11Resources(map: MutableMap<String, StringResource>) {
  // Reading the property forces its lazy build, so once this function returns every handle in the
  // file exists. put replaces any value already stored under the same key. If another collector
  // adds the same key, whichever one runs last wins.
  map.put("import_kind_fonts", Res.string.import_kind_fonts)
  // The map key is typed out separately from the key stored inside the resource. Keeping the two
  // equal, as they are here, means a by-name lookup returns a resource whose key is the name used
  // to find it.
  map.put("import_kind_markup", Res.string.import_kind_markup)
  map.put("import_kind_memorize", Res.string.import_kind_memorize)
  map.put("import_kind_notes", Res.string.import_kind_notes)
  map.put("import_kind_profiles", Res.string.import_kind_profiles)
  map.put("import_kind_reading_plan_modules", Res.string.import_kind_reading_plan_modules)
  map.put("import_kind_reading_plan_progress", Res.string.import_kind_reading_plan_progress)
  map.put("import_kind_style_assets", Res.string.import_kind_style_assets)
  map.put("import_kind_styles", Res.string.import_kind_styles)
  map.put("import_kind_subheadings_modules", Res.string.import_kind_subheadings_modules)
  map.put("import_kind_tts_pronunciation", Res.string.import_kind_tts_pronunciation)
  map.put("import_kind_unsupported", Res.string.import_kind_unsupported)
  map.put("import_kind_user_cross_references", Res.string.import_kind_user_cross_references)
  map.put("import_kind_versification", Res.string.import_kind_versification)
  map.put("import_no_supported_files", Res.string.import_no_supported_files)
  map.put("import_picker_unavailable", Res.string.import_picker_unavailable)
  map.put("import_progress_applying", Res.string.import_progress_applying)
  map.put("import_progress_examining_zip", Res.string.import_progress_examining_zip)
  map.put("import_progress_importing", Res.string.import_progress_importing)
  map.put("import_progress_reading_input", Res.string.import_progress_reading_input)
  // Each put is independent of the others. Their order matters only if the supplied map keeps
  // insertion order, in which case these keys appear in this sequence.
  map.put("import_restart", Res.string.import_restart)
  map.put("import_restart_app", Res.string.import_restart_app)
  map.put("import_restart_reason_fonts", Res.string.import_restart_reason_fonts)
  map.put("import_restart_reason_modules", Res.string.import_restart_reason_modules)
  map.put("import_restart_reason_settings", Res.string.import_restart_reason_settings)
  map.put("import_select_folder", Res.string.import_select_folder)
  map.put("import_status_add", Res.string.import_status_add)
  map.put("import_status_update", Res.string.import_status_update)
  map.put("interface_combo_module_label", Res.string.interface_combo_module_label)
  map.put("interface_combo_proceeds_to_label", Res.string.interface_combo_proceeds_to_label)
  map.put("interface_combo_quotes_label", Res.string.interface_combo_quotes_label)
  map.put("interface_combo_searches_label", Res.string.interface_combo_searches_label)
  map.put("interface_combo_set_label", Res.string.interface_combo_set_label)
  map.put("interface_combo_style_label", Res.string.interface_combo_style_label)
  map.put("interlinear_row_explanation", Res.string.interlinear_row_explanation)
  // Entries already in the map under other keys are left alone, because the collector only adds or
  // replaces and never removes.
  map.put("interlinear_row_lexeme", Res.string.interlinear_row_lexeme)
  map.put("interlinear_row_morphology", Res.string.interlinear_row_morphology)
  map.put("interlinear_row_pronunciation", Res.string.interlinear_row_pronunciation)
  map.put("interlinear_row_short_definition", Res.string.interlinear_row_short_definition)
  map.put("interlinear_row_strong_number", Res.string.interlinear_row_strong_number)
  map.put("interlinear_row_transliteration", Res.string.interlinear_row_transliteration)
  map.put("interlinear_rows_title", Res.string.interlinear_rows_title)
  map.put("item_all_commentaries_for_current_verse", Res.string.item_all_commentaries_for_current_verse)
  map.put("item_clear_all_links", Res.string.item_clear_all_links)
  map.put("item_clear_lexicon_history", Res.string.item_clear_lexicon_history)
  map.put("item_close", Res.string.item_close)
  map.put("item_commentaries_for_current_chapter", Res.string.item_commentaries_for_current_chapter)
  map.put("item_commentaries_for_current_fragment", Res.string.item_commentaries_for_current_fragment)
  map.put("item_commentaries_for_current_verse", Res.string.item_commentaries_for_current_verse)
  map.put("item_download_more_abbreviation_replacement", Res.string.item_download_more_abbreviation_replacement)
  map.put("item_download_more_description_replacement", Res.string.item_download_more_description_replacement)
  map.put("item_favorite_commentary", Res.string.item_favorite_commentary)
  map.put("item_favorite_dictionary_topic", Res.string.item_favorite_dictionary_topic)
  map.put("item_history", Res.string.item_history)
  map.put("item_interlinear_strongs_numbers", Res.string.item_interlinear_strongs_numbers)
  // Calling the collector twice stores the same instances again, since each lazy property returns
  // the object it built the first time. The map contents stay the same.
  map.put("item_lexical_strongs_as_links", Res.string.item_lexical_strongs_as_links)
  map.put("item_navigation_history", Res.string.item_navigation_history)
  map.put("item_no_action", Res.string.item_no_action)
  map.put("item_notes_delete", Res.string.item_notes_delete)
  map.put("item_notes_move", Res.string.item_notes_move)
  map.put("item_notes_open", Res.string.item_notes_open)
  map.put("item_notes_rename", Res.string.item_notes_rename)
  map.put("item_screen_back", Res.string.item_screen_back)
  map.put("item_screen_forward", Res.string.item_screen_forward)
  map.put("item_share_selected_fragment", Res.string.item_share_selected_fragment)
  map.put("item_show_all_downloaded_abbreviation_replacement", Res.string.item_show_all_downloaded_abbreviation_replacement)
  map.put("item_show_all_downloaded_description_replacement", Res.string.item_show_all_downloaded_description_replacement)
  map.put("item_show_single_nearest_to_strong_number_word_only", Res.string.item_show_single_nearest_to_strong_number_word_only)
  map.put("item_sort_strong_number_usage_summary_alphabetically", Res.string.item_sort_strong_number_usage_summary_alphabetically)
  map.put("item_sort_strong_number_usage_summary_by_morphology", Res.string.item_sort_strong_number_usage_summary_by_morphology)
  map.put("item_sort_strong_number_usage_summary_in_column", Res.string.item_sort_strong_number_usage_summary_in_column)
  map.put("item_strong_number_usage", Res.string.item_strong_number_usage)
  map.put("item_strong_number_usage_copy_verses_with_strong_numbers", Res.string.item_strong_number_usage_copy_verses_with_strong_numbers)
  map.put("item_strong_number_usage_show_explanations", Res.string.item_strong_number_usage_show_explanations)
  map.put("item_summary_of_title_lexicon_strong_numbers", Res.string.item_summary_of_title_lexicon_strong_numbers)
  // Any new property above needs a matching put here. A property left out still works when read
  // directly, but it cannot be found by name in the map.
  map.put("item_use_morphology_in_strong_number_usage", Res.string.item_use_morphology_in_strong_number_usage)
  map.put("label_1_finger_swipe_left_action", Res.string.label_1_finger_swipe_left_action)
  map.put("label_1_finger_swipe_right_action", Res.string.label_1_finger_swipe_right_action)
  map.put("label_2_finger_swipe_left_action", Res.string.label_2_finger_swipe_left_action)
  map.put("label_2_finger_swipe_right_action", Res.string.label_2_finger_swipe_right_action)
  map.put("label_abbreviation", Res.string.label_abbreviation)
  map.put("label_activate_as_hyperlink", Res.string.label_activate_as_hyperlink)
  map.put("label_activate_as_hyperlink_with_extra_tap", Res.string.label_activate_as_hyperlink_with_extra_tap)
  map.put("label_activate_hyperlink_or_word_by", Res.string.label_activate_hyperlink_or_word_by)
  map.put("label_automatic_screen_off", Res.string.label_automatic_screen_off)
  map.put("label_bible_position_selection", Res.string.label_bible_position_selection)
  map.put("label_bible_tts_limitation", Res.string.label_bible_tts_limitation)
  map.put("label_by_time_then_until_chapter_end", Res.string.label_by_time_then_until_chapter_end)
  map.put("label_circular_gesture", Res.string.label_circular_gesture)
  map.put("label_countdown_duration", Res.string.label_countdown_duration)
  map.put("label_countdown_duration_entry", Res.string.label_countdown_duration_entry)
  map.put("label_countdown_end_entry", Res.string.label_countdown_end_entry)
  map.put("label_countdown_hours", Res.string.label_countdown_hours)
  map.put("label_countdown_minutes", Res.string.label_countdown_minutes)
  map.put("label_countdown_until", Res.string.label_countdown_until)
  map.put("label_default_tts_engine", Res.string.label_default_tts_engine)
  map.put("label_default_tts_voice", Res.string.label_default_tts_voice)
  map.put("label_description", Res.string.label_description)
  map.put("label_duration_hours", Res.string.label_duration_hours)
  // This is the last of the hundred puts, one per property declared above and in the same order.
  map.put("label_duration_hours_and_minutes", Res.string.label_duration_hours_and_minutes)
}
