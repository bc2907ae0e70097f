/*
 * Declares a hundred string resource handles and registers them by key. Each handle is an
 * extension property on Res.string whose value is built lazily on first read. That value is a
 * StringResource made of an id ("string:" plus the key), the key itself, and one ResourceItem that
 * points at a byte range inside the single values/strings.commonMain.cvr file under the MD prefix.
 * _collectCommonMainString3Resources reads every handle and puts it into a caller-supplied map
 * under the same key, so one call forces all hundred lazy values to be built. The file-level OptIn
 * lets these declarations call the library constructors that are gated behind InternalResourceApi
 * without each use opting in separately.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * MD is the path prefix for every ResourceItem below, and each full path is MD followed by
 * values/strings.commonMain.cvr, so all hundred entries read from the same file. MD is private and
 * const, so its value is fixed at compile time and nothing outside this file sees it. Changing it
 * moves every lookup at once. Because the template joins MD and the file name directly, MD must
 * keep its trailing slash.
 */
private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

/**
 * The lazy delegate builds this value on first read and returns the same instance afterwards.
 * Kotlin's default lazy mode is synchronized, so two threads reading it for the first time still
 * get one object. The first argument is the id, "string:" plus the key, and the second is the bare
 * key. The ResourceItem takes an empty qualifier set, the path, a byte offset and a byte size.
 * Here offset 19565 with size 163 covers bytes 19565 through 19727 of the file.
 */
