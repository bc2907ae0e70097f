/*
 * Declares one lazily built StringResource per text key as an extension property on Res.string,
 * plus a function that copies all 100 of them, keyed by name, into a map the caller supplies.
 * Every resource points at one byte range in the file values/strings.commonMain.cvr under the MD
 * directory, with an empty qualifier set. The property list and the put list follow the same
 * alphabetical order and have to stay in step. The file-level opt-in covers the StringResource and
 * ResourceItem constructor calls, which need that opt-in.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Directory prefix for every ResourceItem path below. Each path is MD followed by
 * values/strings.commonMain.cvr, which gives
 * composeResources/ua.fenvovan.mp.shared.generated.resources/values/strings.commonMain.cvr. It
 * must end with a slash because plain string templating joins it to the rest and adds no
 * separator. Changing it moves the lookup for all 100 entries at once, so it has to match where
 * the resource file sits at runtime.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * Every entry follows the same pattern. The id is the key with a string: prefix, the second
 * argument is the bare key, and the single ResourceItem gives the file, the start offset and the
 * byte count to read. This value takes 50 bytes from offset 11791, so its range ends before 11841,
 * and the next entry starts at 11842, one byte later. The lazy delegate is top-level, so each
 * property has one cached StringResource for any receiver, built on first read.
 */
internal val Res.string.appearance_style_dialog_page_study: StringResource by lazy { StringResource("string:appearance_style_dialog_page_study", "appearance_style_dialog_page_study", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11791, 50))) }
/**
 * Kotlin's lazy with no explicit mode is synchronized. If two threads read this property for the
 * first time at once, the initializer runs once and both get the same object. Range check: 11842 +
 * 44 = 11886, and the next entry begins at 11887, which keeps the one-byte gap that follows every
 * entry in this list.
 */
internal val Res.string.appearance_style_dialog_save: StringResource by lazy { StringResource("string:appearance_style_dialog_save", "appearance_style_dialog_save", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11842, 44))) }
/**
 * The size is a byte count inside the file and does not follow the key length. This key has 40
 * characters and a size of 72, while the key above has 28 characters and a size of 44. Changing
 * the value in the .cvr file without updating this offset and size, and every later offset, would
 * make the read return the wrong bytes.
 */
internal val Res.string.appearance_style_dialog_save_and_reapply: StringResource by lazy { StringResource("string:appearance_style_dialog_save_and_reapply", "appearance_style_dialog_save_and_reapply", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11887, 72))) }
/**
 * 11960 + 46 = 12006, and the title entry begins at 12007. The ${MD} template sits inside the lazy
 * lambda, so the full path string is built only when this property is first read, not when the
 * file's top-level declarations are set up.
 */
internal val Res.string.appearance_style_dialog_select: StringResource by lazy { StringResource("string:appearance_style_dialog_select", "appearance_style_dialog_select", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 11960, 46))) }
internal val Res.string.appearance_style_dialog_title: StringResource by lazy { StringResource("string:appearance_style_dialog_title", "appearance_style_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12007, 61))) }
/**
 * Offsets rise in the same order as the alphabetical keys. The dialog title above ends at 12007 +
 * 61 = 12068, and this entry starts at 12069. Because the ranges are packed this tightly,
 * inserting a key between two others shifts the offset of every entry after it.
 */
internal val Res.string.appearance_style_edit_annotation_marker_width: StringResource by lazy { StringResource("string:appearance_style_edit_annotation_marker_width", "appearance_style_edit_annotation_marker_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12069, 85))) }
/**
 * The initializer never uses the receiver of these extension properties, so a caller gets the same
 * object whichever Res.string value it reads through. 12155 + 77 = 12232, and the annotation-info
 * entry follows at 12233.
 */
internal val Res.string.appearance_style_edit_bible_group_ancillary_links: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_ancillary_links", "appearance_style_edit_bible_group_ancillary_links", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12155, 77))) }
/**
 * One of the larger values: 121 bytes from 12233, ending before 12354. The following background
 * entry starts at 12355.
 */
internal val Res.string.appearance_style_edit_bible_group_annotation_info: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_annotation_info", "appearance_style_edit_bible_group_annotation_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12233, 121))) }
/**
 * 68 bytes from 12355 end before 12423. The highlights entry at 12424 is also 68 bytes and ends
 * before 12492. Sizes repeat, so a size alone cannot tell entries apart.
 */
internal val Res.string.appearance_style_edit_bible_group_background: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_background", "appearance_style_edit_bible_group_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12355, 68))) }
internal val Res.string.appearance_style_edit_bible_group_highlights: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_highlights", "appearance_style_edit_bible_group_highlights", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12424, 68))) }
/**
 * 12493 + 69 = 12562, and the titles entry starts at 12563.
 */
internal val Res.string.appearance_style_edit_bible_group_interlinear: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_interlinear", "appearance_style_edit_bible_group_interlinear", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12493, 69))) }
/**
 * 12563 + 56 = 12619, and the underlining entry begins at 12620.
 */
internal val Res.string.appearance_style_edit_bible_group_titles: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_titles", "appearance_style_edit_bible_group_titles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12563, 56))) }
internal val Res.string.appearance_style_edit_bible_group_underlining: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_underlining", "appearance_style_edit_bible_group_underlining", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12620, 69))) }
/**
 * 84 bytes from 12690 run to just before 12774, and the verse-text entry begins at 12775. Growing
 * this size without moving the offsets that follow would make two ranges overlap.
 */
