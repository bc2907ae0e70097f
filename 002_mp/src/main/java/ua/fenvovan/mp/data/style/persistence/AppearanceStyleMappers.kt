/*
 * Converts appearance styles between the domain model and the persisted DTOs in both directions,
 * and turns a legacy theme DTO into a new AppearanceStyle. Writing copies domain values out.
 * Reading replaces every absent field with a default taken from Material1InterfaceColors,
 * FenvoVanOriginalHighlightPalette, Material1BookGroupColors or a literal, and clamps several
 * numbers to fixed ranges. The Bible section is built by one shared builder for both the current
 * DTO and the legacy DTO, so defaults and scaling match. During legacy import the interface colors
 * are resolved before the books, because the panel background feeds the choice of book label
 * colors.
 */
package ua.fenvovan.mp.data.style.persistence

import java.util.Locale
import ua.fenvovan.mp.data.style.generation.GenerationColorMath
import ua.fenvovan.mp.data.style.legacy.toInterfaceColors
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BibleMarkerTypography
import ua.fenvovan.mp.domain.style.BookColoringStrategy
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.Material1BookGroupColors
import ua.fenvovan.mp.domain.style.Material1InterfaceColors
import ua.fenvovan.mp.domain.style.FenvoVanOriginalHighlightPalette
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.domain.style.WindowControlColorsMode
import ua.fenvovan.mp.domain.style.deriveWindowControlColorsMode
import ua.fenvovan.mp.domain.style.legacyWindowControlStripOverrides

/**
 * Legacy book coloring names under which book cells were filled with the group color. When
 * bookSelectionColoring is one of these, toBooksAppearance derives each label from both the label
 * and the cell color instead of taking the label as is.
 */
private val LEGACY_CELL_FILL_COLORINGS = setOf(
    "FROM_THEME_BACKGROUND_ONLY",
    "FROM_THEME_FOREGROUND_AND_BACKGROUND",
)

/**
 * Minimum contrast ratio against the panel that labelColorOnPanel passes to toneForReadableAccent
 * when choosing a book label color.
 */
private const val LEGACY_BOOK_LABEL_MIN_CONTRAST = 3.0f
/**
 * A label whose chroma is below this value counts as gray, which lets it borrow the hue of a
 * strongly colored cell.
 */
private const val LEGACY_BOOK_LABEL_GRAY_CHROMA = 16.0
/**
 * The cell color must reach at least this chroma before its hue and chroma are lent to a gray
 * label.
 */
private const val LEGACY_BOOK_CELL_HUE_CHROMA = 24.0
/**
 * Opaque black in signed 32-bit ARGB (0xFF000000). It is compared with white to decide which of
 * the two contrasts more with the panel.
 */
private const val BLACK_ARGB = -0x1000000
/**
 * Opaque white in signed 32-bit ARGB (0xFFFFFFFF).
 */
private const val WHITE_ARGB = -1

/**
 * Writes each section through its own toDto. A null generation stays null. Bible text sizes and
 * spacings are written as already scaled values, and no textScale field is set here.
 */
internal fun AppearanceStyle.toDto(): AppearanceStyleDto = AppearanceStyleDto(
    kind = kind,
    schemaVersion = schemaVersion,
    createdAt = createdAt,
    updatedAt = updatedAt,
    bible = bible.toDto(),
    study = study.toDto(),
    interfaceAppearance = interfaceAppearance.toDto(),
    books = books.toDto(),
    generation = generation?.toDto(),
)

internal fun AppearanceStyleDto.toDomain(): AppearanceStyle = AppearanceStyle(
    kind = kind,
    schemaVersion = schemaVersion,
    createdAt = createdAt,
    updatedAt = updatedAt,
    bible = bible.toDomain(),
    study = study.toDomain(),
    interfaceAppearance = interfaceAppearance.toDomain(),
    books = books.toDomain(),
    generation = generation?.toDomain(),
)

/**
 * Imports a legacy theme. It throws IllegalStateException from checkNotNull when the theme has no
 * Bible text section. A non-null resolvedInterfaceWindow takes the place of the interface window
 * colors stored in the ancillary section.
 */
internal fun LegacyFenvoVanThemeDto.toAppearanceStyle(
    styleName: String,
    now: String,
    resolvedInterfaceWindow: LegacyInterfaceAspectColorsDto? = null,
): AppearanceStyle {
    // The only required part of the legacy theme. The style name appears in the exception message
    // so a failed import can be traced to its theme.
    val legacyBible = checkNotNull(bibleTextAppearance) {
        "Legacy theme '$styleName' is missing bibleTextAppearance."
    }
    // Goes through buildBibleAppearance with legacy field names mapped onto the current ones, so
    // Bible defaults match those used when reading a saved style.
    val bible = legacyBible.toDomain()
    val ancillary = ancillaryWindowsAppearance
    // Without an ancillary section the interface, study and books parts all fall back to their
    // constructor defaults.
    val interfaceAppearance =
        ancillary?.toInterfaceAppearance(resolvedInterfaceWindow)
            ?: InterfaceAppearance()
    // The legacy Bible horizontal margins become the interface window margin, clamped to 0..48 dp.
    // For example, 60 becomes 48 and -3 becomes 0.
    val importedWindowMargin = legacyBible.horizontalMargins
        ?.coerceIn(0.0f, 48.0f)
    // Only a present legacy margin overrides. Otherwise the margin stays whatever
    // toInterfaceAppearance produced, which sets none itself.
    val interfaceAppearanceWithMargins = if (importedWindowMargin != null) {
        interfaceAppearance.copy(windowMarginDp = importedWindowMargin)
    } else {
        interfaceAppearance
    }
    // kind and schemaVersion are fixed for imported styles, and createdAt and updatedAt both
    // receive the same now string. Books use the panel background of the resolved interface
    // colors; the margin copy leaves the colors unchanged.
    return AppearanceStyle(
        kind = "fenvovan.appearance_style",
        schemaVersion = 1,
        createdAt = now,
        updatedAt = now,
        bible = bible,
        study = ancillary?.toStudyAppearance() ?: StudyAppearance(),
        interfaceAppearance = interfaceAppearanceWithMargins,
        books = ancillary?.toBooksAppearance(interfaceAppearanceWithMargins.colors.panelBackgroundColor)
            ?: BooksAppearance(),
    )
}

// --- Bible ---