internal val Res.string.appearance_style_edit_selection_background_contrast_warning: StringResource by lazy { StringResource("string:appearance_style_edit_selection_background_contrast_warning", "appearance_style_edit_selection_background_contrast_warning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19565, 163))) }
/**
 * This offset, 19729, sits one byte past the previous entry's last byte, 19727, so byte 19728 lies
 * between them. Every entry in this file follows the same step: the offset equals the previous
 * offset plus the previous size plus one. The offsets are absolute positions, so any change in the
 * length of an earlier stored entry shifts all later ones. They must be updated together with the
 * file they point into.
 */
internal val Res.string.appearance_style_edit_selection_foreground_contrast_warning: StringResource by lazy { StringResource("string:appearance_style_edit_selection_foreground_contrast_warning", "appearance_style_edit_selection_foreground_contrast_warning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19729, 159))) }
/**
 * An extension property cannot keep state per receiver, so the lazy delegate is held at file
 * level. There is exactly one StringResource per property, however Res.string is reached. This
 * range is 77 bytes, from 19889 through 19965.
 */
internal val Res.string.appearance_style_edit_space_before_book_title: StringResource by lazy { StringResource("string:appearance_style_edit_space_before_book_title", "appearance_style_edit_space_before_book_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19889, 77))) }
/**
 * 84 bytes from 19967 end at byte 20050. The next entry starts at 20052, so byte 20051 lies
 * between them.
 */
internal val Res.string.appearance_style_edit_space_before_chapter_title: StringResource by lazy { StringResource("string:appearance_style_edit_space_before_chapter_title", "appearance_style_edit_space_before_chapter_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 19967, 84))) }
/**
 * This entry has the same size, 84, as the one above it. Only the offsets, 20052 here and 19967
 * there, keep the two reads apart, so sizes alone never identify an entry.
 */
internal val Res.string.appearance_style_edit_space_before_paragraph: StringResource by lazy { StringResource("string:appearance_style_edit_space_before_paragraph", "appearance_style_edit_space_before_paragraph", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20052, 84))) }
internal val Res.string.appearance_style_edit_space_before_subheading: StringResource by lazy { StringResource("string:appearance_style_edit_space_before_subheading", "appearance_style_edit_space_before_subheading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20137, 85))) }
/**
 * The empty setOf() means this item carries no qualifiers for locale, theme or density. No
 * alternative item is listed in the set, so qualifier matching has only this one to choose from.
 * The range runs from 20223 to 20294.
 */
internal val Res.string.appearance_style_edit_space_before_verse: StringResource by lazy { StringResource("string:appearance_style_edit_space_before_verse", "appearance_style_edit_space_before_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20223, 72))) }
internal val Res.string.appearance_style_edit_spacing_line: StringResource by lazy { StringResource("string:appearance_style_edit_spacing_line", "appearance_style_edit_spacing_line", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20296, 58))) }
/**
 * The size is a byte count within the file, not a character count. 61 bytes from offset 20355 end
 * at byte 20415, and the next entry begins at 20417.
 */
internal val Res.string.appearance_style_edit_study_group_content: StringResource by lazy { StringResource("string:appearance_style_edit_study_group_content", "appearance_style_edit_study_group_content", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20355, 61))) }
internal val Res.string.appearance_style_edit_study_group_text_colors: StringResource by lazy { StringResource("string:appearance_style_edit_study_group_text_colors", "appearance_style_edit_study_group_text_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20417, 69))) }
/**
 * With 70 bytes from 20487, the last byte read is 20556. 20487 + 70 + 1 gives 20558, the offset on
 * the next line.
 */
internal val Res.string.appearance_style_edit_study_typography: StringResource by lazy { StringResource("string:appearance_style_edit_study_typography", "appearance_style_edit_study_typography", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20487, 70))) }
internal val Res.string.appearance_style_edit_text_size_label: StringResource by lazy { StringResource("string:appearance_style_edit_text_size_label", "appearance_style_edit_text_size_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20558, 57))) }
/**
 * The id keeps its string: prefix even for a key this short, so the first and second arguments are
 * never the same text. Renaming the key means changing both of them, and the matching map.put
 * below as well.
 */
internal val Res.string.appearance_style_edit_toggle_italic: StringResource by lazy { StringResource("string:appearance_style_edit_toggle_italic", "appearance_style_edit_toggle_italic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20616, 63))) }
internal val Res.string.appearance_style_edit_toggle_superscript: StringResource by lazy { StringResource("string:appearance_style_edit_toggle_superscript", "appearance_style_edit_toggle_superscript", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20680, 72))) }
internal val Res.string.appearance_style_edit_typography_bold_toggle: StringResource by lazy { StringResource("string:appearance_style_edit_typography_bold_toggle", "appearance_style_edit_typography_bold_toggle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20753, 60))) }
/**
 * Consecutive offsets chain through their sizes: 20753 + 60 + 1 = 20814 for the line above and
 * this one, and 20814 + 62 + 1 = 20877 for this one and the next.
 */
internal val Res.string.appearance_style_edit_typography_italic_toggle: StringResource by lazy { StringResource("string:appearance_style_edit_typography_italic_toggle", "appearance_style_edit_typography_italic_toggle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20814, 62))) }
internal val Res.string.appearance_style_edit_typography_underline_toggle: StringResource by lazy { StringResource("string:appearance_style_edit_typography_underline_toggle", "appearance_style_edit_typography_underline_toggle", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20877, 69))) }
internal val Res.string.appearance_style_edit_underline_thickness: StringResource by lazy { StringResource("string:appearance_style_edit_underline_thickness", "appearance_style_edit_underline_thickness", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 20947, 77))) }
/**
 * 45 bytes from 21025 cover bytes 21025 to 21069. The following offset, 21071, skips only byte
 * 21070.
 */
internal val Res.string.appearance_style_edit_undo_cd: StringResource by lazy { StringResource("string:appearance_style_edit_undo_cd", "appearance_style_edit_undo_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21025, 45))) }
/**
 * Sizes change freely from one entry to the next, 45 just above and 90 here. Each range only needs
 * to cover its own bytes, and nothing beyond the single byte between neighbours pads or aligns
 * them.
 */
internal val Res.string.appearance_style_edit_value_interface_accent_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_interface_accent_color", "appearance_style_edit_value_interface_accent_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21071, 90))) }
internal val Res.string.appearance_style_edit_value_interface_font_family: StringResource by lazy { StringResource("string:appearance_style_edit_value_interface_font_family", "appearance_style_edit_value_interface_font_family", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21162, 85))) }
internal val Res.string.appearance_style_edit_value_interface_font_size: StringResource by lazy { StringResource("string:appearance_style_edit_value_interface_font_size", "appearance_style_edit_value_interface_font_size", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21248, 83))) }
internal val Res.string.appearance_style_edit_value_interface_link_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_interface_link_color", "appearance_style_edit_value_interface_link_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21332, 84))) }
internal val Res.string.appearance_style_edit_value_interface_text_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_interface_text_color", "appearance_style_edit_value_interface_text_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21417, 84))) }
/**
 * 76 bytes from 21502 end at 21577. The entry below starts at 21579, so the byte between them is
 * 21578.
 */
internal val Res.string.appearance_style_edit_value_number_of_colors: StringResource by lazy { StringResource("string:appearance_style_edit_value_number_of_colors", "appearance_style_edit_value_number_of_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21502, 76))) }
internal val Res.string.appearance_style_edit_value_panel_elevation: StringResource by lazy { StringResource("string:appearance_style_edit_value_panel_elevation", "appearance_style_edit_value_panel_elevation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21579, 71))) }
internal val Res.string.appearance_style_edit_value_underline_thickness: StringResource by lazy { StringResource("string:appearance_style_edit_value_underline_thickness", "appearance_style_edit_value_underline_thickness", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21651, 83))) }
/**
 * At 116 bytes from 21735, this range ends at 21850. The window_b counterpart three lines down has
 * the same size, 116, at offset 22067. Again only the offsets separate them.
 */
internal val Res.string.appearance_style_edit_value_window_a_header_background_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_a_header_background_color", "appearance_style_edit_value_window_a_header_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21735, 116))) }
internal val Res.string.appearance_style_edit_value_window_a_header_text_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_a_header_text_color", "appearance_style_edit_value_window_a_header_text_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21852, 102))) }
internal val Res.string.appearance_style_edit_value_window_a_panel_background_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_a_panel_background_color", "appearance_style_edit_value_window_a_panel_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 21955, 111))) }
/**
 * 22067 + 116 + 1 = 22184 is where the next entry starts. The size of 102 there matches the
 * window_a counterpart, which starts at 21852.
 */
