/*
 * Declares string-resource handles as extension properties on Res.string, plus one function that
 * registers them in a caller's map by key. Each handle is built lazily as a StringResource whose
 * id is its key with a "string:" prefix. Each one holds a single ResourceItem with no qualifiers,
 * pointing at a byte span inside the same strings.commonMain.cvr file under the MD prefix. Control
 * runs one way: a caller passes a mutable map to _collectCommonMainString17Resources, which reads
 * each property, builds it on that first read, and stores it under its bare key. The only shared
 * state is the cached lazy values and the caller's map. The file-level opt-in lets every
 * declaration below use the InternalResourceApi-marked resource API without annotating each use.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Path prefix shared by every ResourceItem below. As a private const it is visible only in this
 * file and is spliced into each "${MD}values/strings.commonMain.cvr" template, which yields
 * "composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr".
 * Editing it moves the location looked up for all entries at once, so it has to name the folder
 * where that .cvr file is actually packaged.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The lazy delegate runs the StringResource constructor on first access and hands back that same
 * instance from then on. Kotlin's default lazy mode is synchronized, so two threads reading it
 * first still get one object. The ResourceItem has an empty qualifier set and is the only item in
 * its set, so no locale or theme choice is made for this entry. Its two numbers are the byte
 * offset, 111020, and the length, 30, of this entry's data inside the .cvr file; 30 is the
 * smallest length in this file.
 */
