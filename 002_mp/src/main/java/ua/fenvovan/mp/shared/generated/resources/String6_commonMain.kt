/*
 * Declares string resource handles and a function that registers them in a caller's map under
 * their keys. Each handle is a lazily built StringResource that holds an id, a key and one
 * ResourceItem. That item points at a byte range, given as an offset and a size, inside
 * values/strings.commonMain.cvr under the MD prefix, and its qualifier set is empty. The ranges
 * are laid out in declaration order with exactly one unused byte after each range. The collector
 * reads every handle, which forces its lazy initializer, and stores it under its key. The
 * file-level opt-in covers the InternalResourceApi calls made throughout.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * MD is the common path prefix for every item below. Each path is MD followed by
 * values/strings.commonMain.cvr, so editing this one constant moves all 100 handles to another
 * location at once. As a const val it is inlined at compile time, so the lazy initializers never
 * depend on the order in which top-level values are initialized.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * A handle stores three things: an id that is the key with a string: prefix, the bare key, and a
 * one-element set with a single ResourceItem. That item has no qualifiers, the shared path, offset
 * 40975 and size 75, so it covers bytes 40975 to 41049. The lazy delegate is stored once for the
 * property, not once per receiver. Every read of
 * Res.string.bible_window_menu_show_commentary_links therefore returns the same instance, built on
 * first access under Kotlin's default synchronized mode.
 */
internal val Res.string.bible_window_menu_show_commentary_links: StringResource by lazy { StringResource("string:bible_window_menu_show_commentary_links", "bible_window_menu_show_commentary_links", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 40975, 75))) }
/**
 * The offsets follow a fixed rule: each offset is the previous offset plus the previous size plus
 * one. Here that gives 40975 + 75 + 1 = 41051. Byte 41050 lies between the two ranges and belongs
 * to neither item.
 */
internal val Res.string.bible_window_menu_show_continuous_text: StringResource by lazy { StringResource("string:bible_window_menu_show_continuous_text", "bible_window_menu_show_continuous_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41051, 74))) }
internal val Res.string.bible_window_menu_show_cross_references: StringResource by lazy { StringResource("string:bible_window_menu_show_cross_references", "bible_window_menu_show_cross_references", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41126, 75))) }
/**
 * Size 102 is the first size above 100 here, and the chain still holds: 41202 + 102 + 1 = 41305,
 * the next offset. If a size changes while the later offsets stay the same, a read would run into
 * the following entry's bytes or stop short of its own.
 */
internal val Res.string.bible_window_menu_show_cross_references_in_balloon: StringResource by lazy { StringResource("string:bible_window_menu_show_cross_references_in_balloon", "bible_window_menu_show_cross_references_in_balloon", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41202, 102))) }
/**
 * This range covers bytes 41305 to 41403. Byte 41404 is left as the one-byte gap, which puts the
 * next entry at 41405.
 */