internal val Res.string.appearance_style_edit_value_window_b_header_background_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_b_header_background_color", "appearance_style_edit_value_window_b_header_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22067, 116))) }
internal val Res.string.appearance_style_edit_value_window_b_header_text_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_b_header_text_color", "appearance_style_edit_value_window_b_header_text_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22184, 102))) }
internal val Res.string.appearance_style_edit_value_window_b_panel_background_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_b_panel_background_color", "appearance_style_edit_value_window_b_panel_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22287, 111))) }
internal val Res.string.appearance_style_edit_value_window_header_button_width: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_header_button_width", "appearance_style_edit_value_window_header_button_width", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22399, 98))) }
/**
 * 22498 + 84 = 22582 is the first byte after this range, and the next offset, 22583, skips exactly
 * that one byte.
 */
internal val Res.string.appearance_style_edit_value_window_header_height: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_header_height", "appearance_style_edit_value_window_header_height", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22498, 84))) }
internal val Res.string.appearance_style_edit_value_window_margins: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_margins", "appearance_style_edit_value_window_margins", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22583, 70))) }
/**
 * 94 bytes from 22654 end at 22747. The next entry, at 22749, is 98 bytes long.
 */
internal val Res.string.appearance_style_edit_value_window_margins_description: StringResource by lazy { StringResource("string:appearance_style_edit_value_window_margins_description", "appearance_style_edit_value_window_margins_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22654, 94))) }
internal val Res.string.appearance_style_edit_value_workspace_background_color: StringResource by lazy { StringResource("string:appearance_style_edit_value_workspace_background_color", "appearance_style_edit_value_workspace_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22749, 98))) }
/**
 * Key order and offset order agree throughout the file. generate_appearance sorts before
 * generation_contrast because e precedes i at the first differing letter, and its offset, 22848,
 * is also lower than 22921.
 */
internal val Res.string.appearance_style_generate_appearance: StringResource by lazy { StringResource("string:appearance_style_generate_appearance", "appearance_style_generate_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22848, 72))) }
internal val Res.string.appearance_style_generation_contrast: StringResource by lazy { StringResource("string:appearance_style_generation_contrast", "appearance_style_generation_contrast", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22921, 56))) }
internal val Res.string.appearance_style_generation_contrast_default: StringResource by lazy { StringResource("string:appearance_style_generation_contrast_default", "appearance_style_generation_contrast_default", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 22978, 76))) }
/**
 * 124 bytes from 23055 end at 23178. With byte 23179 between, the next entry starts at 23180.
 */
internal val Res.string.appearance_style_generation_contrast_default_description: StringResource by lazy { StringResource("string:appearance_style_generation_contrast_default_description", "appearance_style_generation_contrast_default_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23055, 124))) }
internal val Res.string.appearance_style_generation_contrast_high: StringResource by lazy { StringResource("string:appearance_style_generation_contrast_high", "appearance_style_generation_contrast_high", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23180, 69))) }
/**
 * 121 bytes from 23250 end at 23370. The medium entries that follow start at 23372 and 23444.
 */
internal val Res.string.appearance_style_generation_contrast_high_description: StringResource by lazy { StringResource("string:appearance_style_generation_contrast_high_description", "appearance_style_generation_contrast_high_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23250, 121))) }
internal val Res.string.appearance_style_generation_contrast_medium: StringResource by lazy { StringResource("string:appearance_style_generation_contrast_medium", "appearance_style_generation_contrast_medium", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23372, 71))) }
internal val Res.string.appearance_style_generation_contrast_medium_description: StringResource by lazy { StringResource("string:appearance_style_generation_contrast_medium_description", "appearance_style_generation_contrast_medium_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23444, 119))) }
internal val Res.string.appearance_style_generation_dialog_title: StringResource by lazy { StringResource("string:appearance_style_generation_dialog_title", "appearance_style_generation_dialog_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23564, 72))) }
internal val Res.string.appearance_style_generation_generate: StringResource by lazy { StringResource("string:appearance_style_generation_generate", "appearance_style_generation_generate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23637, 56))) }
/**
 * 98 bytes from 23694 end at 23791. 23694 + 98 + 1 = 23793 is the next offset.
 */
internal val Res.string.appearance_style_generation_generate_bible_book_colors: StringResource by lazy { StringResource("string:appearance_style_generation_generate_bible_book_colors", "appearance_style_generation_generate_bible_book_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23694, 98))) }
internal val Res.string.appearance_style_generation_night_seed_color: StringResource by lazy { StringResource("string:appearance_style_generation_night_seed_color", "appearance_style_generation_night_seed_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23793, 76))) }
internal val Res.string.appearance_style_generation_palette_content: StringResource by lazy { StringResource("string:appearance_style_generation_palette_content", "appearance_style_generation_palette_content", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23870, 63))) }
internal val Res.string.appearance_style_generation_palette_content_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_content_description", "appearance_style_generation_palette_content_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 23934, 119))) }
internal val Res.string.appearance_style_generation_palette_expressive: StringResource by lazy { StringResource("string:appearance_style_generation_palette_expressive", "appearance_style_generation_palette_expressive", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24054, 70))) }
/**
 * 118 bytes from 24125 end at 24242. The next entry, at 24244, is one of the shorter ones at 64
 * bytes.
 */
internal val Res.string.appearance_style_generation_palette_expressive_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_expressive_description", "appearance_style_generation_palette_expressive_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24125, 118))) }
internal val Res.string.appearance_style_generation_palette_fidelity: StringResource by lazy { StringResource("string:appearance_style_generation_palette_fidelity", "appearance_style_generation_palette_fidelity", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24244, 64))) }
internal val Res.string.appearance_style_generation_palette_fidelity_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_fidelity_description", "appearance_style_generation_palette_fidelity_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24309, 120))) }
internal val Res.string.appearance_style_generation_palette_fruit_salad: StringResource by lazy { StringResource("string:appearance_style_generation_palette_fruit_salad", "appearance_style_generation_palette_fruit_salad", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24430, 71))) }
/**
 * 95 bytes from 24502 end at 24596. The monochrome entry that follows starts at 24598.
 */
