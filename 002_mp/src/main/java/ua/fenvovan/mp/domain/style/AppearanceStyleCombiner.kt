/*
 * Merges a shared common style into a per-window style, always starting from the window style and
 * copying selected fields from the common one. combineAppearanceStyles first places the common
 * window margin, panel elevation and window-control sizes onto the window's interface section. If
 * colors are requested, it then rebuilds the bible and study sections on top of that copy. Nothing
 * is mutated, because every step returns a data-class copy.
 */
package ua.fenvovan.mp.domain.style

// The window style always takes the chrome geometry of the common style; colors only when requested.
fun combineAppearanceStyles(
    common: AppearanceStyle,
    window: AppearanceStyle,
    inheritCommonColors: Boolean
): AppearanceStyle {
    // When both arguments are the same object, copying would change nothing, so the window is
    // returned without allocating copies.
    if (common === window) return window
    // Geometry is inherited whatever inheritCommonColors is. All other interface fields stay the
    // window's, which matters because the resolved bible and study colors are computed against
    // this interface section.
    val windowWithCommonChrome = window.copy(
        interfaceAppearance = inheritCommonChromeGeometry(common.interfaceAppearance, window.interfaceAppearance)
    )
    // In this branch the bible, study, books and generation sections all remain exactly the
    // window's.
    if (!inheritCommonColors) return windowWithCommonChrome
    // Only bible and study are replaced, and they are built on the copy that already has the
    // common geometry. Books and generation stay the window's in both branches.
    return windowWithCommonChrome.copy(
        bible = combineBibleAppearance(common.bible, window.bible),
        study = combineStudyAppearance(common.study, window.study)
    )
}

/**
 * Copies exactly four dimension fields from common. For example, a window margin of 8 under a
 * common margin of 4 becomes 4, while every other window interface field is kept.
 */
private fun inheritCommonChromeGeometry(
    common: InterfaceAppearance,
    window: InterfaceAppearance
): InterfaceAppearance = window.copy(
    windowMarginDp = common.windowMarginDp,
    panelElevationDp = common.panelElevationDp,
    windowControlsHeightDp = common.windowControlsHeightDp,
    windowControlButtonWidthDp = common.windowControlButtonWidthDp
)

/**
 * Each listed text style keeps the window's properties but takes its color from common. The
 * background, selection, hyperlink, annotation category, underline and reading-plan bar colors,
 * and the override flag, are taken whole from common. Any BibleAppearance field not named here
 * keeps the window's value, so a color field is inherited only if it appears in this list.
 */
