/*
 * Declares a lazily built StringResource on Res.string for each key in this batch, plus a function
 * that registers those same resources in a caller's map by key. Each resource pairs an id of the
 * form "string:<key>" and the bare key with a single ResourceItem. That item has no qualifiers and
 * points at a byte range, given as offset and size, inside one shared strings.commonMain.cvr file
 * under the MD prefix. Nothing here reads that file: the properties only record where each string
 * lies, and the library reads it when the string is requested. The ranges sit back to back in
 * declaration order, and calling _collectCommonMainString22Resources reads every property, which
 * forces all 99 lazy initializers in this file to run.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Every ResourceItem path in this file starts with this directory prefix. The template
 * "${MD}values/strings.commonMain.cvr" joins it to the file name when each lazy initializer first
 * runs, so all 99 items point at the same full path. Because the constant is private, it is
 * visible only in this file, and other files in the package can declare their own MD without a
 * clash. Changing it moves every lookup here at once, while the offsets stay the same and must
 * still match the file found at the new path.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Arguments for this entry: the id is the key with a "string:" prefix, and the key is the bare
 * name that the collector below uses in the map. The one ResourceItem covers 73 bytes from offset
 * 145740, which is bytes 145740 through 145812 of the shared file. Because of "by lazy", the
 * StringResource is built on first access only, and the same instance is returned afterwards.
 * Kotlin's default lazy mode synchronizes that first build, so concurrent first reads still get
 * one instance.
 */
internal val Res.string.workspace_follow_system_dark_mode: StringResource by lazy { StringResource("string:workspace_follow_system_dark_mode", "workspace_follow_system_dark_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145740, 73))) }
/**
 * The offsets form a chain. The previous range ends just before 145740 + 73 = 145813, and this one
 * starts at 145814, one byte later. Each neighbouring pair of entries in this file keeps that
 * one-byte gap. If one size changed without every later offset shifting by the same amount, the
 * later entries would point at the wrong bytes.
 */
internal val Res.string.workspace_follow_system_question: StringResource by lazy { StringResource("string:workspace_follow_system_question", "workspace_follow_system_question", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145814, 80))) }
/**
 * The empty set given as the first ResourceItem argument means the item carries no qualifiers,
 * such as language or theme. Each entry here has exactly one item, so that single unqualified
 * range is the only one the library can choose from in any environment.
 */