internal val Res.string.appearance_style_edit_bible_group_verse_special_text: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_verse_special_text", "appearance_style_edit_bible_group_verse_special_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12690, 84))) }
internal val Res.string.appearance_style_edit_bible_group_verse_text: StringResource by lazy { StringResource("string:appearance_style_edit_bible_group_verse_text", "appearance_style_edit_bible_group_verse_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12775, 68))) }
/**
 * setOf() with no arguments gives an empty qualifier set, so this item has no language, region or
 * theme condition. With only one item in the set, the library has no other candidate for any
 * environment. 12844 + 53 = 12897, and the next entry starts at 12898.
 */
internal val Res.string.appearance_style_edit_book_group_acts: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_acts", "appearance_style_edit_book_group_acts", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12844, 53))) }
internal val Res.string.appearance_style_edit_book_group_colors_enabled: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_colors_enabled", "appearance_style_edit_book_group_colors_enabled", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12898, 75))) }
/**
 * The largest entry in this list: 173 bytes from 12974, right after the colors-enabled entry ends
 * at 12898 + 75 = 12973. It runs to 13147, and the epistles entry picks up at 13148.
 */
internal val Res.string.appearance_style_edit_book_group_colors_fallback_note: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_colors_fallback_note", "appearance_style_edit_book_group_colors_fallback_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 12974, 173))) }
internal val Res.string.appearance_style_edit_book_group_epistles_by_paul: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_epistles_by_paul", "appearance_style_edit_book_group_epistles_by_paul", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13148, 81))) }
/**
 * 13230 + 81 = 13311, and the gospels entry starts at 13312, running 60 bytes to 13372 before the
 * historical-books entry at 13373.
 */
internal val Res.string.appearance_style_edit_book_group_general_epistles: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_general_epistles", "appearance_style_edit_book_group_general_epistles", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13230, 81))) }
internal val Res.string.appearance_style_edit_book_group_gospels: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_gospels", "appearance_style_edit_book_group_gospels", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13312, 60))) }
/**
 * 13373 + 81 = 13454, and the major-prophets entry starts at 13455. The two prophets entries after
 * this line are 75 bytes each: 13455 to 13530, then 13531 to 13606.
 */
internal val Res.string.appearance_style_edit_book_group_historical_books: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_historical_books", "appearance_style_edit_book_group_historical_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13373, 81))) }
internal val Res.string.appearance_style_edit_book_group_major_prophets: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_major_prophets", "appearance_style_edit_book_group_major_prophets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13455, 75))) }
internal val Res.string.appearance_style_edit_book_group_minor_prophets: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_minor_prophets", "appearance_style_edit_book_group_minor_prophets", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13531, 75))) }
internal val Res.string.appearance_style_edit_book_group_non_canonical: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_non_canonical", "appearance_style_edit_book_group_non_canonical", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13607, 74))) }
internal val Res.string.appearance_style_edit_book_group_pentateuch: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_pentateuch", "appearance_style_edit_book_group_pentateuch", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13682, 67))) }
/**
 * 13750 + 69 = 13819. The revelation entry starts at 13820 and ends before 13887 (13820 + 67), and
 * the block of color keys starts at 13888.
 */
internal val Res.string.appearance_style_edit_book_group_poetic_books: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_poetic_books", "appearance_style_edit_book_group_poetic_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13750, 69))) }
internal val Res.string.appearance_style_edit_book_group_revelation: StringResource by lazy { StringResource("string:appearance_style_edit_book_group_revelation", "appearance_style_edit_book_group_revelation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13820, 67))) }
/**
 * Each property is internal, so only code in this module can read it. A caller passes the
 * StringResource to the library's string lookup, which then reads the 83 bytes at offset 13888.
 */
internal val Res.string.appearance_style_edit_color_activated_hyperlink: StringResource by lazy { StringResource("string:appearance_style_edit_color_activated_hyperlink", "appearance_style_edit_color_activated_hyperlink", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13888, 83))) }
internal val Res.string.appearance_style_edit_color_ancillary_text: StringResource by lazy { StringResource("string:appearance_style_edit_color_ancillary_text", "appearance_style_edit_color_ancillary_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 13972, 70))) }
/**
 * 14043 + 83 = 14126. The comment entry at 14127 runs 78 bytes to 14205, and the comment-link
 * entry starts at 14206.
 */
internal val Res.string.appearance_style_edit_color_annotation_category: StringResource by lazy { StringResource("string:appearance_style_edit_color_annotation_category", "appearance_style_edit_color_annotation_category", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14043, 83))) }
internal val Res.string.appearance_style_edit_color_annotation_comment: StringResource by lazy { StringResource("string:appearance_style_edit_color_annotation_comment", "appearance_style_edit_color_annotation_comment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14127, 78))) }
internal val Res.string.appearance_style_edit_color_annotation_comment_link: StringResource by lazy { StringResource("string:appearance_style_edit_color_annotation_comment_link", "appearance_style_edit_color_annotation_comment_link", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14206, 91))) }
/**
 * The key text here, the property name and the map key in the collector below are the same string.
 * Renaming one without the others puts lookup by name out of step with the property. 14298 + 99 =
 * 14397, and the background entry is next at 14398.
 */