internal val Res.string.bible_window_menu_show_cross_references_module_info: StringResource by lazy { StringResource("string:bible_window_menu_show_cross_references_module_info", "bible_window_menu_show_cross_references_module_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41305, 99))) }
internal val Res.string.bible_window_menu_show_explanations: StringResource by lazy { StringResource("string:bible_window_menu_show_explanations", "bible_window_menu_show_explanations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41405, 67))) }
/**
 * The id and the key must agree with each other and with the map key used for this handle in the
 * collector. Nothing in the code links these literals to the property name, so a rename must
 * update all three by hand.
 */
internal val Res.string.bible_window_menu_show_footnotes: StringResource by lazy { StringResource("string:bible_window_menu_show_footnotes", "bible_window_menu_show_footnotes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41473, 60))) }
internal val Res.string.bible_window_menu_show_highlighting: StringResource by lazy { StringResource("string:bible_window_menu_show_highlighting", "bible_window_menu_show_highlighting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41534, 67))) }
/**
 * Building the handle only records the path and the range. No bytes are read at this point, so a
 * wrong offset is not detected until the string is resolved.
 */
internal val Res.string.bible_window_menu_show_jesus_words: StringResource by lazy { StringResource("string:bible_window_menu_show_jesus_words", "bible_window_menu_show_jesus_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41602, 66))) }
internal val Res.string.bible_window_menu_show_paragraphs: StringResource by lazy { StringResource("string:bible_window_menu_show_paragraphs", "bible_window_menu_show_paragraphs", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41669, 61))) }
/**
 * 41731 + 73 + 1 = 41805, which matches the next entry's offset and keeps the contiguous layout
 * intact.
 */
internal val Res.string.bible_window_menu_show_reading_places: StringResource by lazy { StringResource("string:bible_window_menu_show_reading_places", "bible_window_menu_show_reading_places", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41731, 73))) }
internal val Res.string.bible_window_menu_show_remark_timestamps: StringResource by lazy { StringResource("string:bible_window_menu_show_remark_timestamps", "bible_window_menu_show_remark_timestamps", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41805, 80))) }
/**
 * Size 54 starting at 41886 ends at byte 41939. The gap byte is 41940, so the next offset is
 * 41941.
 */
internal val Res.string.bible_window_menu_show_remarks: StringResource by lazy { StringResource("string:bible_window_menu_show_remarks", "bible_window_menu_show_remarks", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41886, 54))) }
internal val Res.string.bible_window_menu_show_strong_numbers: StringResource by lazy { StringResource("string:bible_window_menu_show_strong_numbers", "bible_window_menu_show_strong_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 41941, 73))) }
/**
 * 42015 + 66 + 1 = 42082. Equal sizes elsewhere, such as 66 at 41602, do not conflict, because
 * each handle's range is fixed by its own offset.
 */
internal val Res.string.bible_window_menu_show_subheadings: StringResource by lazy { StringResource("string:bible_window_menu_show_subheadings", "bible_window_menu_show_subheadings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42015, 66))) }
internal val Res.string.bible_window_menu_show_verses_numbering: StringResource by lazy { StringResource("string:bible_window_menu_show_verses_numbering", "bible_window_menu_show_verses_numbering", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42082, 75))) }
internal val Res.string.bible_window_menu_show_vowelizations: StringResource by lazy { StringResource("string:bible_window_menu_show_vowelizations", "bible_window_menu_show_vowelizations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42158, 68))) }
/**
 * A range of 60 bytes from 42227 ends at 42286. With the gap at 42287, the next entry begins at
 * 42288.
 */
internal val Res.string.bible_window_menu_single_chapter: StringResource by lazy { StringResource("string:bible_window_menu_single_chapter", "bible_window_menu_single_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42227, 60))) }
/**
 * At 43 bytes, this is one of the shorter ranges in the bible_window_menu group. 42288 + 43 + 1 =
 * 42332 gives the next offset.
 */
internal val Res.string.bible_window_menu_styles_cd: StringResource by lazy { StringResource("string:bible_window_menu_styles_cd", "bible_window_menu_styles_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42288, 43))) }
/**
 * Every item in this file has an empty qualifier set, and each handle has exactly one item. That
 * leaves the library no alternative to choose for any locale or theme, so this range is what every
 * environment resolves to.
 */
internal val Res.string.bible_window_menu_theme_value_same_as_common: StringResource by lazy { StringResource("string:bible_window_menu_theme_value_same_as_common", "bible_window_menu_theme_value_same_as_common", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42332, 72))) }
internal val Res.string.bible_window_menu_wrap_words: StringResource by lazy { StringResource("string:bible_window_menu_wrap_words", "bible_window_menu_wrap_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42405, 52))) }
/**
 * The bible_window_style_selection entries continue the same chain with no jump: 42405 + 52 + 1 =
 * 42458.
 */
internal val Res.string.bible_window_style_selection_auto_select: StringResource by lazy { StringResource("string:bible_window_style_selection_auto_select", "bible_window_style_selection_auto_select", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42458, 76))) }
internal val Res.string.bible_window_style_selection_auto_select_here: StringResource by lazy { StringResource("string:bible_window_style_selection_auto_select_here", "bible_window_style_selection_auto_select_here", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42535, 89))) }
/**
 * 42625 + 82 + 1 = 42708. Inserting an entry here would mean shifting every later offset by the
 * new size plus one.
 */
internal val Res.string.bible_window_style_selection_auto_selected: StringResource by lazy { StringResource("string:bible_window_style_selection_auto_selected", "bible_window_style_selection_auto_selected", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42625, 82))) }
internal val Res.string.bible_window_style_selection_close: StringResource by lazy { StringResource("string:bible_window_style_selection_close", "bible_window_style_selection_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42708, 50))) }
internal val Res.string.bible_window_style_selection_common_style: StringResource by lazy { StringResource("string:bible_window_style_selection_common_style", "bible_window_style_selection_common_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42759, 65))) }
/**
 * Two handles in this group share size 50: this one at 42825 and the close entry at 42708. Their
 * ranges, 42825 to 42874 and 42708 to 42757, do not overlap.
 */
internal val Res.string.bible_window_style_selection_title: StringResource by lazy { StringResource("string:bible_window_style_selection_title", "bible_window_style_selection_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42825, 50))) }
internal val Res.string.bible_window_style_selection_window_style: StringResource by lazy { StringResource("string:bible_window_style_selection_window_style", "bible_window_style_selection_window_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42876, 65))) }
/**
 * The book_abbreviations group follows straight after the last style-selection range: 42876 + 65 +
 * 1 = 42942. No extra bytes separate the groups beyond the usual single gap.
 */
internal val Res.string.book_abbreviations_action_add: StringResource by lazy { StringResource("string:book_abbreviations_action_add", "book_abbreviations_action_add", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42942, 41))) }
internal val Res.string.book_abbreviations_action_cancel: StringResource by lazy { StringResource("string:book_abbreviations_action_cancel", "book_abbreviations_action_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 42984, 48))) }
internal val Res.string.book_abbreviations_add_cd: StringResource by lazy { StringResource("string:book_abbreviations_add_cd", "book_abbreviations_add_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43033, 37))) }
/**
 * This range runs from 43071 to 43125. Together with the gap byte at 43126, that puts the next
 * handle at 43127.
 */
internal val Res.string.book_abbreviations_any_language: StringResource by lazy { StringResource("string:book_abbreviations_any_language", "book_abbreviations_any_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43071, 55))) }
internal val Res.string.book_abbreviations_apply_order: StringResource by lazy { StringResource("string:book_abbreviations_apply_order", "book_abbreviations_apply_order", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43127, 78))) }
internal val Res.string.book_abbreviations_copy: StringResource by lazy { StringResource("string:book_abbreviations_copy", "book_abbreviations_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43206, 39))) }
internal val Res.string.book_abbreviations_copy_confirm: StringResource by lazy { StringResource("string:book_abbreviations_copy_confirm", "book_abbreviations_copy_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43246, 79))) }
/**
 * Size 136 is the largest in this file, covering bytes 43326 to 43461. The following offset is
 * 43326 + 136 + 1 = 43463, so the single-byte gap still holds even for long entries.
 */
internal val Res.string.book_abbreviations_copy_from_module_question: StringResource by lazy { StringResource("string:book_abbreviations_copy_from_module_question", "book_abbreviations_copy_from_module_question", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43326, 136))) }
internal val Res.string.book_abbreviations_copy_title: StringResource by lazy { StringResource("string:book_abbreviations_copy_title", "book_abbreviations_copy_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43463, 45))) }
/**
 * The many and one variants are separate handles with their own ranges, 43509 to 43606 and 43608
 * to 43700. Nothing in this file picks between them; a caller chooses the key.
 */
internal val Res.string.book_abbreviations_delete_confirm_many: StringResource by lazy { StringResource("string:book_abbreviations_delete_confirm_many", "book_abbreviations_delete_confirm_many", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43509, 98))) }
internal val Res.string.book_abbreviations_delete_confirm_one: StringResource by lazy { StringResource("string:book_abbreviations_delete_confirm_one", "book_abbreviations_delete_confirm_one", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43608, 93))) }
/**
 * 43702 + 75 + 1 = 43778, which is the offset of the editor_active entry that follows.
 */
internal val Res.string.book_abbreviations_editor_abbreviation_prompt_title: StringResource by lazy { StringResource("string:book_abbreviations_editor_abbreviation_prompt_title", "book_abbreviations_editor_abbreviation_prompt_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43702, 75))) }
internal val Res.string.book_abbreviations_editor_active: StringResource by lazy { StringResource("string:book_abbreviations_editor_active", "book_abbreviations_editor_active", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43778, 48))) }
internal val Res.string.book_abbreviations_editor_cancel_button: StringResource by lazy { StringResource("string:book_abbreviations_editor_cancel_button", "book_abbreviations_editor_cancel_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43827, 55))) }
internal val Res.string.book_abbreviations_editor_clear_button: StringResource by lazy { StringResource("string:book_abbreviations_editor_clear_button", "book_abbreviations_editor_clear_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43883, 54))) }
/**
 * A range of 69 bytes from 43938 ends at 44006, with the gap at 44007, so the column_module handle
 * starts at 44008.
 */
internal val Res.string.book_abbreviations_editor_column_abbreviation: StringResource by lazy { StringResource("string:book_abbreviations_editor_column_abbreviation", "book_abbreviations_editor_column_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43938, 69))) }
internal val Res.string.book_abbreviations_editor_column_module: StringResource by lazy { StringResource("string:book_abbreviations_editor_column_module", "book_abbreviations_editor_column_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44008, 55))) }
internal val Res.string.book_abbreviations_editor_copy_from_module: StringResource by lazy { StringResource("string:book_abbreviations_editor_copy_from_module", "book_abbreviations_editor_copy_from_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44064, 74))) }
/**
 * 44139 + 54 + 1 = 44194. The create_title and edit_title handles are separate entries, 44139 and
 * 44256, with different sizes.
 */
internal val Res.string.book_abbreviations_editor_create_title: StringResource by lazy { StringResource("string:book_abbreviations_editor_create_title", "book_abbreviations_editor_create_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44139, 54))) }
internal val Res.string.book_abbreviations_editor_description: StringResource by lazy { StringResource("string:book_abbreviations_editor_description", "book_abbreviations_editor_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44194, 61))) }
internal val Res.string.book_abbreviations_editor_edit_title: StringResource by lazy { StringResource("string:book_abbreviations_editor_edit_title", "book_abbreviations_editor_edit_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44256, 52))) }
internal val Res.string.book_abbreviations_editor_language: StringResource by lazy { StringResource("string:book_abbreviations_editor_language", "book_abbreviations_editor_language", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44309, 54))) }
/**
 * Size 82 from 44364 ends at byte 44445. The next offset is 44447, matching the chain.
 */
internal val Res.string.book_abbreviations_editor_language_unspecified: StringResource by lazy { StringResource("string:book_abbreviations_editor_language_unspecified", "book_abbreviations_editor_language_unspecified", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44364, 82))) }
internal val Res.string.book_abbreviations_editor_name: StringResource by lazy { StringResource("string:book_abbreviations_editor_name", "book_abbreviations_editor_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44447, 46))) }
internal val Res.string.book_abbreviations_editor_name_taken: StringResource by lazy { StringResource("string:book_abbreviations_editor_name_taken", "book_abbreviations_editor_name_taken", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44494, 60))) }
/**
 * 44555 + 62 + 1 = 44618, the offset of the ok_button handle.
 */
internal val Res.string.book_abbreviations_editor_no_bible: StringResource by lazy { StringResource("string:book_abbreviations_editor_no_bible", "book_abbreviations_editor_no_bible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44555, 62))) }
internal val Res.string.book_abbreviations_editor_ok_button: StringResource by lazy { StringResource("string:book_abbreviations_editor_ok_button", "book_abbreviations_editor_ok_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44618, 47))) }
/**
 * The bare key book_abbreviations_empty sits after the editor keys and before
 * language_code_and_name, and its offset 44666 lies between theirs. This keeps declaration order
 * and byte order the same.
 */
internal val Res.string.book_abbreviations_empty: StringResource by lazy { StringResource("string:book_abbreviations_empty", "book_abbreviations_empty", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44666, 52))) }
internal val Res.string.book_abbreviations_language_code_and_name: StringResource by lazy { StringResource("string:book_abbreviations_language_code_and_name", "book_abbreviations_language_code_and_name", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44719, 65))) }
internal val Res.string.book_abbreviations_share: StringResource by lazy { StringResource("string:book_abbreviations_share", "book_abbreviations_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44785, 40))) }
/**
 * 44826 + 69 + 1 = 44896. The share_body and share_subject handles are independent ranges,
 * resolved separately.
 */
internal val Res.string.book_abbreviations_share_body: StringResource by lazy { StringResource("string:book_abbreviations_share_body", "book_abbreviations_share_body", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44826, 69))) }
internal val Res.string.book_abbreviations_share_subject: StringResource by lazy { StringResource("string:book_abbreviations_share_subject", "book_abbreviations_share_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44896, 72))) }
/**
 * The book_set group starts at 44969, which is 44896 + 72 + 1. Its first size, 29, is among the
 * smallest in this file.
 */
internal val Res.string.book_set_acts: StringResource by lazy { StringResource("string:book_set_acts", "book_set_acts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44969, 29))) }
internal val Res.string.book_set_chip_cd: StringResource by lazy { StringResource("string:book_set_chip_cd", "book_set_chip_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 44999, 32))) }
internal val Res.string.book_set_create: StringResource by lazy { StringResource("string:book_set_create", "book_set_create", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45032, 31))) }
internal val Res.string.book_set_current_book: StringResource by lazy { StringResource("string:book_set_current_book", "book_set_current_book", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45064, 45))) }
/**
 * The current_book and entire_bible handles both have size 45: 45064 to 45108 and 45110 to 45154.
 * The shared size has no effect on lookup.
 */
internal val Res.string.book_set_entire_bible: StringResource by lazy { StringResource("string:book_set_entire_bible", "book_set_entire_bible", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45110, 45))) }
internal val Res.string.book_set_epistles: StringResource by lazy { StringResource("string:book_set_epistles", "book_set_epistles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45156, 37))) }
/**
 * 45194 + 57 + 1 = 45252. Four handles in this group have size 57, and each still gets its own
 * offset.
 */
internal val Res.string.book_set_epistles_by_paul: StringResource by lazy { StringResource("string:book_set_epistles_by_paul", "book_set_epistles_by_paul", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45194, 57))) }
internal val Res.string.book_set_general_epistles: StringResource by lazy { StringResource("string:book_set_general_epistles", "book_set_general_epistles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45252, 57))) }
internal val Res.string.book_set_gospels: StringResource by lazy { StringResource("string:book_set_gospels", "book_set_gospels", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45310, 36))) }
internal val Res.string.book_set_historical_books: StringResource by lazy { StringResource("string:book_set_historical_books", "book_set_historical_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45347, 57))) }
internal val Res.string.book_set_individual_books: StringResource by lazy { StringResource("string:book_set_individual_books", "book_set_individual_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45405, 57))) }
/**
 * The major and minor prophets entries both take 51 bytes, at 45463 and 45515, because 45463 + 51
 * + 1 = 45515.
 */
internal val Res.string.book_set_major_prophets: StringResource by lazy { StringResource("string:book_set_major_prophets", "book_set_major_prophets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45463, 51))) }
internal val Res.string.book_set_minor_prophets: StringResource by lazy { StringResource("string:book_set_minor_prophets", "book_set_minor_prophets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45515, 51))) }
internal val Res.string.book_set_new_testament: StringResource by lazy { StringResource("string:book_set_new_testament", "book_set_new_testament", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45567, 50))) }
/**
 * 45618 + 50 + 1 = 45669, the pentateuch offset.
 */
internal val Res.string.book_set_old_testament: StringResource by lazy { StringResource("string:book_set_old_testament", "book_set_old_testament", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45618, 50))) }
internal val Res.string.book_set_pentateuch: StringResource by lazy { StringResource("string:book_set_pentateuch", "book_set_pentateuch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45669, 43))) }
internal val Res.string.book_set_poetic_books: StringResource by lazy { StringResource("string:book_set_poetic_books", "book_set_poetic_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45713, 45))) }
internal val Res.string.book_set_prophets: StringResource by lazy { StringResource("string:book_set_prophets", "book_set_prophets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45759, 37))) }
internal val Res.string.book_set_rename: StringResource by lazy { StringResource("string:book_set_rename", "book_set_rename", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45797, 31))) }
/**
 * The last book_set range covers 45829 to 45871. The gap byte is 45872, so the bookmarks entry
 * starts at 45873.
 */
internal val Res.string.book_set_revelation: StringResource by lazy { StringResource("string:book_set_revelation", "book_set_revelation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45829, 43))) }
/**
 * Key bookmarks_action_delete follows every book_set_ key, and its offset is higher than theirs.
 * That matches the order of the keys, since an underscore sorts before the letter m.
 */
internal val Res.string.bookmarks_action_delete: StringResource by lazy { StringResource("string:bookmarks_action_delete", "bookmarks_action_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45873, 39))) }
internal val Res.string.button_book_clear_all: StringResource by lazy { StringResource("string:button_book_clear_all", "button_book_clear_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45913, 41))) }
internal val Res.string.button_book_select_all: StringResource by lazy { StringResource("string:button_book_select_all", "button_book_select_all", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 45955, 46))) }
/**
 * The cancel and create buttons share size 29: 46002 to 46030, then 46032 to 46060. Each resolves
 * only its own range.
 */
internal val Res.string.button_cancel: StringResource by lazy { StringResource("string:button_cancel", "button_cancel", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46002, 29))) }
internal val Res.string.button_create: StringResource by lazy { StringResource("string:button_create", "button_create", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46032, 29))) }
internal val Res.string.button_create_folder: StringResource by lazy { StringResource("string:button_create_folder", "button_create_folder", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46062, 48))) }
/**
 * 46111 + 35 + 1 = 46147, the first_notes offset.
 */
internal val Res.string.button_duration: StringResource by lazy { StringResource("string:button_duration", "button_duration", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46111, 35))) }
internal val Res.string.button_first_notes: StringResource by lazy { StringResource("string:button_first_notes", "button_first_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46147, 42))) }
internal val Res.string.button_hidden_close: StringResource by lazy { StringResource("string:button_hidden_close", "button_hidden_close", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46190, 43))) }
internal val Res.string.button_last_notes: StringResource by lazy { StringResource("string:button_last_notes", "button_last_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46234, 41))) }
internal val Res.string.button_more: StringResource by lazy { StringResource("string:button_more", "button_more", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46276, 27))) }
internal val Res.string.button_next_notes: StringResource by lazy { StringResource("string:button_next_notes", "button_next_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46304, 41))) }
/**
 * At size 21, the no and ok buttons have the smallest ranges here: 46346 to 46366 and 46368 to
 * 46388.
 */
internal val Res.string.button_no: StringResource by lazy { StringResource("string:button_no", "button_no", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46346, 21))) }
internal val Res.string.button_ok: StringResource by lazy { StringResource("string:button_ok", "button_ok", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46368, 21))) }
internal val Res.string.button_ok_notes: StringResource by lazy { StringResource("string:button_ok_notes", "button_ok_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46390, 35))) }
/**
 * 46426 + 49 + 1 = 46476, the reset offset.
 */
internal val Res.string.button_previous_notes: StringResource by lazy { StringResource("string:button_previous_notes", "button_previous_notes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46426, 49))) }
internal val Res.string.button_reset: StringResource by lazy { StringResource("string:button_reset", "button_reset", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46476, 28))) }
internal val Res.string.button_save: StringResource by lazy { StringResource("string:button_save", "button_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46505, 27))) }
internal val Res.string.button_start: StringResource by lazy { StringResource("string:button_start", "button_start", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46533, 28))) }
/**
 * This last range covers 46562 to 46608, so 46608 is the highest byte any handle in this file
 * reads. Adding an entry after it would start at 46610 under the same rule.
 */
internal val Res.string.button_tip_align_center: StringResource by lazy { StringResource("string:button_tip_align_center", "button_tip_align_center", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 46562, 47))) }

/**
 * Adds one entry per handle to the caller's map, keyed by the plain key without the string:
 * prefix, and returns nothing. MutableMap.put replaces any value already stored under the same
 * key, so duplicate keys end up holding the value written last. The InternalResourceApi annotation
 * makes the function require opt-in from its callers. Reading each Res.string property forces its
 * lazy initializer, so after one call every handle listed here exists.
 */
@InternalResourceApi
internal fun _collectCommonMainString6Resources(map: MutableMap<String, StringResource>) {
  // Each literal key here must match the property it stores; a mismatch would file a handle under
  // the wrong name with no compile-time error.
  map.put("bible_window_menu_show_commentary_links", Res.string.bible_window_menu_show_commentary_links)
  map.put("bible_window_menu_show_continuous_text", Res.string.bible_window_menu_show_continuous_text)
  map.put("bible_window_menu_show_cross_references", Res.string.bible_window_menu_show_cross_references)
  // This is the longest key in the map, and it is written out in full. A lookup by key only
  // succeeds on an exact match.
  map.put("bible_window_menu_show_cross_references_in_balloon", Res.string.bible_window_menu_show_cross_references_in_balloon)
  map.put("bible_window_menu_show_cross_references_module_info", Res.string.bible_window_menu_show_cross_references_module_info)
  map.put("bible_window_menu_show_explanations", Res.string.bible_window_menu_show_explanations)
  map.put("bible_window_menu_show_footnotes", Res.string.bible_window_menu_show_footnotes)
  map.put("bible_window_menu_show_highlighting", Res.string.bible_window_menu_show_highlighting)
  map.put("bible_window_menu_show_jesus_words", Res.string.bible_window_menu_show_jesus_words)
  map.put("bible_window_menu_show_paragraphs", Res.string.bible_window_menu_show_paragraphs)
  map.put("bible_window_menu_show_reading_places", Res.string.bible_window_menu_show_reading_places)
  map.put("bible_window_menu_show_remark_timestamps", Res.string.bible_window_menu_show_remark_timestamps)
  map.put("bible_window_menu_show_remarks", Res.string.bible_window_menu_show_remarks)
  map.put("bible_window_menu_show_strong_numbers", Res.string.bible_window_menu_show_strong_numbers)
  map.put("bible_window_menu_show_subheadings", Res.string.bible_window_menu_show_subheadings)
  map.put("bible_window_menu_show_verses_numbering", Res.string.bible_window_menu_show_verses_numbering)
  map.put("bible_window_menu_show_vowelizations", Res.string.bible_window_menu_show_vowelizations)
  map.put("bible_window_menu_single_chapter", Res.string.bible_window_menu_single_chapter)
  map.put("bible_window_menu_styles_cd", Res.string.bible_window_menu_styles_cd)
  map.put("bible_window_menu_theme_value_same_as_common", Res.string.bible_window_menu_theme_value_same_as_common)
  map.put("bible_window_menu_wrap_words", Res.string.bible_window_menu_wrap_words)
  map.put("bible_window_style_selection_auto_select", Res.string.bible_window_style_selection_auto_select)
  map.put("bible_window_style_selection_auto_select_here", Res.string.bible_window_style_selection_auto_select_here)
  map.put("bible_window_style_selection_auto_selected", Res.string.bible_window_style_selection_auto_selected)
  map.put("bible_window_style_selection_close", Res.string.bible_window_style_selection_close)
  map.put("bible_window_style_selection_common_style", Res.string.bible_window_style_selection_common_style)
  map.put("bible_window_style_selection_title", Res.string.bible_window_style_selection_title)
  map.put("bible_window_style_selection_window_style", Res.string.bible_window_style_selection_window_style)
  // The put calls keep the declaration order, so the book_abbreviations entries start right after
  // the last bible_window_style_selection entry.
  map.put("book_abbreviations_action_add", Res.string.book_abbreviations_action_add)
  map.put("book_abbreviations_action_cancel", Res.string.book_abbreviations_action_cancel)
  map.put("book_abbreviations_add_cd", Res.string.book_abbreviations_add_cd)
  map.put("book_abbreviations_any_language", Res.string.book_abbreviations_any_language)
  map.put("book_abbreviations_apply_order", Res.string.book_abbreviations_apply_order)
  map.put("book_abbreviations_copy", Res.string.book_abbreviations_copy)
  map.put("book_abbreviations_copy_confirm", Res.string.book_abbreviations_copy_confirm)
  map.put("book_abbreviations_copy_from_module_question", Res.string.book_abbreviations_copy_from_module_question)
  map.put("book_abbreviations_copy_title", Res.string.book_abbreviations_copy_title)
  // The many and one confirmations go in as two distinct keys. A lookup asks for one of them by
  // name.
  map.put("book_abbreviations_delete_confirm_many", Res.string.book_abbreviations_delete_confirm_many)
  map.put("book_abbreviations_delete_confirm_one", Res.string.book_abbreviations_delete_confirm_one)
  map.put("book_abbreviations_editor_abbreviation_prompt_title", Res.string.book_abbreviations_editor_abbreviation_prompt_title)
  map.put("book_abbreviations_editor_active", Res.string.book_abbreviations_editor_active)
  map.put("book_abbreviations_editor_cancel_button", Res.string.book_abbreviations_editor_cancel_button)
  map.put("book_abbreviations_editor_clear_button", Res.string.book_abbreviations_editor_clear_button)
  map.put("book_abbreviations_editor_column_abbreviation", Res.string.book_abbreviations_editor_column_abbreviation)
  map.put("book_abbreviations_editor_column_module", Res.string.book_abbreviations_editor_column_module)
  map.put("book_abbreviations_editor_copy_from_module", Res.string.book_abbreviations_editor_copy_from_module)
  map.put("book_abbreviations_editor_create_title", Res.string.book_abbreviations_editor_create_title)
  map.put("book_abbreviations_editor_description", Res.string.book_abbreviations_editor_description)
  map.put("book_abbreviations_editor_edit_title", Res.string.book_abbreviations_editor_edit_title)
  map.put("book_abbreviations_editor_language", Res.string.book_abbreviations_editor_language)
  map.put("book_abbreviations_editor_language_unspecified", Res.string.book_abbreviations_editor_language_unspecified)
  map.put("book_abbreviations_editor_name", Res.string.book_abbreviations_editor_name)
  map.put("book_abbreviations_editor_name_taken", Res.string.book_abbreviations_editor_name_taken)
  map.put("book_abbreviations_editor_no_bible", Res.string.book_abbreviations_editor_no_bible)
  map.put("book_abbreviations_editor_ok_button", Res.string.book_abbreviations_editor_ok_button)
  // book_abbreviations_empty is stored between the editor keys and the language key, following its
  // place in the declarations.
  map.put("book_abbreviations_empty", Res.string.book_abbreviations_empty)
  map.put("book_abbreviations_language_code_and_name", Res.string.book_abbreviations_language_code_and_name)
  map.put("book_abbreviations_share", Res.string.book_abbreviations_share)
  map.put("book_abbreviations_share_body", Res.string.book_abbreviations_share_body)
  map.put("book_abbreviations_share_subject", Res.string.book_abbreviations_share_subject)
  // The book_set entries are stored from here on. Each one reads its own property, which builds
  // that handle on first access.
  map.put("book_set_acts", Res.string.book_set_acts)
  map.put("book_set_chip_cd", Res.string.book_set_chip_cd)
  map.put("book_set_create", Res.string.book_set_create)
  map.put("book_set_current_book", Res.string.book_set_current_book)
  map.put("book_set_entire_bible", Res.string.book_set_entire_bible)
  map.put("book_set_epistles", Res.string.book_set_epistles)
  map.put("book_set_epistles_by_paul", Res.string.book_set_epistles_by_paul)
  map.put("book_set_general_epistles", Res.string.book_set_general_epistles)
  map.put("book_set_gospels", Res.string.book_set_gospels)
  map.put("book_set_historical_books", Res.string.book_set_historical_books)
  map.put("book_set_individual_books", Res.string.book_set_individual_books)
  map.put("book_set_major_prophets", Res.string.book_set_major_prophets)
  map.put("book_set_minor_prophets", Res.string.book_set_minor_prophets)
  map.put("book_set_new_testament", Res.string.book_set_new_testament)
  map.put("book_set_old_testament", Res.string.book_set_old_testament)
  map.put("book_set_pentateuch", Res.string.book_set_pentateuch)
  map.put("book_set_poetic_books", Res.string.book_set_poetic_books)
  map.put("book_set_prophets", Res.string.book_set_prophets)
  map.put("book_set_rename", Res.string.book_set_rename)
  map.put("book_set_revelation", Res.string.book_set_revelation)
  // bookmarks_action_delete comes after every book_set_ put, following the same order as the
  // declarations.
  map.put("bookmarks_action_delete", Res.string.bookmarks_action_delete)
  map.put("button_book_clear_all", Res.string.button_book_clear_all)
  map.put("button_book_select_all", Res.string.button_book_select_all)
  // If the map already holds button_cancel, this call replaces that value with the handle declared
  // here.
  map.put("button_cancel", Res.string.button_cancel)
  map.put("button_create", Res.string.button_create)
  map.put("button_create_folder", Res.string.button_create_folder)
  map.put("button_duration", Res.string.button_duration)
  map.put("button_first_notes", Res.string.button_first_notes)
  map.put("button_hidden_close", Res.string.button_hidden_close)
  map.put("button_last_notes", Res.string.button_last_notes)
  map.put("button_more", Res.string.button_more)
  map.put("button_next_notes", Res.string.button_next_notes)
  map.put("button_no", Res.string.button_no)
  map.put("button_ok", Res.string.button_ok)
  map.put("button_ok_notes", Res.string.button_ok_notes)
  map.put("button_previous_notes", Res.string.button_previous_notes)
  map.put("button_reset", Res.string.button_reset)
  map.put("button_save", Res.string.button_save)
  map.put("button_start", Res.string.button_start)
  // After this final put, the map holds 100 entries from this function, plus whatever the caller
  // stored before, minus any keys that were overwritten.
  map.put("button_tip_align_center", Res.string.button_tip_align_center)
}