internal val Res.string.workspace_menu_annotations: StringResource by lazy { StringResource("string:workspace_menu_annotations", "workspace_menu_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145895, 50))) }
/**
 * Reading this property builds only this StringResource. Other entries in the file stay unbuilt
 * until they are read themselves or the collector below touches them.
 */
internal val Res.string.workspace_menu_appearance_style: StringResource by lazy { StringResource("string:workspace_menu_appearance_style", "workspace_menu_appearance_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 145946, 63))) }
/**
 * This key and workspace_menu_window_arrangement, further down, are unrelated resources with their
 * own ranges: 146010 for 42 bytes here, and 148278 for 65 bytes there.
 */
internal val Res.string.workspace_menu_arrange: StringResource by lazy { StringResource("string:workspace_menu_arrange", "workspace_menu_arrange", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146010, 42))) }
internal val Res.string.workspace_menu_bible_search: StringResource by lazy { StringResource("string:workspace_menu_bible_search", "workspace_menu_bible_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146053, 51))) }
internal val Res.string.workspace_menu_book_abbreviations: StringResource by lazy { StringResource("string:workspace_menu_book_abbreviations", "workspace_menu_book_abbreviations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146105, 65))) }
internal val Res.string.workspace_menu_cloud_login: StringResource by lazy { StringResource("string:workspace_menu_cloud_login", "workspace_menu_cloud_login", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146171, 50))) }
internal val Res.string.workspace_menu_commentary_search: StringResource by lazy { StringResource("string:workspace_menu_commentary_search", "workspace_menu_commentary_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146222, 64))) }
internal val Res.string.workspace_menu_content_scale: StringResource by lazy { StringResource("string:workspace_menu_content_scale", "workspace_menu_content_scale", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146287, 56))) }
internal val Res.string.workspace_menu_dashboard: StringResource by lazy { StringResource("string:workspace_menu_dashboard", "workspace_menu_dashboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146344, 44))) }
internal val Res.string.workspace_menu_dictionary_search: StringResource by lazy { StringResource("string:workspace_menu_dictionary_search", "workspace_menu_dictionary_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146389, 64))) }
internal val Res.string.workspace_menu_dictionary_topic_lookup: StringResource by lazy { StringResource("string:workspace_menu_dictionary_topic_lookup", "workspace_menu_dictionary_topic_lookup", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146454, 78))) }
/**
 * At 35 bytes, from 146533 to 146567, this range ties with workspace_menu_exit and
 * workspace_menu_help for the smallest size among the 99 entries.
 */
internal val Res.string.workspace_menu_done: StringResource by lazy { StringResource("string:workspace_menu_done", "workspace_menu_done", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146533, 35))) }
internal val Res.string.workspace_menu_drag_cd: StringResource by lazy { StringResource("string:workspace_menu_drag_cd", "workspace_menu_drag_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146569, 38))) }
internal val Res.string.workspace_menu_drag_item: StringResource by lazy { StringResource("string:workspace_menu_drag_item", "workspace_menu_drag_item", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146608, 44))) }
internal val Res.string.workspace_menu_exit: StringResource by lazy { StringResource("string:workspace_menu_exit", "workspace_menu_exit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146653, 35))) }
internal val Res.string.workspace_menu_export: StringResource by lazy { StringResource("string:workspace_menu_export", "workspace_menu_export", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146689, 37))) }
/**
 * This entry and the next three group entries run from offset 146727 to 146918, each one starting
 * a byte after the last one ends: 146727 + 55 + 1 = 146783, then 146783 + 42 + 1 = 146826, then
 * 146826 + 42 + 1 = 146869.
 */
internal val Res.string.workspace_menu_group_appearance: StringResource by lazy { StringResource("string:workspace_menu_group_appearance", "workspace_menu_group_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146727, 55))) }
internal val Res.string.workspace_menu_group_study: StringResource by lazy { StringResource("string:workspace_menu_group_study", "workspace_menu_group_study", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146783, 42))) }
internal val Res.string.workspace_menu_group_tools: StringResource by lazy { StringResource("string:workspace_menu_group_tools", "workspace_menu_group_tools", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146826, 42))) }
internal val Res.string.workspace_menu_group_workspace: StringResource by lazy { StringResource("string:workspace_menu_group_workspace", "workspace_menu_group_workspace", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146869, 50))) }
internal val Res.string.workspace_menu_help: StringResource by lazy { StringResource("string:workspace_menu_help", "workspace_menu_help", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146920, 35))) }
internal val Res.string.workspace_menu_import: StringResource by lazy { StringResource("string:workspace_menu_import", "workspace_menu_import", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146956, 37))) }
/**
 * Sizes differ from entry to entry, so an offset can't be worked out from a position in the list.
 * Reaching 146994 means adding every earlier size, plus one byte per earlier entry, to the
 * starting offset of 145740: 146994 - 145740 = 1254 for the 24 entries before this one.
 */
internal val Res.string.workspace_menu_landscape_orientation: StringResource by lazy { StringResource("string:workspace_menu_landscape_orientation", "workspace_menu_landscape_orientation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 146994, 72))) }
internal val Res.string.workspace_menu_main_remove_cd: StringResource by lazy { StringResource("string:workspace_menu_main_remove_cd", "workspace_menu_main_remove_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147067, 53))) }
internal val Res.string.workspace_menu_memorize: StringResource by lazy { StringResource("string:workspace_menu_memorize", "workspace_menu_memorize", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147121, 43))) }
internal val Res.string.workspace_menu_modules: StringResource by lazy { StringResource("string:workspace_menu_modules", "workspace_menu_modules", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147165, 42))) }
internal val Res.string.workspace_menu_night_mode: StringResource by lazy { StringResource("string:workspace_menu_night_mode", "workspace_menu_night_mode", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147208, 49))) }
internal val Res.string.workspace_menu_notes_search: StringResource by lazy { StringResource("string:workspace_menu_notes_search", "workspace_menu_notes_search", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147258, 51))) }
/**
 * The four open-window entries starting here cover 147310 through 147593, a span of 284 bytes.
 * Their sizes are 64, 77, 77 and 63.
 */