internal val Res.string.appearance_style_generation_palette_fruit_salad_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_fruit_salad_description", "appearance_style_generation_palette_fruit_salad_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24502, 95))) }
internal val Res.string.appearance_style_generation_palette_monochrome: StringResource by lazy { StringResource("string:appearance_style_generation_palette_monochrome", "appearance_style_generation_palette_monochrome", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24598, 70))) }
internal val Res.string.appearance_style_generation_palette_monochrome_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_monochrome_description", "appearance_style_generation_palette_monochrome_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24669, 94))) }
internal val Res.string.appearance_style_generation_palette_neutral: StringResource by lazy { StringResource("string:appearance_style_generation_palette_neutral", "appearance_style_generation_palette_neutral", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24764, 63))) }
/**
 * 87 bytes from 24828 end at 24914. 24828 + 87 + 1 = 24916 is the rainbow entry's offset.
 */
internal val Res.string.appearance_style_generation_palette_neutral_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_neutral_description", "appearance_style_generation_palette_neutral_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24828, 87))) }
internal val Res.string.appearance_style_generation_palette_rainbow: StringResource by lazy { StringResource("string:appearance_style_generation_palette_rainbow", "appearance_style_generation_palette_rainbow", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24916, 63))) }
internal val Res.string.appearance_style_generation_palette_rainbow_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_rainbow_description", "appearance_style_generation_palette_rainbow_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 24980, 107))) }
/**
 * palette_style sorts between palette_rainbow_description and palette_tonal_spot (r, then s, then
 * t). Its offset, 25088, falls between theirs, 24980 and 25146, in the same order.
 */
internal val Res.string.appearance_style_generation_palette_style: StringResource by lazy { StringResource("string:appearance_style_generation_palette_style", "appearance_style_generation_palette_style", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25088, 57))) }
internal val Res.string.appearance_style_generation_palette_tonal_spot: StringResource by lazy { StringResource("string:appearance_style_generation_palette_tonal_spot", "appearance_style_generation_palette_tonal_spot", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25146, 70))) }
internal val Res.string.appearance_style_generation_palette_tonal_spot_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_tonal_spot_description", "appearance_style_generation_palette_tonal_spot_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25217, 114))) }
internal val Res.string.appearance_style_generation_palette_vibrant: StringResource by lazy { StringResource("string:appearance_style_generation_palette_vibrant", "appearance_style_generation_palette_vibrant", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25332, 63))) }
/**
 * 95 bytes from 25396 end at 25490. The seed_color entry starts at 25492.
 */
