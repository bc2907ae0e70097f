/*
 * Holds a set of appearance settings as one kotlinx.serialization data class: a LegacyTextStyleDto
 * for each kind of text, Float spacing, indent and margin values, LegacyDayNightColorDto colors
 * and color lists, Int underline, marker and opacity sizes, and Boolean switches paired with theme
 * names for taking colors or fonts and spacing from another theme. The class computes nothing and
 * checks no ranges; it only carries values between the serializer and its callers.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LegacyBibleAppearanceDto(
    val bookTitleTextStyle: LegacyTextStyleDto? = null,
    val chapterTitleTextStyle: LegacyTextStyleDto? = null,
    val subheadingTextStyle: LegacyTextStyleDto? = null,
    val subheadingHyperlinkTextStyle: LegacyTextStyleDto? = null,
    val subheadingWithHyperlinksTextStyle: LegacyTextStyleDto? = null,
    val verseNumberTextStyle: LegacyTextStyleDto? = null,
    val verseTextStyle: LegacyTextStyleDto? = null,
    val insertedWordTextStyle: LegacyTextStyleDto? = null,
    val emphasisTextStyle: LegacyTextStyleDto? = null,
    val noteTextStyle: LegacyTextStyleDto? = null,
    @SerialName("footnoteMarkerTextStyle")
    val footnoteAndCommentaryLinkTextStyle: LegacyTextStyleDto? = null,
    val wordsOfJesusTextStyle: LegacyTextStyleDto? = null,
    val insertedWordsOfJesusTextStyle: LegacyTextStyleDto? = null,
    val emphasizedWordsOfJesusTextStyle: LegacyTextStyleDto? = null,
    val crossReferencesTextStyle: LegacyTextStyleDto? = null,
    val userDefinedCrossReferencesTextStyle: LegacyTextStyleDto? = null,
    val strongNumbersTextStyle: LegacyTextStyleDto? = null,
    val remarkMarkerTextStyle: LegacyTextStyleDto? = null,
    @SerialName("bookmarkCategoryTextStyle")
    val annotationCategoryTextStyle: LegacyTextStyleDto? = null,
    @SerialName("bookmarkCommentTextStyle")
    val annotationCommentTextStyle: LegacyTextStyleDto? = null,
    @SerialName("bookmarkCommentLinkTextStyle")
    val annotationCommentLinkTextStyle: LegacyTextStyleDto? = null,
    val linesSpacing: Float? = null,
    val bookTitleSpacing: Float? = null,
    val chapterNumberSpacing: Float? = null,
    val verseSpacing: Float? = null,
    val paragraphSpacing: Float? = null,
    val horizontalIndents: Float? = null,
    val horizontalMargins: Float? = null,
    val paragraphFirstLineIndent: Float? = null,
    val subheadingSpacing: Float? = null,
    val backgroundColor: LegacyDayNightColorDto? = null,
    val selectedTextBackgroundColor: LegacyDayNightColorDto? = null,
    val activatedHyperlinkBackgroundColor: LegacyDayNightColorDto? = null,
    @SerialName("bookmarkCategoryColors")
    val annotationCategoryColors: List<LegacyDayNightColorDto>? = null,
    val underlineColors: List<LegacyDayNightColorDto>? = null,
    val underlineThickness: Int? = null,
    @SerialName("bookmarkMarkerWidth")
    val annotationMarkerWidth: Int? = null,
    @SerialName("readingPlanColor")
    val readingPlanItemBarColor: LegacyDayNightColorDto? = null,
    val backgroundColorOpacity: Int? = null,
    val takingBibleWindowColorsFromAnotherTheme: Boolean? = null,
    val themeNameToTakeBibleWindowColorsFrom: String? = null,
    val takingBibleWindowFontsAndSpacingFromAnotherTheme: Boolean? = null,
    val themeNameToTakeBibleWindowFontsAndSpacingFrom: String? = null,
)