internal val Res.string.workspace_menu_open_bible_window: StringResource by lazy { StringResource("string:workspace_menu_open_bible_window", "workspace_menu_open_bible_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147310, 64))) }
internal val Res.string.workspace_menu_open_commentary_window: StringResource by lazy { StringResource("string:workspace_menu_open_commentary_window", "workspace_menu_open_commentary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147375, 77))) }
/**
 * This range has the same 77-byte size as the previous entry but starts right after it: 147375 +
 * 77 + 1 = 147453. An equal size means equal length only, not equal content.
 */
internal val Res.string.workspace_menu_open_dictionary_window: StringResource by lazy { StringResource("string:workspace_menu_open_dictionary_window", "workspace_menu_open_dictionary_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147453, 77))) }
internal val Res.string.workspace_menu_open_note_window: StringResource by lazy { StringResource("string:workspace_menu_open_note_window", "workspace_menu_open_note_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147531, 63))) }
internal val Res.string.workspace_menu_portrait_orientation: StringResource by lazy { StringResource("string:workspace_menu_portrait_orientation", "workspace_menu_portrait_orientation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147595, 71))) }
internal val Res.string.workspace_menu_profiles: StringResource by lazy { StringResource("string:workspace_menu_profiles", "workspace_menu_profiles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147667, 43))) }
internal val Res.string.workspace_menu_random_verse: StringResource by lazy { StringResource("string:workspace_menu_random_verse", "workspace_menu_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147711, 51))) }
internal val Res.string.workspace_menu_reading_places: StringResource by lazy { StringResource("string:workspace_menu_reading_places", "workspace_menu_reading_places", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147763, 57))) }
internal val Res.string.workspace_menu_reading_plans: StringResource by lazy { StringResource("string:workspace_menu_reading_plans", "workspace_menu_reading_plans", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147821, 56))) }
internal val Res.string.workspace_menu_remarks: StringResource by lazy { StringResource("string:workspace_menu_remarks", "workspace_menu_remarks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147878, 42))) }
internal val Res.string.workspace_menu_settings: StringResource by lazy { StringResource("string:workspace_menu_settings", "workspace_menu_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147921, 43))) }
internal val Res.string.workspace_menu_subheadings: StringResource by lazy { StringResource("string:workspace_menu_subheadings", "workspace_menu_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 147965, 50))) }
internal val Res.string.workspace_menu_tip_on_long_touch: StringResource by lazy { StringResource("string:workspace_menu_tip_on_long_touch", "workspace_menu_tip_on_long_touch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148016, 64))) }
/**
 * This 144-byte range, 148081 to 148224, is much larger than its neighbours. The size argument
 * alone sets how many bytes belong to the entry, so text that grew in the file would need this
 * number, and every later offset, to grow with it.
 */
internal val Res.string.workspace_menu_tip_on_long_touch_explanation: StringResource by lazy { StringResource("string:workspace_menu_tip_on_long_touch_explanation", "workspace_menu_tip_on_long_touch_explanation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148081, 144))) }
internal val Res.string.workspace_menu_troubleshoot: StringResource by lazy { StringResource("string:workspace_menu_troubleshoot", "workspace_menu_troubleshoot", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148226, 51))) }
internal val Res.string.workspace_menu_window_arrangement: StringResource by lazy { StringResource("string:workspace_menu_window_arrangement", "workspace_menu_window_arrangement", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148278, 65))) }
internal val Res.string.workspace_menu_word_usage_statistics: StringResource by lazy { StringResource("string:workspace_menu_word_usage_statistics", "workspace_menu_word_usage_statistics", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148344, 72))) }
/**
 * This key and its _ancillary companion in the next entry are separate resources with separate
 * ranges: 148417 for 130 bytes, then 148548 for 140 bytes. Nothing in this file links the two, so
 * each must be looked up by its own key.
 */
internal val Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type: StringResource by lazy { StringResource("string:workspace_settings_auto_hyperlink_bible_references_as_you_type", "workspace_settings_auto_hyperlink_bible_references_as_you_type", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148417, 130))) }
internal val Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary: StringResource by lazy { StringResource("string:workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary", "workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148548, 140))) }
internal val Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage: StringResource by lazy { StringResource("string:workspace_settings_cancel_individual_words_selection_mode_after_usage", "workspace_settings_cancel_individual_words_selection_mode_after_usage", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148689, 145))) }
/**
 * At 155 bytes, from 148835 through 148989, this is the largest range among the 99 entries. Its
 * id, key and property name still follow the same three-way match used throughout the file.
 */
internal val Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary: StringResource by lazy { StringResource("string:workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary", "workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148835, 155))) }
internal val Res.string.workspace_settings_capitalize_sentences: StringResource by lazy { StringResource("string:workspace_settings_capitalize_sentences", "workspace_settings_capitalize_sentences", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 148991, 75))) }
internal val Res.string.workspace_settings_capitalize_sentences_ancillary: StringResource by lazy { StringResource("string:workspace_settings_capitalize_sentences_ancillary", "workspace_settings_capitalize_sentences_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149067, 85))) }
/**
 * The order_of_books entries share a prefix but each has its own range. The base key and the
 * eastern variant are both 61 bytes, at 149153 and 149215, and the standard variant follows at
 * 149462 with 62 bytes.
 */
internal val Res.string.workspace_settings_order_of_books: StringResource by lazy { StringResource("string:workspace_settings_order_of_books", "workspace_settings_order_of_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149153, 61))) }
internal val Res.string.workspace_settings_order_of_books_eastern: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_eastern", "workspace_settings_order_of_books_eastern", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149215, 61))) }
internal val Res.string.workspace_settings_order_of_books_eastern_ancillary: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_eastern_ancillary", "workspace_settings_order_of_books_eastern_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149277, 91))) }
internal val Res.string.workspace_settings_order_of_books_fallback_ancillary: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_fallback_ancillary", "workspace_settings_order_of_books_fallback_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149369, 92))) }
internal val Res.string.workspace_settings_order_of_books_standard: StringResource by lazy { StringResource("string:workspace_settings_order_of_books_standard", "workspace_settings_order_of_books_standard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149462, 62))) }
internal val Res.string.workspace_settings_recognize_module_abbreviations_in_references: StringResource by lazy { StringResource("string:workspace_settings_recognize_module_abbreviations_in_references", "workspace_settings_recognize_module_abbreviations_in_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149525, 131))) }
internal val Res.string.workspace_settings_recognize_module_abbreviations_in_references_ancillary: StringResource by lazy { StringResource("string:workspace_settings_recognize_module_abbreviations_in_references_ancillary", "workspace_settings_recognize_module_abbreviations_in_references_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149657, 141))) }
internal val Res.string.workspace_settings_remark_editing: StringResource by lazy { StringResource("string:workspace_settings_remark_editing", "workspace_settings_remark_editing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149799, 61))) }
/**
 * The double-tap and long-touch entries are both 95 bytes. The second one starts exactly one gap
 * later: 149861 + 95 + 1 = 149957.
 */
internal val Res.string.workspace_settings_remark_editing_by_double_tap: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_by_double_tap", "workspace_settings_remark_editing_by_double_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149861, 95))) }
internal val Res.string.workspace_settings_remark_editing_by_long_touch: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_by_long_touch", "workspace_settings_remark_editing_by_long_touch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 149957, 95))) }
internal val Res.string.workspace_settings_remark_editing_menu_ancillary: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_menu_ancillary", "workspace_settings_remark_editing_menu_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150053, 84))) }
internal val Res.string.workspace_settings_remark_editing_menu_only: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_menu_only", "workspace_settings_remark_editing_menu_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150138, 83))) }
/**
 * At 138 bytes, starting at 150222, this range ends at 150359, and the next entry begins at
 * 150361.
 */