internal val Res.string.appearance_style_generation_palette_vibrant_description: StringResource by lazy { StringResource("string:appearance_style_generation_palette_vibrant_description", "appearance_style_generation_palette_vibrant_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25396, 95))) }
internal val Res.string.appearance_style_generation_seed_color: StringResource by lazy { StringResource("string:appearance_style_generation_seed_color", "appearance_style_generation_seed_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25492, 62))) }
internal val Res.string.appearance_style_generation_seed_color_description: StringResource by lazy { StringResource("string:appearance_style_generation_seed_color_description", "appearance_style_generation_seed_color_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25555, 110))) }
internal val Res.string.appearance_style_generation_title: StringResource by lazy { StringResource("string:appearance_style_generation_title", "appearance_style_generation_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25666, 57))) }
/**
 * 43 bytes from 25724 end at 25766. This is the shortest range among the appearance_style entries
 * in this file.
 */
internal val Res.string.appearance_style_name_label: StringResource by lazy { StringResource("string:appearance_style_name_label", "appearance_style_name_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25724, 43))) }
internal val Res.string.appearance_style_name_prompt: StringResource by lazy { StringResource("string:appearance_style_name_prompt", "appearance_style_name_prompt", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25768, 44))) }
internal val Res.string.appearance_style_name_prompt_clone_title: StringResource by lazy { StringResource("string:appearance_style_name_prompt_clone_title", "appearance_style_name_prompt_clone_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25813, 64))) }
/**
 * name_prompt, name_prompt_clone_title, name_prompt_invalid and name_prompt_label are separate
 * keys that only share a prefix. Each has its own id, offset and size: here 80 bytes from 25878.
 */
internal val Res.string.appearance_style_name_prompt_invalid: StringResource by lazy { StringResource("string:appearance_style_name_prompt_invalid", "appearance_style_name_prompt_invalid", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25878, 80))) }
internal val Res.string.appearance_style_name_prompt_label: StringResource by lazy { StringResource("string:appearance_style_name_prompt_label", "appearance_style_name_prompt_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 25959, 50))) }
internal val Res.string.appearance_style_reset_legacy_message: StringResource by lazy { StringResource("string:appearance_style_reset_legacy_message", "appearance_style_reset_legacy_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26010, 105))) }
/**
 * reset_legacy_message, reset_material1_message and reset_message sort as l, ma, me. Their offsets
 * rise in the same order: 26010, 26116, 26209.
 */
internal val Res.string.appearance_style_reset_material1_message: StringResource by lazy { StringResource("string:appearance_style_reset_material1_message", "appearance_style_reset_material1_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26116, 92))) }
internal val Res.string.appearance_style_reset_message: StringResource by lazy { StringResource("string:appearance_style_reset_message", "appearance_style_reset_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26209, 90))) }
internal val Res.string.appearance_style_unsaved_changes_discard: StringResource by lazy { StringResource("string:appearance_style_unsaved_changes_discard", "appearance_style_unsaved_changes_discard", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26300, 60))) }
internal val Res.string.appearance_style_unsaved_changes_message: StringResource by lazy { StringResource("string:appearance_style_unsaved_changes_message", "appearance_style_unsaved_changes_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26361, 108))) }
/**
 * 28 bytes from 26470 cover bytes 26470 to 26497, the smallest size in this file. The key order
 * continues past the appearance_style keys here because apply follows appe at the fourth letter.
 */
internal val Res.string.apply_button: StringResource by lazy { StringResource("string:apply_button", "apply_button", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26470, 28))) }
internal val Res.string.ask_before_exiting_details: StringResource by lazy { StringResource("string:ask_before_exiting_details", "ask_before_exiting_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26499, 98))) }
internal val Res.string.ask_before_exiting_title: StringResource by lazy { StringResource("string:ask_before_exiting_title", "ask_before_exiting_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26598, 56))) }
/**
 * 138 bytes from 26655 end at 26792. Only the two entries at the top, 163 and 159 bytes, are
 * larger.
 */
internal val Res.string.attach_reading_places_to_bible_modules_details: StringResource by lazy { StringResource("string:attach_reading_places_to_bible_modules_details", "attach_reading_places_to_bible_modules_details", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26655, 138))) }
internal val Res.string.attach_reading_places_to_bible_modules_title: StringResource by lazy { StringResource("string:attach_reading_places_to_bible_modules_title", "attach_reading_places_to_bible_modules_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26794, 104))) }
/**
 * 44 bytes from 26899 end at 26942. The balloon entries that follow begin at 26944.
 */
internal val Res.string.backup_confirm_export_action: StringResource by lazy { StringResource("string:backup_confirm_export_action", "backup_confirm_export_action", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26899, 44))) }
internal val Res.string.balloon_actions_menu_cd: StringResource by lazy { StringResource("string:balloon_actions_menu_cd", "balloon_actions_menu_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 26944, 59))) }
/**
 * 39 bytes from 27004 end at 27042. 27004 + 39 + 1 = 27044 is the next offset.
 */
internal val Res.string.balloon_back_cd: StringResource by lazy { StringResource("string:balloon_back_cd", "balloon_back_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27004, 39))) }
internal val Res.string.balloon_dictionary_topic_lookup_cd: StringResource by lazy { StringResource("string:balloon_dictionary_topic_lookup_cd", "balloon_dictionary_topic_lookup_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27044, 86))) }
internal val Res.string.balloon_find_in_text_cd: StringResource by lazy { StringResource("string:balloon_find_in_text_cd", "balloon_find_in_text_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27131, 59))) }
internal val Res.string.balloon_maximize_cd: StringResource by lazy { StringResource("string:balloon_maximize_cd", "balloon_maximize_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27191, 51))) }
/**
 * 46 bytes from 27243 end at 27288. The entry below, at 27290, is 72 bytes long.
 */
internal val Res.string.balloon_restore_cd: StringResource by lazy { StringResource("string:balloon_restore_cd", "balloon_restore_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27243, 46))) }
internal val Res.string.balloon_search_in_modules_cd: StringResource by lazy { StringResource("string:balloon_search_in_modules_cd", "balloon_search_in_modules_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27290, 72))) }
internal val Res.string.balloon_switch_to_window_cd: StringResource by lazy { StringResource("string:balloon_switch_to_window_cd", "balloon_switch_to_window_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27363, 67))) }
/**
 * 80 bytes from 27431 end at 27510. The bible_action_mode entries continue from 27512.
 */
internal val Res.string.bible_action_mode_action_add_cross_reference: StringResource by lazy { StringResource("string:bible_action_mode_action_add_cross_reference", "bible_action_mode_action_add_cross_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27431, 80))) }
internal val Res.string.bible_action_mode_action_add_selection_to_note: StringResource by lazy { StringResource("string:bible_action_mode_action_add_selection_to_note", "bible_action_mode_action_add_selection_to_note", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27512, 82))) }
internal val Res.string.bible_action_mode_action_annotation: StringResource by lazy { StringResource("string:bible_action_mode_action_annotation", "bible_action_mode_action_annotation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27595, 59))) }
/**
 * The last range starts at 27655 and is 59 bytes long, ending at byte 27713. All entries in this
 * file together span bytes 19565 to 27713. That is 8149 bytes: 99 single bytes between neighbours
 * and 8050 inside the hundred ranges.
 */
internal val Res.string.bible_action_mode_action_commentary: StringResource by lazy { StringResource("string:bible_action_mode_action_commentary", "bible_action_mode_action_commentary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 27655, 59))) }

/**
 * This annotation puts the function itself behind InternalResourceApi, so every caller must opt in
 * too. The file-level OptIn at the top covers only the uses made inside this file.
 */
@InternalResourceApi
internal fun _collectCommonMainString3Resources(map: MutableMap<String, StringResource>) {
  // Reading Res.string.X here runs that property's lazy initializer, so a single call builds all
  // hundred StringResource objects rather than waiting for each one's first use. Later calls get
  // the same instances. The map belongs to the caller: this function only adds to it and never
  // reads, clears or removes entries.
  map.put("appearance_style_edit_selection_background_contrast_warning", Res.string.appearance_style_edit_selection_background_contrast_warning)
  map.put("appearance_style_edit_selection_foreground_contrast_warning", Res.string.appearance_style_edit_selection_foreground_contrast_warning)
  map.put("appearance_style_edit_space_before_book_title", Res.string.appearance_style_edit_space_before_book_title)
  map.put("appearance_style_edit_space_before_chapter_title", Res.string.appearance_style_edit_space_before_chapter_title)
  map.put("appearance_style_edit_space_before_paragraph", Res.string.appearance_style_edit_space_before_paragraph)
  // put replaces any value already stored under the same key and returns the old one, which is
  // dropped here. Every key in this function is distinct, so calling it twice leaves the same
  // hundred entries as calling it once.
  map.put("appearance_style_edit_space_before_subheading", Res.string.appearance_style_edit_space_before_subheading)
  map.put("appearance_style_edit_space_before_verse", Res.string.appearance_style_edit_space_before_verse)
  map.put("appearance_style_edit_spacing_line", Res.string.appearance_style_edit_spacing_line)
  map.put("appearance_style_edit_study_group_content", Res.string.appearance_style_edit_study_group_content)
  map.put("appearance_style_edit_study_group_text_colors", Res.string.appearance_style_edit_study_group_text_colors)
  map.put("appearance_style_edit_study_typography", Res.string.appearance_style_edit_study_typography)
  map.put("appearance_style_edit_text_size_label", Res.string.appearance_style_edit_text_size_label)
  map.put("appearance_style_edit_toggle_italic", Res.string.appearance_style_edit_toggle_italic)
  map.put("appearance_style_edit_toggle_superscript", Res.string.appearance_style_edit_toggle_superscript)
  map.put("appearance_style_edit_typography_bold_toggle", Res.string.appearance_style_edit_typography_bold_toggle)
  // Map keys are the bare names with no "string:" prefix, unlike the ids passed to StringResource.
  // Each literal must match its property's key exactly.
  map.put("appearance_style_edit_typography_italic_toggle", Res.string.appearance_style_edit_typography_italic_toggle)
  map.put("appearance_style_edit_typography_underline_toggle", Res.string.appearance_style_edit_typography_underline_toggle)
  map.put("appearance_style_edit_underline_thickness", Res.string.appearance_style_edit_underline_thickness)
  map.put("appearance_style_edit_undo_cd", Res.string.appearance_style_edit_undo_cd)
  map.put("appearance_style_edit_value_interface_accent_color", Res.string.appearance_style_edit_value_interface_accent_color)
  map.put("appearance_style_edit_value_interface_font_family", Res.string.appearance_style_edit_value_interface_font_family)
  map.put("appearance_style_edit_value_interface_font_size", Res.string.appearance_style_edit_value_interface_font_size)
  map.put("appearance_style_edit_value_interface_link_color", Res.string.appearance_style_edit_value_interface_link_color)
  map.put("appearance_style_edit_value_interface_text_color", Res.string.appearance_style_edit_value_interface_text_color)
  map.put("appearance_style_edit_value_number_of_colors", Res.string.appearance_style_edit_value_number_of_colors)
  map.put("appearance_style_edit_value_panel_elevation", Res.string.appearance_style_edit_value_panel_elevation)
  map.put("appearance_style_edit_value_underline_thickness", Res.string.appearance_style_edit_value_underline_thickness)
  // Keys are inserted in ascending order, matching the declarations and their offsets. That order
  // only survives if the caller's map keeps insertion order, as LinkedHashMap does. The plain
  // MutableMap parameter does not require it.
  map.put("appearance_style_edit_value_window_a_header_background_color", Res.string.appearance_style_edit_value_window_a_header_background_color)
  map.put("appearance_style_edit_value_window_a_header_text_color", Res.string.appearance_style_edit_value_window_a_header_text_color)
  map.put("appearance_style_edit_value_window_a_panel_background_color", Res.string.appearance_style_edit_value_window_a_panel_background_color)
  map.put("appearance_style_edit_value_window_b_header_background_color", Res.string.appearance_style_edit_value_window_b_header_background_color)
  map.put("appearance_style_edit_value_window_b_header_text_color", Res.string.appearance_style_edit_value_window_b_header_text_color)
  map.put("appearance_style_edit_value_window_b_panel_background_color", Res.string.appearance_style_edit_value_window_b_panel_background_color)
  map.put("appearance_style_edit_value_window_header_button_width", Res.string.appearance_style_edit_value_window_header_button_width)
  map.put("appearance_style_edit_value_window_header_height", Res.string.appearance_style_edit_value_window_header_height)
  map.put("appearance_style_edit_value_window_margins", Res.string.appearance_style_edit_value_window_margins)
  map.put("appearance_style_edit_value_window_margins_description", Res.string.appearance_style_edit_value_window_margins_description)
  map.put("appearance_style_edit_value_workspace_background_color", Res.string.appearance_style_edit_value_workspace_background_color)
  map.put("appearance_style_generate_appearance", Res.string.appearance_style_generate_appearance)
  map.put("appearance_style_generation_contrast", Res.string.appearance_style_generation_contrast)
  // A key already present in the map from elsewhere is silently overwritten by these values.
  // Nothing reports the clash.
  map.put("appearance_style_generation_contrast_default", Res.string.appearance_style_generation_contrast_default)
  map.put("appearance_style_generation_contrast_default_description", Res.string.appearance_style_generation_contrast_default_description)
  map.put("appearance_style_generation_contrast_high", Res.string.appearance_style_generation_contrast_high)
  map.put("appearance_style_generation_contrast_high_description", Res.string.appearance_style_generation_contrast_high_description)
  map.put("appearance_style_generation_contrast_medium", Res.string.appearance_style_generation_contrast_medium)
  map.put("appearance_style_generation_contrast_medium_description", Res.string.appearance_style_generation_contrast_medium_description)
  map.put("appearance_style_generation_dialog_title", Res.string.appearance_style_generation_dialog_title)
  map.put("appearance_style_generation_generate", Res.string.appearance_style_generation_generate)
  map.put("appearance_style_generation_generate_bible_book_colors", Res.string.appearance_style_generation_generate_bible_book_colors)
  map.put("appearance_style_generation_night_seed_color", Res.string.appearance_style_generation_night_seed_color)
  // An empty map works as input. A map that already holds other keys keeps them, since entries are
  // only added.
  map.put("appearance_style_generation_palette_content", Res.string.appearance_style_generation_palette_content)
  map.put("appearance_style_generation_palette_content_description", Res.string.appearance_style_generation_palette_content_description)
  map.put("appearance_style_generation_palette_expressive", Res.string.appearance_style_generation_palette_expressive)
  map.put("appearance_style_generation_palette_expressive_description", Res.string.appearance_style_generation_palette_expressive_description)
  map.put("appearance_style_generation_palette_fidelity", Res.string.appearance_style_generation_palette_fidelity)
  map.put("appearance_style_generation_palette_fidelity_description", Res.string.appearance_style_generation_palette_fidelity_description)
  map.put("appearance_style_generation_palette_fruit_salad", Res.string.appearance_style_generation_palette_fruit_salad)
  map.put("appearance_style_generation_palette_fruit_salad_description", Res.string.appearance_style_generation_palette_fruit_salad_description)
  map.put("appearance_style_generation_palette_monochrome", Res.string.appearance_style_generation_palette_monochrome)
  map.put("appearance_style_generation_palette_monochrome_description", Res.string.appearance_style_generation_palette_monochrome_description)
  map.put("appearance_style_generation_palette_neutral", Res.string.appearance_style_generation_palette_neutral)
  map.put("appearance_style_generation_palette_neutral_description", Res.string.appearance_style_generation_palette_neutral_description)
  // Each put reads a different property, so the order of these lines does not change which
  // resource ends up under each key.
  map.put("appearance_style_generation_palette_rainbow", Res.string.appearance_style_generation_palette_rainbow)
  map.put("appearance_style_generation_palette_rainbow_description", Res.string.appearance_style_generation_palette_rainbow_description)
  map.put("appearance_style_generation_palette_style", Res.string.appearance_style_generation_palette_style)
  map.put("appearance_style_generation_palette_tonal_spot", Res.string.appearance_style_generation_palette_tonal_spot)
  map.put("appearance_style_generation_palette_tonal_spot_description", Res.string.appearance_style_generation_palette_tonal_spot_description)
  map.put("appearance_style_generation_palette_vibrant", Res.string.appearance_style_generation_palette_vibrant)
  map.put("appearance_style_generation_palette_vibrant_description", Res.string.appearance_style_generation_palette_vibrant_description)
  map.put("appearance_style_generation_seed_color", Res.string.appearance_style_generation_seed_color)
  map.put("appearance_style_generation_seed_color_description", Res.string.appearance_style_generation_seed_color_description)
  map.put("appearance_style_generation_title", Res.string.appearance_style_generation_title)
  // The prefix-sharing name_prompt keys go in as unrelated entries. A lookup for
  // appearance_style_name_prompt never matches appearance_style_name_prompt_label.
  map.put("appearance_style_name_label", Res.string.appearance_style_name_label)
  map.put("appearance_style_name_prompt", Res.string.appearance_style_name_prompt)
  map.put("appearance_style_name_prompt_clone_title", Res.string.appearance_style_name_prompt_clone_title)
  map.put("appearance_style_name_prompt_invalid", Res.string.appearance_style_name_prompt_invalid)
  map.put("appearance_style_name_prompt_label", Res.string.appearance_style_name_prompt_label)
  map.put("appearance_style_reset_legacy_message", Res.string.appearance_style_reset_legacy_message)
  map.put("appearance_style_reset_material1_message", Res.string.appearance_style_reset_material1_message)
  map.put("appearance_style_reset_message", Res.string.appearance_style_reset_message)
  map.put("appearance_style_unsaved_changes_discard", Res.string.appearance_style_unsaved_changes_discard)
  map.put("appearance_style_unsaved_changes_message", Res.string.appearance_style_unsaved_changes_message)
  // apply_button, the 28-byte entry, is registered here under the same plain key it was declared
  // with.
  map.put("apply_button", Res.string.apply_button)
  map.put("ask_before_exiting_details", Res.string.ask_before_exiting_details)
  map.put("ask_before_exiting_title", Res.string.ask_before_exiting_title)
  map.put("attach_reading_places_to_bible_modules_details", Res.string.attach_reading_places_to_bible_modules_details)
  map.put("attach_reading_places_to_bible_modules_title", Res.string.attach_reading_places_to_bible_modules_title)
  map.put("backup_confirm_export_action", Res.string.backup_confirm_export_action)
  // The balloon keys from here on are inserted in the same order as their declarations, with
  // offsets rising from 26944.
  map.put("balloon_actions_menu_cd", Res.string.balloon_actions_menu_cd)
  map.put("balloon_back_cd", Res.string.balloon_back_cd)
  map.put("balloon_dictionary_topic_lookup_cd", Res.string.balloon_dictionary_topic_lookup_cd)
  map.put("balloon_find_in_text_cd", Res.string.balloon_find_in_text_cd)
  map.put("balloon_maximize_cd", Res.string.balloon_maximize_cd)
  map.put("balloon_restore_cd", Res.string.balloon_restore_cd)
  map.put("balloon_search_in_modules_cd", Res.string.balloon_search_in_modules_cd)
  map.put("balloon_switch_to_window_cd", Res.string.balloon_switch_to_window_cd)
  // The bible_action_mode keys added here and below follow the same rule as all others: map key,
  // property name and resource key are the same text.
  map.put("bible_action_mode_action_add_cross_reference", Res.string.bible_action_mode_action_add_cross_reference)
  map.put("bible_action_mode_action_add_selection_to_note", Res.string.bible_action_mode_action_add_selection_to_note)
  map.put("bible_action_mode_action_annotation", Res.string.bible_action_mode_action_annotation)
  // This is the last put. Afterwards the map holds these hundred keys alongside whatever it held
  // before. The function returns Unit, so a caller cannot tell from the result which keys were new
  // and which replaced earlier values.
  map.put("bible_action_mode_action_commentary", Res.string.bible_action_mode_action_commentary)
}
