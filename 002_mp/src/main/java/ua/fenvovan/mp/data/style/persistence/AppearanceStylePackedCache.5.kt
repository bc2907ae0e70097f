/*
 * Holds a packed, serializable snapshot of Bible appearance settings, so that one object can be
 * encoded and decoded as a whole with kotlinx.serialization. The outer class has no properties of
 * its own and only scopes the nested Bible type. Bible fixes the field set and order: text styles
 * first, then Dp spacings and the line-spacing ratio, then colors, color lists, integer widths and
 * opacity, and finally the interlinear spacings and styles. Every field is private, so from
 * outside the class its values are reached only through the serializer and the generated
 * data-class members.
 */
package ua.fenvovan.mp.data.style.persistence

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.Serializable

/**
 * Bible is a data class, so its generated equals and hashCode compare every field, the lists
 * included, and two caches with the same values count as equal. No field has a default value, so a
 * decoder must supply each property; under default Json settings this includes the two nullable
 * style-name strings. The nested TextStyle and Color types need their own serializers for this
 * class to compile. Nothing here limits list sizes or number ranges, so empty color lists or a
 * zero opacity pass through unchanged.
 */
@Serializable
@StabilityInferred(parameters = 0)
class AppearanceStylePackedCache {

    // Groups the text styles, spacing, colors and interlinear settings for Bible display.
    @Serializable
    @StabilityInferred(parameters = 1)
    data class Bible(
        private val bookTitleTextStyle: TextStyle,
        private val chapterTitleTextStyle: TextStyle,
        private val subheadingTextStyle: TextStyle,
        private val subheadingHyperlinkTextStyle: TextStyle,
        private val subheadingWithHyperlinksTextStyle: TextStyle,
        private val verseNumberTextStyle: TextStyle,
        private val verseTextStyle: TextStyle,
        private val insertedWordTextStyle: TextStyle,
        private val emphasisTextStyle: TextStyle,
        private val noteTextStyle: TextStyle,
        private val footnoteAndCommentaryLinkTextStyle: TextStyle,
        private val wordsOfJesusTextStyle: TextStyle,
        private val insertedWordsOfJesusTextStyle: TextStyle,
        private val emphasizedWordsOfJesusTextStyle: TextStyle,
        private val crossReferencesTextStyle: TextStyle,
        private val userDefinedCrossReferencesTextStyle: TextStyle,
        private val strongNumbersTextStyle: TextStyle,
        private val remarkMarkerTextStyle: TextStyle,
        private val annotationCategoryTextStyle: TextStyle,
        private val annotationCommentTextStyle: TextStyle,
        private val annotationCommentLinkTextStyle: TextStyle,
        private val linesSpacingRatio: Float,
        private val spaceBeforeBookTitleDp: Float,
        private val spaceBeforeChapterTitleDp: Float,
        private val spaceBeforeSubheadingDp: Float,
        private val spaceBeforeVerseDp: Float,
        private val spaceBeforeParagraphDp: Float,
        private val firstLineIndentDp: Float,
        private val horizontalIndentsDp: Float,
        private val subheadingHorizontalPaddingDp: Float,
        private val superscriptBaselineShiftDp: Float,
        private val wordActivationPaddingHorizontalDp: Float,
        private val wordActivationPaddingVerticalDp: Float,
        private val backgroundColor: Color,
        private val selectedTextBackgroundColor: Color,
        private val activatedHyperlinkBackgroundColor: Color,
        private val annotationCategoryColors: List<Color>,
        private val underlineColors: List<Color>,
        private val underlineThickness: Int,
        private val annotationMarkerWidth: Int,
        private val readingPlanItemBarWidth: Int,
        private val readingPlanItemBarColor: Color,
        private val backgroundColorOpacity: Int,
        private val overrideWorkspaceWindowBackground: Boolean,
        private val interlinearVerticalSpaceDp: Float,
        private val interlinearHorizontalSpaceDp: Float,
        private val interlinearLexemeTextStyle: TextStyle,
        private val interlinearTransliterationTextStyle: TextStyle,
        private val interlinearPronunciationTextStyle: TextStyle,
        private val interlinearShortDefinitionTextStyle: TextStyle,
        private val interlinearStrongNumberTextStyle: TextStyle,
        private val interlinearMorphologyTextStyle: TextStyle,
        private val interlinearExplanationTextStyle: TextStyle,
        private val colorsFromStyle: String?,
        private val typographyFromStyle: String?,
    )

}
