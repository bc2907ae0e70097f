package ua.fenvovan.mp.data.style.persistence

import ua.fenvovan.mp.domain.style.WindowControlColorsMode
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.BibleAppearance
import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BookColoringStrategy
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.Material1BookGroupColors
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.StudyAppearance
import ua.fenvovan.mp.domain.style.StyleTextStyle

/**
 * Maps each WindowControlColorsMode to the string stored in the cache. The when is exhaustive, so
 * a new enum entry will not compile until it gets a storage string here, and it needs a branch in
 * windowControlColorsModeFromStorage to read back as itself.
 */
internal fun windowControlColorsModeStorageValue(mode: WindowControlColorsMode): String {
    return when (mode) {
        WindowControlColorsMode.PRIMARY_ACTION -> "primary_action"
        WindowControlColorsMode.PANEL -> "panel"
    }
}

/**
 * Only the exact string primary_action gives PRIMARY_ACTION; every other value, including panel
 * and differently cased text such as PRIMARY_ACTION, gives PANEL, so an unrecognised stored value
 * never throws.
 */
internal fun windowControlColorsModeFromStorage(value: String): WindowControlColorsMode {
    return when (value) {
        "primary_action" -> WindowControlColorsMode.PRIMARY_ACTION
        else -> WindowControlColorsMode.PANEL
    }
}

/**
 * Root of the persisted form. Property names here become the JSON keys, so renaming a property
 * changes the stored format. generation defaults to null, so input without that key still decodes
 * and maps to a style with no generation.
 */
