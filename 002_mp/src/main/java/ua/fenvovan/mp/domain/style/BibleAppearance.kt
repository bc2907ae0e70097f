/*
 * Holds every text style, dp spacing value and day/night color used to lay out and paint Bible
 * text, plus a few helpers that derive styles from one another. The interlinear styles default to
 * values built from other constructor parameters, so a caller that passes only the required styles
 * still gets a full set. The companion's annotation helpers derive styles in the same way from the
 * note and cross-reference settings. resolvedBackgroundColor picks between this appearance's
 * background and the interface's.
 */
package ua.fenvovan.mp.domain.style

/**
 * The default values of the interlinear styles refer to insertedWordTextStyle,
 * strongNumbersTextStyle and noteTextStyle, which Kotlin allows only for parameters declared
 * earlier, so those defaults must stay below them.
 */
data class BibleAppearance(
    val bookTitleTextStyle: StyleTextStyle,
    val chapterTitleTextStyle: StyleTextStyle,
    val subheadingTextStyle: StyleTextStyle,
    val subheadingHyperlinkTextStyle: StyleTextStyle,
    val subheadingWithHyperlinksTextStyle: StyleTextStyle,
    val verseNumberTextStyle: StyleTextStyle,
    val verseTextStyle: StyleTextStyle,
    val insertedWordTextStyle: StyleTextStyle,
    val emphasisTextStyle: StyleTextStyle,
    val noteTextStyle: StyleTextStyle,
    val footnoteAndCommentaryLinkTextStyle: StyleTextStyle,
    val wordsOfJesusTextStyle: StyleTextStyle,
    val insertedWordsOfJesusTextStyle: StyleTextStyle,
    val emphasizedWordsOfJesusTextStyle: StyleTextStyle,
    val crossReferencesTextStyle: StyleTextStyle,
    val userDefinedCrossReferencesTextStyle: StyleTextStyle,
    val strongNumbersTextStyle: StyleTextStyle,
    val remarkMarkerTextStyle: StyleTextStyle,
    val annotationCategoryTextStyle: StyleTextStyle,
    val annotationCommentTextStyle: StyleTextStyle,
    val annotationCommentLinkTextStyle: StyleTextStyle,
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
    val backgroundColor: DayNightColor,
    val selectedTextBackgroundColor: DayNightColor,
    val activatedHyperlinkBackgroundColor: DayNightColor,
    val annotationCategoryColors: List<DayNightColor>,
    val underlineColors: List<DayNightColor>,
    val underlineThickness: Int,
    val annotationMarkerWidth: Int,
    val readingPlanItemBarWidth: Int = 3,
    val readingPlanItemBarColor: DayNightColor = DayNightColor("#ff2000", "#a01500"),
    val backgroundColorOpacity: Int = 100,
    val interlinearVerticalSpaceDp: Float = DEFAULT_INTERLINEAR_VERTICAL_SPACE_DP,
    val interlinearHorizontalSpaceDp: Float = DEFAULT_INTERLINEAR_HORIZONTAL_SPACE_DP,
    val overrideWorkspaceWindowBackground: Boolean = true,
    val colorsFromStyle: String? = null,
    val typographyFromStyle: String? = null,
    val interlinearLexemeTextStyle: StyleTextStyle = interlinearLexiconRowTextStyle(
        insertedWordTextStyle = insertedWordTextStyle,
        strongNumbersTextStyle = strongNumbersTextStyle
    ),
    val interlinearTransliterationTextStyle: StyleTextStyle = interlinearLexiconRowTextStyle(
        insertedWordTextStyle = insertedWordTextStyle,
        strongNumbersTextStyle = strongNumbersTextStyle
    ),
    val interlinearPronunciationTextStyle: StyleTextStyle = interlinearLexiconRowTextStyle(
        insertedWordTextStyle = insertedWordTextStyle,
        strongNumbersTextStyle = strongNumbersTextStyle
    ),
    val interlinearShortDefinitionTextStyle: StyleTextStyle = interlinearLexiconRowTextStyle(
        insertedWordTextStyle = insertedWordTextStyle,
        strongNumbersTextStyle = strongNumbersTextStyle
    ),
    val interlinearStrongNumberTextStyle: StyleTextStyle = strongNumbersTextStyle,
    val interlinearMorphologyTextStyle: StyleTextStyle = strongNumbersTextStyle,
    val interlinearExplanationTextStyle: StyleTextStyle = noteTextStyle,
) {
    // Scales the ratio by 1.2 to get line height in em. For example, the default ratio 0.95 gives
    // 1.14 em, and the allowed range 0.5 to 3.0 gives 0.6 to 3.6 em.
    fun lineHeightEm(): Float = linesSpacingRatio * 1.2f

    // overrideWorkspaceWindowBackground defaults to true, so this appearance's own backgroundColor
    // wins unless a caller turns the flag off. When it is off, the window falls back to the
    // interface's background.
    fun resolvedBackgroundColor(interfaceAppearance: InterfaceAppearance): DayNightColor {
        return if (overrideWorkspaceWindowBackground) {
            backgroundColor
        } else {
            interfaceAppearance.colors.backgroundColor
        }
    }

    companion object {
        /**
         * Nothing in this class clamps linesSpacingRatio to the MIN and MAX bounds, so callers
         * that edit the ratio must apply them.
         */
        const val DEFAULT_LINES_SPACING_RATIO = 0.95f
        const val MIN_LINES_SPACING_RATIO = 0.5f
        const val MAX_LINES_SPACING_RATIO = 3.0f

        /**
         * These two values are the constructor defaults for the interlinear spacing fields. The
         * class never applies MAX_INTERLINEAR_SPACE_DP itself.
         */
        const val DEFAULT_INTERLINEAR_VERTICAL_SPACE_DP = 10f
        const val DEFAULT_INTERLINEAR_HORIZONTAL_SPACE_DP = 16f
        const val MAX_INTERLINEAR_SPACE_DP = 48f

        /**
         * Keeps every property of the inserted-word style except the text size, which is taken
         * from the Strong-numbers style. The four lexicon-row fields all default to this result,
         * so they start out equal but can be set one by one.
         */
        fun interlinearLexiconRowTextStyle(
            insertedWordTextStyle: StyleTextStyle,
            strongNumbersTextStyle: StyleTextStyle,
        ): StyleTextStyle {
            return insertedWordTextStyle.copy(
                textSizeDp = strongNumbersTextStyle.textSizeDp,
            )
        }

        /**
         * Gives the annotation category the same look as notes, but in bold.
         */
        fun annotationCategoryTextStyle(noteTextStyle: StyleTextStyle): StyleTextStyle {
            return noteTextStyle.copy(bold = true)
        }

        /**
         * Returns the note style unchanged, so annotation comments look the same as notes.
         */
        fun annotationCommentTextStyle(noteTextStyle: StyleTextStyle): StyleTextStyle {
            return noteTextStyle
        }

        /**
         * Keeps the comment style and changes only its color, so links inside annotation comments
         * take the cross-reference color.
         */
        fun annotationCommentLinkTextStyle(
            commentTextStyle: StyleTextStyle,
            crossReferenceColor: DayNightColor,
        ): StyleTextStyle {
            return commentTextStyle.copy(color = crossReferenceColor)
        }
    }
}