private fun BibleAppearance.toDto() = BibleAppearanceDto(
    bookTitleTextStyle = bookTitleTextStyle.toDto(),
    chapterTitleTextStyle = chapterTitleTextStyle.toDto(),
    subheadingTextStyle = subheadingTextStyle.toDto(),
    subheadingHyperlinkTextStyle = subheadingHyperlinkTextStyle.toDto(),
    subheadingWithHyperlinksTextStyle = subheadingWithHyperlinksTextStyle.toDto(),
    verseNumberTextStyle = verseNumberTextStyle.toDto(),
    verseTextStyle = verseTextStyle.toDto(),
    insertedWordTextStyle = insertedWordTextStyle.toDto(),
    emphasisTextStyle = emphasisTextStyle.toDto(),
    noteTextStyle = noteTextStyle.toDto(),
    footnoteAndCommentaryLinkTextStyle = footnoteAndCommentaryLinkTextStyle.toDto(),
    wordsOfJesusTextStyle = wordsOfJesusTextStyle.toDto(),
    insertedWordsOfJesusTextStyle = insertedWordsOfJesusTextStyle.toDto(),
    emphasizedWordsOfJesusTextStyle = emphasizedWordsOfJesusTextStyle.toDto(),
    crossReferencesTextStyle = crossReferencesTextStyle.toDto(),
    userDefinedCrossReferencesTextStyle = userDefinedCrossReferencesTextStyle.toDto(),
    strongNumbersTextStyle = strongNumbersTextStyle.toDto(),
    remarkMarkerTextStyle = remarkMarkerTextStyle.toDto(),
    annotationCategoryTextStyle = annotationCategoryTextStyle.toDto(),
    annotationCommentTextStyle = annotationCommentTextStyle.toDto(),
    annotationCommentLinkTextStyle = annotationCommentLinkTextStyle.toDto(),
    linesSpacingRatio = linesSpacingRatio,
    spaceBeforeBookTitle = spaceBeforeBookTitleDp,
    spaceBeforeChapterTitle = spaceBeforeChapterTitleDp,
    spaceBeforeSubheading = spaceBeforeSubheadingDp,
    subheadingHorizontalPadding = subheadingHorizontalPaddingDp,
    spaceBeforeVerse = spaceBeforeVerseDp,
    spaceBeforeParagraph = spaceBeforeParagraphDp,
    firstLineIndent = firstLineIndentDp,
    horizontalIndents = horizontalIndentsDp,
    backgroundColor = backgroundColor.toDto(),
    selectedTextBackgroundColor = selectedTextBackgroundColor.toDto(),
    activatedHyperlinkBackgroundColor = activatedHyperlinkBackgroundColor.toDto(),
    annotationCategoryColors = annotationCategoryColors.map { it.toDto() },
    underlineColors = underlineColors.map { it.toDto() },
    underlineThickness = underlineThickness,
    annotationMarkerWidth = annotationMarkerWidth,
    readingPlanItemBarWidth = readingPlanItemBarWidth.coerceIn(1, 10),
    readingPlanItemBarColor = readingPlanItemBarColor.toDto(),
    backgroundColorOpacity = backgroundColorOpacity,
    interlinearVerticalSpace = interlinearVerticalSpaceDp,
    interlinearHorizontalSpace = interlinearHorizontalSpaceDp,
    interlinearLexemeTextStyle = interlinearLexemeTextStyle.toDto(),
    interlinearTransliterationTextStyle = interlinearTransliterationTextStyle.toDto(),
    interlinearPronunciationTextStyle = interlinearPronunciationTextStyle.toDto(),
    interlinearShortDefinitionTextStyle = interlinearShortDefinitionTextStyle.toDto(),
    interlinearStrongNumberTextStyle = interlinearStrongNumberTextStyle.toDto(),
    interlinearMorphologyTextStyle = interlinearMorphologyTextStyle.toDto(),
    interlinearExplanationTextStyle = interlinearExplanationTextStyle.toDto(),
    overrideWorkspaceWindowBackground = overrideWorkspaceWindowBackground,
    colorsFromStyle = colorsFromStyle,
    typographyFromStyle = typographyFromStyle,
)

/**
 * Passes the stored textScale on, so buildBibleAppearance multiplies stored text sizes and
 * vertical spacings by it. Absent fields take the builder's defaults.
 */
private fun BibleAppearanceDto.toDomain() = buildBibleAppearance(
    bookTitleTextStyle = bookTitleTextStyle,
    chapterTitleTextStyle = chapterTitleTextStyle,
    subheadingTextStyle = subheadingTextStyle,
    subheadingHyperlinkTextStyle = subheadingHyperlinkTextStyle,
    subheadingWithHyperlinksTextStyle = subheadingWithHyperlinksTextStyle,
    verseNumberTextStyle = verseNumberTextStyle,
    verseTextStyle = verseTextStyle,
    insertedWordTextStyle = insertedWordTextStyle,
    emphasisTextStyle = emphasisTextStyle,
    noteTextStyle = noteTextStyle,
    footnoteAndCommentaryLinkTextStyle = footnoteAndCommentaryLinkTextStyle,
    wordsOfJesusTextStyle = wordsOfJesusTextStyle,
    insertedWordsOfJesusTextStyle = insertedWordsOfJesusTextStyle,
    emphasizedWordsOfJesusTextStyle = emphasizedWordsOfJesusTextStyle,
    crossReferencesTextStyle = crossReferencesTextStyle,
    userDefinedCrossReferencesTextStyle = userDefinedCrossReferencesTextStyle,
    strongNumbersTextStyle = strongNumbersTextStyle,
    remarkMarkerTextStyle = remarkMarkerTextStyle,
    annotationCategoryTextStyle = annotationCategoryTextStyle,
    annotationCommentTextStyle = annotationCommentTextStyle,
    annotationCommentLinkTextStyle = annotationCommentLinkTextStyle,
    linesSpacingRatio = linesSpacingRatio,
    spaceBeforeBookTitle = spaceBeforeBookTitle,
    spaceBeforeChapterTitle = spaceBeforeChapterTitle,
    spaceBeforeSubheading = spaceBeforeSubheading,
    subheadingHorizontalPadding = subheadingHorizontalPadding,
    spaceBeforeVerse = spaceBeforeVerse,
    spaceBeforeParagraph = spaceBeforeParagraph,
    firstLineIndent = firstLineIndent,
    horizontalIndents = horizontalIndents,
    textScale = textScale,
    backgroundColor = backgroundColor,
    selectedTextBackgroundColor = selectedTextBackgroundColor,
    activatedHyperlinkBackgroundColor = activatedHyperlinkBackgroundColor,
    annotationCategoryColors = annotationCategoryColors,
    underlineColors = underlineColors,
    underlineThickness = underlineThickness,
    annotationMarkerWidth = annotationMarkerWidth,
    readingPlanItemBarWidth = readingPlanItemBarWidth,
    readingPlanItemBarColor = readingPlanItemBarColor,
    backgroundColorOpacity = backgroundColorOpacity,
    interlinearVerticalSpace = interlinearVerticalSpace,
    interlinearHorizontalSpace = interlinearHorizontalSpace,
    interlinearLexemeTextStyle = interlinearLexemeTextStyle,
    interlinearTransliterationTextStyle = interlinearTransliterationTextStyle,
    interlinearPronunciationTextStyle = interlinearPronunciationTextStyle,
    interlinearShortDefinitionTextStyle = interlinearShortDefinitionTextStyle,
    interlinearStrongNumberTextStyle = interlinearStrongNumberTextStyle,
    interlinearMorphologyTextStyle = interlinearMorphologyTextStyle,
    interlinearExplanationTextStyle = interlinearExplanationTextStyle,
    overrideWorkspaceWindowBackground = overrideWorkspaceWindowBackground,
    colorsFromStyle = colorsFromStyle,
    typographyFromStyle = typographyFromStyle,
)

/**
 * Maps legacy Bible fields onto the builder, for example linesSpacing to linesSpacingRatio and
 * chapterNumberSpacing to the space before the chapter title. Fields with no legacy counterpart
 * are passed as null so the builder's defaults apply. Underline is imported only for footnote
 * links, cross references, Strong numbers and remark markers. overrideWorkspaceWindowBackground is
 * always true here.
 */