internal val Res.string.workspace_settings_remark_editing_via_long_tap_on_remark_indicator: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_via_long_tap_on_remark_indicator", "workspace_settings_remark_editing_via_long_tap_on_remark_indicator", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150222, 138))) }
internal val Res.string.workspace_settings_remark_editing_via_showing_keyboard: StringResource by lazy { StringResource("string:workspace_settings_remark_editing_via_showing_keyboard", "workspace_settings_remark_editing_via_showing_keyboard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150361, 110))) }
internal val Res.string.workspace_settings_title: StringResource by lazy { StringResource("string:workspace_settings_title", "workspace_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150472, 44))) }
internal val Res.string.workspace_settings_tts_auto_off: StringResource by lazy { StringResource("string:workspace_settings_tts_auto_off", "workspace_settings_tts_auto_off", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150517, 55))) }
internal val Res.string.workspace_settings_tts_engine_voice: StringResource by lazy { StringResource("string:workspace_settings_tts_engine_voice", "workspace_settings_tts_engine_voice", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150573, 67))) }
internal val Res.string.workspace_settings_verse_copying_and_sharing: StringResource by lazy { StringResource("string:workspace_settings_verse_copying_and_sharing", "workspace_settings_verse_copying_and_sharing", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150641, 88))) }
internal val Res.string.workspace_settings_versification: StringResource by lazy { StringResource("string:workspace_settings_versification", "workspace_settings_versification", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150730, 60))) }
/**
 * This hint is 145 bytes, from 150791 through 150935, the same size as the
 * cancel_individual_words_selection_mode_after_usage entry above.
 */
