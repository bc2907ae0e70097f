package ua.fenvovan.mp.feature.bible.rendering

import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle

/**
 * Visual settings for the Bible reader text. The text style of each word kind is the
 * domain [BibleTextStyle], provided by [styleForKind].
 */
interface BibleTextAppearance {

    /** The resolved text style a body word of [kind] renders with. */
    fun styleForKind(kind: BibleContentWordKind): BibleTextStyle

    /**
     * Subheading text style. By default the plain subheading style is used whether or not
     * the subheading contains hyperlinks.
     */
    fun subheadingPlainTextStyle(containsHyperlinks: Boolean): BibleTextStyle =
        styleForKind(BibleContentWordKind.SUBHEADING)

    /** Subheading hyperlink text style; defaults to the cross-reference style. */
    fun subheadingHyperlinkTextStyle(): BibleTextStyle =
        styleForKind(BibleContentWordKind.CROSS_REFERENCE)

    /** Global line-spacing adjustment. */
    val lineSpacingPx: Int

    /** Extra vertical padding above a wrapped reference row. */
    val wrappedRowSpacingPx: Int

    /** Multiplier applied to measured line heights. */
    val lineHeightRatio: Float get() = 1f

    /**
     * Line height for [heightPx] scaled by [lineHeightRatio], at least 1 px.
     * Zero and negative heights are returned unchanged.
     */
    fun lineHeightPxFor(heightPx: Int): Int =
        if (heightPx <= 0) heightPx else (heightPx * lineHeightRatio).roundToInt().coerceAtLeast(1)

    /** Extra vertical space the scaled line height adds beyond the measured height. */
    fun extraLineLeadingPx(measuredHeightPx: Int): Int =
        (lineHeightPxFor(measuredHeightPx) - measuredHeightPx).coerceAtLeast(0)

    /**
     * Space after a subheading: a third of [lineSpacingPx], less the extra line leading
     * already added to the row, never negative.
     */
    fun spaceAfterSubheadingPx(measuredRowHeightPx: Int): Int {
        // Extra leading is the part of the scaled line height above the measured height. For a 40
        // px row at ratio 1.2 the line is 48 px, so 8 px of gap has already been added below the
        // row.
        val wrapGapPx = extraLineLeadingPx(measuredRowHeightPx)
        // The integer division truncates toward zero, so a lineSpacingPx of 10 gives 3. With a 40
        // px row at ratio 1.2 (8 px gap), a lineSpacingPx of 30 leaves 10 − 8 = 2 px. At ratio 1.5
        // the gap is 20 px, so 10 − 20 is clamped to 0. A negative lineSpacingPx also ends at 0.
        return (lineSpacingPx / 3 - wrapGapPx).coerceAtLeast(0)
    }

    /** Extra top padding before a verse marker. */
    val spaceBeforeVersePx: Int

    /** Extra top padding before a paragraph marker. */
    val spaceBeforeParagraphPx: Int

    /** Extra top padding before a book title heading. */
    val spaceBeforeBookTitlePx: Int

    /** Extra top padding before a chapter title heading. */
    val spaceBeforeChapterTitlePx: Int

    /** Extra top padding before a subheading. */
    val spaceBeforeSubheadingPx: Int

    /** Paragraph first-line indent. */
    val firstLineIndentPx: Int

    /** Horizontal padding applied to an indented row. */
    val indentedHorizontalPaddingPx: Int

    /** Horizontal padding applied to a subheading row. */
    val subheadingHorizontalPaddingPx: Int

    /** Leading inset before a verse-number marker glyph. */
    val markerLeadingPaddingPx: Int

    /** Baseline shift for superscript cross-reference markers. */
    val superscriptBaselineShiftPx: Int

    /** Baseline alignment for a span of [kind] in a mixed glyph line. */
    fun baselineOffsetPxForKind(
        kind: BibleContentWordKind,
        layoutFirstBaselinePx: Float,
        referenceFirstBaselinePx: Float,
    ): Int

    /** Default search-result background ARGB. */
    val wordHighlightColorArgb: Long

    /** Paint colour behind a selected verse's lines. */
    val verseSelectionBackgroundColorArgb: Long

    /** The reading background colour as ARGB. */
    val backgroundColorArgb: Long

    /** Horizontal padding drawn word backgrounds extend past the word's glyphs. */
    val wordActivationPaddingHorizontalPx: Int

    /** Vertical padding drawn word backgrounds extend past the word's glyphs. */
    val wordActivationPaddingVerticalPx: Int

    /** Opaque ARGB of one word-markup highlight colour slot. */
    fun wordMarkupHighlightColorArgb(colorIndex: Int): Long

    /** ARGB of the underline colour slot [colorIndex]. */
    fun underlineColorArgb(colorIndex: Int): Long

    /** Underline stroke thickness in pixels. */
    val underlineThicknessPx: Int

    /** Annotation category colour; defaults to the word-markup highlight colour. */
    fun annotationCategoryColorArgb(colorIndex: Int): Long = wordMarkupHighlightColorArgb(colorIndex)

    /** Text style for remark markers. */
    fun remarkMarkerTextStyle(): BibleTextStyle

    /**
     * Cross-reference run style; [userDefined] marks a user-defined reference. Defaults to
     * the cross-reference style either way.
     */
    fun crossReferenceTextStyle(userDefined: Boolean = false): BibleTextStyle =
        styleForKind(BibleContentWordKind.CROSS_REFERENCE)

    /** Width reserved for an annotation marker. */
    val annotationMarkerWidthPx: Int get() = 0

    /** Width of a reference row's reading-plan bar, in px. */
    val readingPlanItemBarWidthPx: Int get() = 0

    /** Base vertical gap between interlinear elements. */
    val interlinearVerticalSpacePx: Int get() = 0

    /** Horizontal gap between interlinear words. */
    val interlinearHorizontalSpacePx: Int get() = 0

    /** ARGB of the reference-row reading-plan bar. */
    val readingPlanItemBarColorArgb: Long get() = 0L

    /** Horizontal gap next to each annotation marker, in px. */
    val annotationMarkerGapPx: Int get() = 0

    /** Leading indentation on the annotation info band, in px. */
    val annotationInfoIndentPx: Int get() = 0

    /** Opacity of the reading background as a 0..100 percentage; 100 is opaque. */
    val backgroundColorOpacityPercent: Int get() = 100

    /**
     * The 0..1 draw alpha for the reading background; clamped so a negative or >100 value
     * can never mis-compute the composited colour.
     */
    fun backgroundColorOpacityAlpha(): Float =
        backgroundColorOpacityPercent.coerceIn(0, 100) / 100f

    /** Horizontal space reserved for annotation markers: marker width plus gap, never negative. */
    fun annotationMarkerReservePx(): Int =
        (annotationMarkerWidthPx + annotationMarkerGapPx).coerceAtLeast(0)
}