private fun LegacyBibleAppearanceDto.toDomain() = buildBibleAppearance(
    bookTitleTextStyle = bookTitleTextStyle?.toStyleDto(),
    chapterTitleTextStyle = chapterTitleTextStyle?.toStyleDto(),
    subheadingTextStyle = subheadingTextStyle?.toStyleDto(),
    subheadingHyperlinkTextStyle = subheadingHyperlinkTextStyle?.toStyleDto(),
    subheadingWithHyperlinksTextStyle = subheadingWithHyperlinksTextStyle?.toStyleDto(),
    verseNumberTextStyle = verseNumberTextStyle?.toStyleDto(),
    verseTextStyle = verseTextStyle?.toStyleDto(),
    insertedWordTextStyle = insertedWordTextStyle?.toStyleDto(),
    emphasisTextStyle = emphasisTextStyle?.toStyleDto(),
    noteTextStyle = noteTextStyle?.toStyleDto(),
    footnoteAndCommentaryLinkTextStyle = footnoteAndCommentaryLinkTextStyle?.toStyleDto(importUnderline = true),
    wordsOfJesusTextStyle = wordsOfJesusTextStyle?.toStyleDto(),
    insertedWordsOfJesusTextStyle = insertedWordsOfJesusTextStyle?.toStyleDto(),
    emphasizedWordsOfJesusTextStyle = emphasizedWordsOfJesusTextStyle?.toStyleDto(),
    crossReferencesTextStyle = crossReferencesTextStyle?.toStyleDto(importUnderline = true),
    userDefinedCrossReferencesTextStyle = userDefinedCrossReferencesTextStyle?.toStyleDto(),
    strongNumbersTextStyle = strongNumbersTextStyle?.toStyleDto(importUnderline = true),
    remarkMarkerTextStyle = remarkMarkerTextStyle?.toStyleDto(importUnderline = true),
    annotationCategoryTextStyle = annotationCategoryTextStyle?.toStyleDto(),
    annotationCommentTextStyle = annotationCommentTextStyle?.toStyleDto(),
    annotationCommentLinkTextStyle = annotationCommentLinkTextStyle?.toStyleDto(),
    linesSpacingRatio = linesSpacing,
    spaceBeforeBookTitle = bookTitleSpacing,
    spaceBeforeChapterTitle = chapterNumberSpacing,
    spaceBeforeSubheading = subheadingSpacing,
    subheadingHorizontalPadding = null,
    spaceBeforeVerse = verseSpacing,
    spaceBeforeParagraph = paragraphSpacing,
    firstLineIndent = paragraphFirstLineIndent,
    horizontalIndents = horizontalIndents,
    textScale = null,
    backgroundColor = backgroundColor?.toStyleDto(),
    selectedTextBackgroundColor = selectedTextBackgroundColor?.toStyleDto(),
    activatedHyperlinkBackgroundColor = activatedHyperlinkBackgroundColor?.toStyleDto(),
    annotationCategoryColors = annotationCategoryColors?.map { it.toStyleDto() },
    underlineColors = underlineColors?.map { it.toStyleDto() },
    underlineThickness = underlineThickness,
    annotationMarkerWidth = annotationMarkerWidth,
    readingPlanItemBarWidth = null,
    readingPlanItemBarColor = readingPlanItemBarColor?.toStyleDto(),
    backgroundColorOpacity = backgroundColorOpacity,
    interlinearVerticalSpace = null,
    interlinearHorizontalSpace = null,
    interlinearLexemeTextStyle = null,
    interlinearTransliterationTextStyle = null,
    interlinearPronunciationTextStyle = null,
    interlinearShortDefinitionTextStyle = null,
    interlinearStrongNumberTextStyle = null,
    interlinearMorphologyTextStyle = null,
    interlinearExplanationTextStyle = null,
    overrideWorkspaceWindowBackground = true,
    colorsFromStyle = if (takingBibleWindowColorsFromAnotherTheme == true) {
        // The referenced theme name is kept only when its flag is exactly true. A false or absent
        // flag drops the reference even if a name is stored.
        themeNameToTakeBibleWindowColorsFrom
    } else {
        null
    },
    typographyFromStyle = if (takingBibleWindowFontsAndSpacingFromAnotherTheme == true) {
        themeNameToTakeBibleWindowFontsAndSpacingFrom
    } else {
        null
    },
)

