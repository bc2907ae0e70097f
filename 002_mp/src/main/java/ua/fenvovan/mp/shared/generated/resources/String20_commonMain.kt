@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/ua.fenvovan.mp.shared.generated.resources/"

internal val Res.string.verses_sharing_cancel_edit_cd: StringResource by lazy { StringResource("string:verses_sharing_cancel_edit_cd", "verses_sharing_cancel_edit_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134779, 53))) }
internal val Res.string.verses_sharing_close_cd: StringResource by lazy { StringResource("string:verses_sharing_close_cd", "verses_sharing_close_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134833, 39))) }
internal val Res.string.verses_sharing_dialog_title_copy: StringResource by lazy { StringResource("string:verses_sharing_dialog_title_copy", "verses_sharing_dialog_title_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134873, 64))) }
internal val Res.string.verses_sharing_dialog_title_share: StringResource by lazy { StringResource("string:verses_sharing_dialog_title_share", "verses_sharing_dialog_title_share", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 134938, 65))) }
internal val Res.string.verses_sharing_enclosing_quotes_label: StringResource by lazy { StringResource("string:verses_sharing_enclosing_quotes_label", "verses_sharing_enclosing_quotes_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135004, 69))) }
internal val Res.string.verses_sharing_group_behavior: StringResource by lazy { StringResource("string:verses_sharing_group_behavior", "verses_sharing_group_behavior", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135074, 57))) }
internal val Res.string.verses_sharing_group_content: StringResource by lazy { StringResource("string:verses_sharing_group_content", "verses_sharing_group_content", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135132, 56))) }
internal val Res.string.verses_sharing_group_reference: StringResource by lazy { StringResource("string:verses_sharing_group_reference", "verses_sharing_group_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135189, 58))) }
internal val Res.string.verses_sharing_group_text_formatting: StringResource by lazy { StringResource("string:verses_sharing_group_text_formatting", "verses_sharing_group_text_formatting", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135248, 72))) }
internal val Res.string.verses_sharing_group_verse_numbers: StringResource by lazy { StringResource("string:verses_sharing_group_verse_numbers", "verses_sharing_group_verse_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135321, 70))) }
internal val Res.string.verses_sharing_quotes_phrase: StringResource by lazy { StringResource("string:verses_sharing_quotes_phrase", "verses_sharing_quotes_phrase", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135392, 56))) }
internal val Res.string.verses_sharing_reference_full_at_beginning: StringResource by lazy { StringResource("string:verses_sharing_reference_full_at_beginning", "verses_sharing_reference_full_at_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135449, 86))) }
internal val Res.string.verses_sharing_reference_full_at_end: StringResource by lazy { StringResource("string:verses_sharing_reference_full_at_end", "verses_sharing_reference_full_at_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135536, 72))) }
internal val Res.string.verses_sharing_reference_no_reference: StringResource by lazy { StringResource("string:verses_sharing_reference_no_reference", "verses_sharing_reference_no_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135609, 61))) }
internal val Res.string.verses_sharing_reference_only: StringResource by lazy { StringResource("string:verses_sharing_reference_only", "verses_sharing_reference_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135671, 57))) }
internal val Res.string.verses_sharing_reference_short_at_beginning: StringResource by lazy { StringResource("string:verses_sharing_reference_short_at_beginning", "verses_sharing_reference_short_at_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135729, 91))) }
internal val Res.string.verses_sharing_reference_short_at_end: StringResource by lazy { StringResource("string:verses_sharing_reference_short_at_end", "verses_sharing_reference_short_at_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135821, 77))) }
internal val Res.string.verses_sharing_report_defect: StringResource by lazy { StringResource("string:verses_sharing_report_defect", "verses_sharing_report_defect", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135899, 68))) }
internal val Res.string.verses_sharing_report_defect_message: StringResource by lazy { StringResource("string:verses_sharing_report_defect_message", "verses_sharing_report_defect_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 135968, 72))) }
internal val Res.string.verses_sharing_report_defect_subject: StringResource by lazy { StringResource("string:verses_sharing_report_defect_subject", "verses_sharing_report_defect_subject", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136041, 72))) }
internal val Res.string.verses_sharing_set_delete: StringResource by lazy { StringResource("string:verses_sharing_set_delete", "verses_sharing_set_delete", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136114, 49))) }
internal val Res.string.verses_sharing_set_delete_message: StringResource by lazy { StringResource("string:verses_sharing_set_delete_message", "verses_sharing_set_delete_message", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136164, 69))) }
internal val Res.string.verses_sharing_set_duplicate: StringResource by lazy { StringResource("string:verses_sharing_set_duplicate", "verses_sharing_set_duplicate", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136234, 56))) }
internal val Res.string.verses_sharing_set_edit: StringResource by lazy { StringResource("string:verses_sharing_set_edit", "verses_sharing_set_edit", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136291, 43))) }
internal val Res.string.verses_sharing_set_menu_cd: StringResource by lazy { StringResource("string:verses_sharing_set_menu_cd", "verses_sharing_set_menu_cd", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136335, 46))) }
internal val Res.string.verses_sharing_set_name_main: StringResource by lazy { StringResource("string:verses_sharing_set_name_main", "verses_sharing_set_name_main", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136382, 56))) }
internal val Res.string.verses_sharing_set_name_text_only: StringResource by lazy { StringResource("string:verses_sharing_set_name_text_only", "verses_sharing_set_name_text_only", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136439, 65))) }
internal val Res.string.verses_sharing_setting_allow_ellipsis: StringResource by lazy { StringResource("string:verses_sharing_setting_allow_ellipsis", "verses_sharing_setting_allow_ellipsis", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136505, 65))) }
internal val Res.string.verses_sharing_setting_ancillary_info: StringResource by lazy { StringResource("string:verses_sharing_setting_ancillary_info", "verses_sharing_setting_ancillary_info", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136571, 77))) }
internal val Res.string.verses_sharing_setting_ancillary_info_ancillary: StringResource by lazy { StringResource("string:verses_sharing_setting_ancillary_info_ancillary", "verses_sharing_setting_ancillary_info_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136649, 127))) }
internal val Res.string.verses_sharing_setting_auto_copy: StringResource by lazy { StringResource("string:verses_sharing_setting_auto_copy", "verses_sharing_setting_auto_copy", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136777, 52))) }
internal val Res.string.verses_sharing_setting_cancel_individual_words: StringResource by lazy { StringResource("string:verses_sharing_setting_cancel_individual_words", "verses_sharing_setting_cancel_individual_words", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136830, 86))) }
internal val Res.string.verses_sharing_setting_empty_line_after_heading: StringResource by lazy { StringResource("string:verses_sharing_setting_empty_line_after_heading", "verses_sharing_setting_empty_line_after_heading", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136917, 79))) }
internal val Res.string.verses_sharing_setting_enclose_quotes: StringResource by lazy { StringResource("string:verses_sharing_setting_enclose_quotes", "verses_sharing_setting_enclose_quotes", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 136997, 65))) }
internal val Res.string.verses_sharing_setting_module_abbrev_at_beginning: StringResource by lazy { StringResource("string:verses_sharing_setting_module_abbrev_at_beginning", "verses_sharing_setting_module_abbrev_at_beginning", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137063, 93))) }
internal val Res.string.verses_sharing_setting_module_abbrev_in_parentheses: StringResource by lazy { StringResource("string:verses_sharing_setting_module_abbrev_in_parentheses", "verses_sharing_setting_module_abbrev_in_parentheses", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137157, 99))) }
internal val Res.string.verses_sharing_setting_module_abbreviation: StringResource by lazy { StringResource("string:verses_sharing_setting_module_abbreviation", "verses_sharing_setting_module_abbreviation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137257, 78))) }
internal val Res.string.verses_sharing_setting_module_without_abbrev: StringResource by lazy { StringResource("string:verses_sharing_setting_module_without_abbrev", "verses_sharing_setting_module_without_abbrev", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137336, 80))) }
internal val Res.string.verses_sharing_setting_new_line_per_verse: StringResource by lazy { StringResource("string:verses_sharing_setting_new_line_per_verse", "verses_sharing_setting_new_line_per_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137417, 73))) }
internal val Res.string.verses_sharing_setting_preserve_list_order: StringResource by lazy { StringResource("string:verses_sharing_setting_preserve_list_order", "verses_sharing_setting_preserve_list_order", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137491, 78))) }
internal val Res.string.verses_sharing_setting_preserve_list_order_ancillary: StringResource by lazy { StringResource("string:verses_sharing_setting_preserve_list_order_ancillary", "verses_sharing_setting_preserve_list_order_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137570, 88))) }
internal val Res.string.verses_sharing_setting_reference_separate_line: StringResource by lazy { StringResource("string:verses_sharing_setting_reference_separate_line", "verses_sharing_setting_reference_separate_line", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137659, 86))) }
internal val Res.string.verses_sharing_setting_replace_non_ascii: StringResource by lazy { StringResource("string:verses_sharing_setting_replace_non_ascii", "verses_sharing_setting_replace_non_ascii", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137746, 72))) }
internal val Res.string.verses_sharing_setting_replace_non_ascii_ancillary: StringResource by lazy { StringResource("string:verses_sharing_setting_replace_non_ascii_ancillary", "verses_sharing_setting_replace_non_ascii_ancillary", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137819, 82))) }
internal val Res.string.verses_sharing_setting_simplify_reference: StringResource by lazy { StringResource("string:verses_sharing_setting_simplify_reference", "verses_sharing_setting_simplify_reference", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137902, 73))) }
internal val Res.string.verses_sharing_setting_subscript_numbers: StringResource by lazy { StringResource("string:verses_sharing_setting_subscript_numbers", "verses_sharing_setting_subscript_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 137976, 72))) }
internal val Res.string.verses_sharing_setting_superscript_numbers: StringResource by lazy { StringResource("string:verses_sharing_setting_superscript_numbers", "verses_sharing_setting_superscript_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138049, 78))) }
internal val Res.string.verses_sharing_setting_verse_numbers: StringResource by lazy { StringResource("string:verses_sharing_setting_verse_numbers", "verses_sharing_setting_verse_numbers", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138128, 64))) }
internal val Res.string.verses_sharing_settings_set: StringResource by lazy { StringResource("string:verses_sharing_settings_set", "verses_sharing_settings_set", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138193, 51))) }
internal val Res.string.verses_sharing_show_brief_preview: StringResource by lazy { StringResource("string:verses_sharing_show_brief_preview", "verses_sharing_show_brief_preview", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138245, 65))) }
internal val Res.string.verses_sharing_show_more_preview: StringResource by lazy { StringResource("string:verses_sharing_show_more_preview", "verses_sharing_show_more_preview", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138311, 64))) }
internal val Res.string.widget_abbreviate_book_names: StringResource by lazy { StringResource("string:widget_abbreviate_book_names", "widget_abbreviate_book_names", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138376, 64))) }
internal val Res.string.widget_alignment_center: StringResource by lazy { StringResource("string:widget_alignment_center", "widget_alignment_center", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138441, 55))) }
internal val Res.string.widget_alignment_end: StringResource by lazy { StringResource("string:widget_alignment_end", "widget_alignment_end", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138497, 48))) }
internal val Res.string.widget_alignment_start: StringResource by lazy { StringResource("string:widget_alignment_start", "widget_alignment_start", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138546, 50))) }
internal val Res.string.widget_ancillary_below: StringResource by lazy { StringResource("string:widget_ancillary_below", "widget_ancillary_below", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138597, 50))) }
internal val Res.string.widget_ancillary_indent: StringResource by lazy { StringResource("string:widget_ancillary_indent", "widget_ancillary_indent", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138648, 55))) }
internal val Res.string.widget_annotation_order_by_description: StringResource by lazy { StringResource("string:widget_annotation_order_by_description", "widget_annotation_order_by_description", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138704, 90))) }
internal val Res.string.widget_annotation_order_by_position: StringResource by lazy { StringResource("string:widget_annotation_order_by_position", "widget_annotation_order_by_position", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138795, 83))) }
internal val Res.string.widget_annotation_order_label: StringResource by lazy { StringResource("string:widget_annotation_order_label", "widget_annotation_order_label", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138879, 61))) }
internal val Res.string.widget_annotation_order_random: StringResource by lazy { StringResource("string:widget_annotation_order_random", "widget_annotation_order_random", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 138941, 70))) }
internal val Res.string.widget_appearance_and_preview: StringResource by lazy { StringResource("string:widget_appearance_and_preview", "widget_appearance_and_preview", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139012, 69))) }
internal val Res.string.widget_appearance_custom: StringResource by lazy { StringResource("string:widget_appearance_custom", "widget_appearance_custom", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139082, 56))) }
internal val Res.string.widget_appearance_dark: StringResource by lazy { StringResource("string:widget_appearance_dark", "widget_appearance_dark", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139139, 50))) }
internal val Res.string.widget_appearance_light: StringResource by lazy { StringResource("string:widget_appearance_light", "widget_appearance_light", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139190, 55))) }
internal val Res.string.widget_appearance_sample_comment: StringResource by lazy { StringResource("string:widget_appearance_sample_comment", "widget_appearance_sample_comment", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139246, 76))) }
internal val Res.string.widget_appearance_title: StringResource by lazy { StringResource("string:widget_appearance_title", "widget_appearance_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139323, 47))) }
internal val Res.string.widget_background_color: StringResource by lazy { StringResource("string:widget_background_color", "widget_background_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139371, 55))) }
internal val Res.string.widget_background_opacity: StringResource by lazy { StringResource("string:widget_background_opacity", "widget_background_opacity", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139427, 57))) }
internal val Res.string.widget_bible_module: StringResource by lazy { StringResource("string:widget_bible_module", "widget_bible_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139485, 43))) }
internal val Res.string.widget_bold: StringResource by lazy { StringResource("string:widget_bold", "widget_bold", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139529, 27))) }
internal val Res.string.widget_book_names_module: StringResource by lazy { StringResource("string:widget_book_names_module", "widget_book_names_module", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139557, 56))) }
internal val Res.string.widget_category_id: StringResource by lazy { StringResource("string:widget_category_id", "widget_category_id", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139614, 42))) }
internal val Res.string.widget_collection_id: StringResource by lazy { StringResource("string:widget_collection_id", "widget_collection_id", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139657, 48))) }
internal val Res.string.widget_comment_text: StringResource by lazy { StringResource("string:widget_comment_text", "widget_comment_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139706, 43))) }
internal val Res.string.widget_entire_sentence: StringResource by lazy { StringResource("string:widget_entire_sentence", "widget_entire_sentence", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139750, 50))) }
internal val Res.string.widget_first_verse_of_chapter: StringResource by lazy { StringResource("string:widget_first_verse_of_chapter", "widget_first_verse_of_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139801, 69))) }
internal val Res.string.widget_font_size: StringResource by lazy { StringResource("string:widget_font_size", "widget_font_size", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139871, 36))) }
internal val Res.string.widget_in_books: StringResource by lazy { StringResource("string:widget_in_books", "widget_in_books", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139908, 35))) }
internal val Res.string.widget_in_chapter: StringResource by lazy { StringResource("string:widget_in_chapter", "widget_in_chapter", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139944, 41))) }
internal val Res.string.widget_invisible_next_prev: StringResource by lazy { StringResource("string:widget_invisible_next_prev", "widget_invisible_next_prev", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 139986, 62))) }
internal val Res.string.widget_invisible_settings: StringResource by lazy { StringResource("string:widget_invisible_settings", "widget_invisible_settings", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140049, 57))) }
internal val Res.string.widget_italic: StringResource by lazy { StringResource("string:widget_italic", "widget_italic", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140107, 29))) }
internal val Res.string.widget_mode_annotations: StringResource by lazy { StringResource("string:widget_mode_annotations", "widget_mode_annotations", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140137, 55))) }
internal val Res.string.widget_mode_random_verse: StringResource by lazy { StringResource("string:widget_mode_random_verse", "widget_mode_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140193, 56))) }
internal val Res.string.widget_mode_reading_plan: StringResource by lazy { StringResource("string:widget_mode_reading_plan", "widget_mode_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140250, 56))) }
internal val Res.string.widget_position_text: StringResource by lazy { StringResource("string:widget_position_text", "widget_position_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140307, 48))) }
internal val Res.string.widget_profile_on_tap: StringResource by lazy { StringResource("string:widget_profile_on_tap", "widget_profile_on_tap", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140356, 49))) }
internal val Res.string.widget_reading_plan_abbr: StringResource by lazy { StringResource("string:widget_reading_plan_abbr", "widget_reading_plan_abbr", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140406, 56))) }
internal val Res.string.widget_reset_appearance: StringResource by lazy { StringResource("string:widget_reset_appearance", "widget_reset_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140463, 55))) }
internal val Res.string.widget_reset_appearance_confirm: StringResource by lazy { StringResource("string:widget_reset_appearance_confirm", "widget_reset_appearance_confirm", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140519, 87))) }
internal val Res.string.widget_sample_home_screen_color: StringResource by lazy { StringResource("string:widget_sample_home_screen_color", "widget_sample_home_screen_color", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140607, 71))) }
internal val Res.string.widget_separate_night_colors: StringResource by lazy { StringResource("string:widget_separate_night_colors", "widget_separate_night_colors", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140679, 64))) }
internal val Res.string.widget_settings_title: StringResource by lazy { StringResource("string:widget_settings_title", "widget_settings_title", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140744, 41))) }
internal val Res.string.widget_updates_per_day: StringResource by lazy { StringResource("string:widget_updates_per_day", "widget_updates_per_day", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140786, 50))) }
internal val Res.string.widget_verse_text: StringResource by lazy { StringResource("string:widget_verse_text", "widget_verse_text", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140837, 41))) }
internal val Res.string.widgets_annotation: StringResource by lazy { StringResource("string:widgets_annotation", "widgets_annotation", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140879, 50))) }
internal val Res.string.widgets_appearance: StringResource by lazy { StringResource("string:widgets_appearance", "widgets_appearance", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140930, 50))) }
internal val Res.string.widgets_random_verse: StringResource by lazy { StringResource("string:widgets_random_verse", "widgets_random_verse", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 140981, 56))) }
internal val Res.string.widgets_reading_plan: StringResource by lazy { StringResource("string:widgets_reading_plan", "widgets_reading_plan", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 141038, 56))) }