private fun combineBibleAppearance(
    commonBible: BibleAppearance,
    windowBible: BibleAppearance
): BibleAppearance =
    windowBible.copy(
        bookTitleTextStyle = inheritTextStyleColors(commonBible.bookTitleTextStyle, windowBible.bookTitleTextStyle),
        chapterTitleTextStyle = inheritTextStyleColors(commonBible.chapterTitleTextStyle, windowBible.chapterTitleTextStyle),
        subheadingTextStyle = inheritTextStyleColors(commonBible.subheadingTextStyle, windowBible.subheadingTextStyle),
        subheadingHyperlinkTextStyle = inheritTextStyleColors(commonBible.subheadingHyperlinkTextStyle, windowBible.subheadingHyperlinkTextStyle),
        subheadingWithHyperlinksTextStyle = inheritTextStyleColors(commonBible.subheadingWithHyperlinksTextStyle, windowBible.subheadingWithHyperlinksTextStyle),
        verseNumberTextStyle = inheritTextStyleColors(commonBible.verseNumberTextStyle, windowBible.verseNumberTextStyle),
        verseTextStyle = inheritTextStyleColors(commonBible.verseTextStyle, windowBible.verseTextStyle),
        insertedWordTextStyle = inheritTextStyleColors(commonBible.insertedWordTextStyle, windowBible.insertedWordTextStyle),
        emphasisTextStyle = inheritTextStyleColors(commonBible.emphasisTextStyle, windowBible.emphasisTextStyle),
        noteTextStyle = inheritTextStyleColors(commonBible.noteTextStyle, windowBible.noteTextStyle),
        footnoteAndCommentaryLinkTextStyle = inheritTextStyleColors(commonBible.footnoteAndCommentaryLinkTextStyle, windowBible.footnoteAndCommentaryLinkTextStyle),
        wordsOfJesusTextStyle = inheritTextStyleColors(commonBible.wordsOfJesusTextStyle, windowBible.wordsOfJesusTextStyle),
        insertedWordsOfJesusTextStyle = inheritTextStyleColors(commonBible.insertedWordsOfJesusTextStyle, windowBible.insertedWordsOfJesusTextStyle),
        emphasizedWordsOfJesusTextStyle = inheritTextStyleColors(commonBible.emphasizedWordsOfJesusTextStyle, windowBible.emphasizedWordsOfJesusTextStyle),
        crossReferencesTextStyle = inheritTextStyleColors(commonBible.crossReferencesTextStyle, windowBible.crossReferencesTextStyle),
        userDefinedCrossReferencesTextStyle = inheritTextStyleColors(commonBible.userDefinedCrossReferencesTextStyle, windowBible.userDefinedCrossReferencesTextStyle),
        strongNumbersTextStyle = inheritTextStyleColors(commonBible.strongNumbersTextStyle, windowBible.strongNumbersTextStyle),
        remarkMarkerTextStyle = inheritTextStyleColors(commonBible.remarkMarkerTextStyle, windowBible.remarkMarkerTextStyle),
        annotationCategoryTextStyle = inheritTextStyleColors(commonBible.annotationCategoryTextStyle, windowBible.annotationCategoryTextStyle),
        annotationCommentTextStyle = inheritTextStyleColors(commonBible.annotationCommentTextStyle, windowBible.annotationCommentTextStyle),
        annotationCommentLinkTextStyle = inheritTextStyleColors(commonBible.annotationCommentLinkTextStyle, windowBible.annotationCommentLinkTextStyle),
        backgroundColor = commonBible.backgroundColor,
        selectedTextBackgroundColor = commonBible.selectedTextBackgroundColor,
        activatedHyperlinkBackgroundColor = commonBible.activatedHyperlinkBackgroundColor,
        annotationCategoryColors = commonBible.annotationCategoryColors,
        underlineColors = commonBible.underlineColors,
        readingPlanItemBarColor = commonBible.readingPlanItemBarColor,
        overrideWorkspaceWindowBackground = commonBible.overrideWorkspaceWindowBackground,
        interlinearLexemeTextStyle = inheritTextStyleColors(commonBible.interlinearLexemeTextStyle, windowBible.interlinearLexemeTextStyle),
        interlinearTransliterationTextStyle = inheritTextStyleColors(commonBible.interlinearTransliterationTextStyle, windowBible.interlinearTransliterationTextStyle),
        interlinearPronunciationTextStyle = inheritTextStyleColors(commonBible.interlinearPronunciationTextStyle, windowBible.interlinearPronunciationTextStyle),
        interlinearShortDefinitionTextStyle = inheritTextStyleColors(commonBible.interlinearShortDefinitionTextStyle, windowBible.interlinearShortDefinitionTextStyle),
        interlinearStrongNumberTextStyle = inheritTextStyleColors(commonBible.interlinearStrongNumberTextStyle, windowBible.interlinearStrongNumberTextStyle),
        interlinearMorphologyTextStyle = inheritTextStyleColors(commonBible.interlinearMorphologyTextStyle, windowBible.interlinearMorphologyTextStyle),
        interlinearExplanationTextStyle = inheritTextStyleColors(commonBible.interlinearExplanationTextStyle, windowBible.interlinearExplanationTextStyle)
    )

/**
 * The five highlight colors, the background and foreground colors and both override flags come
 * from common. Only the body text style is merged field by field.
 */
private fun combineStudyAppearance(commonStudy: StudyAppearance, windowStudy: StudyAppearance): StudyAppearance =
    windowStudy.copy(
        textHighlightColor1 = commonStudy.textHighlightColor1,
        textHighlightColor2 = commonStudy.textHighlightColor2,
        textHighlightColor3 = commonStudy.textHighlightColor3,
        textHighlightColor4 = commonStudy.textHighlightColor4,
        textHighlightColor5 = commonStudy.textHighlightColor5,
        backgroundColor = commonStudy.backgroundColor,
        foregroundColor = commonStudy.foregroundColor,
        overrideWorkspaceWindowBackground = commonStudy.overrideWorkspaceWindowBackground,
        overrideWorkspaceWindowForeground = commonStudy.overrideWorkspaceWindowForeground,
        bodyTextStyle = inheritTextStyleColors(commonStudy.bodyTextStyle, windowStudy.bodyTextStyle)
    )

/**
 * Replaces only color, unconditionally, so the window's own text color is discarded and every
 * other StyleTextStyle field is kept from the window.
 */
private fun inheritTextStyleColors(common: StyleTextStyle, window: StyleTextStyle): StyleTextStyle =
    window.copy(color = common.color)
