/*
 * Turns the dp-based, day/night BibleAppearance settings into pixel sizes, resolved ARGB colors
 * and BibleTextStyle objects for the text renderer. The composable reads density, appearance
 * style, content scale and appearance mode from composition locals and remembers one
 * StyleBibleTextAppearance keyed on them. The class computes every style, size and color once at
 * construction and never updates them, so any change of input needs a new instance, which the
 * remember keys provide. Lookups such as styleForKind and the color-index methods then only pick
 * among these precomputed values.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceContentScalePercentage
import ua.fenvovan.mp.common.ui.style.resolvesToNight
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleFontWeight
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowDimensions

@Composable
fun rememberBibleTextAppearance(
    highlightWordsOfJesus: Boolean = true,
    contentScalePercentage: Int = LocalWorkspaceContentScalePercentage.current,
    appearanceMode: AppearanceMode? = LocalWorkspaceAppearanceMode.current,
): BibleTextAppearance {
    val density = LocalDensity.current
    val appearanceStyle = LocalAppearanceStyle.current
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    // A null appearance mode makes this false, so day colors are used.
    val useNightMode = appearanceMode?.resolvesToNight() == true
    // Each constructor input is a key or derives from one: the multiplier from
    // contentScalePercentage and useNightMode from appearanceMode. Dropping a key would keep stale
    // pixel sizes or colors, because the instance never recomputes them.
    return remember(
        density,
        appearanceStyle,
        appearanceMode,
        highlightWordsOfJesus,
        contentScalePercentage,
    ) {
        StyleBibleTextAppearance(
            appearanceStyle.bible,
            appearanceStyle.resolvedBibleBackgroundColor(),
            useNightMode,
            density,
            highlightWordsOfJesus,
            contentScaleMultiplier,
        )
    }
}

/**
 * Every property is evaluated eagerly in declaration order from the constructor arguments.
 * Dimensions are multiplied by contentScaleMultiplier before dp-to-px conversion, and colors are
 * resolved for the single mode chosen by useNightMode.
 */