internal val Res.string.appearance_style_edit_color_annotation_or_highlight: StringResource by lazy { StringResource("string:appearance_style_edit_color_annotation_or_highlight", "appearance_style_edit_color_annotation_or_highlight", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14298, 99))) }
internal val Res.string.appearance_style_edit_color_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_background", "appearance_style_edit_color_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14398, 62))) }
/**
 * 14461 + 78 = 14539. The Bible-window background at 14540 runs 91 bytes to 14631, and the
 * book-title entry starts at 14632.
 */
internal val Res.string.appearance_style_edit_color_balloon_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_balloon_background", "appearance_style_edit_color_balloon_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14461, 78))) }
internal val Res.string.appearance_style_edit_color_bible_window_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_bible_window_background", "appearance_style_edit_color_bible_window_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14540, 91))) }
internal val Res.string.appearance_style_edit_color_book_title: StringResource by lazy { StringResource("string:appearance_style_edit_color_book_title", "appearance_style_edit_color_book_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14632, 54))) }
/**
 * The brightness pair is 86 bytes each: 14687 + 86 = 14773, then 14774 + 86 = 14860. The
 * chapter-title entry starts at 14861.
 */
internal val Res.string.appearance_style_edit_color_brightness_decrease_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_brightness_decrease_cd", "appearance_style_edit_color_brightness_decrease_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14687, 86))) }
internal val Res.string.appearance_style_edit_color_brightness_increase_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_brightness_increase_cd", "appearance_style_edit_color_brightness_increase_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14774, 86))) }
internal val Res.string.appearance_style_edit_color_chapter_title: StringResource by lazy { StringResource("string:appearance_style_edit_color_chapter_title", "appearance_style_edit_color_chapter_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14861, 61))) }
/**
 * 14923 + 71 = 14994. The next entry at 14995 is 46 bytes long and ends before 15041, and the
 * destructive-action pair starts at 15042.
 */
internal val Res.string.appearance_style_edit_color_cross_reference: StringResource by lazy { StringResource("string:appearance_style_edit_color_cross_reference", "appearance_style_edit_color_cross_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14923, 71))) }
internal val Res.string.appearance_style_edit_color_day_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_day_cd", "appearance_style_edit_color_day_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 14995, 46))) }
/**
 * Two entries of the same size sit next to each other: 15042 + 105 = 15147, then 15148 + 105 =
 * 15253. The dialog-title entry starts at 15254.
 */
internal val Res.string.appearance_style_edit_color_destructive_action_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_destructive_action_background", "appearance_style_edit_color_destructive_action_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15042, 105))) }
internal val Res.string.appearance_style_edit_color_destructive_action_foreground: StringResource by lazy { StringResource("string:appearance_style_edit_color_destructive_action_foreground", "appearance_style_edit_color_destructive_action_foreground", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15148, 105))) }
internal val Res.string.appearance_style_edit_color_dialog_title: StringResource by lazy { StringResource("string:appearance_style_edit_color_dialog_title", "appearance_style_edit_color_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15254, 64))) }
/**
 * 15319 + 73 = 15392. The emphasis entry starts at 15393 and ends before 15449 (56 bytes), with
 * the next entry at 15450.
 */
internal val Res.string.appearance_style_edit_color_dt_verse_baseline: StringResource by lazy { StringResource("string:appearance_style_edit_color_dt_verse_baseline", "appearance_style_edit_color_dt_verse_baseline", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15319, 73))) }
internal val Res.string.appearance_style_edit_color_emphasis: StringResource by lazy { StringResource("string:appearance_style_edit_color_emphasis", "appearance_style_edit_color_emphasis", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15393, 56))) }
/**
 * 15450 + 97 = 15547. The footnote entry at 15548 runs 104 bytes to 15652, and the foreground
 * entry starts at 15653.
 */
internal val Res.string.appearance_style_edit_color_emphasized_words_of_jesus: StringResource by lazy { StringResource("string:appearance_style_edit_color_emphasized_words_of_jesus", "appearance_style_edit_color_emphasized_words_of_jesus", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15450, 97))) }
internal val Res.string.appearance_style_edit_color_footnote_and_commentary_link: StringResource by lazy { StringResource("string:appearance_style_edit_color_footnote_and_commentary_link", "appearance_style_edit_color_footnote_and_commentary_link", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15548, 104))) }
/**
 * 15653 + 62 = 15715. The opacity entry at 15716 runs 84 bytes to 15800, and its description
 * follows at 15801.
 */
internal val Res.string.appearance_style_edit_color_foreground: StringResource by lazy { StringResource("string:appearance_style_edit_color_foreground", "appearance_style_edit_color_foreground", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15653, 62))) }
internal val Res.string.appearance_style_edit_color_highlighting_opacity: StringResource by lazy { StringResource("string:appearance_style_edit_color_highlighting_opacity", "appearance_style_edit_color_highlighting_opacity", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15716, 84))) }
/**
 * 120 bytes from 15801 end before 15921, so the next entry is at 15922.
 */
