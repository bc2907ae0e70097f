/*
 * Builds the default appearance style from an interface colour palette, mapping each palette role
 * onto Bible, study, interface and book settings. create passes the Material 1 palette to
 * createFromInterfaceColors, with one timestamp for both creation and update. Most Bible text
 * styles are copies of one sans base verse style or of the note style derived from it, so the size
 * constants and those two values decide most of the typography. Highlight, underline and
 * reading-plan colours come from a shared palette object, and two backgrounds come from a
 * heuristic rather than straight from the passed colours.
 */
package ua.fenvovan.mp.data.style

import ua.fenvovan.mp.data.style.generation.BibleHighlightColorsHeuristic
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.BibleMarkerTypography
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.Material1InterfaceColors
import ua.fenvovan.mp.domain.style.FenvoVanOriginalHighlightPalette
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.domain.style.WindowControlColorsMode

/**
 * Default Material 1 [AppearanceStyle].
 */
object Material1AppearanceStyleFactory {

    /**
     * Uses now for both createdAt and updatedAt and records no generation parameters.
     */
    fun create(now: String): AppearanceStyle =
        createFromInterfaceColors(
            interfaceColors = Material1InterfaceColors.colors,
            createdAt = now,
            now = now,
            generation = null,
        )

    /**
     * createdAt and now are separate so a caller can keep an earlier creation time while updatedAt
     * receives now; books and windowControlColorsMode fall back to the Material 1 book colours and
     * PANEL when omitted.
     */
    fun createFromInterfaceColors(
        interfaceColors: InterfaceColors,
        books: BooksAppearance = Material1BookGroupColorsFactory.booksAppearance(),
        createdAt: String,
        now: String,
        generation: AppearanceStyleGenerationParams?,
        windowControlColorsMode: WindowControlColorsMode = WindowControlColorsMode.PANEL,
    ): AppearanceStyle {
        // Base style: 18dp sans in the foreground colour, not bold or italic. Verse text, inserted
        // words, emphasis, words of Jesus, the marker styles and every interlinear style except
        // explanation start from it, so changing it moves all of them.
        val defaultTextStyle = textStyle(
            textSizeDp = VERSE_TEXT_SIZE_DP,
            color = interfaceColors.foregroundColor,
        )
        // Keeps the base font and weight but becomes 15dp italic in the ancillary colour; it feeds
        // note text, the three annotation styles and the interlinear explanation.
        val noteStyle = defaultTextStyle.copy(
            textSizeDp = NOTE_TEXT_SIZE_DP,
            color = interfaceColors.ancillaryTextColor,
            italic = true,
        )
        // The study body uses the interface foreground, the same colour as verse text.
        val studyBodyForeground = interfaceColors.foregroundColor
        // Only the first five highlight colours are used, one per StudyAppearance slot; getOrNull
        // leaves a slot null when the list is shorter, e.g. a three-colour list fills slots 0 to 2
        // and leaves 3 and 4 null.
        val highlights = FenvoVanOriginalHighlightPalette.studyTextHighlightColors
        // The heuristic derives the selected-text and activated-hyperlink backgrounds from the
        // whole palette instead of reading a single palette field.
        val heuristic = BibleHighlightColorsHeuristic
        // Colour roles: hyperlinkColor goes to book titles, all three subheading styles, words of
        // Jesus and both cross-reference markers; primaryActionBackgroundColor goes to chapter
        // titles, verse numbers and the footnote, Strong number, remark and interlinear Strong
        // number and morphology markers. Each marker style is copied to 14dp after markerTextStyle
        // builds it, so that size wins over whatever size markerTextStyle returns. The first
        // argument is the style identifier and schemaVersion is fixed at 1.
        return AppearanceStyle(
            "fenvovan.appearance_style",
            schemaVersion = 1,
            createdAt = createdAt,
            updatedAt = now,
            bible = BibleAppearance(
                bookTitleTextStyle = textStyle(
                    textSizeDp = BOOK_TITLE_TEXT_SIZE_DP,
                    color = interfaceColors.hyperlinkColor,
                    bold = true,
                ),
                chapterTitleTextStyle = textStyle(
                    textSizeDp = CHAPTER_TITLE_TEXT_SIZE_DP,
                    color = interfaceColors.primaryActionBackgroundColor,
                    bold = true,
                ),
                subheadingTextStyle = textStyle(
                    textSizeDp = SUBHEADING_TEXT_SIZE_DP,
                    color = interfaceColors.hyperlinkColor,
                    bold = true,
                ),
                subheadingHyperlinkTextStyle = textStyle(
                    textSizeDp = SUBHEADING_TEXT_SIZE_DP,
                    color = interfaceColors.hyperlinkColor,
                    bold = true,
                ),
                subheadingWithHyperlinksTextStyle = textStyle(
                    textSizeDp = SUBHEADING_TEXT_SIZE_DP,
                    color = interfaceColors.hyperlinkColor,
                    bold = true,
                ),
                verseNumberTextStyle = textStyle(
                    textSizeDp = VERSE_NUMBER_TEXT_SIZE_DP,
                    color = interfaceColors.primaryActionBackgroundColor,
                    bold = true,
                ),
                verseTextStyle = defaultTextStyle,
                insertedWordTextStyle = defaultTextStyle.copy(italic = true),
                emphasisTextStyle = defaultTextStyle.copy(bold = true),
                noteTextStyle = noteStyle,
                footnoteAndCommentaryLinkTextStyle = BibleMarkerTypography.markerTextStyle(
                    defaultTextStyle,
                    interfaceColors.primaryActionBackgroundColor,
                ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                wordsOfJesusTextStyle = defaultTextStyle.copy(color = interfaceColors.hyperlinkColor),
                insertedWordsOfJesusTextStyle = defaultTextStyle.copy(
                    color = interfaceColors.hyperlinkColor,
                    italic = true,
                ),
                emphasizedWordsOfJesusTextStyle = defaultTextStyle.copy(
                    color = interfaceColors.hyperlinkColor,
                    bold = true,
                ),
                crossReferencesTextStyle = BibleMarkerTypography.markerTextStyle(
                    defaultTextStyle,
                    interfaceColors.hyperlinkColor,
                ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                userDefinedCrossReferencesTextStyle = BibleMarkerTypography.markerTextStyle(
                    defaultTextStyle,
                    interfaceColors.hyperlinkColor,
                ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                strongNumbersTextStyle = BibleMarkerTypography.markerTextStyle(
                    defaultTextStyle,
                    interfaceColors.primaryActionBackgroundColor,
                ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                remarkMarkerTextStyle = BibleMarkerTypography.markerTextStyle(
                    defaultTextStyle,
                    interfaceColors.primaryActionBackgroundColor,
                ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                annotationCategoryTextStyle = BibleAppearance.annotationCategoryTextStyle(noteStyle),
                annotationCommentTextStyle = BibleAppearance.annotationCommentTextStyle(noteStyle),
                annotationCommentLinkTextStyle = BibleAppearance.annotationCommentLinkTextStyle(
                    BibleAppearance.annotationCommentTextStyle(noteStyle),
                    interfaceColors.hyperlinkColor,
                ),
                linesSpacingRatio = 0.95f,
                spaceBeforeBookTitleDp = 10f,
                spaceBeforeChapterTitleDp = 15f,
                spaceBeforeSubheadingDp = 10f,
                spaceBeforeVerseDp = 0f,
                spaceBeforeParagraphDp = 13f,
                firstLineIndentDp = 0f,
                horizontalIndentsDp = 25f,
                subheadingHorizontalPaddingDp = 0f,
                superscriptBaselineShiftDp = 2f,
                wordActivationPaddingHorizontalDp = 2f,
                wordActivationPaddingVerticalDp = 1f,
                backgroundColor = interfaceColors.backgroundColor,
                selectedTextBackgroundColor = heuristic.selectedTextBackgroundColor(interfaceColors),
                activatedHyperlinkBackgroundColor = heuristic.activatedHyperlinkBackgroundColor(interfaceColors),
                annotationCategoryColors = FenvoVanOriginalHighlightPalette.annotationCategoryColors,
                underlineColors = FenvoVanOriginalHighlightPalette.underlineColors,
                underlineThickness = 2,
                annotationMarkerWidth = 14,
                readingPlanItemBarWidth = 3,
                readingPlanItemBarColor = FenvoVanOriginalHighlightPalette.readingPlanItemBarColor,
                backgroundColorOpacity = 50,
                interlinearLexemeTextStyle = interlinearStyle(
                    defaultTextStyle.copy(italic = true),
                ),
                interlinearTransliterationTextStyle = interlinearStyle(
                    defaultTextStyle.copy(italic = true),
                ),
                interlinearPronunciationTextStyle = interlinearStyle(
                    defaultTextStyle.copy(italic = true),
                ),
                interlinearShortDefinitionTextStyle = interlinearStyle(
                    defaultTextStyle.copy(italic = true),
                ),
                interlinearStrongNumberTextStyle = interlinearStyle(
                    BibleMarkerTypography.markerTextStyle(
                        defaultTextStyle,
                        interfaceColors.primaryActionBackgroundColor,
                    ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                ),
                interlinearMorphologyTextStyle = interlinearStyle(
                    BibleMarkerTypography.markerTextStyle(
                        defaultTextStyle,
                        interfaceColors.primaryActionBackgroundColor,
                    ).copy(textSizeDp = MARKER_TEXT_SIZE_DP),
                ),
                interlinearExplanationTextStyle = interlinearStyle(noteStyle),
            ),
            study = StudyAppearance(
                highlights.getOrNull(0),
                highlights.getOrNull(1),
                highlights.getOrNull(2),
                highlights.getOrNull(3),
                highlights.getOrNull(4),
                backgroundColor = interfaceColors.backgroundColor,
                foregroundColor = interfaceColors.foregroundColor,
                bodyTextStyle = StudyAppearance.defaultBodyTextStyle(studyBodyForeground),
            ),
            interfaceAppearance = InterfaceAppearance(
                windowControlColorsMode = windowControlColorsMode,
                colors = interfaceColors,
            ),
            books = books,
            generation = generation,
        )
    }

    /**
     * Fixes the font to sans with bold and italic off unless asked; this is the only place in the
     * object that names a font, so styles copied from these results keep it.
     */
    private fun textStyle(
        textSizeDp: Float,
        color: DayNightColor,
        bold: Boolean = false,
        italic: Boolean = false,
    ) = StyleTextStyle(
        fontName = "sans",
        textSizeDp = textSizeDp,
        color = color,
        bold = bold,
        italic = italic,
    )

    /**
     * Changes only the size to 14dp, keeping the base font, colour, bold and italic; for example
     * the 18dp italic verse copy becomes a 14dp italic interlinear style.
     */
    private fun interlinearStyle(
        base: StyleTextStyle,
    ): StyleTextStyle = base.copy(textSizeDp = INTERLINEAR_TEXT_SIZE_DP)

    /**
     * Sizes are in dp; the verse size 18 is the base that copied styles inherit unless they
     * override it.
     */
    private const val VERSE_TEXT_SIZE_DP = 18f
    private const val BOOK_TITLE_TEXT_SIZE_DP = 24f
    private const val CHAPTER_TITLE_TEXT_SIZE_DP = 22f
    private const val SUBHEADING_TEXT_SIZE_DP = 16f
    private const val VERSE_NUMBER_TEXT_SIZE_DP = 16f
    private const val NOTE_TEXT_SIZE_DP = 15f
    /**
     * Marker and interlinear sizes are both 14 but are separate constants, so changing one leaves
     * the other as is.
     */
    private const val MARKER_TEXT_SIZE_DP = 14f
    private const val INTERLINEAR_TEXT_SIZE_DP = 14f
}