// Fills every absent value with a default; text sizes and vertical spacing
// are multiplied by textScale.
private fun buildBibleAppearance(
    bookTitleTextStyle: TextStyleDto?,
    chapterTitleTextStyle: TextStyleDto?,
    subheadingTextStyle: TextStyleDto?,
    subheadingHyperlinkTextStyle: TextStyleDto?,
    subheadingWithHyperlinksTextStyle: TextStyleDto?,
    verseNumberTextStyle: TextStyleDto?,
    verseTextStyle: TextStyleDto?,
    insertedWordTextStyle: TextStyleDto?,
    emphasisTextStyle: TextStyleDto?,
    noteTextStyle: TextStyleDto?,
    footnoteAndCommentaryLinkTextStyle: TextStyleDto?,
    wordsOfJesusTextStyle: TextStyleDto?,
    insertedWordsOfJesusTextStyle: TextStyleDto?,
    emphasizedWordsOfJesusTextStyle: TextStyleDto?,
    crossReferencesTextStyle: TextStyleDto?,
    userDefinedCrossReferencesTextStyle: TextStyleDto?,
    strongNumbersTextStyle: TextStyleDto?,
    remarkMarkerTextStyle: TextStyleDto?,
    annotationCategoryTextStyle: TextStyleDto?,
    annotationCommentTextStyle: TextStyleDto?,
    annotationCommentLinkTextStyle: TextStyleDto?,
    linesSpacingRatio: Float?,
    spaceBeforeBookTitle: Float?,
    spaceBeforeChapterTitle: Float?,
    spaceBeforeSubheading: Float?,
    subheadingHorizontalPadding: Float?,
    spaceBeforeVerse: Float?,
    spaceBeforeParagraph: Float?,
    firstLineIndent: Float?,
    horizontalIndents: Float?,
    textScale: Float?,
    backgroundColor: DayNightColorDto?,
    selectedTextBackgroundColor: DayNightColorDto?,
    activatedHyperlinkBackgroundColor: DayNightColorDto?,
    annotationCategoryColors: List<DayNightColorDto>?,
    underlineColors: List<DayNightColorDto>?,
    underlineThickness: Int?,
    annotationMarkerWidth: Int?,
    readingPlanItemBarWidth: Int?,
    readingPlanItemBarColor: DayNightColorDto?,
    backgroundColorOpacity: Int?,
    interlinearVerticalSpace: Float?,
    interlinearHorizontalSpace: Float?,
    interlinearLexemeTextStyle: TextStyleDto?,
    interlinearTransliterationTextStyle: TextStyleDto?,
    interlinearPronunciationTextStyle: TextStyleDto?,
    interlinearShortDefinitionTextStyle: TextStyleDto?,
    interlinearStrongNumberTextStyle: TextStyleDto?,
    interlinearMorphologyTextStyle: TextStyleDto?,
    interlinearExplanationTextStyle: TextStyleDto?,
    overrideWorkspaceWindowBackground: Boolean? = null,
    colorsFromStyle: String?,
    typographyFromStyle: String?,
): BibleAppearance {
    // An absent scale means 1, and withScaledSize then returns each style unchanged. For example,
    // a scale of 1.5 turns the default body size of 18 into 27.
    val scale = textScale ?: 1.0f
    // Fallback for every text style. Its size is already multiplied by scale, so a stored style
    // with no size of its own receives 18 × scale and is not scaled twice.
    val defaultBody = StyleTextStyle(
        fontName = "sans",
        textSizeDp = 18.0f * scale,
        color = DayNightColor(day = "#000000", night = "#909090"),
    )
    // Each stored style has its size scaled first. Then every missing attribute is filled from
    // defaultBody rather than from the style's own default. A stored cross reference style holding
    // only a color therefore gets its font and size from defaultBody, not from the marker style.
    val resolvedVerseTextStyle =
        verseTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody
    val resolvedNoteTextStyle =
        noteTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody
    // The default for cross references, footnote links, user cross references, Strong numbers and
    // remark markers. It is derived from the resolved verse style and color, so it must come after
    // the verse style is resolved.
    val defaultMarkerTextStyle =
        BibleMarkerTypography.markerTextStyle(resolvedVerseTextStyle, resolvedVerseTextStyle.color)
    // Resolved ahead of the annotation comment link, whose default reuses this color.
    val resolvedCrossReferencesTextStyle =
        crossReferencesTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultMarkerTextStyle
    // Annotation comment and category defaults are derived from the resolved note style, so a
    // stored note style also changes them.
    val resolvedAnnotationCommentTextStyle =
        annotationCommentTextStyle.withScaledSize(scale)?.toDomain(defaultBody)
            ?: BibleAppearance.annotationCommentTextStyle(resolvedNoteTextStyle)
    val resolvedAnnotationCategoryTextStyle =
        annotationCategoryTextStyle.withScaledSize(scale)?.toDomain(defaultBody)
            ?: BibleAppearance.annotationCategoryTextStyle(resolvedNoteTextStyle)
    // Its default combines the resolved comment style with the resolved cross reference color, so
    // both must be resolved first.
    val resolvedAnnotationCommentLinkTextStyle =
        annotationCommentLinkTextStyle.withScaledSize(scale)?.toDomain(defaultBody)
            ?: BibleAppearance.annotationCommentLinkTextStyle(
                resolvedAnnotationCommentTextStyle,
                resolvedCrossReferencesTextStyle.color,
            )
    // Kept in a variable because the interlinear lexicon row default is built from it.
    val resolvedInsertedWordTextStyle =
        insertedWordTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody
    // Also the fallback for the interlinear Strong number and morphology styles.
    val resolvedStrongNumbersTextStyle =
        strongNumbersTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultMarkerTextStyle
    // Default for the lexeme, transliteration, pronunciation and short definition rows when those
    // styles are absent.
    val defaultInterlinearLexiconRowTextStyle = BibleAppearance.interlinearLexiconRowTextStyle(
        resolvedInsertedWordTextStyle,
        resolvedStrongNumbersTextStyle,
    )
    // Besides giving the verse spacing, this value sets the paragraph default to twice the verse
    // spacing before scaling. For example, a stored verse spacing of 4 with no paragraph spacing
    // gives 8 × scale.
    val defaultSpaceBeforeVerse = spaceBeforeVerse ?: 5.0f
    val defaultBookTitleSpacing = spaceBeforeBookTitle ?: 10.0f

    // Local helper that captures scale and the defaults above. It is used for the four interlinear
    // rows that share one default.
    fun TextStyleDto?.toInterlinearLexiconRowTextStyle(): StyleTextStyle =
        withScaledSize(scale)?.toDomain(defaultBody) ?: defaultInterlinearLexiconRowTextStyle

    // Vertical spacings before titles, subheadings, verses and paragraphs are multiplied by scale.
    // The indents and subheading padding are not. The line spacing ratio is clamped to 0.5..3, the
    // reading plan bar width to 1..10, and the interlinear spaces to 0..48 dp. Style references go
    // through normalizeStyleReference.
    return BibleAppearance(
        bookTitleTextStyle = bookTitleTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody,
        chapterTitleTextStyle = chapterTitleTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody,
        subheadingTextStyle = subheadingTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody,
        subheadingHyperlinkTextStyle = subheadingHyperlinkTextStyle.withScaledSize(scale)?.toDomain(defaultBody)
            ?: defaultBody,
        subheadingWithHyperlinksTextStyle = subheadingWithHyperlinksTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: defaultBody,
        verseNumberTextStyle = verseNumberTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody,
        verseTextStyle = resolvedVerseTextStyle,
        insertedWordTextStyle = resolvedInsertedWordTextStyle,
        emphasisTextStyle = emphasisTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody,
        noteTextStyle = resolvedNoteTextStyle,
        footnoteAndCommentaryLinkTextStyle = footnoteAndCommentaryLinkTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: defaultMarkerTextStyle,
        wordsOfJesusTextStyle = wordsOfJesusTextStyle.withScaledSize(scale)?.toDomain(defaultBody) ?: defaultBody,
        insertedWordsOfJesusTextStyle = insertedWordsOfJesusTextStyle.withScaledSize(scale)?.toDomain(defaultBody)
            ?: defaultBody,
        emphasizedWordsOfJesusTextStyle = emphasizedWordsOfJesusTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: defaultBody,
        crossReferencesTextStyle = resolvedCrossReferencesTextStyle,
        userDefinedCrossReferencesTextStyle = userDefinedCrossReferencesTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: defaultMarkerTextStyle,
        strongNumbersTextStyle = resolvedStrongNumbersTextStyle,
        remarkMarkerTextStyle = remarkMarkerTextStyle.withScaledSize(scale)?.toDomain(defaultBody)
            ?: defaultMarkerTextStyle,
        annotationCategoryTextStyle = resolvedAnnotationCategoryTextStyle,
        annotationCommentTextStyle = resolvedAnnotationCommentTextStyle,
        annotationCommentLinkTextStyle = resolvedAnnotationCommentLinkTextStyle,
        linesSpacingRatio = (linesSpacingRatio ?: 0.95f)
            .coerceIn(0.5f, 3.0f),
        spaceBeforeBookTitleDp = defaultBookTitleSpacing * scale,
        spaceBeforeChapterTitleDp = (spaceBeforeChapterTitle ?: 15.0f) * scale,
        spaceBeforeSubheadingDp = (spaceBeforeSubheading ?: 10.0f) * scale,
        spaceBeforeVerseDp = defaultSpaceBeforeVerse * scale,
        spaceBeforeParagraphDp = (spaceBeforeParagraph ?: defaultSpaceBeforeVerse * 2.0f) * scale,
        firstLineIndentDp = firstLineIndent ?: 0.0f,
        horizontalIndentsDp = horizontalIndents ?: 25.0f,
        subheadingHorizontalPaddingDp = subheadingHorizontalPadding ?: 0.0f,
        // Fixed values that no stored field overrides.
        2.0f,
        2.0f,
        1.0f,
        backgroundColor = backgroundColor?.toDomain() ?: DayNightColor(day = "#ffffff", night = "#111111"),
        selectedTextBackgroundColor = selectedTextBackgroundColor?.toDomain()
            ?: FenvoVanOriginalHighlightPalette.selectedTextBackgroundColor,
        activatedHyperlinkBackgroundColor = activatedHyperlinkBackgroundColor?.toDomain()
            ?: FenvoVanOriginalHighlightPalette.activatedHyperlinkBackgroundColor,
        annotationCategoryColors = annotationCategoryColors?.map { it.toDomain() }
            ?: FenvoVanOriginalHighlightPalette.annotationCategoryColors,
        underlineColors = underlineColors?.map { it.toDomain() }
            ?: FenvoVanOriginalHighlightPalette.underlineColors,
        underlineThickness = underlineThickness ?: 2,
        annotationMarkerWidth = annotationMarkerWidth ?: 14,
        readingPlanItemBarWidth = (readingPlanItemBarWidth ?: 3).coerceIn(1, 10),
        readingPlanItemBarColor = readingPlanItemBarColor?.toDomain()
            ?: FenvoVanOriginalHighlightPalette.readingPlanItemBarColor,
        backgroundColorOpacity = backgroundColorOpacity ?: 100,
        interlinearVerticalSpaceDp = (interlinearVerticalSpace ?: 10.0f)
            .coerceIn(0.0f, 48.0f),
        interlinearHorizontalSpaceDp = (interlinearHorizontalSpace ?: 16.0f)
            .coerceIn(0.0f, 48.0f),
        interlinearLexemeTextStyle = interlinearLexemeTextStyle.toInterlinearLexiconRowTextStyle(),
        interlinearTransliterationTextStyle = interlinearTransliterationTextStyle.toInterlinearLexiconRowTextStyle(),
        interlinearPronunciationTextStyle = interlinearPronunciationTextStyle.toInterlinearLexiconRowTextStyle(),
        interlinearShortDefinitionTextStyle = interlinearShortDefinitionTextStyle.toInterlinearLexiconRowTextStyle(),
        interlinearStrongNumberTextStyle = interlinearStrongNumberTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: resolvedStrongNumbersTextStyle,
        interlinearMorphologyTextStyle = interlinearMorphologyTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: resolvedStrongNumbersTextStyle,
        interlinearExplanationTextStyle = interlinearExplanationTextStyle.withScaledSize(scale)
            ?.toDomain(defaultBody) ?: resolvedNoteTextStyle,
        overrideWorkspaceWindowBackground = overrideWorkspaceWindowBackground ?: true,
        colorsFromStyle = AppearanceStyleNames.normalizeStyleReference(colorsFromStyle),
        typographyFromStyle = AppearanceStyleNames.normalizeStyleReference(typographyFromStyle),
    )
}

// --- Study ---