internal val Res.string.appearance_style_edit_color_highlighting_opacity_description: StringResource by lazy { StringResource("string:appearance_style_edit_color_highlighting_opacity_description", "appearance_style_edit_color_highlighting_opacity_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15801, 120))) }
/**
 * The hue pair is 67 bytes each: 15922 + 67 = 15989, then 15990 + 67 = 16057. The hyperlink entry
 * begins at 16058.
 */
internal val Res.string.appearance_style_edit_color_hue_decrease_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_hue_decrease_cd", "appearance_style_edit_color_hue_decrease_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15922, 67))) }
internal val Res.string.appearance_style_edit_color_hue_increase_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_hue_increase_cd", "appearance_style_edit_color_hue_increase_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 15990, 67))) }
/**
 * 16058 + 57 = 16115. The inserted-word entry runs 69 bytes from 16116 to 16185, and the next
 * entry starts at 16186.
 */
internal val Res.string.appearance_style_edit_color_hyperlink: StringResource by lazy { StringResource("string:appearance_style_edit_color_hyperlink", "appearance_style_edit_color_hyperlink", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16058, 57))) }
internal val Res.string.appearance_style_edit_color_inserted_word: StringResource by lazy { StringResource("string:appearance_style_edit_color_inserted_word", "appearance_style_edit_color_inserted_word", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16116, 69))) }
/**
 * 16186 + 91 = 16277, and the next key starts at 16278.
 */
internal val Res.string.appearance_style_edit_color_inserted_words_of_jesus: StringResource by lazy { StringResource("string:appearance_style_edit_color_inserted_words_of_jesus", "appearance_style_edit_color_inserted_words_of_jesus", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16186, 91))) }
/**
 * A short 52-byte value at 16278. Adding 52 gives 16330, and the note entry starts at 16331.
 */
internal val Res.string.appearance_style_edit_color_night_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_night_cd", "appearance_style_edit_color_night_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16278, 52))) }
internal val Res.string.appearance_style_edit_color_note: StringResource by lazy { StringResource("string:appearance_style_edit_color_note", "appearance_style_edit_color_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16331, 48))) }
/**
 * 16380 + 90 = 16470. The open-window file entry starts at 16471 and runs 76 bytes to 16547, and
 * the panel-background entry starts at 16548.
 */
internal val Res.string.appearance_style_edit_color_open_window_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_open_window_background", "appearance_style_edit_color_open_window_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16380, 90))) }
internal val Res.string.appearance_style_edit_color_open_window_file: StringResource by lazy { StringResource("string:appearance_style_edit_color_open_window_file", "appearance_style_edit_color_open_window_file", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16471, 76))) }
internal val Res.string.appearance_style_edit_color_panel_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_panel_background", "appearance_style_edit_color_panel_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16548, 76))) }
/**
 * The primary-action pair is 97 bytes each: 16625 + 97 = 16722, then 16723 + 97 = 16820. The
 * reading-plan entry starts at 16821.
 */
internal val Res.string.appearance_style_edit_color_primary_action_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_primary_action_background", "appearance_style_edit_color_primary_action_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16625, 97))) }
internal val Res.string.appearance_style_edit_color_primary_action_foreground: StringResource by lazy { StringResource("string:appearance_style_edit_color_primary_action_foreground", "appearance_style_edit_color_primary_action_foreground", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16723, 97))) }
/**
 * 16821 + 85 = 16906. The remark-marker entry at 16907 runs 69 bytes to 16976, and the saturation
 * pair starts at 16977.
 */
internal val Res.string.appearance_style_edit_color_reading_plan_item_bar: StringResource by lazy { StringResource("string:appearance_style_edit_color_reading_plan_item_bar", "appearance_style_edit_color_reading_plan_item_bar", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16821, 85))) }
internal val Res.string.appearance_style_edit_color_remark_marker: StringResource by lazy { StringResource("string:appearance_style_edit_color_remark_marker", "appearance_style_edit_color_remark_marker", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16907, 69))) }
/**
 * The saturation pair is 86 bytes each: 16977 + 86 = 17063, then 17064 + 86 = 17150. The next
 * entry begins at 17151.
 */
internal val Res.string.appearance_style_edit_color_saturation_decrease_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_saturation_decrease_cd", "appearance_style_edit_color_saturation_decrease_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 16977, 86))) }
internal val Res.string.appearance_style_edit_color_saturation_increase_cd: StringResource by lazy { StringResource("string:appearance_style_edit_color_saturation_increase_cd", "appearance_style_edit_color_saturation_increase_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17064, 86))) }
/**
 * 17151 + 99 = 17250, and the selected-text entry starts at 17251.
 */
internal val Res.string.appearance_style_edit_color_secondary_action_foreground: StringResource by lazy { StringResource("string:appearance_style_edit_color_secondary_action_foreground", "appearance_style_edit_color_secondary_action_foreground", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17151, 99))) }
internal val Res.string.appearance_style_edit_color_selected_text: StringResource by lazy { StringResource("string:appearance_style_edit_color_selected_text", "appearance_style_edit_color_selected_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17251, 69))) }
/**
 * The selection pair is 84 bytes each: 17321 + 84 = 17405, then 17406 + 84 = 17490. The separator
 * entry starts at 17491.
 */
internal val Res.string.appearance_style_edit_color_selection_background: StringResource by lazy { StringResource("string:appearance_style_edit_color_selection_background", "appearance_style_edit_color_selection_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17321, 84))) }
internal val Res.string.appearance_style_edit_color_selection_foreground: StringResource by lazy { StringResource("string:appearance_style_edit_color_selection_foreground", "appearance_style_edit_color_selection_foreground", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17406, 84))) }
/**
 * 17491 + 57 = 17548. The strong-number entry at 17549 runs 69 bytes to 17618, and the study-text
 * entry begins at 17619.
 */
internal val Res.string.appearance_style_edit_color_separator: StringResource by lazy { StringResource("string:appearance_style_edit_color_separator", "appearance_style_edit_color_separator", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17491, 57))) }
internal val Res.string.appearance_style_edit_color_strong_number: StringResource by lazy { StringResource("string:appearance_style_edit_color_strong_number", "appearance_style_edit_color_strong_number", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17549, 69))) }
/**
 * 17619 + 80 = 17699. The study-window entry at 17700 runs 91 bytes to 17791, and the subheading
 * entry starts at 17792.
 */