internal val Res.string.workspace_settings_versification_hint: StringResource by lazy { StringResource("string:workspace_settings_versification_hint", "workspace_settings_versification_hint", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150791, 145))) }
internal val Res.string.workspace_settings_versification_keep_combined: StringResource by lazy { StringResource("string:workspace_settings_versification_keep_combined", "workspace_settings_versification_keep_combined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 150937, 82))) }
internal val Res.string.workspace_settings_versification_keep_combined_detail: StringResource by lazy { StringResource("string:workspace_settings_versification_keep_combined_detail", "workspace_settings_versification_keep_combined_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151020, 121))) }
/**
 * workspace_settings_versification_same_all and workspace_settings_versification_same_for_all are
 * distinct keys with distinct ranges: 151142 for 81 bytes and 151224 for 85 bytes. The collector
 * stores both, because a map put replaces an entry only when the key string is identical.
 */
internal val Res.string.workspace_settings_versification_same_all: StringResource by lazy { StringResource("string:workspace_settings_versification_same_all", "workspace_settings_versification_same_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151142, 81))) }
internal val Res.string.workspace_settings_versification_same_for_all: StringResource by lazy { StringResource("string:workspace_settings_versification_same_for_all", "workspace_settings_versification_same_for_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151224, 85))) }
internal val Res.string.workspace_settings_versification_same_for_all_detail: StringResource by lazy { StringResource("string:workspace_settings_versification_same_for_all_detail", "workspace_settings_versification_same_for_all_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151310, 132))) }
internal val Res.string.workspace_settings_versification_show_where_differs: StringResource by lazy { StringResource("string:workspace_settings_versification_show_where_differs", "workspace_settings_versification_show_where_differs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151443, 83))) }
/**
 * The split_combined and show_where_differs entries are both 83 bytes, at 151527 and 151443. Each
 * _detail entry again has its own range, such as 151611 for 130 bytes.
 */
internal val Res.string.workspace_settings_versification_split_combined: StringResource by lazy { StringResource("string:workspace_settings_versification_split_combined", "workspace_settings_versification_split_combined", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151527, 83))) }
internal val Res.string.workspace_settings_versification_split_combined_detail: StringResource by lazy { StringResource("string:workspace_settings_versification_split_combined_detail", "workspace_settings_versification_split_combined_detail", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151611, 130))) }
/**
 * Unlike the other keys, this one uses camel case after the prefix. The property name, the id
 * after "string:" and the map key must still spell it identically, because the map key is the only
 * way a lookup by string reaches this resource.
 */
internal val Res.string.workspace_versesSharingSettings: StringResource by lazy { StringResource("string:workspace_versesSharingSettings", "workspace_versesSharingSettings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151742, 75))) }
internal val Res.string.workspace_window_menu_auto_hide: StringResource by lazy { StringResource("string:workspace_window_menu_auto_hide", "workspace_window_menu_auto_hide", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151818, 51))) }
internal val Res.string.workspace_window_menu_close: StringResource by lazy { StringResource("string:workspace_window_menu_close", "workspace_window_menu_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151870, 43))) }
internal val Res.string.workspace_window_menu_keep_visible: StringResource by lazy { StringResource("string:workspace_window_menu_keep_visible", "workspace_window_menu_keep_visible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151914, 58))) }
/**
 * The move-control entries differ in size, 84 bytes at 151973 and 77 bytes at 152058. The second
 * starts at 151973 + 84 + 1.
 */
internal val Res.string.workspace_window_menu_move_control_to_bottom: StringResource by lazy { StringResource("string:workspace_window_menu_move_control_to_bottom", "workspace_window_menu_move_control_to_bottom", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 151973, 84))) }
internal val Res.string.workspace_window_menu_move_control_to_top: StringResource by lazy { StringResource("string:workspace_window_menu_move_control_to_top", "workspace_window_menu_move_control_to_top", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152058, 77))) }
internal val Res.string.workspace_window_menu_open_bible_references_here: StringResource by lazy { StringResource("string:workspace_window_menu_open_bible_references_here", "workspace_window_menu_open_bible_references_here", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152136, 92))) }
internal val Res.string.workspace_window_menu_resize_move: StringResource by lazy { StringResource("string:workspace_window_menu_resize_move", "workspace_window_menu_resize_move", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152229, 57))) }
/**
 * The next and previous switch entries take 70 and 78 bytes. Together they cover 152287 through
 * 152435.
 */
internal val Res.string.workspace_window_menu_switch_with_next: StringResource by lazy { StringResource("string:workspace_window_menu_switch_with_next", "workspace_window_menu_switch_with_next", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152287, 70))) }
internal val Res.string.workspace_window_menu_switch_with_previous: StringResource by lazy { StringResource("string:workspace_window_menu_switch_with_previous", "workspace_window_menu_switch_with_previous", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152358, 78))) }
/**
 * The two synchronize entries start at 152437 and 152523. The gap arithmetic gives 152437 + 85 + 1
 * = 152523.
 */