private fun StudyAppearance.toDto() = StudyAppearanceDto(
    textHighlightColor1 = textHighlightColor1?.toDto(),
    textHighlightColor2 = textHighlightColor2?.toDto(),
    textHighlightColor3 = textHighlightColor3?.toDto(),
    textHighlightColor4 = textHighlightColor4?.toDto(),
    textHighlightColor5 = textHighlightColor5?.toDto(),
    backgroundColor = backgroundColor.toDto(),
    foregroundColor = foregroundColor.toDto(),
    overrideWorkspaceWindowBackground = overrideWorkspaceWindowBackground,
    overrideWorkspaceWindowForeground = overrideWorkspaceWindowForeground,
    bodyTextStyle = bodyTextStyle.toDto(),
    linesSpacingRatio = linesSpacingRatio,
)

/**
 * Resolves study colors and text from the Material1 interface defaults and the highlight palette.
 * Highlight slots 1..5 take palette entries 0..4, and getOrNull leaves a slot null when the
 * palette is shorter. Both override flags default to false, and the line spacing ratio is clamped
 * to 0.5..3.
 */
private fun StudyAppearanceDto.toDomain(): StudyAppearance {
    val interfaceColors = Material1InterfaceColors.colors
    val globalHighlights = FenvoVanOriginalHighlightPalette.studyTextHighlightColors
    val defaultForeground = interfaceColors.foregroundColor
    // The default body style is built from the default foreground, not from a stored
    // foregroundColor. A stored foreground therefore does not recolor a missing body style.
    val defaultBody = StudyAppearance.defaultBodyTextStyle(defaultForeground)
    return StudyAppearance(
        textHighlightColor1 = textHighlightColor1?.toDomain() ?: globalHighlights.getOrNull(0),
        textHighlightColor2 = textHighlightColor2?.toDomain() ?: globalHighlights.getOrNull(1),
        textHighlightColor3 = textHighlightColor3?.toDomain() ?: globalHighlights.getOrNull(2),
        textHighlightColor4 = textHighlightColor4?.toDomain() ?: globalHighlights.getOrNull(3),
        textHighlightColor5 = textHighlightColor5?.toDomain() ?: globalHighlights.getOrNull(4),
        backgroundColor = backgroundColor?.toDomain() ?: interfaceColors.backgroundColor,
        foregroundColor = foregroundColor?.toDomain() ?: defaultForeground,
        overrideWorkspaceWindowBackground = overrideWorkspaceWindowBackground ?: false,
        overrideWorkspaceWindowForeground = overrideWorkspaceWindowForeground ?: false,
        bodyTextStyle = bodyTextStyle?.toDomain(fallback = defaultBody) ?: defaultBody,
        linesSpacingRatio = (linesSpacingRatio ?: 0.95f)
            .coerceIn(0.5f, 3.0f),
    )
}

/**
 * Builds study settings from the legacy ancillary section. Colors and font settings are taken when
 * present, and each override flag records whether the legacy file supplied that color.
 */
private fun LegacyAncillaryWindowsAppearanceDto.toStudyAppearance(): StudyAppearance {
    // Values the legacy file leaves out fall back to the bundled defaults.
    val globalHighlights = FenvoVanOriginalHighlightPalette.studyTextHighlightColors
    // The content window foreground wins over the generic text color. A null here later makes
    // overrideWorkspaceWindowForeground false.
    val importedForeground = contentWindow?.foregroundColor?.toDomain()
        ?: textColor?.toDomain()
    // Only the content window supplies a background. When it is absent, the background override
    // stays off.
    val importedBackground = contentWindow?.backgroundColor?.toDomain()
    val foregroundColor = importedForeground
        ?: Material1InterfaceColors.colors.foregroundColor
    // The body style takes the content font name and size, defaulting to sans at 18. No text scale
    // applies to the size.
    val bodyTextStyle = StudyAppearance.defaultBodyTextStyle(foregroundColor)
        .copy(
            fontName = contentFontName ?: "sans",
            textSizeDp = contentFontSize ?: 18.0f,
        )

    // The background fallback is the StudyAppearance constructor default, whereas study DTO
    // reading falls back to the Material1 background. The line spacing ratio is left at the
    // constructor default.
    return StudyAppearance(
        textHighlightColor1 = textHighlightColor1?.toDomain() ?: globalHighlights.getOrNull(0),
        textHighlightColor2 = textHighlightColor2?.toDomain() ?: globalHighlights.getOrNull(1),
        textHighlightColor3 = textHighlightColor3?.toDomain() ?: globalHighlights.getOrNull(2),
        textHighlightColor4 = textHighlightColor4?.toDomain() ?: globalHighlights.getOrNull(3),
        textHighlightColor5 = textHighlightColor5?.toDomain() ?: globalHighlights.getOrNull(4),
        backgroundColor = importedBackground ?: StudyAppearance().backgroundColor,
        foregroundColor = foregroundColor,
        overrideWorkspaceWindowBackground = importedBackground != null,
        overrideWorkspaceWindowForeground = importedForeground != null,
        bodyTextStyle = bodyTextStyle,
    )
}

// --- Interface ---

private fun InterfaceAppearance.toDto() = InterfaceAppearanceDto(
    colorsFromStyle = colorsFromStyle,
    typographyFromStyle = typographyFromStyle,
    interfaceWindow = colors.toDto(),
    windowControlColorsMode = windowControlColorsMode.toDto(),
    windowControlStripBackgroundColor = windowControlStripBackgroundColor?.toDto(),
    windowControlStripForegroundColor = windowControlStripForegroundColor?.toDto(),
    windowMarginDp = windowMarginDp,
    panelElevationDp = panelElevationDp,
    windowControlsHeightDp = windowControlsHeightDp,
    windowControlButtonWidthDp = windowControlButtonWidthDp,
)

/**
 * Colors come from the first source present: interfaceWindow, then colorScheme, then the flat
 * legacy fields laid over the Material1 defaults. With every flat field absent, the result equals
 * the defaults. For the selection foreground, tertiary is preferred over highlight.
 */
private fun InterfaceAppearanceDto.toDomain(): InterfaceAppearance {
    val interfaceDefaults = Material1InterfaceColors.colors
    val colors = interfaceWindow?.toDomain(interfaceDefaults)
        ?: colorScheme?.toInterfaceColors(interfaceDefaults)
        ?: withLegacyFlatOverrides(
            colors = interfaceDefaults,
            backgroundColor = pageBackground?.toDomain(),
            panelBackgroundColor = surface?.toDomain(),
            balloonBackgroundColor = null,
            foregroundColor = foreground?.toDomain(),
            ancillaryTextColor = mutedForeground?.toDomain(),
            primaryActionBackgroundColor = primary?.toDomain(),
            hyperlinkColor = secondary?.toDomain(),
            selectionForegroundColor = (tertiary ?: highlight)?.toDomain(),
            primaryActionForegroundColor = onPrimary?.toDomain(),
            separatorColor = separator?.toDomain(),
            selectionBackgroundColor = actionModeSubmodeBackground?.toDomain(),
            secondaryActionForegroundColor = null,
            destructiveActionBackgroundColor = null,
            destructiveActionForegroundColor = null,
        )
    // Legacy workspace window colors are used only to infer the strip mode and strip colors, not
    // as interface colors.
    val legacyWorkspaceWindow = workspaceWindow?.toDomain(interfaceDefaults)
    // Checks the raw DTO field, because the converted legacy window always has a primary action
    // background filled from the defaults.
    val hasLegacyStripBackground =
        workspaceWindow?.primaryActionBackgroundColor != null
    // An unknown mode string maps to null, so it is treated as absent and the mode is inferred.
    val explicitStripMode = windowControlColorsMode
        ?.toWindowControlColorsMode()
    val inferredStripMode = explicitStripMode
        ?: deriveWindowControlColorsMode(
            colors,
            legacyWorkspaceWindow,
            hasLegacyStripBackground,
        )
    val explicitStripBackground = windowControlStripBackgroundColor?.toDomain()
    val explicitStripForeground = windowControlStripForegroundColor?.toDomain()
    // Legacy strip colors are computed only when neither a mode nor a strip background was stored.
    // toDto always writes a mode, so a style saved by this code skips this path when read back.
    val legacyStripOverrides =
        if (explicitStripMode == null && explicitStripBackground == null) {
            legacyWindowControlStripOverrides(
                colors,
                inferredStripMode,
                legacyWorkspaceWindow,
                hasLegacyStripBackground,
            )
        } else {
            null
        }
    // An explicit strip color wins over the legacy pair for each of background and foreground
    // separately. The window margin is clamped to 0..48 with a default of 18. Elevation falls back
    // from panelElevationDp to headerAreaElevationDp and then to 10.
    return InterfaceAppearance(
        colorsFromStyle = AppearanceStyleNames.normalizeStyleReference(colorsFromStyle),
        typographyFromStyle = AppearanceStyleNames.normalizeStyleReference(typographyFromStyle),
        colors = colors,
        windowControlColorsMode = inferredStripMode,
        windowControlStripBackgroundColor =
            explicitStripBackground ?: legacyStripOverrides?.first,
        windowControlStripForegroundColor =
            explicitStripForeground ?: legacyStripOverrides?.second,
        windowMarginDp = windowMarginDp?.coerceIn(0.0f, 48.0f) ?: 18.0f,
        panelElevationDp = panelElevationDp
            ?: headerAreaElevationDp
            ?: 10.0f,
        windowControlsHeightDp = windowControlsHeightDp ?: 38.0f,
        windowControlButtonWidthDp = windowControlButtonWidthDp ?: 35.0f,
    )
}