internal val Res.string.appearance_style_edit_color_study_text_color: StringResource by lazy { StringResource("string:appearance_style_edit_color_study_text_color", "appearance_style_edit_color_study_text_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17619, 80))) }
internal val Res.string.appearance_style_edit_color_study_window_text_color: StringResource by lazy { StringResource("string:appearance_style_edit_color_study_window_text_color", "appearance_style_edit_color_study_window_text_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17700, 91))) }
/**
 * 17792 + 62 = 17854. The underline entry at 17855 runs 65 bytes to 17920, and the verse-number
 * entry starts at 17921.
 */
internal val Res.string.appearance_style_edit_color_subheading: StringResource by lazy { StringResource("string:appearance_style_edit_color_subheading", "appearance_style_edit_color_subheading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17792, 62))) }
internal val Res.string.appearance_style_edit_color_underline: StringResource by lazy { StringResource("string:appearance_style_edit_color_underline", "appearance_style_edit_color_underline", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17855, 65))) }
/**
 * 17921 + 64 = 17985. The verse-text entry at 17986 runs 62 bytes to 18048, and the next entry
 * begins at 18049.
 */
internal val Res.string.appearance_style_edit_color_verse_number: StringResource by lazy { StringResource("string:appearance_style_edit_color_verse_number", "appearance_style_edit_color_verse_number", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17921, 64))) }
internal val Res.string.appearance_style_edit_color_verse_text: StringResource by lazy { StringResource("string:appearance_style_edit_color_verse_text", "appearance_style_edit_color_verse_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 17986, 62))) }
/**
 * 18049 + 70 = 18119. The first-line-indent entry, the first key after the color_ block, starts at
 * 18120.
 */
internal val Res.string.appearance_style_edit_color_words_of_jesus: StringResource by lazy { StringResource("string:appearance_style_edit_color_words_of_jesus", "appearance_style_edit_color_words_of_jesus", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18049, 70))) }
internal val Res.string.appearance_style_edit_first_line_indent: StringResource by lazy { StringResource("string:appearance_style_edit_first_line_indent", "appearance_style_edit_first_line_indent", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18120, 71))) }
/**
 * 18192 + 48 = 18240. The generate entry at 18241 runs 50 bytes to 18291, and the hex-color entry
 * starts at 18292.
 */
internal val Res.string.appearance_style_edit_font_label: StringResource by lazy { StringResource("string:appearance_style_edit_font_label", "appearance_style_edit_font_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18192, 48))) }
internal val Res.string.appearance_style_edit_generate: StringResource by lazy { StringResource("string:appearance_style_edit_generate", "appearance_style_edit_generate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18241, 50))) }
/**
 * 18292 + 51 = 18343. The next entry at 18344 runs 52 bytes to 18396, and the indent entry begins
 * at 18397.
 */
internal val Res.string.appearance_style_edit_hex_color: StringResource by lazy { StringResource("string:appearance_style_edit_hex_color", "appearance_style_edit_hex_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18292, 51))) }
internal val Res.string.appearance_style_edit_history_cd: StringResource by lazy { StringResource("string:appearance_style_edit_history_cd", "appearance_style_edit_history_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18344, 52))) }
/**
 * 18397 + 44 = 18441, and the group-colors entry begins at 18442. At 44 bytes, this entry ties
 * with the save entry near the top for the smallest size in this list.
 */
internal val Res.string.appearance_style_edit_indent: StringResource by lazy { StringResource("string:appearance_style_edit_indent", "appearance_style_edit_indent", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18397, 44))) }
/**
 * 18442 + 105 = 18547, and the general group label follows at 18548.
 */
internal val Res.string.appearance_style_edit_interface_group_bible_book_group_colors: StringResource by lazy { StringResource("string:appearance_style_edit_interface_group_bible_book_group_colors", "appearance_style_edit_interface_group_bible_book_group_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18442, 105))) }
internal val Res.string.appearance_style_edit_interface_group_general: StringResource by lazy { StringResource("string:appearance_style_edit_interface_group_general", "appearance_style_edit_interface_group_general", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18548, 65))) }
/**
 * 18614 + 86 = 18700. The horizontal-space entry at 18701 runs 98 bytes to 18799, and the vertical
 * one starts at 18800.
 */
internal val Res.string.appearance_style_edit_interface_group_workspace_window: StringResource by lazy { StringResource("string:appearance_style_edit_interface_group_workspace_window", "appearance_style_edit_interface_group_workspace_window", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18614, 86))) }
internal val Res.string.appearance_style_edit_interlinear_horizontal_space: StringResource by lazy { StringResource("string:appearance_style_edit_interlinear_horizontal_space", "appearance_style_edit_interlinear_horizontal_space", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18701, 98))) }
/**
 * 18800 + 92 = 18892. The number-of-colors entry at 18893 runs 70 bytes to 18963, and the override
 * pair starts at 18964.
 */
internal val Res.string.appearance_style_edit_interlinear_vertical_space: StringResource by lazy { StringResource("string:appearance_style_edit_interlinear_vertical_space", "appearance_style_edit_interlinear_vertical_space", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18800, 92))) }
internal val Res.string.appearance_style_edit_number_of_colors: StringResource by lazy { StringResource("string:appearance_style_edit_number_of_colors", "appearance_style_edit_number_of_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18893, 70))) }
/**
 * The two override entries have the same size: 18964 + 114 = 19078, then 19079 + 114 = 19193. The
 * note entry starts at 19194.
 */
internal val Res.string.appearance_style_edit_override_workspace_window_background: StringResource by lazy { StringResource("string:appearance_style_edit_override_workspace_window_background", "appearance_style_edit_override_workspace_window_background", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 18964, 114))) }
internal val Res.string.appearance_style_edit_override_workspace_window_foreground: StringResource by lazy { StringResource("string:appearance_style_edit_override_workspace_window_foreground", "appearance_style_edit_override_workspace_window_foreground", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19079, 114))) }
/**
 * 19194 + 115 = 19309, so the next offset is 19310.
 */