@InternalResourceApi
internal fun _collectCommonMainString20Resources(map: MutableMap<String, StringResource>) {
  map.put("verses_sharing_cancel_edit_cd", Res.string.verses_sharing_cancel_edit_cd)
  map.put("verses_sharing_close_cd", Res.string.verses_sharing_close_cd)
  map.put("verses_sharing_dialog_title_copy", Res.string.verses_sharing_dialog_title_copy)
  map.put("verses_sharing_dialog_title_share", Res.string.verses_sharing_dialog_title_share)
  map.put("verses_sharing_enclosing_quotes_label", Res.string.verses_sharing_enclosing_quotes_label)
  map.put("verses_sharing_group_behavior", Res.string.verses_sharing_group_behavior)
  map.put("verses_sharing_group_content", Res.string.verses_sharing_group_content)
  map.put("verses_sharing_group_reference", Res.string.verses_sharing_group_reference)
  map.put("verses_sharing_group_text_formatting", Res.string.verses_sharing_group_text_formatting)
  map.put("verses_sharing_group_verse_numbers", Res.string.verses_sharing_group_verse_numbers)
  map.put("verses_sharing_quotes_phrase", Res.string.verses_sharing_quotes_phrase)
  map.put("verses_sharing_reference_full_at_beginning", Res.string.verses_sharing_reference_full_at_beginning)
  map.put("verses_sharing_reference_full_at_end", Res.string.verses_sharing_reference_full_at_end)
  map.put("verses_sharing_reference_no_reference", Res.string.verses_sharing_reference_no_reference)
  map.put("verses_sharing_reference_only", Res.string.verses_sharing_reference_only)
  map.put("verses_sharing_reference_short_at_beginning", Res.string.verses_sharing_reference_short_at_beginning)
  map.put("verses_sharing_reference_short_at_end", Res.string.verses_sharing_reference_short_at_end)
  map.put("verses_sharing_report_defect", Res.string.verses_sharing_report_defect)
  map.put("verses_sharing_report_defect_message", Res.string.verses_sharing_report_defect_message)
  map.put("verses_sharing_report_defect_subject", Res.string.verses_sharing_report_defect_subject)
  map.put("verses_sharing_set_delete", Res.string.verses_sharing_set_delete)
  map.put("verses_sharing_set_delete_message", Res.string.verses_sharing_set_delete_message)
  map.put("verses_sharing_set_duplicate", Res.string.verses_sharing_set_duplicate)
  map.put("verses_sharing_set_edit", Res.string.verses_sharing_set_edit)
  map.put("verses_sharing_set_menu_cd", Res.string.verses_sharing_set_menu_cd)
  map.put("verses_sharing_set_name_main", Res.string.verses_sharing_set_name_main)
  map.put("verses_sharing_set_name_text_only", Res.string.verses_sharing_set_name_text_only)
  map.put("verses_sharing_setting_allow_ellipsis", Res.string.verses_sharing_setting_allow_ellipsis)
  map.put("verses_sharing_setting_ancillary_info", Res.string.verses_sharing_setting_ancillary_info)
  map.put("verses_sharing_setting_ancillary_info_ancillary", Res.string.verses_sharing_setting_ancillary_info_ancillary)
  map.put("verses_sharing_setting_auto_copy", Res.string.verses_sharing_setting_auto_copy)
  map.put("verses_sharing_setting_cancel_individual_words", Res.string.verses_sharing_setting_cancel_individual_words)
  map.put("verses_sharing_setting_empty_line_after_heading", Res.string.verses_sharing_setting_empty_line_after_heading)
  map.put("verses_sharing_setting_enclose_quotes", Res.string.verses_sharing_setting_enclose_quotes)
  map.put("verses_sharing_setting_module_abbrev_at_beginning", Res.string.verses_sharing_setting_module_abbrev_at_beginning)
  map.put("verses_sharing_setting_module_abbrev_in_parentheses", Res.string.verses_sharing_setting_module_abbrev_in_parentheses)
  map.put("verses_sharing_setting_module_abbreviation", Res.string.verses_sharing_setting_module_abbreviation)
  map.put("verses_sharing_setting_module_without_abbrev", Res.string.verses_sharing_setting_module_without_abbrev)
  map.put("verses_sharing_setting_new_line_per_verse", Res.string.verses_sharing_setting_new_line_per_verse)
  map.put("verses_sharing_setting_preserve_list_order", Res.string.verses_sharing_setting_preserve_list_order)
  map.put("verses_sharing_setting_preserve_list_order_ancillary", Res.string.verses_sharing_setting_preserve_list_order_ancillary)
  map.put("verses_sharing_setting_reference_separate_line", Res.string.verses_sharing_setting_reference_separate_line)
  map.put("verses_sharing_setting_replace_non_ascii", Res.string.verses_sharing_setting_replace_non_ascii)
  map.put("verses_sharing_setting_replace_non_ascii_ancillary", Res.string.verses_sharing_setting_replace_non_ascii_ancillary)
  map.put("verses_sharing_setting_simplify_reference", Res.string.verses_sharing_setting_simplify_reference)
  map.put("verses_sharing_setting_subscript_numbers", Res.string.verses_sharing_setting_subscript_numbers)
  map.put("verses_sharing_setting_superscript_numbers", Res.string.verses_sharing_setting_superscript_numbers)
  map.put("verses_sharing_setting_verse_numbers", Res.string.verses_sharing_setting_verse_numbers)
  map.put("verses_sharing_settings_set", Res.string.verses_sharing_settings_set)
  map.put("verses_sharing_show_brief_preview", Res.string.verses_sharing_show_brief_preview)
  map.put("verses_sharing_show_more_preview", Res.string.verses_sharing_show_more_preview)
  map.put("widget_abbreviate_book_names", Res.string.widget_abbreviate_book_names)
  map.put("widget_alignment_center", Res.string.widget_alignment_center)
  map.put("widget_alignment_end", Res.string.widget_alignment_end)
  map.put("widget_alignment_start", Res.string.widget_alignment_start)
  map.put("widget_ancillary_below", Res.string.widget_ancillary_below)
  map.put("widget_ancillary_indent", Res.string.widget_ancillary_indent)
  map.put("widget_annotation_order_by_description", Res.string.widget_annotation_order_by_description)
  map.put("widget_annotation_order_by_position", Res.string.widget_annotation_order_by_position)
  map.put("widget_annotation_order_label", Res.string.widget_annotation_order_label)
  map.put("widget_annotation_order_random", Res.string.widget_annotation_order_random)
  map.put("widget_appearance_and_preview", Res.string.widget_appearance_and_preview)
  map.put("widget_appearance_custom", Res.string.widget_appearance_custom)
  map.put("widget_appearance_dark", Res.string.widget_appearance_dark)
  map.put("widget_appearance_light", Res.string.widget_appearance_light)
  map.put("widget_appearance_sample_comment", Res.string.widget_appearance_sample_comment)
  map.put("widget_appearance_title", Res.string.widget_appearance_title)
  map.put("widget_background_color", Res.string.widget_background_color)
  map.put("widget_background_opacity", Res.string.widget_background_opacity)
  map.put("widget_bible_module", Res.string.widget_bible_module)
  map.put("widget_bold", Res.string.widget_bold)
  map.put("widget_book_names_module", Res.string.widget_book_names_module)
  map.put("widget_category_id", Res.string.widget_category_id)
  map.put("widget_collection_id", Res.string.widget_collection_id)
  map.put("widget_comment_text", Res.string.widget_comment_text)
  map.put("widget_entire_sentence", Res.string.widget_entire_sentence)
  map.put("widget_first_verse_of_chapter", Res.string.widget_first_verse_of_chapter)
  map.put("widget_font_size", Res.string.widget_font_size)
  map.put("widget_in_books", Res.string.widget_in_books)
  map.put("widget_in_chapter", Res.string.widget_in_chapter)
  map.put("widget_invisible_next_prev", Res.string.widget_invisible_next_prev)
  map.put("widget_invisible_settings", Res.string.widget_invisible_settings)
  map.put("widget_italic", Res.string.widget_italic)
  map.put("widget_mode_annotations", Res.string.widget_mode_annotations)
  map.put("widget_mode_random_verse", Res.string.widget_mode_random_verse)
  map.put("widget_mode_reading_plan", Res.string.widget_mode_reading_plan)
  map.put("widget_position_text", Res.string.widget_position_text)
  map.put("widget_profile_on_tap", Res.string.widget_profile_on_tap)
  map.put("widget_reading_plan_abbr", Res.string.widget_reading_plan_abbr)
  map.put("widget_reset_appearance", Res.string.widget_reset_appearance)
  map.put("widget_reset_appearance_confirm", Res.string.widget_reset_appearance_confirm)
  map.put("widget_sample_home_screen_color", Res.string.widget_sample_home_screen_color)
  map.put("widget_separate_night_colors", Res.string.widget_separate_night_colors)
  map.put("widget_settings_title", Res.string.widget_settings_title)
  map.put("widget_updates_per_day", Res.string.widget_updates_per_day)
  map.put("widget_verse_text", Res.string.widget_verse_text)
  map.put("widgets_annotation", Res.string.widgets_annotation)
  map.put("widgets_appearance", Res.string.widgets_appearance)
  map.put("widgets_random_verse", Res.string.widgets_random_verse)
  map.put("widgets_reading_plan", Res.string.widgets_reading_plan)
}