/**
 * Storage strings for the strip mode. The when is exhaustive, so a new mode needs an entry here
 * and in toWindowControlColorsMode.
 */
private fun WindowControlColorsMode.toDto(): String = when (this) {
    WindowControlColorsMode.PRIMARY_ACTION -> "primary_action"
    WindowControlColorsMode.PANEL -> "panel"
}

/**
 * Matches without regard to case using Locale.ROOT, so "PANEL" reads as PANEL. Any other text
 * gives null.
 */
private fun String.toWindowControlColorsMode(): WindowControlColorsMode? =
    when (lowercase(Locale.ROOT)) {
        "primary_action" -> WindowControlColorsMode.PRIMARY_ACTION
        "panel" -> WindowControlColorsMode.PANEL
        else -> null
    }

/**
 * Each missing color comes from defaults, except the balloon. The balloon falls back to the
 * resolved panel color, whether stored or default, rather than defaults.balloonBackgroundColor.
 */
private fun InterfaceColorsDto.toDomain(defaults: InterfaceColors): InterfaceColors {
    val panel = panelBackgroundColor?.toDomain()
        ?: defaults.panelBackgroundColor
    return InterfaceColors(
        backgroundColor = backgroundColor?.toDomain() ?: defaults.backgroundColor,
        panelBackgroundColor = panel,
        balloonBackgroundColor = balloonBackgroundColor?.toDomain()
            ?: panel,
        foregroundColor = foregroundColor?.toDomain() ?: defaults.foregroundColor,
        ancillaryTextColor = ancillaryTextColor?.toDomain()
            ?: defaults.ancillaryTextColor,
        separatorColor = separatorColor?.toDomain() ?: defaults.separatorColor,
        primaryActionBackgroundColor = primaryActionBackgroundColor?.toDomain()
            ?: defaults.primaryActionBackgroundColor,
        primaryActionForegroundColor = primaryActionForegroundColor?.toDomain()
            ?: defaults.primaryActionForegroundColor,
        hyperlinkColor = hyperlinkColor?.toDomain()
            ?: defaults.hyperlinkColor,
        selectionForegroundColor = selectionForegroundColor?.toDomain()
            ?: defaults.selectionForegroundColor,
        selectionBackgroundColor = selectionBackgroundColor?.toDomain()
            ?: defaults.selectionBackgroundColor,
        secondaryActionForegroundColor = secondaryActionForegroundColor?.toDomain()
            ?: defaults.secondaryActionForegroundColor,
        destructiveActionBackgroundColor = destructiveActionBackgroundColor?.toDomain()
            ?: defaults.destructiveActionBackgroundColor,
        destructiveActionForegroundColor = destructiveActionForegroundColor?.toDomain()
            ?: defaults.destructiveActionForegroundColor,
    )
}

private fun InterfaceColors.toDto() = InterfaceColorsDto(
    backgroundColor = backgroundColor.toDto(),
    panelBackgroundColor = panelBackgroundColor.toDto(),
    balloonBackgroundColor = balloonBackgroundColor.toDto(),
    foregroundColor = foregroundColor.toDto(),
    ancillaryTextColor = ancillaryTextColor.toDto(),
    separatorColor = separatorColor.toDto(),
    primaryActionBackgroundColor = primaryActionBackgroundColor.toDto(),
    primaryActionForegroundColor = primaryActionForegroundColor.toDto(),
    hyperlinkColor = hyperlinkColor.toDto(),
    selectionForegroundColor = selectionForegroundColor.toDto(),
    selectionBackgroundColor = selectionBackgroundColor.toDto(),
    secondaryActionForegroundColor = secondaryActionForegroundColor.toDto(),
    destructiveActionBackgroundColor = destructiveActionBackgroundColor.toDto(),
    destructiveActionForegroundColor = destructiveActionForegroundColor.toDto(),
)

/**
 * Maps Material color roles onto interface colors. Surface fills both panel and balloon, and the
 * foreground prefers onSurface over onBackground. onSurface also serves as the secondary action
 * foreground, and primaryContainer becomes the selection background.
 */
private fun MaterialColorSchemeDto.toInterfaceColors(
    defaults: InterfaceColors,
): InterfaceColors {
    val panel = surface?.toDomain() ?: defaults.panelBackgroundColor
    return InterfaceColors(
        backgroundColor = background?.toDomain() ?: defaults.backgroundColor,
        panelBackgroundColor = panel,
        balloonBackgroundColor = panel,
        foregroundColor = onSurface?.toDomain()
            ?: onBackground?.toDomain()
            ?: defaults.foregroundColor,
        ancillaryTextColor = onSurfaceVariant?.toDomain()
            ?: defaults.ancillaryTextColor,
        separatorColor = outline?.toDomain() ?: defaults.separatorColor,
        primaryActionBackgroundColor = primary?.toDomain()
            ?: defaults.primaryActionBackgroundColor,
        primaryActionForegroundColor = onPrimary?.toDomain()
            ?: defaults.primaryActionForegroundColor,
        hyperlinkColor = secondary?.toDomain() ?: defaults.hyperlinkColor,
        selectionForegroundColor = tertiary?.toDomain()
            ?: defaults.selectionForegroundColor,
        selectionBackgroundColor = primaryContainer?.toDomain()
            ?: defaults.selectionBackgroundColor,
        secondaryActionForegroundColor = onSurface?.toDomain()
            ?: defaults.secondaryActionForegroundColor,
        destructiveActionBackgroundColor = error?.toDomain()
            ?: defaults.destructiveActionBackgroundColor,
        destructiveActionForegroundColor = onError?.toDomain()
            ?: defaults.destructiveActionForegroundColor,
    )
}

/**
 * Overlays the given colors: each non-null argument replaces its field and each null keeps the
 * value from colors. Callers pass null for roles that the flat legacy fields lack.
 */