internal val Res.string.appearance_style_edit_panel_balloon_background_note: StringResource by lazy { StringResource("string:appearance_style_edit_panel_balloon_background_note", "appearance_style_edit_panel_balloon_background_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19194, 115))) }
internal val Res.string.appearance_style_edit_reading_plan_item_bar_width: StringResource by lazy { StringResource("string:appearance_style_edit_reading_plan_item_bar_width", "appearance_style_edit_reading_plan_item_bar_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19310, 93))) }
/**
 * 19404 + 45 = 19449, and the final entry starts at 19450.
 */
internal val Res.string.appearance_style_edit_redo_cd: StringResource by lazy { StringResource("string:appearance_style_edit_redo_cd", "appearance_style_edit_redo_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19404, 45))) }
/**
 * Last entry in this list: 114 bytes from 19450, ending before 19564. Across the 100 properties,
 * the ranges cover offsets 11791 up to 19564, which is 7773 bytes including the one-byte gaps.
 */
internal val Res.string.appearance_style_edit_secondary_action_foreground_note: StringResource by lazy { StringResource("string:appearance_style_edit_secondary_action_foreground_note", "appearance_style_edit_secondary_action_foreground_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19450, 114))) }

/**
 * Callers of this function must also opt in to the internal resource API. The file-level OptIn
 * covers only uses inside this file, not callers of this function.
 */
@InternalResourceApi
internal fun _collectCommonMainString2Resources(map: MutableMap<String, StringResource>) {
  // The map key is the bare key text, without the string: prefix used in the StringResource id.
  // Lookups through this map therefore take names such as appearance_style_dialog_page_study.
  map.put("appearance_style_dialog_page_study", Res.string.appearance_style_dialog_page_study)
  map.put("appearance_style_dialog_save", Res.string.appearance_style_dialog_save)
  map.put("appearance_style_dialog_save_and_reapply", Res.string.appearance_style_dialog_save_and_reapply)
  map.put("appearance_style_dialog_select", Res.string.appearance_style_dialog_select)
  map.put("appearance_style_dialog_title", Res.string.appearance_style_dialog_title)
  map.put("appearance_style_edit_annotation_marker_width", Res.string.appearance_style_edit_annotation_marker_width)
  map.put("appearance_style_edit_bible_group_ancillary_links", Res.string.appearance_style_edit_bible_group_ancillary_links)
  map.put("appearance_style_edit_bible_group_annotation_info", Res.string.appearance_style_edit_bible_group_annotation_info)
  map.put("appearance_style_edit_bible_group_background", Res.string.appearance_style_edit_bible_group_background)
  map.put("appearance_style_edit_bible_group_highlights", Res.string.appearance_style_edit_bible_group_highlights)
  map.put("appearance_style_edit_bible_group_interlinear", Res.string.appearance_style_edit_bible_group_interlinear)
  map.put("appearance_style_edit_bible_group_titles", Res.string.appearance_style_edit_bible_group_titles)
  map.put("appearance_style_edit_bible_group_underlining", Res.string.appearance_style_edit_bible_group_underlining)
  map.put("appearance_style_edit_bible_group_verse_special_text", Res.string.appearance_style_edit_bible_group_verse_special_text)
  map.put("appearance_style_edit_bible_group_verse_text", Res.string.appearance_style_edit_bible_group_verse_text)
  map.put("appearance_style_edit_book_group_acts", Res.string.appearance_style_edit_book_group_acts)
  map.put("appearance_style_edit_book_group_colors_enabled", Res.string.appearance_style_edit_book_group_colors_enabled)
  map.put("appearance_style_edit_book_group_colors_fallback_note", Res.string.appearance_style_edit_book_group_colors_fallback_note)
  map.put("appearance_style_edit_book_group_epistles_by_paul", Res.string.appearance_style_edit_book_group_epistles_by_paul)
  map.put("appearance_style_edit_book_group_general_epistles", Res.string.appearance_style_edit_book_group_general_epistles)
  map.put("appearance_style_edit_book_group_gospels", Res.string.appearance_style_edit_book_group_gospels)
  map.put("appearance_style_edit_book_group_historical_books", Res.string.appearance_style_edit_book_group_historical_books)
  map.put("appearance_style_edit_book_group_major_prophets", Res.string.appearance_style_edit_book_group_major_prophets)
  map.put("appearance_style_edit_book_group_minor_prophets", Res.string.appearance_style_edit_book_group_minor_prophets)
  map.put("appearance_style_edit_book_group_non_canonical", Res.string.appearance_style_edit_book_group_non_canonical)
  map.put("appearance_style_edit_book_group_pentateuch", Res.string.appearance_style_edit_book_group_pentateuch)
  map.put("appearance_style_edit_book_group_poetic_books", Res.string.appearance_style_edit_book_group_poetic_books)
  map.put("appearance_style_edit_book_group_revelation", Res.string.appearance_style_edit_book_group_revelation)
  // The puts run in the same order as the properties are declared. If the caller passes a
  // LinkedHashMap, its iteration order follows this list, while a plain HashMap keeps no order.
  map.put("appearance_style_edit_color_activated_hyperlink", Res.string.appearance_style_edit_color_activated_hyperlink)
  map.put("appearance_style_edit_color_ancillary_text", Res.string.appearance_style_edit_color_ancillary_text)
  map.put("appearance_style_edit_color_annotation_category", Res.string.appearance_style_edit_color_annotation_category)
  map.put("appearance_style_edit_color_annotation_comment", Res.string.appearance_style_edit_color_annotation_comment)
  map.put("appearance_style_edit_color_annotation_comment_link", Res.string.appearance_style_edit_color_annotation_comment_link)
  map.put("appearance_style_edit_color_annotation_or_highlight", Res.string.appearance_style_edit_color_annotation_or_highlight)
  map.put("appearance_style_edit_color_background", Res.string.appearance_style_edit_color_background)
  map.put("appearance_style_edit_color_balloon_background", Res.string.appearance_style_edit_color_balloon_background)
  map.put("appearance_style_edit_color_bible_window_background", Res.string.appearance_style_edit_color_bible_window_background)
  map.put("appearance_style_edit_color_book_title", Res.string.appearance_style_edit_color_book_title)
  map.put("appearance_style_edit_color_brightness_decrease_cd", Res.string.appearance_style_edit_color_brightness_decrease_cd)
  map.put("appearance_style_edit_color_brightness_increase_cd", Res.string.appearance_style_edit_color_brightness_increase_cd)
  map.put("appearance_style_edit_color_chapter_title", Res.string.appearance_style_edit_color_chapter_title)
  map.put("appearance_style_edit_color_cross_reference", Res.string.appearance_style_edit_color_cross_reference)
  map.put("appearance_style_edit_color_day_cd", Res.string.appearance_style_edit_color_day_cd)
  map.put("appearance_style_edit_color_destructive_action_background", Res.string.appearance_style_edit_color_destructive_action_background)
  map.put("appearance_style_edit_color_destructive_action_foreground", Res.string.appearance_style_edit_color_destructive_action_foreground)
  // Keys are distinct within this function, so no put here replaces another put from the same
  // call. Only entries the caller added before the call can be replaced.
  map.put("appearance_style_edit_color_dialog_title", Res.string.appearance_style_edit_color_dialog_title)
  map.put("appearance_style_edit_color_dt_verse_baseline", Res.string.appearance_style_edit_color_dt_verse_baseline)
  map.put("appearance_style_edit_color_emphasis", Res.string.appearance_style_edit_color_emphasis)
  map.put("appearance_style_edit_color_emphasized_words_of_jesus", Res.string.appearance_style_edit_color_emphasized_words_of_jesus)
  map.put("appearance_style_edit_color_footnote_and_commentary_link", Res.string.appearance_style_edit_color_footnote_and_commentary_link)
  map.put("appearance_style_edit_color_foreground", Res.string.appearance_style_edit_color_foreground)
  map.put("appearance_style_edit_color_highlighting_opacity", Res.string.appearance_style_edit_color_highlighting_opacity)
  map.put("appearance_style_edit_color_highlighting_opacity_description", Res.string.appearance_style_edit_color_highlighting_opacity_description)
  map.put("appearance_style_edit_color_hue_decrease_cd", Res.string.appearance_style_edit_color_hue_decrease_cd)
  map.put("appearance_style_edit_color_hue_increase_cd", Res.string.appearance_style_edit_color_hue_increase_cd)
  map.put("appearance_style_edit_color_hyperlink", Res.string.appearance_style_edit_color_hyperlink)
  map.put("appearance_style_edit_color_inserted_word", Res.string.appearance_style_edit_color_inserted_word)
  map.put("appearance_style_edit_color_inserted_words_of_jesus", Res.string.appearance_style_edit_color_inserted_words_of_jesus)
  map.put("appearance_style_edit_color_night_cd", Res.string.appearance_style_edit_color_night_cd)
  map.put("appearance_style_edit_color_note", Res.string.appearance_style_edit_color_note)
  map.put("appearance_style_edit_color_open_window_background", Res.string.appearance_style_edit_color_open_window_background)
  map.put("appearance_style_edit_color_open_window_file", Res.string.appearance_style_edit_color_open_window_file)
  map.put("appearance_style_edit_color_panel_background", Res.string.appearance_style_edit_color_panel_background)
  map.put("appearance_style_edit_color_primary_action_background", Res.string.appearance_style_edit_color_primary_action_background)
  map.put("appearance_style_edit_color_primary_action_foreground", Res.string.appearance_style_edit_color_primary_action_foreground)
  map.put("appearance_style_edit_color_reading_plan_item_bar", Res.string.appearance_style_edit_color_reading_plan_item_bar)
  map.put("appearance_style_edit_color_remark_marker", Res.string.appearance_style_edit_color_remark_marker)
  map.put("appearance_style_edit_color_saturation_decrease_cd", Res.string.appearance_style_edit_color_saturation_decrease_cd)
  map.put("appearance_style_edit_color_saturation_increase_cd", Res.string.appearance_style_edit_color_saturation_increase_cd)
  map.put("appearance_style_edit_color_secondary_action_foreground", Res.string.appearance_style_edit_color_secondary_action_foreground)
  map.put("appearance_style_edit_color_selected_text", Res.string.appearance_style_edit_color_selected_text)
  map.put("appearance_style_edit_color_selection_background", Res.string.appearance_style_edit_color_selection_background)
  map.put("appearance_style_edit_color_selection_foreground", Res.string.appearance_style_edit_color_selection_foreground)
  map.put("appearance_style_edit_color_separator", Res.string.appearance_style_edit_color_separator)
  map.put("appearance_style_edit_color_strong_number", Res.string.appearance_style_edit_color_strong_number)
  map.put("appearance_style_edit_color_study_text_color", Res.string.appearance_style_edit_color_study_text_color)
  map.put("appearance_style_edit_color_study_window_text_color", Res.string.appearance_style_edit_color_study_window_text_color)
  map.put("appearance_style_edit_color_subheading", Res.string.appearance_style_edit_color_subheading)
  map.put("appearance_style_edit_color_underline", Res.string.appearance_style_edit_color_underline)
  map.put("appearance_style_edit_color_verse_number", Res.string.appearance_style_edit_color_verse_number)
  map.put("appearance_style_edit_color_verse_text", Res.string.appearance_style_edit_color_verse_text)
  map.put("appearance_style_edit_color_words_of_jesus", Res.string.appearance_style_edit_color_words_of_jesus)
  // Each put is a single unconditional call with no branching, so the function does one insertion
  // per property and the work grows in step with the number of entries.
  map.put("appearance_style_edit_first_line_indent", Res.string.appearance_style_edit_first_line_indent)
  map.put("appearance_style_edit_font_label", Res.string.appearance_style_edit_font_label)
  map.put("appearance_style_edit_generate", Res.string.appearance_style_edit_generate)
  map.put("appearance_style_edit_hex_color", Res.string.appearance_style_edit_hex_color)
  map.put("appearance_style_edit_history_cd", Res.string.appearance_style_edit_history_cd)
  map.put("appearance_style_edit_indent", Res.string.appearance_style_edit_indent)
  map.put("appearance_style_edit_interface_group_bible_book_group_colors", Res.string.appearance_style_edit_interface_group_bible_book_group_colors)
  map.put("appearance_style_edit_interface_group_general", Res.string.appearance_style_edit_interface_group_general)
  map.put("appearance_style_edit_interface_group_workspace_window", Res.string.appearance_style_edit_interface_group_workspace_window)
  map.put("appearance_style_edit_interlinear_horizontal_space", Res.string.appearance_style_edit_interlinear_horizontal_space)
  map.put("appearance_style_edit_interlinear_vertical_space", Res.string.appearance_style_edit_interlinear_vertical_space)
  map.put("appearance_style_edit_number_of_colors", Res.string.appearance_style_edit_number_of_colors)
  map.put("appearance_style_edit_override_workspace_window_background", Res.string.appearance_style_edit_override_workspace_window_background)
  map.put("appearance_style_edit_override_workspace_window_foreground", Res.string.appearance_style_edit_override_workspace_window_foreground)
  map.put("appearance_style_edit_panel_balloon_background_note", Res.string.appearance_style_edit_panel_balloon_background_note)
  map.put("appearance_style_edit_reading_plan_item_bar_width", Res.string.appearance_style_edit_reading_plan_item_bar_width)
  map.put("appearance_style_edit_redo_cd", Res.string.appearance_style_edit_redo_cd)
  // Last put, matching the last property. After this line the function's only effect is the change
  // it made to map.
  map.put("appearance_style_edit_secondary_action_foreground_note", Res.string.appearance_style_edit_secondary_action_foreground_note)
}