internal val Res.string.settings_group_tts: StringResource by lazy { StringResource("string:settings_group_tts", "settings_group_tts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111020, 30))) }
/**
 * Offsets form a chain with one skipped byte between entries. The previous entry covers 111020
 * through 111049, byte 111050 is skipped, and this one starts at 111051. The rule "offset =
 * previous offset + previous length + 1" holds for every consecutive pair in this file. So
 * changing one length without shifting each later offset would make the reads land inside a
 * neighbouring entry.
 */
internal val Res.string.settings_group_versification: StringResource by lazy { StringResource("string:settings_group_versification", "settings_group_versification", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111051, 56))) }
internal val Res.string.settings_group_word_actions: StringResource by lazy { StringResource("string:settings_group_word_actions", "settings_group_word_actions", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111108, 51))) }
internal val Res.string.settings_group_workspace: StringResource by lazy { StringResource("string:settings_group_workspace", "settings_group_workspace", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111160, 44))) }
internal val Res.string.settings_in_other_places: StringResource by lazy { StringResource("string:settings_in_other_places", "settings_in_other_places", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111205, 52))) }
internal val Res.string.settings_interface_language: StringResource by lazy { StringResource("string:settings_interface_language", "settings_interface_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111258, 47))) }
/**
 * A span's length is unrelated to its key's length. This key has 38 characters while its span is
 * 74 bytes, covering 111306 through 111379, with 111381 as the next start. Lengths therefore
 * cannot be worked out from names and must come from the .cvr layout itself.
 */
internal val Res.string.settings_interface_particular_language: StringResource by lazy { StringResource("string:settings_interface_particular_language", "settings_interface_particular_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111306, 74))) }
internal val Res.string.settings_interface_system_language: StringResource by lazy { StringResource("string:settings_interface_system_language", "settings_interface_system_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111381, 62))) }
internal val Res.string.settings_keywords_activate_hyperlink_or_word: StringResource by lazy { StringResource("string:settings_keywords_activate_hyperlink_or_word", "settings_keywords_activate_hyperlink_or_word", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111444, 88))) }
internal val Res.string.settings_keywords_auto_hyperlink_references: StringResource by lazy { StringResource("string:settings_keywords_auto_hyperlink_references", "settings_keywords_auto_hyperlink_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111533, 87))) }
/**
 * At 124 bytes this span covers 111621 through 111744. Byte 111745 is skipped, and the next entry
 * starts at 111746. Like every entry here, it repeats its key three times: once inside the id,
 * once as the key argument, and once as the property name. The first two are plain string literals
 * that Kotlin does not check against each other.
 */
internal val Res.string.settings_keywords_auto_mark_selected_dictionary_as_preferred: StringResource by lazy { StringResource("string:settings_keywords_auto_mark_selected_dictionary_as_preferred", "settings_keywords_auto_mark_selected_dictionary_as_preferred", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111621, 124))) }
internal val Res.string.settings_keywords_automatic_screen_off: StringResource by lazy { StringResource("string:settings_keywords_automatic_screen_off", "settings_keywords_automatic_screen_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111746, 74))) }
internal val Res.string.settings_keywords_balloon_commentary: StringResource by lazy { StringResource("string:settings_keywords_balloon_commentary", "settings_keywords_balloon_commentary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111821, 68))) }
internal val Res.string.settings_keywords_balloon_dictionary: StringResource by lazy { StringResource("string:settings_keywords_balloon_dictionary", "settings_keywords_balloon_dictionary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111890, 68))) }
internal val Res.string.settings_keywords_balloon_footnote: StringResource by lazy { StringResource("string:settings_keywords_balloon_footnote", "settings_keywords_balloon_footnote", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 111959, 66))) }
internal val Res.string.settings_keywords_balloon_limited_to_window: StringResource by lazy { StringResource("string:settings_keywords_balloon_limited_to_window", "settings_keywords_balloon_limited_to_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112026, 87))) }
internal val Res.string.settings_keywords_balloon_strong: StringResource by lazy { StringResource("string:settings_keywords_balloon_strong", "settings_keywords_balloon_strong", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112114, 64))) }
internal val Res.string.settings_keywords_bible_position_selection: StringResource by lazy { StringResource("string:settings_keywords_bible_position_selection", "settings_keywords_bible_position_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112179, 82))) }
internal val Res.string.settings_keywords_cancel_individual_words: StringResource by lazy { StringResource("string:settings_keywords_cancel_individual_words", "settings_keywords_cancel_individual_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112262, 81))) }
internal val Res.string.settings_keywords_capitalize_sentences: StringResource by lazy { StringResource("string:settings_keywords_capitalize_sentences", "settings_keywords_capitalize_sentences", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112344, 74))) }
internal val Res.string.settings_keywords_confirm_app_exit: StringResource by lazy { StringResource("string:settings_keywords_confirm_app_exit", "settings_keywords_confirm_app_exit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112419, 66))) }
internal val Res.string.settings_keywords_copy_tapped_word: StringResource by lazy { StringResource("string:settings_keywords_copy_tapped_word", "settings_keywords_copy_tapped_word", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112486, 66))) }
internal val Res.string.settings_keywords_frequent_action_shortcuts: StringResource by lazy { StringResource("string:settings_keywords_frequent_action_shortcuts", "settings_keywords_frequent_action_shortcuts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112553, 87))) }
internal val Res.string.settings_keywords_interface_language: StringResource by lazy { StringResource("string:settings_keywords_interface_language", "settings_keywords_interface_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112641, 88))) }
/**
 * Renaming this property only changes how Kotlin code reaches it. The collector's map key and the
 * StringResource key are separate string literals, so lookups by name keep the old spelling until
 * those literals are edited as well. The span is 129 bytes, from 112730 through 112858, followed
 * by the skipped byte 112859 and the next start at 112860.
 */
internal val Res.string.settings_keywords_last_cross_references_in_navigation_history: StringResource by lazy { StringResource("string:settings_keywords_last_cross_references_in_navigation_history", "settings_keywords_last_cross_references_in_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112730, 129))) }
internal val Res.string.settings_keywords_last_strong_usage_in_navigation_history: StringResource by lazy { StringResource("string:settings_keywords_last_strong_usage_in_navigation_history", "settings_keywords_last_strong_usage_in_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112860, 121))) }
internal val Res.string.settings_keywords_long_touch_starts_selection: StringResource by lazy { StringResource("string:settings_keywords_long_touch_starts_selection", "settings_keywords_long_touch_starts_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 112982, 89))) }
internal val Res.string.settings_keywords_lookup_tapped_ancillary_words: StringResource by lazy { StringResource("string:settings_keywords_lookup_tapped_ancillary_words", "settings_keywords_lookup_tapped_ancillary_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113072, 95))) }
internal val Res.string.settings_keywords_module_in_navigation_history: StringResource by lazy { StringResource("string:settings_keywords_module_in_navigation_history", "settings_keywords_module_in_navigation_history", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113168, 94))) }
internal val Res.string.settings_keywords_order_of_books: StringResource by lazy { StringResource("string:settings_keywords_order_of_books", "settings_keywords_order_of_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113263, 60))) }
internal val Res.string.settings_keywords_pinch_changes_content_scale: StringResource by lazy { StringResource("string:settings_keywords_pinch_changes_content_scale", "settings_keywords_pinch_changes_content_scale", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113324, 89))) }
/**
 * A delegated extension property has no per-receiver storage. Its lazy delegate is one file-level
 * object, so every access through Res.string returns the same StringResource. Nothing is built at
 * class load; the 123-byte span from 113414 is first described only when this property, or the
 * collector, reads it.
 */
internal val Res.string.settings_keywords_reading_places_connected_to_bible_modules: StringResource by lazy { StringResource("string:settings_keywords_reading_places_connected_to_bible_modules", "settings_keywords_reading_places_connected_to_bible_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113414, 123))) }
internal val Res.string.settings_keywords_recognize_gestures: StringResource by lazy { StringResource("string:settings_keywords_recognize_gestures", "settings_keywords_recognize_gestures", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113538, 68))) }
internal val Res.string.settings_keywords_recognize_module_abbreviations: StringResource by lazy { StringResource("string:settings_keywords_recognize_module_abbreviations", "settings_keywords_recognize_module_abbreviations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113607, 96))) }
internal val Res.string.settings_keywords_remark_editing_trigger: StringResource by lazy { StringResource("string:settings_keywords_remark_editing_trigger", "settings_keywords_remark_editing_trigger", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113704, 80))) }
internal val Res.string.settings_keywords_repeated_word_tap: StringResource by lazy { StringResource("string:settings_keywords_repeated_word_tap", "settings_keywords_repeated_word_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113785, 67))) }
internal val Res.string.settings_keywords_scroll_bible_window_by_tap: StringResource by lazy { StringResource("string:settings_keywords_scroll_bible_window_by_tap", "settings_keywords_scroll_bible_window_by_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113853, 88))) }
internal val Res.string.settings_keywords_show_cognate_strong_numbers: StringResource by lazy { StringResource("string:settings_keywords_show_cognate_strong_numbers", "settings_keywords_show_cognate_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 113942, 93))) }
internal val Res.string.settings_keywords_show_maximized_bible_normalization_button: StringResource by lazy { StringResource("string:settings_keywords_show_maximized_bible_normalization_button", "settings_keywords_show_maximized_bible_normalization_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114036, 123))) }
internal val Res.string.settings_keywords_show_menu_tab: StringResource by lazy { StringResource("string:settings_keywords_show_menu_tab", "settings_keywords_show_menu_tab", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114160, 59))) }
internal val Res.string.settings_keywords_show_synonymous_strong_numbers: StringResource by lazy { StringResource("string:settings_keywords_show_synonymous_strong_numbers", "settings_keywords_show_synonymous_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114220, 100))) }
internal val Res.string.settings_keywords_show_window_resize_grips: StringResource by lazy { StringResource("string:settings_keywords_show_window_resize_grips", "settings_keywords_show_window_resize_grips", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114321, 82))) }
internal val Res.string.settings_keywords_smooth_scroll_duration: StringResource by lazy { StringResource("string:settings_keywords_smooth_scroll_duration", "settings_keywords_smooth_scroll_duration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114404, 80))) }
internal val Res.string.settings_keywords_suggesting_verse_selection: StringResource by lazy { StringResource("string:settings_keywords_suggesting_verse_selection", "settings_keywords_suggesting_verse_selection", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114485, 88))) }
/**
 * 130 bytes is the largest length in this file. The span runs from 114574 through 114703, byte
 * 114704 is skipped, and 114705 starts the swipe entries that follow. A longer value would push
 * every later offset forward by the added amount.
 */
internal val Res.string.settings_keywords_support_search_in_module_selection_dropdowns: StringResource by lazy { StringResource("string:settings_keywords_support_search_in_module_selection_dropdowns", "settings_keywords_support_search_in_module_selection_dropdowns", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114574, 130))) }
/**
 * The four swipe entries from here on share one empty-qualifier item shape. Their lengths
 * alternate 54, 59, 54, 59, and they sit at 114705, 114760, 114820 and 114875. Each start is the
 * previous start plus its length plus one, for example 114705 + 54 + 1 = 114760.
 */
internal val Res.string.settings_keywords_swipe_1_left: StringResource by lazy { StringResource("string:settings_keywords_swipe_1_left", "settings_keywords_swipe_1_left", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114705, 54))) }
internal val Res.string.settings_keywords_swipe_1_right: StringResource by lazy { StringResource("string:settings_keywords_swipe_1_right", "settings_keywords_swipe_1_right", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114760, 59))) }
internal val Res.string.settings_keywords_swipe_2_left: StringResource by lazy { StringResource("string:settings_keywords_swipe_2_left", "settings_keywords_swipe_2_left", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114820, 54))) }
internal val Res.string.settings_keywords_swipe_2_right: StringResource by lazy { StringResource("string:settings_keywords_swipe_2_right", "settings_keywords_swipe_2_right", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114875, 59))) }
/**
 * Every set passed to StringResource here holds exactly one ResourceItem. Choosing among several
 * items by qualifiers therefore never comes into play for these entries; a variant would need a
 * second item with a non-empty qualifier set in this set.
 */
internal val Res.string.settings_keywords_tts_ancillary_pitch: StringResource by lazy { StringResource("string:settings_keywords_tts_ancillary_pitch", "settings_keywords_tts_ancillary_pitch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 114935, 73))) }
internal val Res.string.settings_keywords_tts_auto_off: StringResource by lazy { StringResource("string:settings_keywords_tts_auto_off", "settings_keywords_tts_auto_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115009, 54))) }
internal val Res.string.settings_keywords_tts_bible_pitch: StringResource by lazy { StringResource("string:settings_keywords_tts_bible_pitch", "settings_keywords_tts_bible_pitch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115064, 61))) }
internal val Res.string.settings_keywords_tts_commentary_hyperlinks: StringResource by lazy { StringResource("string:settings_keywords_tts_commentary_hyperlinks", "settings_keywords_tts_commentary_hyperlinks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115126, 87))) }
internal val Res.string.settings_keywords_tts_engine_voice: StringResource by lazy { StringResource("string:settings_keywords_tts_engine_voice", "settings_keywords_tts_engine_voice", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115214, 66))) }
internal val Res.string.settings_keywords_tts_pause_between_units: StringResource by lazy { StringResource("string:settings_keywords_tts_pause_between_units", "settings_keywords_tts_pause_between_units", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115281, 81))) }
internal val Res.string.settings_keywords_tts_phrases_across_verses: StringResource by lazy { StringResource("string:settings_keywords_tts_phrases_across_verses", "settings_keywords_tts_phrases_across_verses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115363, 87))) }
/**
 * At 46 bytes this is one of the shorter spans, 115451 through 115496. The next entry starts at
 * 115498, after the skipped byte 115497.
 */
internal val Res.string.settings_keywords_tts_rate: StringResource by lazy { StringResource("string:settings_keywords_tts_rate", "settings_keywords_tts_rate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115451, 46))) }
internal val Res.string.settings_keywords_use_national_digits: StringResource by lazy { StringResource("string:settings_keywords_use_national_digits", "settings_keywords_use_national_digits", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115498, 73))) }
internal val Res.string.settings_keywords_versification: StringResource by lazy { StringResource("string:settings_keywords_versification", "settings_keywords_versification", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115572, 59))) }
internal val Res.string.settings_keywords_word_action_circling: StringResource by lazy { StringResource("string:settings_keywords_word_action_circling", "settings_keywords_word_action_circling", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115632, 74))) }
internal val Res.string.settings_keywords_word_action_extra_tap: StringResource by lazy { StringResource("string:settings_keywords_word_action_extra_tap", "settings_keywords_word_action_extra_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115707, 75))) }
internal val Res.string.settings_keywords_word_action_horizontal_rub: StringResource by lazy { StringResource("string:settings_keywords_word_action_horizontal_rub", "settings_keywords_word_action_horizontal_rub", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115783, 88))) }
internal val Res.string.settings_keywords_word_action_hyperlink: StringResource by lazy { StringResource("string:settings_keywords_word_action_hyperlink", "settings_keywords_word_action_hyperlink", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115872, 75))) }
internal val Res.string.settings_keywords_word_actions_open_windows_note: StringResource by lazy { StringResource("string:settings_keywords_word_actions_open_windows_note", "settings_keywords_word_actions_open_windows_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 115948, 96))) }
internal val Res.string.settings_label_balloon_control_buttons: StringResource by lazy { StringResource("string:settings_label_balloon_control_buttons", "settings_label_balloon_control_buttons", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116045, 78))) }
internal val Res.string.settings_other_places_header: StringResource by lazy { StringResource("string:settings_other_places_header", "settings_other_places_header", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116124, 56))) }
/**
 * The hint, keywords and title entries that follow share a name stem and sit next to each other in
 * the .cvr, here at 116181, 116275 and 116357. Nothing in the code ties the three together; any
 * grouping of them is by name alone.
 */
internal val Res.string.settings_pointer_action_mode_buttons_hint: StringResource by lazy { StringResource("string:settings_pointer_action_mode_buttons_hint", "settings_pointer_action_mode_buttons_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116181, 93))) }
internal val Res.string.settings_pointer_action_mode_buttons_keywords: StringResource by lazy { StringResource("string:settings_pointer_action_mode_buttons_keywords", "settings_pointer_action_mode_buttons_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116275, 81))) }
internal val Res.string.settings_pointer_action_mode_buttons_title: StringResource by lazy { StringResource("string:settings_pointer_action_mode_buttons_title", "settings_pointer_action_mode_buttons_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116357, 66))) }
/**
 * This span covers 116424 through 116509, 86 bytes, with 116511 as the next start. As with each
 * property, the first read builds the object, so merely declaring many entries in this file costs
 * nothing until they are used.
 */
internal val Res.string.settings_pointer_annotations_list_hint: StringResource by lazy { StringResource("string:settings_pointer_annotations_list_hint", "settings_pointer_annotations_list_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116424, 86))) }
internal val Res.string.settings_pointer_annotations_list_keywords: StringResource by lazy { StringResource("string:settings_pointer_annotations_list_keywords", "settings_pointer_annotations_list_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116511, 74))) }
internal val Res.string.settings_pointer_annotations_list_title: StringResource by lazy { StringResource("string:settings_pointer_annotations_list_title", "settings_pointer_annotations_list_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116586, 71))) }
/**
 * A 100-byte span, 116658 through 116757. The keywords entry on the next line starts at 116759,
 * which is 116658 + 100 + 1.
 */
internal val Res.string.settings_pointer_appearance_auto_select_hint: StringResource by lazy { StringResource("string:settings_pointer_appearance_auto_select_hint", "settings_pointer_appearance_auto_select_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116658, 100))) }
internal val Res.string.settings_pointer_appearance_auto_select_keywords: StringResource by lazy { StringResource("string:settings_pointer_appearance_auto_select_keywords", "settings_pointer_appearance_auto_select_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116759, 88))) }
internal val Res.string.settings_pointer_appearance_auto_select_title: StringResource by lazy { StringResource("string:settings_pointer_appearance_auto_select_title", "settings_pointer_appearance_auto_select_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116848, 85))) }
internal val Res.string.settings_pointer_appearance_hint: StringResource by lazy { StringResource("string:settings_pointer_appearance_hint", "settings_pointer_appearance_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 116934, 72))) }
internal val Res.string.settings_pointer_appearance_keywords: StringResource by lazy { StringResource("string:settings_pointer_appearance_keywords", "settings_pointer_appearance_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117007, 60))) }
internal val Res.string.settings_pointer_appearance_title: StringResource by lazy { StringResource("string:settings_pointer_appearance_title", "settings_pointer_appearance_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117068, 57))) }
/**
 * The id argument is the key with "string:" prepended, on every entry in this file. Two entries
 * with the same id and different offsets would describe conflicting data, so any added entry needs
 * a fresh key.
 */
internal val Res.string.settings_pointer_bible_search_hint: StringResource by lazy { StringResource("string:settings_pointer_bible_search_hint", "settings_pointer_bible_search_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117126, 74))) }
internal val Res.string.settings_pointer_bible_search_keywords: StringResource by lazy { StringResource("string:settings_pointer_bible_search_keywords", "settings_pointer_bible_search_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117201, 62))) }
internal val Res.string.settings_pointer_bible_search_title: StringResource by lazy { StringResource("string:settings_pointer_bible_search_title", "settings_pointer_bible_search_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117264, 59))) }
internal val Res.string.settings_pointer_bible_show_hint: StringResource by lazy { StringResource("string:settings_pointer_bible_show_hint", "settings_pointer_bible_show_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117324, 72))) }
internal val Res.string.settings_pointer_bible_show_keywords: StringResource by lazy { StringResource("string:settings_pointer_bible_show_keywords", "settings_pointer_bible_show_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117397, 60))) }
internal val Res.string.settings_pointer_bible_show_title: StringResource by lazy { StringResource("string:settings_pointer_bible_show_title", "settings_pointer_bible_show_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117458, 57))) }
internal val Res.string.settings_pointer_book_abbreviations_hint: StringResource by lazy { StringResource("string:settings_pointer_book_abbreviations_hint", "settings_pointer_book_abbreviations_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117516, 88))) }
internal val Res.string.settings_pointer_book_abbreviations_keywords: StringResource by lazy { StringResource("string:settings_pointer_book_abbreviations_keywords", "settings_pointer_book_abbreviations_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117605, 76))) }
internal val Res.string.settings_pointer_book_abbreviations_title: StringResource by lazy { StringResource("string:settings_pointer_book_abbreviations_title", "settings_pointer_book_abbreviations_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117682, 73))) }
internal val Res.string.settings_pointer_commentaries_modules_hint: StringResource by lazy { StringResource("string:settings_pointer_commentaries_modules_hint", "settings_pointer_commentaries_modules_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117756, 94))) }
internal val Res.string.settings_pointer_commentaries_modules_keywords: StringResource by lazy { StringResource("string:settings_pointer_commentaries_modules_keywords", "settings_pointer_commentaries_modules_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117851, 82))) }
internal val Res.string.settings_pointer_commentaries_modules_title: StringResource by lazy { StringResource("string:settings_pointer_commentaries_modules_title", "settings_pointer_commentaries_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 117934, 79))) }
/**
 * A 108-byte span, 118014 through 118121, with the next start at 118123. The hint, keywords and
 * title entries in this group have lengths 108, 96 and 93.
 */
internal val Res.string.settings_pointer_commentary_toolbar_buttons_hint: StringResource by lazy { StringResource("string:settings_pointer_commentary_toolbar_buttons_hint", "settings_pointer_commentary_toolbar_buttons_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118014, 108))) }
internal val Res.string.settings_pointer_commentary_toolbar_buttons_keywords: StringResource by lazy { StringResource("string:settings_pointer_commentary_toolbar_buttons_keywords", "settings_pointer_commentary_toolbar_buttons_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118123, 96))) }
internal val Res.string.settings_pointer_commentary_toolbar_buttons_title: StringResource by lazy { StringResource("string:settings_pointer_commentary_toolbar_buttons_title", "settings_pointer_commentary_toolbar_buttons_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118220, 93))) }
internal val Res.string.settings_pointer_content_scale_hint: StringResource by lazy { StringResource("string:settings_pointer_content_scale_hint", "settings_pointer_content_scale_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118314, 79))) }
internal val Res.string.settings_pointer_content_scale_keywords: StringResource by lazy { StringResource("string:settings_pointer_content_scale_keywords", "settings_pointer_content_scale_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118394, 67))) }
internal val Res.string.settings_pointer_content_scale_title: StringResource by lazy { StringResource("string:settings_pointer_content_scale_title", "settings_pointer_content_scale_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118462, 64))) }
internal val Res.string.settings_pointer_cross_refs_dedicated_hint: StringResource by lazy { StringResource("string:settings_pointer_cross_refs_dedicated_hint", "settings_pointer_cross_refs_dedicated_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118527, 94))) }
internal val Res.string.settings_pointer_cross_refs_dedicated_keywords: StringResource by lazy { StringResource("string:settings_pointer_cross_refs_dedicated_keywords", "settings_pointer_cross_refs_dedicated_keywords", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118622, 82))) }
internal val Res.string.settings_pointer_cross_refs_dedicated_title: StringResource by lazy { StringResource("string:settings_pointer_cross_refs_dedicated_title", "settings_pointer_cross_refs_dedicated_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118705, 79))) }
/**
 * This is the highest span in the file: 118785 plus 88 puts its last byte at 118872. Reading it
 * requires the .cvr at that path to hold at least 118873 bytes, and that is assumed rather than
 * checked here.
 */
internal val Res.string.settings_pointer_cross_refs_modules_hint: StringResource by lazy { StringResource("string:settings_pointer_cross_refs_modules_hint", "settings_pointer_cross_refs_modules_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 118785, 88))) }

/**
 * The function is itself marked with the opt-in annotation, so code that calls it must opt in to
 * InternalResourceApi as well; the file-level OptIn above covers only uses inside this file. It
 * makes 100 put calls, one for each property declared above and in the same order, keyed by the
 * same bare names. It returns nothing and only fills the map it is given.
 */
@InternalResourceApi
internal fun _collectCommonMainString17Resources(map: MutableMap<String, StringResource>) {
  // Each put reads a property, so the first call of this function forces every lazy initializer
  // here to run. A map that already holds one of these keys has that value replaced, and the
  // previous value returned by put is ignored.
  map.put("settings_group_tts", Res.string.settings_group_tts)
  map.put("settings_group_versification", Res.string.settings_group_versification)
  map.put("settings_group_word_actions", Res.string.settings_group_word_actions)
  map.put("settings_group_workspace", Res.string.settings_group_workspace)
  map.put("settings_in_other_places", Res.string.settings_in_other_places)
  map.put("settings_interface_language", Res.string.settings_interface_language)
  map.put("settings_interface_particular_language", Res.string.settings_interface_particular_language)
  map.put("settings_interface_system_language", Res.string.settings_interface_system_language)
  map.put("settings_keywords_activate_hyperlink_or_word", Res.string.settings_keywords_activate_hyperlink_or_word)
  map.put("settings_keywords_auto_hyperlink_references", Res.string.settings_keywords_auto_hyperlink_references)
  // Map keys cannot collide within this call. Each key equals the name of a distinct extension
  // property on the same receiver, and Kotlin rejects two such properties with one name in one
  // package, so 100 puts leave 100 new or replaced entries.
  map.put("settings_keywords_auto_mark_selected_dictionary_as_preferred", Res.string.settings_keywords_auto_mark_selected_dictionary_as_preferred)
  map.put("settings_keywords_automatic_screen_off", Res.string.settings_keywords_automatic_screen_off)
  map.put("settings_keywords_balloon_commentary", Res.string.settings_keywords_balloon_commentary)
  map.put("settings_keywords_balloon_dictionary", Res.string.settings_keywords_balloon_dictionary)
  map.put("settings_keywords_balloon_footnote", Res.string.settings_keywords_balloon_footnote)
  map.put("settings_keywords_balloon_limited_to_window", Res.string.settings_keywords_balloon_limited_to_window)
  map.put("settings_keywords_balloon_strong", Res.string.settings_keywords_balloon_strong)
  map.put("settings_keywords_bible_position_selection", Res.string.settings_keywords_bible_position_selection)
  map.put("settings_keywords_cancel_individual_words", Res.string.settings_keywords_cancel_individual_words)
  map.put("settings_keywords_capitalize_sentences", Res.string.settings_keywords_capitalize_sentences)
  map.put("settings_keywords_confirm_app_exit", Res.string.settings_keywords_confirm_app_exit)
  map.put("settings_keywords_copy_tapped_word", Res.string.settings_keywords_copy_tapped_word)
  map.put("settings_keywords_frequent_action_shortcuts", Res.string.settings_keywords_frequent_action_shortcuts)
  map.put("settings_keywords_interface_language", Res.string.settings_keywords_interface_language)
  // The map key is the bare name without the "string:" prefix that the StringResource id carries.
  // Code looking things up in the filled map has to use this form, not the id.
  map.put("settings_keywords_last_cross_references_in_navigation_history", Res.string.settings_keywords_last_cross_references_in_navigation_history)
  map.put("settings_keywords_last_strong_usage_in_navigation_history", Res.string.settings_keywords_last_strong_usage_in_navigation_history)
  map.put("settings_keywords_long_touch_starts_selection", Res.string.settings_keywords_long_touch_starts_selection)
  map.put("settings_keywords_lookup_tapped_ancillary_words", Res.string.settings_keywords_lookup_tapped_ancillary_words)
  map.put("settings_keywords_module_in_navigation_history", Res.string.settings_keywords_module_in_navigation_history)
  map.put("settings_keywords_order_of_books", Res.string.settings_keywords_order_of_books)
  map.put("settings_keywords_pinch_changes_content_scale", Res.string.settings_keywords_pinch_changes_content_scale)
  map.put("settings_keywords_reading_places_connected_to_bible_modules", Res.string.settings_keywords_reading_places_connected_to_bible_modules)
  map.put("settings_keywords_recognize_gestures", Res.string.settings_keywords_recognize_gestures)
  map.put("settings_keywords_recognize_module_abbreviations", Res.string.settings_keywords_recognize_module_abbreviations)
  map.put("settings_keywords_remark_editing_trigger", Res.string.settings_keywords_remark_editing_trigger)
  map.put("settings_keywords_repeated_word_tap", Res.string.settings_keywords_repeated_word_tap)
  map.put("settings_keywords_scroll_bible_window_by_tap", Res.string.settings_keywords_scroll_bible_window_by_tap)
  map.put("settings_keywords_show_cognate_strong_numbers", Res.string.settings_keywords_show_cognate_strong_numbers)
  // The value stored is the cached lazy instance. Later reads through
  // Res.string.settings_keywords_show_maximized_bible_normalization_button return the same object
  // that sits in the map, so reference comparisons between the two agree.
  map.put("settings_keywords_show_maximized_bible_normalization_button", Res.string.settings_keywords_show_maximized_bible_normalization_button)
  map.put("settings_keywords_show_menu_tab", Res.string.settings_keywords_show_menu_tab)
  map.put("settings_keywords_show_synonymous_strong_numbers", Res.string.settings_keywords_show_synonymous_strong_numbers)
  map.put("settings_keywords_show_window_resize_grips", Res.string.settings_keywords_show_window_resize_grips)
  map.put("settings_keywords_smooth_scroll_duration", Res.string.settings_keywords_smooth_scroll_duration)
  map.put("settings_keywords_suggesting_verse_selection", Res.string.settings_keywords_suggesting_verse_selection)
  map.put("settings_keywords_support_search_in_module_selection_dropdowns", Res.string.settings_keywords_support_search_in_module_selection_dropdowns)
  // The order of puts has no effect on the result because every key is distinct. It follows the
  // property order only as a layout choice, which makes a missing or extra entry easier to spot by
  // comparing the two lists.
  map.put("settings_keywords_swipe_1_left", Res.string.settings_keywords_swipe_1_left)
  map.put("settings_keywords_swipe_1_right", Res.string.settings_keywords_swipe_1_right)
  map.put("settings_keywords_swipe_2_left", Res.string.settings_keywords_swipe_2_left)
  map.put("settings_keywords_swipe_2_right", Res.string.settings_keywords_swipe_2_right)
  map.put("settings_keywords_tts_ancillary_pitch", Res.string.settings_keywords_tts_ancillary_pitch)
  map.put("settings_keywords_tts_auto_off", Res.string.settings_keywords_tts_auto_off)
  map.put("settings_keywords_tts_bible_pitch", Res.string.settings_keywords_tts_bible_pitch)
  map.put("settings_keywords_tts_commentary_hyperlinks", Res.string.settings_keywords_tts_commentary_hyperlinks)
  map.put("settings_keywords_tts_engine_voice", Res.string.settings_keywords_tts_engine_voice)
  map.put("settings_keywords_tts_pause_between_units", Res.string.settings_keywords_tts_pause_between_units)
  map.put("settings_keywords_tts_phrases_across_verses", Res.string.settings_keywords_tts_phrases_across_verses)
  map.put("settings_keywords_tts_rate", Res.string.settings_keywords_tts_rate)
  map.put("settings_keywords_use_national_digits", Res.string.settings_keywords_use_national_digits)
  map.put("settings_keywords_versification", Res.string.settings_keywords_versification)
  map.put("settings_keywords_word_action_circling", Res.string.settings_keywords_word_action_circling)
  map.put("settings_keywords_word_action_extra_tap", Res.string.settings_keywords_word_action_extra_tap)
  map.put("settings_keywords_word_action_horizontal_rub", Res.string.settings_keywords_word_action_horizontal_rub)
  map.put("settings_keywords_word_action_hyperlink", Res.string.settings_keywords_word_action_hyperlink)
  map.put("settings_keywords_word_actions_open_windows_note", Res.string.settings_keywords_word_actions_open_windows_note)
  map.put("settings_label_balloon_control_buttons", Res.string.settings_label_balloon_control_buttons)
  map.put("settings_other_places_header", Res.string.settings_other_places_header)
  // This entry and the two after it register the hint, keywords and title under three separate
  // keys. A caller that wants all three must look up each key on its own, since nothing here
  // groups them.
  map.put("settings_pointer_action_mode_buttons_hint", Res.string.settings_pointer_action_mode_buttons_hint)
  map.put("settings_pointer_action_mode_buttons_keywords", Res.string.settings_pointer_action_mode_buttons_keywords)
  map.put("settings_pointer_action_mode_buttons_title", Res.string.settings_pointer_action_mode_buttons_title)
  map.put("settings_pointer_annotations_list_hint", Res.string.settings_pointer_annotations_list_hint)
  map.put("settings_pointer_annotations_list_keywords", Res.string.settings_pointer_annotations_list_keywords)
  map.put("settings_pointer_annotations_list_title", Res.string.settings_pointer_annotations_list_title)
  map.put("settings_pointer_appearance_auto_select_hint", Res.string.settings_pointer_appearance_auto_select_hint)
  map.put("settings_pointer_appearance_auto_select_keywords", Res.string.settings_pointer_appearance_auto_select_keywords)
  map.put("settings_pointer_appearance_auto_select_title", Res.string.settings_pointer_appearance_auto_select_title)
  map.put("settings_pointer_appearance_hint", Res.string.settings_pointer_appearance_hint)
  map.put("settings_pointer_appearance_keywords", Res.string.settings_pointer_appearance_keywords)
  map.put("settings_pointer_appearance_title", Res.string.settings_pointer_appearance_title)
  map.put("settings_pointer_bible_search_hint", Res.string.settings_pointer_bible_search_hint)
  map.put("settings_pointer_bible_search_keywords", Res.string.settings_pointer_bible_search_keywords)
  map.put("settings_pointer_bible_search_title", Res.string.settings_pointer_bible_search_title)
  map.put("settings_pointer_bible_show_hint", Res.string.settings_pointer_bible_show_hint)
  map.put("settings_pointer_bible_show_keywords", Res.string.settings_pointer_bible_show_keywords)
  map.put("settings_pointer_bible_show_title", Res.string.settings_pointer_bible_show_title)
  // If a property is removed above, this line stops compiling, because it references the property
  // directly. If a key literal here is misspelled, it compiles but stores the resource under the
  // wrong name.
  map.put("settings_pointer_book_abbreviations_hint", Res.string.settings_pointer_book_abbreviations_hint)
  map.put("settings_pointer_book_abbreviations_keywords", Res.string.settings_pointer_book_abbreviations_keywords)
  map.put("settings_pointer_book_abbreviations_title", Res.string.settings_pointer_book_abbreviations_title)
  map.put("settings_pointer_commentaries_modules_hint", Res.string.settings_pointer_commentaries_modules_hint)
  map.put("settings_pointer_commentaries_modules_keywords", Res.string.settings_pointer_commentaries_modules_keywords)
  map.put("settings_pointer_commentaries_modules_title", Res.string.settings_pointer_commentaries_modules_title)
  map.put("settings_pointer_commentary_toolbar_buttons_hint", Res.string.settings_pointer_commentary_toolbar_buttons_hint)
  map.put("settings_pointer_commentary_toolbar_buttons_keywords", Res.string.settings_pointer_commentary_toolbar_buttons_keywords)
  map.put("settings_pointer_commentary_toolbar_buttons_title", Res.string.settings_pointer_commentary_toolbar_buttons_title)
  map.put("settings_pointer_content_scale_hint", Res.string.settings_pointer_content_scale_hint)
  map.put("settings_pointer_content_scale_keywords", Res.string.settings_pointer_content_scale_keywords)
  map.put("settings_pointer_content_scale_title", Res.string.settings_pointer_content_scale_title)
  map.put("settings_pointer_cross_refs_dedicated_hint", Res.string.settings_pointer_cross_refs_dedicated_hint)
  map.put("settings_pointer_cross_refs_dedicated_keywords", Res.string.settings_pointer_cross_refs_dedicated_keywords)
  map.put("settings_pointer_cross_refs_dedicated_title", Res.string.settings_pointer_cross_refs_dedicated_title)
  // Final registration, of the highest-offset entry at 118785. After this line the map holds every
  // handle declared in this file, and each of their lazy initializers has run exactly once.
  map.put("settings_pointer_cross_refs_modules_hint", Res.string.settings_pointer_cross_refs_modules_hint)
}