@Suppress("LongParameterList")
private fun withLegacyFlatOverrides(
    colors: InterfaceColors,
    backgroundColor: DayNightColor?,
    panelBackgroundColor: DayNightColor?,
    balloonBackgroundColor: DayNightColor?,
    foregroundColor: DayNightColor?,
    ancillaryTextColor: DayNightColor?,
    separatorColor: DayNightColor?,
    primaryActionBackgroundColor: DayNightColor?,
    primaryActionForegroundColor: DayNightColor?,
    hyperlinkColor: DayNightColor?,
    selectionForegroundColor: DayNightColor?,
    selectionBackgroundColor: DayNightColor?,
    secondaryActionForegroundColor: DayNightColor?,
    destructiveActionBackgroundColor: DayNightColor?,
    destructiveActionForegroundColor: DayNightColor?,
): InterfaceColors = colors.copy(
    backgroundColor = backgroundColor ?: colors.backgroundColor,
    panelBackgroundColor = panelBackgroundColor ?: colors.panelBackgroundColor,
    balloonBackgroundColor = balloonBackgroundColor ?: colors.balloonBackgroundColor,
    foregroundColor = foregroundColor ?: colors.foregroundColor,
    ancillaryTextColor = ancillaryTextColor ?: colors.ancillaryTextColor,
    separatorColor = separatorColor ?: colors.separatorColor,
    primaryActionBackgroundColor = primaryActionBackgroundColor
        ?: colors.primaryActionBackgroundColor,
    primaryActionForegroundColor = primaryActionForegroundColor
        ?: colors.primaryActionForegroundColor,
    hyperlinkColor = hyperlinkColor ?: colors.hyperlinkColor,
    selectionForegroundColor = selectionForegroundColor
        ?: colors.selectionForegroundColor,
    selectionBackgroundColor = selectionBackgroundColor
        ?: colors.selectionBackgroundColor,
    secondaryActionForegroundColor = secondaryActionForegroundColor
        ?: colors.secondaryActionForegroundColor,
    destructiveActionBackgroundColor = destructiveActionBackgroundColor
        ?: colors.destructiveActionBackgroundColor,
    destructiveActionForegroundColor = destructiveActionForegroundColor
        ?: colors.destructiveActionForegroundColor,
)

/**
 * Builds interface settings from the legacy ancillary section. The interface window colors, the
 * surface and balloon colors and the main window controls decide the colors and the strip mode.
 */
private fun LegacyAncillaryWindowsAppearanceDto.toInterfaceAppearance(
    resolvedInterfaceWindow: LegacyInterfaceAspectColorsDto? = null,
): InterfaceAppearance {
    val interfaceDefaults = Material1InterfaceColors.colors
    // A window resolved by the caller replaces the one stored in this section.
    val legacyInterfaceWindow = resolvedInterfaceWindow ?: interfaceWindow
    // The panel surface prefers the interface panel background, then the legacy group background.
    val surface = interfacePanel?.backgroundColor?.toDomain()
        ?: legacyInterfaceWindow?.groupBackgroundColor?.toDomain()
    val balloon = contentBalloon?.backgroundColor?.toDomain()
    // Without a legacy interface window, defaults are used with only panel and balloon overridden.
    // The balloon then falls back to the surface before the default balloon color.
    val colors = legacyInterfaceWindow?.toInterfaceColors(
        interfaceDefaults,
        surface,
        balloon,
    ) ?: interfaceDefaults.copy(
        panelBackgroundColor = surface
            ?: interfaceDefaults.panelBackgroundColor,
        balloonBackgroundColor = balloon
            ?: surface
            ?: interfaceDefaults.balloonBackgroundColor,
    )
    // A strip background exists only when the enabled opaque button of the main window controls
    // has a background color.
    val hasLegacyStripBackground =
        mainWindowControls
            ?.opaqueButton
            ?.enabledState
            ?.backgroundColor != null
    // The mode is derived from the resolved colors and the main window control colors. The same
    // flag then drives the strip overrides below.
    val mode = deriveWindowControlColorsMode(
        colors,
        mainWindowControls?.toInterfaceColors(interfaceDefaults),
        hasLegacyStripBackground,
    )
    val strip = legacyWindowControlStripOverrides(
        colors,
        mode,
        mainWindowControls?.toInterfaceColors(interfaceDefaults),
        hasLegacyStripBackground,
    )
    // No window margin is set here; toAppearanceStyle applies one from the Bible margins. The
    // interface typography reference is kept only when its flag is exactly true, and
    // colorsFromStyle is not imported.
    return InterfaceAppearance(
        colors = colors,
        windowControlColorsMode = mode,
        windowControlStripBackgroundColor = strip?.first,
        windowControlStripForegroundColor = strip?.second,
        panelElevationDp = panelElevation
            ?: headerAreaElevation
            ?: 10.0f,
        windowControlsHeightDp = mainWindowControlsHeight ?: 38.0f,
        windowControlButtonWidthDp = mainWindowControlButtonWidth ?: 35.0f,
        typographyFromStyle = themeNameToTakeInterfaceFontsAndSizesFrom.takeIf {
            takingInterfaceFontsAndSizesFromAnotherTheme == true
        },
    )
}

/**
 * Underline is stored as true or absent, never as false, which matches how the legacy importer
 * writes it.
 */
private fun StyleTextStyle.toDto() = TextStyleDto(
    fontName = fontName,
    sizeDp = textSizeDp,
    color = color.toDto(),
    bold = bold,
    italic = italic,
    underline = true.takeIf { underline },
)

/**
 * A factor of exactly 1 returns the receiver itself. A null style stays null, and a missing size
 * stays missing, so the already scaled fallback fills it. For example, a size of 20 with a factor
 * of 1.25 becomes 25.
 */
private fun TextStyleDto?.withScaledSize(factor: Float): TextStyleDto? =
    if (factor == 1.0f) this else this?.let { it.copy(sizeDp = it.sizeDp?.times(factor)) }

/**
 * Each attribute independently falls back to the matching attribute of fallback.
 */
private fun TextStyleDto.toDomain(fallback: StyleTextStyle) = StyleTextStyle(
    fontName = fontName ?: fallback.fontName,
    textSizeDp = sizeDp ?: fallback.textSizeDp,
    color = color?.toDomain() ?: fallback.color,
    bold = bold ?: fallback.bold,
    italic = italic ?: fallback.italic,
    underline = underline ?: fallback.underline,
)

/**
 * The legacy text size is copied into sizeDp unchanged; scaling happens only in
 * buildBibleAppearance.
 */
private fun LegacyTextStyleDto.toStyleDto(importUnderline: Boolean = false) = TextStyleDto(
    fontName = fontName,
    sizeDp = textSize,
    color = dayAndNightColor?.toStyleDto(),
    bold = isBold,
    italic = isItalic,
    // Underline is taken only when requested, isFixedUnderlined before
    // isUnderlined; false is stored as absent.
    underline = if (importUnderline) {
        isFixedUnderlined ?: isUnderlined
    } else {
        null
    }?.takeIf { it },
)

/**
 * Both channels are written as they are, so reading them back gives the same color.
 */
private fun DayNightColor.toDto() = DayNightColorDto(day = day, night = night)

/**
 * Each missing channel becomes "#000000" on its own. For example, a color with only a day value
 * reads back with a black night value.
 */
private fun DayNightColorDto.toDomain() = DayNightColor(
    day = day ?: "#000000",
    night = night ?: "#000000",
)

/**
 * Same rule as for stored colors: each missing legacy channel becomes "#000000".
 */
fun LegacyDayNightColorDto.toDomain() = DayNightColor(
    day = dayColorString ?: "#000000",
    night = nightColorString ?: "#000000",
)

/**
 * Keeps absent channels absent, so the later conversion to DayNightColor decides what they become.
 */
private fun LegacyDayNightColorDto.toStyleDto() = DayNightColorDto(
    day = dayColorString,
    night = nightColorString,
)