internal val Res.string.workspace_window_menu_synchronize_this_window: StringResource by lazy { StringResource("string:workspace_window_menu_synchronize_this_window", "workspace_window_menu_synchronize_this_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152437, 85))) }
internal val Res.string.workspace_window_menu_synchronize_windows: StringResource by lazy { StringResource("string:workspace_window_menu_synchronize_windows", "workspace_window_menu_synchronize_windows", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152523, 77))) }
internal val Res.string.workspace_window_move_cd: StringResource by lazy { StringResource("string:workspace_window_move_cd", "workspace_window_move_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152601, 40))) }
internal val Res.string.workspace_window_status_cd: StringResource by lazy { StringResource("string:workspace_window_status_cd", "workspace_window_status_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152642, 42))) }
/**
 * The four window-type entries pair up by size: 54 bytes for the first and last, and 63 bytes for
 * the two in between.
 */
internal val Res.string.workspace_window_type_bible_cd: StringResource by lazy { StringResource("string:workspace_window_type_bible_cd", "workspace_window_type_bible_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152685, 54))) }
internal val Res.string.workspace_window_type_commentary_cd: StringResource by lazy { StringResource("string:workspace_window_type_commentary_cd", "workspace_window_type_commentary_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152740, 63))) }
internal val Res.string.workspace_window_type_dictionary_cd: StringResource by lazy { StringResource("string:workspace_window_type_dictionary_cd", "workspace_window_type_dictionary_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152804, 63))) }
/**
 * The last range starts at 152868 and spans 54 bytes, so 152922 is the first offset past
 * everything this file describes. Together the entries cover 152922 - 145740 = 7182 bytes of the
 * shared file.
 */
internal val Res.string.workspace_window_type_notes_cd: StringResource by lazy { StringResource("string:workspace_window_type_notes_cd", "workspace_window_type_notes_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 152868, 54))) }

/**
 * Adds one entry per property above to the caller's map, keyed by the same bare key that each
 * StringResource takes as its second argument, and returns nothing. Each Res.string read runs that
 * property's lazy initializer, so after one call all 99 instances exist. A second call builds
 * nothing new and overwrites each key with the same instance. Entries already in the map under
 * other keys stay in place. The InternalResourceApi marker requires every caller to opt in, just
 * as the file-level OptIn does for this file.
 */
@InternalResourceApi
internal fun _collectCommonMainString22Resources(map: MutableMap<String, StringResource>) {
  // The map key is a plain string and must equal the StringResource's second argument. The
  // "string:"-prefixed id is never used as a map key here, so lookups in the filled map go by the
  // bare name.
  map.put("workspace_follow_system_dark_mode", Res.string.workspace_follow_system_dark_mode)
  map.put("workspace_follow_system_question", Res.string.workspace_follow_system_question)
  map.put("workspace_menu_annotations", Res.string.workspace_menu_annotations)
  map.put("workspace_menu_appearance_style", Res.string.workspace_menu_appearance_style)
  map.put("workspace_menu_arrange", Res.string.workspace_menu_arrange)
  map.put("workspace_menu_bible_search", Res.string.workspace_menu_bible_search)
  map.put("workspace_menu_book_abbreviations", Res.string.workspace_menu_book_abbreviations)
  map.put("workspace_menu_cloud_login", Res.string.workspace_menu_cloud_login)
  map.put("workspace_menu_commentary_search", Res.string.workspace_menu_commentary_search)
  map.put("workspace_menu_content_scale", Res.string.workspace_menu_content_scale)
  map.put("workspace_menu_dashboard", Res.string.workspace_menu_dashboard)
  map.put("workspace_menu_dictionary_search", Res.string.workspace_menu_dictionary_search)
  map.put("workspace_menu_dictionary_topic_lookup", Res.string.workspace_menu_dictionary_topic_lookup)
  map.put("workspace_menu_done", Res.string.workspace_menu_done)
  map.put("workspace_menu_drag_cd", Res.string.workspace_menu_drag_cd)
  map.put("workspace_menu_drag_item", Res.string.workspace_menu_drag_item)
  map.put("workspace_menu_exit", Res.string.workspace_menu_exit)
  map.put("workspace_menu_export", Res.string.workspace_menu_export)
  map.put("workspace_menu_group_appearance", Res.string.workspace_menu_group_appearance)
  map.put("workspace_menu_group_study", Res.string.workspace_menu_group_study)
  map.put("workspace_menu_group_tools", Res.string.workspace_menu_group_tools)
  map.put("workspace_menu_group_workspace", Res.string.workspace_menu_group_workspace)
  map.put("workspace_menu_help", Res.string.workspace_menu_help)
  map.put("workspace_menu_import", Res.string.workspace_menu_import)
  map.put("workspace_menu_landscape_orientation", Res.string.workspace_menu_landscape_orientation)
  map.put("workspace_menu_main_remove_cd", Res.string.workspace_menu_main_remove_cd)
  map.put("workspace_menu_memorize", Res.string.workspace_menu_memorize)
  map.put("workspace_menu_modules", Res.string.workspace_menu_modules)
  map.put("workspace_menu_night_mode", Res.string.workspace_menu_night_mode)
  map.put("workspace_menu_notes_search", Res.string.workspace_menu_notes_search)
  map.put("workspace_menu_open_bible_window", Res.string.workspace_menu_open_bible_window)
  map.put("workspace_menu_open_commentary_window", Res.string.workspace_menu_open_commentary_window)
  map.put("workspace_menu_open_dictionary_window", Res.string.workspace_menu_open_dictionary_window)
  map.put("workspace_menu_open_note_window", Res.string.workspace_menu_open_note_window)
  map.put("workspace_menu_portrait_orientation", Res.string.workspace_menu_portrait_orientation)
  map.put("workspace_menu_profiles", Res.string.workspace_menu_profiles)
  map.put("workspace_menu_random_verse", Res.string.workspace_menu_random_verse)
  map.put("workspace_menu_reading_places", Res.string.workspace_menu_reading_places)
  map.put("workspace_menu_reading_plans", Res.string.workspace_menu_reading_plans)
  map.put("workspace_menu_remarks", Res.string.workspace_menu_remarks)
  map.put("workspace_menu_settings", Res.string.workspace_menu_settings)
  map.put("workspace_menu_subheadings", Res.string.workspace_menu_subheadings)
  map.put("workspace_menu_tip_on_long_touch", Res.string.workspace_menu_tip_on_long_touch)
  map.put("workspace_menu_tip_on_long_touch_explanation", Res.string.workspace_menu_tip_on_long_touch_explanation)
  map.put("workspace_menu_troubleshoot", Res.string.workspace_menu_troubleshoot)
  map.put("workspace_menu_window_arrangement", Res.string.workspace_menu_window_arrangement)
  map.put("workspace_menu_word_usage_statistics", Res.string.workspace_menu_word_usage_statistics)
  // The value that put returns is ignored. If an earlier call or another batch already stored this
  // key, the old value is replaced without notice.
  map.put("workspace_settings_auto_hyperlink_bible_references_as_you_type", Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type)
  map.put("workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary", Res.string.workspace_settings_auto_hyperlink_bible_references_as_you_type_ancillary)
  map.put("workspace_settings_cancel_individual_words_selection_mode_after_usage", Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage)
  map.put("workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary", Res.string.workspace_settings_cancel_individual_words_selection_mode_after_usage_ancillary)
  map.put("workspace_settings_capitalize_sentences", Res.string.workspace_settings_capitalize_sentences)
  map.put("workspace_settings_capitalize_sentences_ancillary", Res.string.workspace_settings_capitalize_sentences_ancillary)
  map.put("workspace_settings_order_of_books", Res.string.workspace_settings_order_of_books)
  map.put("workspace_settings_order_of_books_eastern", Res.string.workspace_settings_order_of_books_eastern)
  map.put("workspace_settings_order_of_books_eastern_ancillary", Res.string.workspace_settings_order_of_books_eastern_ancillary)
  map.put("workspace_settings_order_of_books_fallback_ancillary", Res.string.workspace_settings_order_of_books_fallback_ancillary)
  map.put("workspace_settings_order_of_books_standard", Res.string.workspace_settings_order_of_books_standard)
  map.put("workspace_settings_recognize_module_abbreviations_in_references", Res.string.workspace_settings_recognize_module_abbreviations_in_references)
  map.put("workspace_settings_recognize_module_abbreviations_in_references_ancillary", Res.string.workspace_settings_recognize_module_abbreviations_in_references_ancillary)
  map.put("workspace_settings_remark_editing", Res.string.workspace_settings_remark_editing)
  map.put("workspace_settings_remark_editing_by_double_tap", Res.string.workspace_settings_remark_editing_by_double_tap)
  map.put("workspace_settings_remark_editing_by_long_touch", Res.string.workspace_settings_remark_editing_by_long_touch)
  map.put("workspace_settings_remark_editing_menu_ancillary", Res.string.workspace_settings_remark_editing_menu_ancillary)
  map.put("workspace_settings_remark_editing_menu_only", Res.string.workspace_settings_remark_editing_menu_only)
  map.put("workspace_settings_remark_editing_via_long_tap_on_remark_indicator", Res.string.workspace_settings_remark_editing_via_long_tap_on_remark_indicator)
  map.put("workspace_settings_remark_editing_via_showing_keyboard", Res.string.workspace_settings_remark_editing_via_showing_keyboard)
  map.put("workspace_settings_title", Res.string.workspace_settings_title)
  map.put("workspace_settings_tts_auto_off", Res.string.workspace_settings_tts_auto_off)
  map.put("workspace_settings_tts_engine_voice", Res.string.workspace_settings_tts_engine_voice)
  map.put("workspace_settings_verse_copying_and_sharing", Res.string.workspace_settings_verse_copying_and_sharing)
  map.put("workspace_settings_versification", Res.string.workspace_settings_versification)
  map.put("workspace_settings_versification_hint", Res.string.workspace_settings_versification_hint)
  map.put("workspace_settings_versification_keep_combined", Res.string.workspace_settings_versification_keep_combined)
  map.put("workspace_settings_versification_keep_combined_detail", Res.string.workspace_settings_versification_keep_combined_detail)
  // This put and the next one store different resources, because the keys differ by the extra
  // "for" even though the names look alike.
  map.put("workspace_settings_versification_same_all", Res.string.workspace_settings_versification_same_all)
  map.put("workspace_settings_versification_same_for_all", Res.string.workspace_settings_versification_same_for_all)
  map.put("workspace_settings_versification_same_for_all_detail", Res.string.workspace_settings_versification_same_for_all_detail)
  map.put("workspace_settings_versification_show_where_differs", Res.string.workspace_settings_versification_show_where_differs)
  map.put("workspace_settings_versification_split_combined", Res.string.workspace_settings_versification_split_combined)
  map.put("workspace_settings_versification_split_combined_detail", Res.string.workspace_settings_versification_split_combined_detail)
  // The camel-case key has to be passed here exactly as it is spelled in the property and its id.
  // Otherwise a string lookup would miss the resource even though Res.string still reaches it.
  map.put("workspace_versesSharingSettings", Res.string.workspace_versesSharingSettings)
  map.put("workspace_window_menu_auto_hide", Res.string.workspace_window_menu_auto_hide)
  map.put("workspace_window_menu_close", Res.string.workspace_window_menu_close)
  map.put("workspace_window_menu_keep_visible", Res.string.workspace_window_menu_keep_visible)
  map.put("workspace_window_menu_move_control_to_bottom", Res.string.workspace_window_menu_move_control_to_bottom)
  map.put("workspace_window_menu_move_control_to_top", Res.string.workspace_window_menu_move_control_to_top)
  map.put("workspace_window_menu_open_bible_references_here", Res.string.workspace_window_menu_open_bible_references_here)
  map.put("workspace_window_menu_resize_move", Res.string.workspace_window_menu_resize_move)
  map.put("workspace_window_menu_switch_with_next", Res.string.workspace_window_menu_switch_with_next)
  map.put("workspace_window_menu_switch_with_previous", Res.string.workspace_window_menu_switch_with_previous)
  map.put("workspace_window_menu_synchronize_this_window", Res.string.workspace_window_menu_synchronize_this_window)
  map.put("workspace_window_menu_synchronize_windows", Res.string.workspace_window_menu_synchronize_windows)
  map.put("workspace_window_move_cd", Res.string.workspace_window_move_cd)
  map.put("workspace_window_status_cd", Res.string.workspace_window_status_cd)
  map.put("workspace_window_type_bible_cd", Res.string.workspace_window_type_bible_cd)
  map.put("workspace_window_type_commentary_cd", Res.string.workspace_window_type_commentary_cd)
  map.put("workspace_window_type_dictionary_cd", Res.string.workspace_window_type_dictionary_cd)
  // Entries are added in the same order the properties are declared, with exactly one put per
  // property, 99 in each list. A property declared above without a matching put here would be
  // reachable through Res.string but not through the filled map.
  map.put("workspace_window_type_notes_cd", Res.string.workspace_window_type_notes_cd)
}
