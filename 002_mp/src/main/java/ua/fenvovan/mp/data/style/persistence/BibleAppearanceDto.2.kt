package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Bible appearance settings: text styles, spacing values, colours and interlinear
 * settings, each mapped to its serial name.
 */
@Serializable
data class BibleAppearanceDto(
  val bookTitleTextStyle: TextStyleDto? = null,
  val chapterTitleTextStyle: TextStyleDto? = null,
  val subheadingTextStyle: TextStyleDto? = null,
  val subheadingHyperlinkTextStyle: TextStyleDto? = null,
  val subheadingWithHyperlinksTextStyle: TextStyleDto? = null,
  @SerialName("verse_number_text_style") val verseNumberTextStyle: TextStyleDto? = null,
  @SerialName("verse_text_style") val verseTextStyle: TextStyleDto? = null,
  @SerialName("inserted_word_text_style") val insertedWordTextStyle: TextStyleDto? = null,
  @SerialName("emphasis_text_style") val emphasisTextStyle: TextStyleDto? = null,
  @SerialName("note_text_style") val noteTextStyle: TextStyleDto? = null,
  @SerialName("footnote_and_commentary_link_text_style")
  @JsonNames("footnote_marker_text_style")
  val footnoteAndCommentaryLinkTextStyle: TextStyleDto? = null,
  @SerialName("words_of_jesus_text_style") val wordsOfJesusTextStyle: TextStyleDto? = null,
  @SerialName("inserted_words_of_jesus_text_style")
  val insertedWordsOfJesusTextStyle: TextStyleDto? = null,
  @SerialName("emphasized_words_of_jesus_text_style")
  val emphasizedWordsOfJesusTextStyle: TextStyleDto? = null,
  @SerialName("cross_references_text_style") val crossReferencesTextStyle: TextStyleDto? = null,
  @SerialName("user_defined_cross_references_text_style")
  val userDefinedCrossReferencesTextStyle: TextStyleDto? = null,
  @SerialName("strong_numbers_text_style") val strongNumbersTextStyle: TextStyleDto? = null,
  @SerialName("remark_marker_text_style") val remarkMarkerTextStyle: TextStyleDto? = null,
  @SerialName("annotation_category_text_style")
  @JsonNames("bookmark_category_text_style")
  val annotationCategoryTextStyle: TextStyleDto? = null,
  @SerialName("annotation_comment_text_style")
  @JsonNames("bookmark_comment_text_style")
  val annotationCommentTextStyle: TextStyleDto? = null,
  @SerialName("annotation_comment_link_text_style")
  @JsonNames("bookmark_comment_link_text_style")
  val annotationCommentLinkTextStyle: TextStyleDto? = null,
  @SerialName("lines_spacing_ratio") val linesSpacingRatio: Float? = null,
  @SerialName("space_before_book_title")
  @JsonNames("book_title_spacing", "bookTitleSpacing")
  val spaceBeforeBookTitle: Float? = null,
  @SerialName("space_before_chapter_title")
  @JsonNames("chapter_number_spacing", "chapterNumberSpacing")
  val spaceBeforeChapterTitle: Float? = null,
  @SerialName("space_before_subheading") val spaceBeforeSubheading: Float? = null,
  @SerialName("subheading_horizontal_padding")
  @JsonNames("subheading_spacing")
  val subheadingHorizontalPadding: Float? = null,
  @SerialName("space_before_verse")
  @JsonNames("verse_spacing")
  val spaceBeforeVerse: Float? = null,
  @SerialName("space_before_paragraph")
  @JsonNames("paragraph_spacing")
  val spaceBeforeParagraph: Float? = null,
  @SerialName("first_line_indent")
  @JsonNames("paragraphFirstLineIndent", "paragraph_first_line_indent")
  val firstLineIndent: Float? = null,
  @SerialName("horizontal_indents") val horizontalIndents: Float? = null,
  @SerialName("text_scale") val textScale: Float? = null,
  @SerialName("background_color") val backgroundColor: DayNightColorDto? = null,
  @SerialName("selected_text_background_color")
  val selectedTextBackgroundColor: DayNightColorDto? = null,
  @SerialName("activated_hyperlink_background_color")
  val activatedHyperlinkBackgroundColor: DayNightColorDto? = null,
  @SerialName("annotation_category_colors")
  @JsonNames("bookmark_category_colors")
  val annotationCategoryColors: List<DayNightColorDto>? = null,
  @SerialName("underline_colors") val underlineColors: List<DayNightColorDto>? = null,
  @SerialName("underline_thickness") val underlineThickness: Int? = null,
  @SerialName("annotation_marker_width") @JsonNames("bookmark_marker_width") val annotationMarkerWidth: Int? = null,
  @SerialName("reading_plan_item_bar_width") val readingPlanItemBarWidth: Int? = null,
  @SerialName("reading_plan_item_bar_color") val readingPlanItemBarColor: DayNightColorDto? = null,
  @SerialName("background_color_opacity") val backgroundColorOpacity: Int? = null,
  @SerialName("interlinear_vertical_space") val interlinearVerticalSpace: Float? = null,
  @SerialName("interlinear_horizontal_space") val interlinearHorizontalSpace: Float? = null,
  @SerialName("interlinear_lexeme_text_style") val interlinearLexemeTextStyle: TextStyleDto? = null,
  @SerialName("interlinear_transliteration_text_style") val interlinearTransliterationTextStyle: TextStyleDto? = null,
  @SerialName("interlinear_pronunciation_text_style") val interlinearPronunciationTextStyle: TextStyleDto? = null,
  @SerialName("interlinear_short_definition_text_style") val interlinearShortDefinitionTextStyle: TextStyleDto? = null,
  @SerialName("interlinear_strong_number_text_style") val interlinearStrongNumberTextStyle: TextStyleDto? = null,
  @SerialName("interlinear_morphology_text_style") val interlinearMorphologyTextStyle: TextStyleDto? = null,
  @SerialName("interlinear_explanation_text_style") val interlinearExplanationTextStyle: TextStyleDto? = null,
  @SerialName("override_workspace_window_background") val overrideWorkspaceWindowBackground: Boolean? = null,
  @SerialName("colors_from_style") val colorsFromStyle: String? = null,
  @SerialName("typography_from_style") val typographyFromStyle: String? = null,
)