// Picks a book label color that stays readable on the panel, taking the cell
// color when it contrasts better and the cell's hue when the label is gray.
private fun LegacyColoredPartDto.labelColorOnPanel(
    panelBackground: DayNightColor,
): DayNightColor? {
    // The label color comes from the legacy foreground and the cell color from the legacy
    // background.
    val label = foregroundColor?.toDomain()
    val cell = backgroundColor?.toDomain()
    // If either color is missing, the one present is returned unchanged, or null when both are
    // missing.
    if (label == null || cell == null) return label ?: cell

    // Uses whichever cell variant, day or night, has the higher chroma as the hue source for both
    // modes. On a tie, maxBy keeps the day variant.
    val chromaReference = listOf(false, true)
        .map { nightMode -> cell.resolveArgb(nightMode).toInt() }
        .maxBy(GenerationColorMath::chroma)

    // Chooses the color for one mode by comparing resolved ARGB values against that mode's panel
    // color.
    fun pick(nightMode: Boolean): String {
        val panel = panelBackground.resolveArgb(nightMode).toInt()
        val labelArgb = label.resolveArgb(nightMode).toInt()
        val cellArgb = cell.resolveArgb(nightMode).toInt()
        // The cell color is chosen when it contrasts more with the panel than the label does.
        // Otherwise a gray label takes the reference hue and chroma if the reference is colorful
        // enough. Otherwise the label is kept as is.
        val chosenArgb =
            if (
                GenerationColorMath.contrastRatio(cellArgb, panel) >
                GenerationColorMath.contrastRatio(labelArgb, panel)
            ) {
                cellArgb
            } else if (
                GenerationColorMath.chroma(labelArgb) < LEGACY_BOOK_LABEL_GRAY_CHROMA &&
                GenerationColorMath.chroma(chromaReference) >= LEGACY_BOOK_CELL_HUE_CHROMA
            ) {
                GenerationColorMath.withHueAndChromaOf(labelArgb, chromaReference)
            } else {
                labelArgb
            }
        // Passes toneForReadableAccent the chosen color, the panel, the minimum contrast of 3.0
        // and a flag that is true when black contrasts with the panel at least as much as white.
        val readableArgb = GenerationColorMath.toneForReadableAccent(
            chosenArgb,
            panel,
            GenerationColorMath.contrastRatio(BLACK_ARGB, panel) >=
                GenerationColorMath.contrastRatio(WHITE_ARGB, panel),
            LEGACY_BOOK_LABEL_MIN_CONTRAST,
        )
        // When the result equals the unadjusted label ARGB, or failing that the cell ARGB, that
        // color's own resolved string is returned. Otherwise the ARGB is formatted with rgbHex.
        return when (readableArgb) {
            labelArgb -> label.resolve(nightMode)
            cellArgb -> cell.resolve(nightMode)
            else -> GenerationColorMath.rgbHex(readableArgb)
        }
    }
    // Day and night are each chosen separately against the panel's own variant for that mode.
    return DayNightColor(day = pick(false), night = pick(true))
}

/**
 * Writes a foreground for every BibleBookGroup entry, using the Material1 default where the style
 * has none. getValue throws if the default map lacks a group.
 */
private fun BooksAppearance.toDto() = BooksAppearanceDto(
    bookGroupColorsEnabled = bookGroupColorsEnabled,
    coloring = coloring.storageKey,
    groups = BibleBookGroup.entries.associate { group ->
        group.storageKey to BookGroupColorsDto(
            foregroundColor = groupForegroundColors[group]?.toDto()
                ?: Material1BookGroupColors.foregroundColors.getValue(group).toDto(),
        )
    },
)

/**
 * Starts from the Material1 group colors. Unknown group keys are skipped, and a group whose color
 * is null keeps its default. Absent flags default to enabled with FROM_STYLE_FOREGROUND_ONLY
 * coloring.
 */
private fun BooksAppearanceDto.toDomain(): BooksAppearance {
    val groupForegrounds = Material1BookGroupColors.foregroundColors.toMutableMap()

    groups?.forEach { (key, dto) ->
        val group = BibleBookGroup.fromStorageKey(key) ?: return@forEach
        dto.foregroundColor?.let { groupForegrounds[group] = it.toDomain() }
    }
    return BooksAppearance(
        bookGroupColorsEnabled = bookGroupColorsEnabled ?: true,
        coloring = coloring?.let(BookColoringStrategy::fromStorageKey)
            ?: BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
        groupForegroundColors = groupForegrounds,
    )
}

// Imports the legacy per-group book colors as label colors. With a cell-fill
// coloring the label is derived from both the label and the cell color.
private fun LegacyAncillaryWindowsAppearanceDto.toBooksAppearance(
    panelBackground: DayNightColor,
): BooksAppearance {
    // A mutable copy of the defaults, so groups that the legacy file omits keep their default
    // colors.
    val foregrounds = Material1BookGroupColors.foregroundColors.toMutableMap()
    // Decided once for all groups, so every group is imported in the same way.
    val importCellFills =
        bookSelectionColoring in LEGACY_CELL_FILL_COLORINGS

    // A group with no legacy entry, or with no color resolved, keeps its default.
    fun applyGroup(group: BibleBookGroup, part: LegacyColoredPartDto?) {
        if (part == null) return
        val foreground = if (importCellFills) {
            part.labelColorOnPanel(panelBackground)
        } else {
            part.foregroundColor?.toDomain()
        }
        foreground?.let { foregrounds[group] = it }
    }

    // Each of the eleven groups is mapped from its own legacy field.
    applyGroup(BibleBookGroup.PENTATEUCH, bookSelectionPentateuch)
    applyGroup(BibleBookGroup.HISTORICAL_BOOKS, bookSelectionHistoricalBooks)
    applyGroup(BibleBookGroup.POETIC_BOOKS, bookSelectionPoeticBooks)
    applyGroup(BibleBookGroup.MAJOR_PROPHETS, bookSelectionMajorProphets)
    applyGroup(BibleBookGroup.MINOR_PROPHETS, bookSelectionMinorProphets)
    applyGroup(BibleBookGroup.GOSPELS, bookSelectionGospels)
    applyGroup(BibleBookGroup.ACTS, bookSelectionActs)
    applyGroup(BibleBookGroup.EPISTLES_BY_PAUL, bookSelectionEpistlesByPaul)
    applyGroup(BibleBookGroup.GENERAL_EPISTLES, bookSelectionGeneralEpistles)
    applyGroup(BibleBookGroup.REVELATION, bookSelectionRevelation)
    applyGroup(BibleBookGroup.NON_CANONICAL, bookSelectionNonCanonical)

    // True when any group entry or the coloring name is present; only then are the imported
    // settings used.
    val hasReadingGridPalette =
        bookSelectionPentateuch != null ||
            bookSelectionHistoricalBooks != null ||
            bookSelectionPoeticBooks != null ||
            bookSelectionMajorProphets != null ||
            bookSelectionMinorProphets != null ||
            bookSelectionGospels != null ||
            bookSelectionActs != null ||
            bookSelectionEpistlesByPaul != null ||
            bookSelectionGeneralEpistles != null ||
            bookSelectionRevelation != null ||
            bookSelectionNonCanonical != null ||
            bookSelectionColoring != null

    // Falls back to FROM_MODULES_WITH_DAY_COLOR_ADJUSTMENT when the name is absent or
    // fromLegacyName gives null.
    val importedColoring = bookSelectionColoring
        ?.let(BookColoringStrategy::fromLegacyName)
        ?: BookColoringStrategy.FROM_MODULES_WITH_DAY_COLOR_ADJUSTMENT
    // When a coloring name is stored, the enabled flag comes from the strategy, and that holds
    // even when the fallback strategy was used. Only without a name does the highlighted flag
    // decide, with true as the default.
    val importedEnabled =
        if (bookSelectionColoring != null) {
            importedColoring.enablesBookGroupColors()
        } else {
            isBookSelectionColorHighlighted ?: true
        }

    // Without any book selection settings, the group colors applied above are discarded along with
    // the defaults.
    return if (hasReadingGridPalette) {
        BooksAppearance(
            bookGroupColorsEnabled = importedEnabled,
            coloring = importedColoring,
            groupForegroundColors = foregrounds,
        )
    } else {
        // No book selection settings: keep the default book appearance.
        BooksAppearance()
    }
}
