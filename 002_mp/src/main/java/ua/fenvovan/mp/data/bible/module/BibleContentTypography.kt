/*
 * Turns the reader's appearance settings into a text style for each kind of Bible content word.
 * The eleven styles for headings, verse numbers, body text, links, Strong numbers,
 * cross-references and remark markers are converted once when the object is built and reused.
 * Every other kind converts its appearance entry again on each call, so those calls return a new
 * object. The caller's feature flags decide whether words of Jesus get their own styles. A
 * subheading flag decides whether subheadings and cross-references use the hyperlink variants.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleFontWeight
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle

/**
 * The appearance is read only at construction, so a changed appearance needs a new instance before
 * it shows.
 */
class BibleContentTypography(
    private val bible: BibleAppearance = Material1Defaults.appearanceStyle().bible,
) {
    /**
     * These fields are built in declaration order during construction, after the constructor's
     * appearance property is set, which they read.
     */
    private val bookTitleStyle = bible.bookTitleTextStyle.toContentStyle()
    private val chapterTitleStyle = bible.chapterTitleTextStyle.toContentStyle()
    private val subheadingStyle = bible.subheadingTextStyle.toContentStyle()
    private val subheadingWithHyperlinksStyle = bible.subheadingWithHyperlinksTextStyle.toContentStyle()
    private val subheadingHyperlinkStyle = bible.subheadingHyperlinkTextStyle.toContentStyle()
    private val verseNumberStyle = bible.verseNumberTextStyle.toContentStyle()
    private val bodyStyle = bible.verseTextStyle.toContentStyle()
    private val footnoteAndCommentaryLinkStyle = bible.footnoteAndCommentaryLinkTextStyle.toContentStyle()
    private val strongNumbersStyle = bible.strongNumbersTextStyle.toContentStyle()
    private val crossReferenceStyle = bible.crossReferencesTextStyle.toContentStyle()
    private val remarkMarkerStyle = bible.remarkMarkerTextStyle.toContentStyle()

    /**
     * The when has no else branch, so each new word kind needs a branch here before this compiles.
     */
    fun styleForKind(
        kind: BibleContentWordKind,
        shownFeatures: BibleShownFeatures,
        subheadingContainsHyperlinks: Boolean = false,
    ): BibleTextStyle {
        return when (kind) {
            BibleContentWordKind.BOOK_NAME -> bookTitleStyle
            BibleContentWordKind.CHAPTER_TITLE -> chapterTitleStyle
            // The same flag also switches CROSS_REFERENCE below: with it true a cross-reference
            // gets subheadingHyperlinkStyle, with it false it gets crossReferenceStyle.
            BibleContentWordKind.SUBHEADING -> {
                if (subheadingContainsHyperlinks) {
                    subheadingWithHyperlinksStyle
                } else {
                    subheadingStyle
                }
            }
            BibleContentWordKind.VERSE_NUMBER -> verseNumberStyle
            BibleContentWordKind.VERSE_TEXT -> bodyStyle
            BibleContentWordKind.INSERTED_WORD -> bible.insertedWordTextStyle.toContentStyle()
            // With highlighting off, inserted words of Jesus fall back to the plain inserted-word
            // style, so they still look inserted but not set apart as his words.
            BibleContentWordKind.INSERTED_WORDS_OF_JESUS -> if (shownFeatures.highlightWordsOfJesus) {
                bible.insertedWordsOfJesusTextStyle.toContentStyle()
            } else {
                bible.insertedWordTextStyle.toContentStyle()
            }
            BibleContentWordKind.EMPHASIS -> bible.emphasisTextStyle.toContentStyle()
            // With highlighting off, this falls back to the plain emphasis style and keeps only
            // the emphasis.
            BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS -> if (shownFeatures.highlightWordsOfJesus) {
                bible.emphasizedWordsOfJesusTextStyle.toContentStyle()
            } else {
                bible.emphasisTextStyle.toContentStyle()
            }
            BibleContentWordKind.NOTE -> bible.noteTextStyle.toContentStyle()
            BibleContentWordKind.CROSS_REFERENCE -> {
                if (subheadingContainsHyperlinks) {
                    subheadingHyperlinkStyle
                } else {
                    crossReferenceStyle
                }
            }
            // With highlighting off, words of Jesus use bodyStyle and read like ordinary verse
            // text.
            BibleContentWordKind.WORDS_OF_JESUS -> if (shownFeatures.highlightWordsOfJesus) {
                bible.wordsOfJesusTextStyle.toContentStyle()
            } else {
                bodyStyle
            }
            // Strong numbers and morphology share one style.
            BibleContentWordKind.STRONG_NUMBER,
            BibleContentWordKind.MORPHOLOGY,
            -> strongNumbersStyle
            // Footnote markers and commentary hyperlinks share one style.
            BibleContentWordKind.FOOTNOTE_MARKER -> footnoteAndCommentaryLinkStyle
            BibleContentWordKind.COMMENTARY_HYPERLINK -> footnoteAndCommentaryLinkStyle
            BibleContentWordKind.REMARK_MARKER -> remarkMarkerStyle
            BibleContentWordKind.ANNOTATION_CATEGORY -> bible.annotationCategoryTextStyle.toContentStyle()
            BibleContentWordKind.ANNOTATION_COMMENT -> bible.annotationCommentTextStyle.toContentStyle()
            BibleContentWordKind.ANNOTATION_COMMENT_LINK -> bible.annotationCommentLinkTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_LEXEME -> bible.interlinearLexemeTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_TRANSLITERATION -> bible.interlinearTransliterationTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_PRONUNCIATION -> bible.interlinearPronunciationTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION -> bible.interlinearShortDefinitionTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_STRONG_NUMBER -> bible.interlinearStrongNumberTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_MORPHOLOGY -> bible.interlinearMorphologyTextStyle.toContentStyle()
            BibleContentWordKind.INTERLINEAR_EXPLANATION -> bible.interlinearExplanationTextStyle.toContentStyle()
        }
    }

    /**
     * Only two weights are produced: bold maps to BOLD, and anything else maps to NORMAL.
     */
    private fun StyleTextStyle.toContentStyle(): BibleTextStyle {
        // No screen density is known here, so the size in dp is stored as pixels at density 1.
        // The rendering layer builds its own styles with the real density.
        return BibleTextStyle(
            fontSizePx = textSizeDp,
            fontWeight = if (bold) BibleFontWeight.BOLD else BibleFontWeight.NORMAL,
            colorArgb = color.resolveArgb(false),
            italic = italic,
            fontName = fontName,
            underline = underline,
        )
    }
}