class StyleBibleTextAppearance(
    private val bible: BibleAppearance,
    private val backgroundColor: DayNightColor,
    private val useNightMode: Boolean,
    private val density: Density,
    private val highlightWordsOfJesus: Boolean,
    private val contentScaleMultiplier: Float = 1f,
) : BibleTextAppearance {
    /**
     * Converted once here, so font sizes already include the content scale and colors are fixed to
     * the chosen day/night mode.
     */
    private val bookTitleStyle = bible.bookTitleTextStyle.toBibleTextStyle()
    private val chapterTitleStyle = bible.chapterTitleTextStyle.toBibleTextStyle()
    private val subheadingStyle = bible.subheadingTextStyle.toBibleTextStyle()
    private val subheadingWithHyperlinksStyle = bible.subheadingWithHyperlinksTextStyle.toBibleTextStyle()
    private val subheadingHyperlinkStyle = bible.subheadingHyperlinkTextStyle.toBibleTextStyle()
    private val bodyStyle = bible.verseTextStyle.toBibleTextStyle()
    private val verseNumberStyle = bible.verseNumberTextStyle.toBibleTextStyle()
    private val insertedWordStyle = bible.insertedWordTextStyle.toBibleTextStyle()
    private val insertedWordsOfJesusStyle = bible.insertedWordsOfJesusTextStyle.toBibleTextStyle()
    private val emphasisStyle = bible.emphasisTextStyle.toBibleTextStyle()
    private val emphasizedWordsOfJesusStyle = bible.emphasizedWordsOfJesusTextStyle.toBibleTextStyle()
    private val wordsOfJesusStyle = bible.wordsOfJesusTextStyle.toBibleTextStyle()
    private val noteStyle = bible.noteTextStyle.toBibleTextStyle()
    private val footnoteAndCommentaryLinkStyle = bible.footnoteAndCommentaryLinkTextStyle.toBibleTextStyle()
    private val strongNumbersStyle = bible.strongNumbersTextStyle.toBibleTextStyle()
    private val crossReferenceStyle = bible.crossReferencesTextStyle.toBibleTextStyle()
    private val userDefinedCrossReferenceStyle = bible.userDefinedCrossReferencesTextStyle.toBibleTextStyle()
    private val remarkMarkerStyle = bible.remarkMarkerTextStyle.toBibleTextStyle()
    private val annotationCategoryStyle = bible.annotationCategoryTextStyle.toBibleTextStyle()
    private val annotationCommentStyle = bible.annotationCommentTextStyle.toBibleTextStyle()
    private val annotationCommentLinkStyle = bible.annotationCommentLinkTextStyle.toBibleTextStyle()
    private val interlinearLexemeStyle = bible.interlinearLexemeTextStyle.toBibleTextStyle()
    private val interlinearTransliterationStyle = bible.interlinearTransliterationTextStyle.toBibleTextStyle()
    private val interlinearPronunciationStyle = bible.interlinearPronunciationTextStyle.toBibleTextStyle()
    private val interlinearShortDefinitionStyle = bible.interlinearShortDefinitionTextStyle.toBibleTextStyle()
    private val interlinearStrongNumberStyle = bible.interlinearStrongNumberTextStyle.toBibleTextStyle()
    private val interlinearMorphologyStyle = bible.interlinearMorphologyTextStyle.toBibleTextStyle()
    private val interlinearExplanationStyle = bible.interlinearExplanationTextStyle.toBibleTextStyle()

    /**
     * Example: 8dp block spacing, multiplier 1.25 and density 2 gives 10dp, which is 20px after
     * rounding.
     */
    override val lineSpacingPx = BibleWindowDimensions.blockSpacing.value.scaledDp().toPxInt()
    override val wrappedRowSpacingPx = 0
    /**
     * Taken as is, without scaling; it is a ratio, and font sizes already carry the content scale.
     */
    override val lineHeightRatio = bible.linesSpacingRatio
    override val spaceBeforeVersePx = bible.spaceBeforeVerseDp.scaledDp().toPxInt()
    override val spaceBeforeParagraphPx = bible.spaceBeforeParagraphDp.scaledDp().toPxInt()
    override val spaceBeforeBookTitlePx = bible.spaceBeforeBookTitleDp.scaledDp().toPxInt()
    override val spaceBeforeChapterTitlePx = bible.spaceBeforeChapterTitleDp.scaledDp().toPxInt()
    override val spaceBeforeSubheadingPx = bible.spaceBeforeSubheadingDp.scaledDp().toPxInt()
    override val firstLineIndentPx = bible.firstLineIndentDp.scaledDp().toPxInt()
    override val indentedHorizontalPaddingPx = bible.horizontalIndentsDp.scaledDp().toPxInt()
    override val subheadingHorizontalPaddingPx = bible.subheadingHorizontalPaddingDp.scaledDp().toPxInt()
    /**
     * Forced to at least 1px so a small dp value, low density or small scale cannot round the
     * padding away to 0.
     */
    override val markerLeadingPaddingPx = BibleWindowDimensions.markerLeadingPadding.value.scaledDp().toPxInt().coerceAtLeast(1)
    override val superscriptBaselineShiftPx = bible.superscriptBaselineShiftDp.scaledDp().toPxInt()
    /**
     * Resolved once for the mode chosen at construction; switching day/night needs a new instance.
     */
    override val wordHighlightColorArgb = bible.activatedHyperlinkBackgroundColor.resolveArgb(useNightMode)
    override val verseSelectionBackgroundColorArgb = bible.selectedTextBackgroundColor.resolveArgb(useNightMode)
    override val backgroundColorArgb = backgroundColor.resolveArgb(useNightMode)
    override val wordActivationPaddingHorizontalPx = bible.wordActivationPaddingHorizontalDp.scaledDp().toPxInt()
    override val wordActivationPaddingVerticalPx = bible.wordActivationPaddingVerticalDp.scaledDp().toPxInt()
    /**
     * Unlike most dimensions here, the thickness is not multiplied by the content scale; it is at
     * least 1px.
     */
    override val underlineThicknessPx = with(density) { bible.underlineThickness.dp.toPx() }.roundToInt().coerceAtLeast(1)
    override val annotationMarkerWidthPx = bible.annotationMarkerWidth.toFloat().scaledDp().toPxInt().coerceAtLeast(1)
    /**
     * The configured width is clamped to 1..10 before scaling; e.g. 15 becomes 10, which at
     * multiplier 1 and density 3 is 30px.
     */
    override val readingPlanItemBarWidthPx = bible.readingPlanItemBarWidth.coerceIn(1, 10).toFloat().scaledDp().toPxInt().coerceAtLeast(1)
    override val interlinearVerticalSpacePx = bible.interlinearVerticalSpaceDp.scaledDp().toPxInt()
    override val interlinearHorizontalSpacePx = bible.interlinearHorizontalSpaceDp.scaledDp().toPxInt()
    override val readingPlanItemBarColorArgb = bible.readingPlanItemBarColor.resolveArgb(useNightMode)
    /**
     * The gap and indent use fixed 4dp and 12dp bases scaled by content size; e.g. a 1.5
     * multiplier at density 2 gives a 12px gap and a 36px indent.
     */
    override val annotationMarkerGapPx = with(density) { (4f * contentScaleMultiplier).dp.toPx() }.roundToInt().coerceAtLeast(0)
    override val annotationInfoIndentPx = with(density) { (12f * contentScaleMultiplier).dp.toPx() }.roundToInt().coerceAtLeast(0)
    /**
     * Opacity is clamped to a percentage; e.g. 130 becomes 100 and -5 becomes 0.
     */
    override val backgroundColorOpacityPercent = bible.backgroundColorOpacity.coerceIn(0, 100)

    /**
     * The when has no else branch, so adding a new word kind fails to compile until it is mapped
     * here.
     */
    override fun styleForKind(kind: BibleContentWordKind): BibleTextStyle {
        return when (kind) {
            BibleContentWordKind.BOOK_NAME -> bookTitleStyle
            BibleContentWordKind.CHAPTER_TITLE -> chapterTitleStyle
            BibleContentWordKind.SUBHEADING -> subheadingStyle
            BibleContentWordKind.VERSE_NUMBER -> verseNumberStyle
            BibleContentWordKind.VERSE_TEXT -> bodyStyle
            BibleContentWordKind.INSERTED_WORD -> insertedWordStyle
            // With highlighting off, each words-of-Jesus variant falls back to the style of the
            // same markup without it: inserted to inserted, emphasized to emphasis, plain to body.
            BibleContentWordKind.INSERTED_WORDS_OF_JESUS -> if (highlightWordsOfJesus) insertedWordsOfJesusStyle else insertedWordStyle
            BibleContentWordKind.EMPHASIS -> emphasisStyle
            BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS -> if (highlightWordsOfJesus) emphasizedWordsOfJesusStyle else emphasisStyle
            BibleContentWordKind.NOTE -> noteStyle
            BibleContentWordKind.CROSS_REFERENCE -> crossReferenceStyle
            BibleContentWordKind.WORDS_OF_JESUS -> if (highlightWordsOfJesus) wordsOfJesusStyle else bodyStyle
            // Strong numbers and morphology tags share one style, unlike the separate interlinear
            // Strong and morphology styles.
            BibleContentWordKind.STRONG_NUMBER,
            BibleContentWordKind.MORPHOLOGY,
            -> strongNumbersStyle
            BibleContentWordKind.FOOTNOTE_MARKER -> footnoteAndCommentaryLinkStyle
            BibleContentWordKind.COMMENTARY_HYPERLINK -> footnoteAndCommentaryLinkStyle
            BibleContentWordKind.REMARK_MARKER -> remarkMarkerStyle
            BibleContentWordKind.ANNOTATION_CATEGORY -> annotationCategoryStyle
            BibleContentWordKind.ANNOTATION_COMMENT -> annotationCommentStyle
            BibleContentWordKind.ANNOTATION_COMMENT_LINK -> annotationCommentLinkStyle
            BibleContentWordKind.INTERLINEAR_LEXEME -> interlinearLexemeStyle
            BibleContentWordKind.INTERLINEAR_TRANSLITERATION -> interlinearTransliterationStyle
            BibleContentWordKind.INTERLINEAR_PRONUNCIATION -> interlinearPronunciationStyle
            BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION -> interlinearShortDefinitionStyle
            BibleContentWordKind.INTERLINEAR_STRONG_NUMBER -> interlinearStrongNumberStyle
            BibleContentWordKind.INTERLINEAR_MORPHOLOGY -> interlinearMorphologyStyle
            BibleContentWordKind.INTERLINEAR_EXPLANATION -> interlinearExplanationStyle
        }
    }

    /**
     * Subheadings that contain hyperlinks get their own plain-text style; the links themselves use
     * subheadingHyperlinkTextStyle.
     */
    override fun subheadingPlainTextStyle(containsHyperlinks: Boolean): BibleTextStyle {
        return if (containsHyperlinks) subheadingWithHyperlinksStyle else subheadingStyle
    }

    override fun subheadingHyperlinkTextStyle(): BibleTextStyle = subheadingHyperlinkStyle

    /**
     * The shift that aligns a word's first baseline with the reference baseline is rounded once.
     * Example: reference 30f, layout 24.4f gives 6; with a 4px superscript shift a Strong number
     * gets 2, a footnote marker gets -4 and ordinary text gets 6.
     */
    override fun baselineOffsetPxForKind(
        kind: BibleContentWordKind,
        layoutFirstBaselinePx: Float,
        referenceFirstBaselinePx: Float,
    ): Int {
        val alignedTopFromBaseline = (referenceFirstBaselinePx - layoutFirstBaselinePx).roundToInt()
        return when (kind) {
            BibleContentWordKind.STRONG_NUMBER,
            BibleContentWordKind.MORPHOLOGY,
            BibleContentWordKind.REMARK_MARKER,
            -> alignedTopFromBaseline - superscriptBaselineShiftPx

            // Footnote and commentary markers ignore baseline alignment and are only raised by the
            // superscript shift.
            BibleContentWordKind.FOOTNOTE_MARKER,
            BibleContentWordKind.COMMENTARY_HYPERLINK,
            -> -superscriptBaselineShiftPx

            else -> alignedTopFromBaseline
        }
    }

    /**
     * The palette is capped at 99 entries. An empty palette returns 0L. Otherwise the index is
     * clamped at both ends: -3 maps to entry 0, and 150 with 99 colors maps to entry 98.
     */
    override fun wordMarkupHighlightColorArgb(colorIndex: Int): Long {
        val colors = bible.annotationCategoryColors.take(99)
        if (colors.isEmpty()) return 0L
        val effectiveIndex = colorIndex.coerceIn(0, colors.lastIndex)
        return colors[effectiveIndex].resolveArgb(useNightMode)
    }

    /**
     * Unlike the highlight lookup, a negative index returns 0L instead of clamping to the first
     * color. Too large an index still clamps to the last entry, and an empty list returns 0L.
     */
    override fun underlineColorArgb(colorIndex: Int): Long {
        val colors = bible.underlineColors.take(99)
        return colors
            .takeIf { it.isNotEmpty() && colorIndex >= 0 }
            ?.get(colorIndex.coerceAtMost(colors.lastIndex))
            ?.resolveArgb(useNightMode)
            ?: 0L
    }

    override fun remarkMarkerTextStyle(): BibleTextStyle = remarkMarkerStyle

    override fun crossReferenceTextStyle(userDefined: Boolean): BibleTextStyle {
        return if (userDefined) userDefinedCrossReferenceStyle else crossReferenceStyle
    }

    /**
     * Shares the annotation category palette and clamping rules with word markup highlights.
     */
    override fun annotationCategoryColorArgb(colorIndex: Int): Long {
        return wordMarkupHighlightColorArgb(colorIndex)
    }

    /**
     * The font size stays a Float pixel value and is not rounded. Example: 18dp, multiplier 1.1
     * and density 2 gives 19.8dp, which is 39.6px.
     */
    private fun StyleTextStyle.toBibleTextStyle(): BibleTextStyle {
        val fontSizePx = with(density) { (textSizeDp * contentScaleMultiplier).dp.toPx() }
        return BibleTextStyle(
            fontSizePx = fontSizePx,
            fontWeight = if (bold) BibleFontWeight.BOLD else BibleFontWeight.NORMAL,
            colorArgb = color.resolveArgb(useNightMode),
            italic = italic,
            fontName = fontName,
            underline = underline,
        )
    }

    /**
     * Applies the content scale before dp conversion; e.g. 10f with a multiplier of 1.2 gives
     * 12.dp.
     */
    private fun Float.scaledDp() = (this * contentScaleMultiplier).dp

    private fun Float.dp() = dp

    /**
     * Rounds to the nearest pixel with no minimum; callers needing at least 1px add coerceAtLeast.
     */
    private fun Dp.toPxInt(): Int = with(density) { this@toPxInt.toPx() }.roundToInt()

}
