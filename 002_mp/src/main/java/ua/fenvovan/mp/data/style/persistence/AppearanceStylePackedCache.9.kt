/*
 * Captures a BibleAppearance as a kotlinx.serialization value so that the reading view's styling
 * can be encoded and decoded as a single object. The nested Bible class flattens every appearance
 * setting into constructor properties, and its companion factory fills them. In that factory, text
 * styles go through TextStyle.from and single colors go through Color.from. Color lists are
 * converted element by element, and numbers, booleans and nullable strings are copied as they are.
 * The outer class wraps exactly one Bible, so a value is built by passing Bible.from(appearance)
 * to its constructor.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.BibleAppearance

/**
 * The serialization plugin generates a serializer for this class that includes the private bible
 * property, because a constructor val has a backing field. The encoded form is therefore one
 * nested object whose keys are the Bible property names. No Bible property declares a default
 * value, so each one is required when decoding. Renaming or adding a property therefore makes
 * previously encoded data fail to decode instead of falling back to some value.
 */
@Serializable
class AppearanceStylePackedCache(
    private val bible: Bible,
) {
    // Serializable snapshot of a BibleAppearance.
    @Serializable
    data class Bible(
        val bookTitleTextStyle: TextStyle,
        val chapterTitleTextStyle: TextStyle,
        val subheadingTextStyle: TextStyle,
        val subheadingHyperlinkTextStyle: TextStyle,
        val subheadingWithHyperlinksTextStyle: TextStyle,
        val verseNumberTextStyle: TextStyle,
        val verseTextStyle: TextStyle,
        val insertedWordTextStyle: TextStyle,
        val emphasisTextStyle: TextStyle,
        val noteTextStyle: TextStyle,
        val footnoteAndCommentaryLinkTextStyle: TextStyle,
        val wordsOfJesusTextStyle: TextStyle,
        val insertedWordsOfJesusTextStyle: TextStyle,
        val emphasizedWordsOfJesusTextStyle: TextStyle,
        val crossReferencesTextStyle: TextStyle,
        val userDefinedCrossReferencesTextStyle: TextStyle,
        val strongNumbersTextStyle: TextStyle,
        val remarkMarkerTextStyle: TextStyle,
        val annotationCategoryTextStyle: TextStyle,
        val annotationCommentTextStyle: TextStyle,
        val annotationCommentLinkTextStyle: TextStyle,
        val linesSpacingRatio: Float,
        val spaceBeforeBookTitleDp: Float,
        val spaceBeforeChapterTitleDp: Float,
        val spaceBeforeSubheadingDp: Float,
        val spaceBeforeVerseDp: Float,
        val spaceBeforeParagraphDp: Float,
        val firstLineIndentDp: Float,
        val horizontalIndentsDp: Float,
        val subheadingHorizontalPaddingDp: Float,
        val superscriptBaselineShiftDp: Float,
        val wordActivationPaddingHorizontalDp: Float,
        val wordActivationPaddingVerticalDp: Float,
        val backgroundColor: Color,
        val selectedTextBackgroundColor: Color,
        val activatedHyperlinkBackgroundColor: Color,
        val annotationCategoryColors: List<Color>,
        val underlineColors: List<Color>,
        val underlineThickness: Int,
        val annotationMarkerWidth: Int,
        val readingPlanItemBarWidth: Int,
        val readingPlanItemBarColor: Color,
        val backgroundColorOpacity: Int,
        val overrideWorkspaceWindowBackground: Boolean,
        val interlinearVerticalSpaceDp: Float,
        val interlinearHorizontalSpaceDp: Float,
        val interlinearLexemeTextStyle: TextStyle,
        val interlinearTransliterationTextStyle: TextStyle,
        val interlinearPronunciationTextStyle: TextStyle,
        val interlinearShortDefinitionTextStyle: TextStyle,
        val interlinearStrongNumberTextStyle: TextStyle,
        val interlinearMorphologyTextStyle: TextStyle,
        val interlinearExplanationTextStyle: TextStyle,
        val colorsFromStyle: String?,
        val typographyFromStyle: String?,
    ) {
        // Keeps the conversion from the domain type beside the snapshot's own fields, so the field
        // list and its mapping are maintained together. Every constructor parameter is passed by
        // name and none has a default. A property added to Bible without a matching argument in
        // from therefore stops the build, rather than producing a snapshot with a gap.
        companion object {
            /**
             * Builds the snapshot field by field, reading each domain value once with no
             * validation, clamping or unit conversion. A Dp field holds exactly the float the
             * domain held, so 12.5f stays 12.5f, and the Int widths and opacity are copied
             * unchanged. Color lists keep both order and length: three annotation category colors
             * yield three converted Colors at indices 0 to 2, and an empty list stays empty.
             * colorsFromStyle and typographyFromStyle pass through unchanged, null included. A
             * setting added to BibleAppearance but not named here is left out of the snapshot
             * without any compile error.
             */
            fun from(bible: BibleAppearance) = Bible(
                bookTitleTextStyle = bible.bookTitleTextStyle.let(TextStyle::from),
                chapterTitleTextStyle = bible.chapterTitleTextStyle.let(TextStyle::from),
                subheadingTextStyle = bible.subheadingTextStyle.let(TextStyle::from),
                subheadingHyperlinkTextStyle = bible.subheadingHyperlinkTextStyle.let(TextStyle::from),
                subheadingWithHyperlinksTextStyle = bible.subheadingWithHyperlinksTextStyle.let(TextStyle::from),
                verseNumberTextStyle = bible.verseNumberTextStyle.let(TextStyle::from),
                verseTextStyle = bible.verseTextStyle.let(TextStyle::from),
                insertedWordTextStyle = bible.insertedWordTextStyle.let(TextStyle::from),
                emphasisTextStyle = bible.emphasisTextStyle.let(TextStyle::from),
                noteTextStyle = bible.noteTextStyle.let(TextStyle::from),
                footnoteAndCommentaryLinkTextStyle = bible.footnoteAndCommentaryLinkTextStyle.let(TextStyle::from),
                wordsOfJesusTextStyle = bible.wordsOfJesusTextStyle.let(TextStyle::from),
                insertedWordsOfJesusTextStyle = bible.insertedWordsOfJesusTextStyle.let(TextStyle::from),
                emphasizedWordsOfJesusTextStyle = bible.emphasizedWordsOfJesusTextStyle.let(TextStyle::from),
                crossReferencesTextStyle = bible.crossReferencesTextStyle.let(TextStyle::from),
                userDefinedCrossReferencesTextStyle = bible.userDefinedCrossReferencesTextStyle.let(TextStyle::from),
                strongNumbersTextStyle = bible.strongNumbersTextStyle.let(TextStyle::from),
                remarkMarkerTextStyle = bible.remarkMarkerTextStyle.let(TextStyle::from),
                annotationCategoryTextStyle = bible.annotationCategoryTextStyle.let(TextStyle::from),
                annotationCommentTextStyle = bible.annotationCommentTextStyle.let(TextStyle::from),
                annotationCommentLinkTextStyle = bible.annotationCommentLinkTextStyle.let(TextStyle::from),
                linesSpacingRatio = bible.linesSpacingRatio,
                spaceBeforeBookTitleDp = bible.spaceBeforeBookTitleDp,
                spaceBeforeChapterTitleDp = bible.spaceBeforeChapterTitleDp,
                spaceBeforeSubheadingDp = bible.spaceBeforeSubheadingDp,
                spaceBeforeVerseDp = bible.spaceBeforeVerseDp,
                spaceBeforeParagraphDp = bible.spaceBeforeParagraphDp,
                firstLineIndentDp = bible.firstLineIndentDp,
                horizontalIndentsDp = bible.horizontalIndentsDp,
                subheadingHorizontalPaddingDp = bible.subheadingHorizontalPaddingDp,
                superscriptBaselineShiftDp = bible.superscriptBaselineShiftDp,
                wordActivationPaddingHorizontalDp = bible.wordActivationPaddingHorizontalDp,
                wordActivationPaddingVerticalDp = bible.wordActivationPaddingVerticalDp,
                backgroundColor = bible.backgroundColor.let(Color::from),
                selectedTextBackgroundColor = bible.selectedTextBackgroundColor.let(Color::from),
                activatedHyperlinkBackgroundColor = bible.activatedHyperlinkBackgroundColor.let(Color::from),
                annotationCategoryColors = bible.annotationCategoryColors.map(Color::from),
                underlineColors = bible.underlineColors.map(Color::from),
                underlineThickness = bible.underlineThickness,
                annotationMarkerWidth = bible.annotationMarkerWidth,
                readingPlanItemBarWidth = bible.readingPlanItemBarWidth,
                readingPlanItemBarColor = bible.readingPlanItemBarColor.let(Color::from),
                backgroundColorOpacity = bible.backgroundColorOpacity,
                overrideWorkspaceWindowBackground = bible.overrideWorkspaceWindowBackground,
                interlinearVerticalSpaceDp = bible.interlinearVerticalSpaceDp,
                interlinearHorizontalSpaceDp = bible.interlinearHorizontalSpaceDp,
                interlinearLexemeTextStyle = bible.interlinearLexemeTextStyle.let(TextStyle::from),
                interlinearTransliterationTextStyle = bible.interlinearTransliterationTextStyle.let(TextStyle::from),
                interlinearPronunciationTextStyle = bible.interlinearPronunciationTextStyle.let(TextStyle::from),
                interlinearShortDefinitionTextStyle = bible.interlinearShortDefinitionTextStyle.let(TextStyle::from),
                interlinearStrongNumberTextStyle = bible.interlinearStrongNumberTextStyle.let(TextStyle::from),
                interlinearMorphologyTextStyle = bible.interlinearMorphologyTextStyle.let(TextStyle::from),
                interlinearExplanationTextStyle = bible.interlinearExplanationTextStyle.let(TextStyle::from),
                colorsFromStyle = bible.colorsFromStyle,
                typographyFromStyle = bible.typographyFromStyle,
            )
        }
    }

}
