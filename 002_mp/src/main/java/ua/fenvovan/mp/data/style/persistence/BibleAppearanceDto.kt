/*
 * Holds a serializable, all-optional description of how Bible text is drawn: text styles for each
 * kind of text, spacing and indent sizes, day/night colors, marker and bar widths, interlinear
 * settings, and two string fields. Every property is nullable and defaults to null, so a stored
 * record may carry any subset of settings and decoding fills the rest with null. Nested text
 * styles and colors are delegated to TextStyleDto and DayNightColorDto, which must themselves be
 * serializable for this class to compile. The class has no behavior of its own.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * The first five style properties are stored under the snake_case keys in their SerialName
 * annotations, for example "book_title_text_style". Every other property uses its Kotlin name as
 * its key, such as "verseTextStyle" or "linesSpacingRatio". Renaming one of those properties
 * therefore changes its stored key, and data saved under the old key would then decode as null.
 * For example, input containing only "chapter_title_text_style" yields an object with
 * chapterTitleTextStyle set and the other properties null.
 */
@Serializable
data class BibleAppearanceDto(
    @SerialName("book_title_text_style")
    val bookTitleTextStyle: TextStyleDto? = null,
    @SerialName("chapter_title_text_style")
    val chapterTitleTextStyle: TextStyleDto? = null,
    @SerialName("subheading_text_style")
    val subheadingTextStyle: TextStyleDto? = null,
    @SerialName("subheading_hyperlink_text_style")
    val subheadingHyperlinkTextStyle: TextStyleDto? = null,
    @SerialName("subheading_with_hyperlinks_text_style")
    val subheadingWithHyperlinksTextStyle: TextStyleDto? = null,
    val verseNumberTextStyle: TextStyleDto? = null,

    val verseTextStyle: TextStyleDto? = null,
    val insertedWordTextStyle: TextStyleDto? = null,
    val emphasisTextStyle: TextStyleDto? = null,
    val noteTextStyle: TextStyleDto? = null,
    val footnoteAndCommentaryLinkTextStyle: TextStyleDto? = null,
    val wordsOfJesusTextStyle: TextStyleDto? = null,
    val insertedWordsOfJesusTextStyle: TextStyleDto? = null,
    val emphasizedWordsOfJesusTextStyle: TextStyleDto? = null,
    val crossReferencesTextStyle: TextStyleDto? = null,
    val userDefinedCrossReferencesTextStyle: TextStyleDto? = null,
    val strongNumbersTextStyle: TextStyleDto? = null,
    val remarkMarkerTextStyle: TextStyleDto? = null,
    val annotationCategoryTextStyle: TextStyleDto? = null,
    val annotationCommentTextStyle: TextStyleDto? = null,
    val annotationCommentLinkTextStyle: TextStyleDto? = null,

    // Other property values
    val linesSpacingRatio: Float? = null,

    val spaceBeforeBookTitle: Float? = null,
    val spaceBeforeChapterTitle: Float? = null,
    val spaceBeforeSubheading: Float? = null,
    val subheadingHorizontalPadding: Float? = null,

    val spaceBeforeVerse: Float? = null,
    val spaceBeforeParagraph: Float? = null,
    val firstLineIndent: Float? = null,
    val horizontalIndents: Float? = null,
    val textScale: Float? = null,

    val backgroundColor: DayNightColorDto? = null,
    val selectedTextBackgroundColor: DayNightColorDto? = null,
    val activatedHyperlinkBackgroundColor: DayNightColorDto? = null,
    val annotationCategoryColors: List<DayNightColorDto>? = null,
    val underlineColors: List<DayNightColorDto>? = null,
    val underlineThickness: Int? = null,
    val annotationMarkerWidth: Int? = null,
    val readingPlanItemBarWidth: Int? = null,
    val readingPlanItemBarColor: DayNightColorDto? = null,
    val backgroundColorOpacity: Int? = null,

    val interlinearVerticalSpace: Float? = null,
    val interlinearHorizontalSpace: Float? = null,
    val interlinearLexemeTextStyle: TextStyleDto? = null,
    val interlinearTransliterationTextStyle: TextStyleDto? = null,
    val interlinearPronunciationTextStyle: TextStyleDto? = null,
    val interlinearShortDefinitionTextStyle: TextStyleDto? = null,
    val interlinearStrongNumberTextStyle: TextStyleDto? = null,
    val interlinearMorphologyTextStyle: TextStyleDto? = null,
    val interlinearExplanationTextStyle: TextStyleDto? = null,

    val overrideWorkspaceWindowBackground: Boolean? = null,

    val colorsFromStyle: String? = null,

    val typographyFromStyle: String? = null
)