@Serializable
data class AppearanceStylePackedCache(
    val kind: String,
    val schemaVersion: Int,
    val createdAt: String,
    val updatedAt: String,
    val bible: Bible,
    val study: Study,
    val interfaceAppearance: Interface,
    val books: Books,
    val generation: AppearanceStyleGenerationDto? = null,
) {
    /**
     * Flat serialized copy of BibleAppearance: text styles become TextStyle, colours become Color,
     * and numbers and flags are copied unchanged. The two interlinear spacing fields default to 10
     * and 16 when their keys are absent, and the two FromStyle strings default to null; every
     * field without a default is required, so input that lacks one fails decoding.
     */
    @Serializable
    class Bible(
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
        val interlinearVerticalSpaceDp: Float = 10f,
        val interlinearHorizontalSpaceDp: Float = 16f,
        val interlinearLexemeTextStyle: TextStyle,
        val interlinearTransliterationTextStyle: TextStyle,
        val interlinearPronunciationTextStyle: TextStyle,
        val interlinearShortDefinitionTextStyle: TextStyle,
        val interlinearStrongNumberTextStyle: TextStyle,
        val interlinearMorphologyTextStyle: TextStyle,
        val interlinearExplanationTextStyle: TextStyle,
        val colorsFromStyle: String? = null,
        val typographyFromStyle: String? = null,
    ) {
        // Named arguments keep this mapping independent of BibleAppearance's parameter order. Each
        // colour list is converted element by element, keeping its length and order, so an empty
        // list stays empty.
        fun toDomain() = BibleAppearance(
            bookTitleTextStyle = bookTitleTextStyle.toDomain(),
            chapterTitleTextStyle = chapterTitleTextStyle.toDomain(),
            subheadingTextStyle = subheadingTextStyle.toDomain(),
            subheadingHyperlinkTextStyle = subheadingHyperlinkTextStyle.toDomain(),
            subheadingWithHyperlinksTextStyle = subheadingWithHyperlinksTextStyle.toDomain(),
            verseNumberTextStyle = verseNumberTextStyle.toDomain(),
            verseTextStyle = verseTextStyle.toDomain(),
            insertedWordTextStyle = insertedWordTextStyle.toDomain(),
            emphasisTextStyle = emphasisTextStyle.toDomain(),
            noteTextStyle = noteTextStyle.toDomain(),
            footnoteAndCommentaryLinkTextStyle = footnoteAndCommentaryLinkTextStyle.toDomain(),
            wordsOfJesusTextStyle = wordsOfJesusTextStyle.toDomain(),
            insertedWordsOfJesusTextStyle = insertedWordsOfJesusTextStyle.toDomain(),
            emphasizedWordsOfJesusTextStyle = emphasizedWordsOfJesusTextStyle.toDomain(),
            crossReferencesTextStyle = crossReferencesTextStyle.toDomain(),
            userDefinedCrossReferencesTextStyle = userDefinedCrossReferencesTextStyle.toDomain(),
            strongNumbersTextStyle = strongNumbersTextStyle.toDomain(),
            remarkMarkerTextStyle = remarkMarkerTextStyle.toDomain(),
            annotationCategoryTextStyle = annotationCategoryTextStyle.toDomain(),
            annotationCommentTextStyle = annotationCommentTextStyle.toDomain(),
            annotationCommentLinkTextStyle = annotationCommentLinkTextStyle.toDomain(),
            linesSpacingRatio = linesSpacingRatio,
            spaceBeforeBookTitleDp = spaceBeforeBookTitleDp,
            spaceBeforeChapterTitleDp = spaceBeforeChapterTitleDp,
            spaceBeforeSubheadingDp = spaceBeforeSubheadingDp,
            spaceBeforeVerseDp = spaceBeforeVerseDp,
            spaceBeforeParagraphDp = spaceBeforeParagraphDp,
            firstLineIndentDp = firstLineIndentDp,
            horizontalIndentsDp = horizontalIndentsDp,
            subheadingHorizontalPaddingDp = subheadingHorizontalPaddingDp,
            superscriptBaselineShiftDp = superscriptBaselineShiftDp,
            wordActivationPaddingHorizontalDp = wordActivationPaddingHorizontalDp,
            wordActivationPaddingVerticalDp = wordActivationPaddingVerticalDp,
            backgroundColor = backgroundColor.toDomain(),
            selectedTextBackgroundColor = selectedTextBackgroundColor.toDomain(),
            activatedHyperlinkBackgroundColor = activatedHyperlinkBackgroundColor.toDomain(),
            annotationCategoryColors = annotationCategoryColors.map { it.toDomain() },
            underlineColors = underlineColors.map { it.toDomain() },
            underlineThickness = underlineThickness,
            annotationMarkerWidth = annotationMarkerWidth,
            readingPlanItemBarWidth = readingPlanItemBarWidth,
            readingPlanItemBarColor = readingPlanItemBarColor.toDomain(),
            backgroundColorOpacity = backgroundColorOpacity,
            interlinearVerticalSpaceDp = interlinearVerticalSpaceDp,
            interlinearHorizontalSpaceDp = interlinearHorizontalSpaceDp,
            overrideWorkspaceWindowBackground = overrideWorkspaceWindowBackground,
            colorsFromStyle = colorsFromStyle,
            typographyFromStyle = typographyFromStyle,
            interlinearLexemeTextStyle = interlinearLexemeTextStyle.toDomain(),
            interlinearTransliterationTextStyle = interlinearTransliterationTextStyle.toDomain(),
            interlinearPronunciationTextStyle = interlinearPronunciationTextStyle.toDomain(),
            interlinearShortDefinitionTextStyle = interlinearShortDefinitionTextStyle.toDomain(),
            interlinearStrongNumberTextStyle = interlinearStrongNumberTextStyle.toDomain(),
            interlinearMorphologyTextStyle = interlinearMorphologyTextStyle.toDomain(),
            interlinearExplanationTextStyle = interlinearExplanationTextStyle.toDomain(),
        )

        companion object {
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

    /**
     * Checks the same kind string and version 1 that AppearanceStyleJsonCodec enforces; for
     * example, kind fenvovan.appearance_style with schemaVersion 2 returns false. It reads only
     * these two fields, so a true result says nothing about the rest of the content.
     */
    fun isSupportedSchema(): Boolean = kind == "fenvovan.appearance_style" && schemaVersion == 1

    /**
     * Arguments are positional, so they must stay in the order of AppearanceStyle's constructor.
     * The header fields are passed through unchecked, and a null generation stays null.
     */
    fun toAppearanceStyle(): AppearanceStyle = AppearanceStyle(
        kind,
        schemaVersion,
        createdAt,
        updatedAt,
        bible.toDomain(),
        study.toDomain(),
        interfaceAppearance.toDomain(),
        books.toDomain(),
        generation?.toDomain(),
    )

    /**
     * One stored book-group colour; key holds the group's storage key as written by Books.from.
     */
    @Serializable
    data class BookGroupColor(
        val key: String,
        val color: Color,
    )

    /**
     * coloring holds a BookColoringStrategy storage key and defaults to the
     * FROM_STYLE_FOREGROUND_ONLY key when the JSON lacks it.
     */
    @Serializable
    data class Books(
        val bookGroupColorsEnabled: Boolean,
        val groups: List<BookGroupColor>,
        val coloring: String = BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY.storageKey,
    ) {
        // Starts from a mutable copy of the Material1BookGroupColors defaults, so the shared
        // default map itself is never changed. An unrecognised coloring key falls back to
        // FROM_STYLE_FOREGROUND_ONLY rather than failing the whole decode.
        fun toDomain(): BooksAppearance = BooksAppearance(
            bookGroupColorsEnabled = bookGroupColorsEnabled,
            coloring = BookColoringStrategy.fromStorageKey(coloring)
                ?: BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
            groupForegroundColors = Material1BookGroupColors.foregroundColors.toMutableMap()
                .apply {
                    // Stored colours override the defaults; unknown group keys are skipped.
                    groups.forEach { entry ->
                        val group = BibleBookGroup.fromStorageKey(entry.key) ?: return@forEach
                        // put replaces the default entry for that group, and the list is walked in
                        // order, so a key listed twice ends with the colour of its last entry.
                        put(group, entry.color.toDomain())
                    }
                },
        )

        companion object {
            // Writes groups in BibleBookGroup.entries order rather than map order, so the output
            // order is the same each time. Example: a map holding two groups gives two entries,
            // and an empty map makes ifEmpty substitute every entry, each taking its default
            // colour.
            fun from(books: BooksAppearance): Books {
                // getValue needs the default map to hold every group it is asked for; it is
                // reached only when the stored lookup gives null, which happens for every group in
                // the empty-map case.
                val groups = BibleBookGroup.entries
                    .filter { it in books.groupForegroundColors }
                    .ifEmpty { BibleBookGroup.entries }
                    .map { group ->
                        BookGroupColor(
                            key = group.storageKey,
                            color = Color.from(
                                books.groupForegroundColors[group]
                                    ?: Material1BookGroupColors.foregroundColors.getValue(group),
                            ),
                        )
                    }
                return Books(
                    bookGroupColorsEnabled = books.bookGroupColorsEnabled,
                    groups = groups,
                    coloring = books.coloring.storageKey,
                )
            }
        }
    }

    /**
     * Serialized InterfaceAppearance. The window control mode is kept as a string through the two
     * storage helpers at the top of the file, and the two strip colours are optional and stay null
     * in both directions.
     */
    @Serializable
    data class Interface(
        val colorsFromStyle: String? = null,
        val typographyFromStyle: String? = null,
        val colors: InterfacePalette,
        val windowControlColorsMode: String,
        val windowControlStripBackgroundColor: Color? = null,
        val windowControlStripForegroundColor: Color? = null,
        val windowMarginDp: Float,
        val panelElevationDp: Float,
        val windowControlsHeightDp: Float,
        val windowControlButtonWidthDp: Float,
    ) {
        /**
         * The mode string goes through windowControlColorsModeFromStorage, so any value other than
         * primary_action becomes PANEL; the strip colours are converted only when present.
         */
        fun toDomain(): InterfaceAppearance = InterfaceAppearance(
            colorsFromStyle = colorsFromStyle,
            typographyFromStyle = typographyFromStyle,
            colors = colors.toDomain(),
            windowControlColorsMode = windowControlColorsModeFromStorage(windowControlColorsMode),
            windowControlStripBackgroundColor = windowControlStripBackgroundColor?.toDomain(),
            windowControlStripForegroundColor = windowControlStripForegroundColor?.toDomain(),
            windowMarginDp = windowMarginDp,
            panelElevationDp = panelElevationDp,
            windowControlsHeightDp = windowControlsHeightDp,
            windowControlButtonWidthDp = windowControlButtonWidthDp,
        )

        companion object {
            fun from(appearance: InterfaceAppearance) =
                Interface(
                    colorsFromStyle = appearance.colorsFromStyle,
                    typographyFromStyle = appearance.typographyFromStyle,
                    colors = InterfacePalette.from(appearance.colors),
                    windowControlColorsMode = windowControlColorsModeStorageValue(appearance.windowControlColorsMode),
                    windowControlStripBackgroundColor = appearance.windowControlStripBackgroundColor?.let { Color.from(it) },
                    windowControlStripForegroundColor = appearance.windowControlStripForegroundColor?.let { Color.from(it) },
                    windowMarginDp = appearance.windowMarginDp,
                    panelElevationDp = appearance.panelElevationDp,
                    windowControlsHeightDp = appearance.windowControlsHeightDp,
                    windowControlButtonWidthDp = appearance.windowControlButtonWidthDp,
                )
        }
}

    /**
     * A day and a night colour string, copied as given in both directions with no parsing or
     * format check, so any text stored here reaches DayNightColor unchanged.
     */
    @Serializable
    data class Color(
        val day: String,
        val night: String,
    ) {
        fun toDomain(): DayNightColor = DayNightColor(day = day, night = night)

        companion object {
            fun from(color: DayNightColor): Color = Color(day = color.day, night = color.night)
}
}

    companion object {
        /**
         * Entry point for writing the cache: each section goes through its own from builder, and
         * kind, schemaVersion, createdAt and updatedAt are copied without validation, so the
         * result reflects whatever header the style carries.
         */
        fun fromAppearanceStyle(style: AppearanceStyle): AppearanceStylePackedCache = AppearanceStylePackedCache(
            kind = style.kind,
            schemaVersion = style.schemaVersion,
            createdAt = style.createdAt,
            updatedAt = style.updatedAt,
            bible = Bible.from(style.bible),
            study = Study.from(style.study),
            interfaceAppearance = Interface.from(style.interfaceAppearance),
            books = Books.from(style.books),
            generation = style.generation?.toDto(),
        )
}

    @Serializable
    class InterfacePalette(
        @Suppress("unused")
        private val backgroundColor: Color,
        @Suppress("unused")
        private val panelBackgroundColor: Color,
        @Suppress("unused")
        private val foregroundColor: Color,
        @Suppress("unused")
        private val ancillaryTextColor: Color,
        @Suppress("unused")
        private val separatorColor: Color,
        @Suppress("unused")
        private val primaryActionBackgroundColor: Color,
        @Suppress("unused")
        private val primaryActionForegroundColor: Color,
        @Suppress("unused")
        private val hyperlinkColor: Color,
        @Suppress("unused")
        private val selectionForegroundColor: Color,
        @Suppress("unused")
        private val selectionBackgroundColor: Color,
        @Suppress("unused")
        private val secondaryActionForegroundColor: Color,
        @Suppress("unused")
        private val destructiveActionBackgroundColor: Color,
        @Suppress("unused")
        private val destructiveActionForegroundColor: Color,
        @Suppress("unused")
        private val balloonBackgroundColor: Color? = null,
    ) {
        companion object {
            fun from(colors: InterfaceColors): InterfacePalette {
                return InterfacePalette(
                    backgroundColor = Color.from(colors.backgroundColor),
                    panelBackgroundColor = Color.from(colors.panelBackgroundColor),
                    foregroundColor = Color.from(colors.foregroundColor),
                    ancillaryTextColor = Color.from(colors.ancillaryTextColor),
                    separatorColor = Color.from(colors.separatorColor),
                    primaryActionBackgroundColor = Color.from(colors.primaryActionBackgroundColor),
                    primaryActionForegroundColor = Color.from(colors.primaryActionForegroundColor),
                    hyperlinkColor = Color.from(colors.hyperlinkColor),
                    selectionForegroundColor = Color.from(colors.selectionForegroundColor),
                    selectionBackgroundColor = Color.from(colors.selectionBackgroundColor),
                    secondaryActionForegroundColor = Color.from(colors.secondaryActionForegroundColor),
                    destructiveActionBackgroundColor = Color.from(colors.destructiveActionBackgroundColor),
                    destructiveActionForegroundColor = Color.from(colors.destructiveActionForegroundColor),
                    balloonBackgroundColor = Color.from(colors.balloonBackgroundColor),
                )
            }
}

        fun toDomain(): InterfaceColors {
            // The panel colour is converted once and reused: a null balloon colour, as in input
            // lacking that key, takes the panel colour, so the domain value is never null.
            val panel = panelBackgroundColor.toDomain()
            return InterfaceColors(
                backgroundColor = backgroundColor.toDomain(),
                panelBackgroundColor = panel,
                balloonBackgroundColor = balloonBackgroundColor?.toDomain() ?: panel,
                foregroundColor = foregroundColor.toDomain(),
                ancillaryTextColor = ancillaryTextColor.toDomain(),
                separatorColor = separatorColor.toDomain(),
                primaryActionBackgroundColor = primaryActionBackgroundColor.toDomain(),
                primaryActionForegroundColor = primaryActionForegroundColor.toDomain(),
                hyperlinkColor = hyperlinkColor.toDomain(),
                selectionForegroundColor = selectionForegroundColor.toDomain(),
                selectionBackgroundColor = selectionBackgroundColor.toDomain(),
                secondaryActionForegroundColor = secondaryActionForegroundColor.toDomain(),
                destructiveActionBackgroundColor = destructiveActionBackgroundColor.toDomain(),
                destructiveActionForegroundColor = destructiveActionForegroundColor.toDomain(),
            )
        }
}

    /**
     * Text style with its colour split into separate colorDay and colorNight keys instead of a
     * nested Color. underline defaults to false when the key is absent; the other fields are
     * required.
     */
    @Serializable
    data class TextStyle(
        val fontName: String,
        val sizeDp: Float,
        val colorDay: String,
        val colorNight: String,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean = false,
    ) {
        /**
         * sizeDp maps to textSizeDp, and the two colour strings are joined back into one
         * DayNightColor in day, then night order.
         */
        fun toDomain(): StyleTextStyle =
            StyleTextStyle(
                fontName = fontName,
                textSizeDp = sizeDp,
                color = DayNightColor(colorDay, colorNight),
                bold = bold,
                italic = italic,
                underline = underline,
            )

        companion object {
            fun from(style: StyleTextStyle): TextStyle =
                TextStyle(
                    fontName = style.fontName,
                    sizeDp = style.textSizeDp,
                    colorDay = style.color.day,
                    colorNight = style.color.night,
                    bold = style.bold,
                    italic = style.italic,
                    underline = style.underline,
                )
        }
    }

    /**
     * Serialized StudyAppearance; the five highlight colours are optional and default to null,
     * while the remaining fields must be present.
     */
    @Serializable
    data class Study(
        val textHighlightColor1: Color? = null,
        val textHighlightColor2: Color? = null,
        val textHighlightColor3: Color? = null,
        val textHighlightColor4: Color? = null,
        val textHighlightColor5: Color? = null,
        val backgroundColor: Color,
        val foregroundColor: Color,
        val overrideWorkspaceWindowBackground: Boolean,
        val overrideWorkspaceWindowForeground: Boolean,
        val bodyTextStyle: TextStyle,
        val linesSpacingRatio: Float,
    ) {
        companion object {
            /**
             * Each highlight colour is converted only when set, so an unset one stays null rather
             * than being filled with a default.
             */
            fun from(style: StudyAppearance): Study {
                return Study(
                    textHighlightColor1 = style.textHighlightColor1?.let { Color.from(it) },
                    textHighlightColor2 = style.textHighlightColor2?.let { Color.from(it) },
                    textHighlightColor3 = style.textHighlightColor3?.let { Color.from(it) },
                    textHighlightColor4 = style.textHighlightColor4?.let { Color.from(it) },
                    textHighlightColor5 = style.textHighlightColor5?.let { Color.from(it) },
                    backgroundColor = Color.from(style.backgroundColor),
                    foregroundColor = Color.from(style.foregroundColor),
                    overrideWorkspaceWindowBackground = style.overrideWorkspaceWindowBackground,
                    overrideWorkspaceWindowForeground = style.overrideWorkspaceWindowForeground,
                    bodyTextStyle = TextStyle.from(style.bodyTextStyle),
                    linesSpacingRatio = style.linesSpacingRatio,
                )
            }
}

        /**
         * StudyAppearance is built positionally, so these arguments must follow its constructor
         * order; swapping two of the same type, such as two highlight colours or the two override
         * flags, would still compile and silently exchange the values.
         */
        fun toDomain(): StudyAppearance {
            return StudyAppearance(
                textHighlightColor1?.toDomain(),
                textHighlightColor2?.toDomain(),
                textHighlightColor3?.toDomain(),
                textHighlightColor4?.toDomain(),
                textHighlightColor5?.toDomain(),
                backgroundColor.toDomain(),
                foregroundColor.toDomain(),
                overrideWorkspaceWindowBackground,
                overrideWorkspaceWindowForeground,
                bodyTextStyle.toDomain(),
                linesSpacingRatio,
            )
        }
}
}
