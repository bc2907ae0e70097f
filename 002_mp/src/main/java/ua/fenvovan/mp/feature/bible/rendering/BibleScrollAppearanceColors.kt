/*
 * Decides whether two text appearances produce the same text layout, and repaints a word's colour
 * and underline from a new appearance while keeping its existing layout. sharesTextLayout first
 * compares the spacing, padding and indent measurements. It then compares font metrics slot by
 * slot over the list built by textStyleSlots, and finally compares per-kind baseline offsets.
 * paintTypography resolves the style a word would get under an appearance, through subheading,
 * cross-reference or per-kind rules. It takes only colour and underline from that style, and only
 * when font metrics match. Cross references are classed as user-defined by matching the word's
 * baked colour against colour sets built from the appearance and an optional alternate.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle

internal object BibleScrollAppearanceColors {
    private const val SAMPLE_LAYOUT_BASELINE_PX = 10f
    private const val SAMPLE_REFERENCE_BASELINE_PX = 14f

    fun sharesTextLayout(
        from: BibleTextAppearance,
        to: BibleTextAppearance,
    ): Boolean {
        // A difference in any of these spacing, padding, indent, marker or interlinear
        // measurements moves text, so the two appearances cannot share one layout.
        if (from.lineSpacingPx != to.lineSpacingPx ||
            from.wrappedRowSpacingPx != to.wrappedRowSpacingPx ||
            from.lineHeightRatio != to.lineHeightRatio ||
            from.spaceBeforeVersePx != to.spaceBeforeVersePx ||
            from.spaceBeforeParagraphPx != to.spaceBeforeParagraphPx ||
            from.spaceBeforeBookTitlePx != to.spaceBeforeBookTitlePx ||
            from.spaceBeforeChapterTitlePx != to.spaceBeforeChapterTitlePx ||
            from.spaceBeforeSubheadingPx != to.spaceBeforeSubheadingPx ||
            from.firstLineIndentPx != to.firstLineIndentPx ||
            from.indentedHorizontalPaddingPx != to.indentedHorizontalPaddingPx ||
            from.subheadingHorizontalPaddingPx != to.subheadingHorizontalPaddingPx ||
            from.markerLeadingPaddingPx != to.markerLeadingPaddingPx ||
            from.superscriptBaselineShiftPx != to.superscriptBaselineShiftPx ||
            from.wordActivationPaddingHorizontalPx != to.wordActivationPaddingHorizontalPx ||
            from.wordActivationPaddingVerticalPx != to.wordActivationPaddingVerticalPx ||
            from.underlineThicknessPx != to.underlineThicknessPx ||
            from.annotationMarkerWidthPx != to.annotationMarkerWidthPx ||
            from.readingPlanItemBarWidthPx != to.readingPlanItemBarWidthPx ||
            from.interlinearVerticalSpacePx != to.interlinearVerticalSpacePx ||
            from.interlinearHorizontalSpacePx != to.interlinearHorizontalSpacePx ||
            from.annotationMarkerGapPx != to.annotationMarkerGapPx ||
            from.annotationInfoIndentPx != to.annotationInfoIndentPx
        ) {
            return false
        }
        // Both lists are built in the same fixed order, so the same index in each refers to the
        // same word kind or special style.
        val fromSlots = textStyleSlots(from)
        val toSlots = textStyleSlots(to)
        if (!styleSlotsShareLayout(fromSlots, toSlots)) {
            return false
        }
        // Baseline offsets are compared on fixed sample values so that only the per-kind shift matters.
        return BibleContentWordKind.entries.all { kind ->
            from.baselineOffsetPxForKind(
                kind,
                layoutFirstBaselinePx = SAMPLE_LAYOUT_BASELINE_PX,
                referenceFirstBaselinePx = SAMPLE_REFERENCE_BASELINE_PX,
            ) ==
                to.baselineOffsetPxForKind(
                    kind,
                    layoutFirstBaselinePx = SAMPLE_LAYOUT_BASELINE_PX,
                    referenceFirstBaselinePx = SAMPLE_REFERENCE_BASELINE_PX,
                )
        }
    }

    /**
     * Returns the word's baked typography, swapping in only the resolved colour and underline when
     * font size, weight, letter spacing, italic and font name all match. Otherwise it returns the
     * baked style unchanged, so the measured widths stay valid.
     */
    fun paintTypography(
        line: BibleScrollLine,
        word: BibleScrollWord,
        appearance: BibleTextAppearance,
        alternateAppearance: BibleTextAppearance? = null,
    ): BibleTextStyle {
        val resolved = resolveStyle(line, word, appearance, alternateAppearance)
        return if (sharesStyleLayout(word.typography, resolved)) {
            word.typography.copy(
                colorArgb = resolved.colorArgb,
                underline = resolved.underline,
            )
        } else {
            word.typography
        }
    }

    /**
     * Chooses a style by priority: a subheading line wins over the word's own kind, then cross
     * references, then the per-kind style.
     */
    private fun resolveStyle(
        line: BibleScrollLine,
        word: BibleScrollWord,
        appearance: BibleTextAppearance,
        alternateAppearance: BibleTextAppearance?,
    ): BibleTextStyle =
        when {
            line.kind == BibleContentWordKind.SUBHEADING ->
                if (word.kind == BibleContentWordKind.CROSS_REFERENCE) {
                    appearance.subheadingHyperlinkTextStyle()
                } else {
                    // containsHyperlinks is true when any word on the same line is a cross
                    // reference, so plain words in a linked subheading get that variant.
                    appearance.subheadingPlainTextStyle(
                        containsHyperlinks = line.words.any { it.kind == BibleContentWordKind.CROSS_REFERENCE },
                    )
                }
            word.kind == BibleContentWordKind.CROSS_REFERENCE ->
                appearance.crossReferenceTextStyle(
                    userDefined = isUserDefinedCrossReference(word, appearance, alternateAppearance),
                )
            else -> appearance.styleForKind(word.kind)
        }

    /**
     * A cross reference counts as user-defined only when its baked colour is among the
     * user-defined colours and not among the automatic ones. With user colour A and automatic
     * colour B, a baked A gives true and a baked B gives false. If both resolve to A, the result
     * is false.
     */
    private fun isUserDefinedCrossReference(
        word: BibleScrollWord,
        appearance: BibleTextAppearance,
        alternateAppearance: BibleTextAppearance?,
    ): Boolean {
        val bakedColor = word.typography.colorArgb
        val userColors = colorSet(appearance, alternateAppearance, userDefined = true)
        val autoColors = colorSet(appearance, alternateAppearance, userDefined = false)
        return bakedColor in userColors && bakedColor !in autoColors
    }

    /**
     * Gathers the cross-reference colour from the appearance and, when present, from the
     * alternate; being a set, equal colours collapse into one entry.
     */
    private fun colorSet(
        appearance: BibleTextAppearance,
        alternateAppearance: BibleTextAppearance?,
        userDefined: Boolean,
    ): Set<Long> =
        buildSet {
            add(appearance.crossReferenceTextStyle(userDefined).colorArgb)
            if (alternateAppearance != null) {
                add(alternateAppearance.crossReferenceTextStyle(userDefined).colorArgb)
            }
        }

    private fun styleSlotsShareLayout(
        fromSlots: List<BibleTextStyle>,
        toSlots: List<BibleTextStyle>,
    ): Boolean {
        // Lists of different length are treated as not sharing layout.
        if (fromSlots.size != toSlots.size) {
            return false
        }
        return fromSlots.indices.all { index ->
            sharesStyleLayout(fromSlots[index], toSlots[index])
        }
    }

    /**
     * Only properties that change glyph measurement are compared; colour and underline are left
     * out so they may differ.
     */
    private fun sharesStyleLayout(
        fromStyle: BibleTextStyle,
        toStyle: BibleTextStyle,
    ): Boolean =
        fromStyle.fontSizePx == toStyle.fontSizePx &&
            fromStyle.fontWeight == toStyle.fontWeight &&
            fromStyle.letterSpacingPx == toStyle.letterSpacingPx &&
            fromStyle.italic == toStyle.italic &&
            fromStyle.fontName == toStyle.fontName

    /**
     * One slot per word kind, followed by six fixed subheading, remark-marker and cross-reference
     * styles, so the list always has the entry count plus six.
     */
    private fun textStyleSlots(appearance: BibleTextAppearance): List<BibleTextStyle> =
        buildList {
            BibleContentWordKind.entries.forEach { kind ->
                add(appearance.styleForKind(kind))
            }
            add(appearance.subheadingPlainTextStyle(containsHyperlinks = false))
            add(appearance.subheadingPlainTextStyle(containsHyperlinks = true))
            add(appearance.subheadingHyperlinkTextStyle())
            add(appearance.remarkMarkerTextStyle())
            add(appearance.crossReferenceTextStyle(userDefined = false))
            add(appearance.crossReferenceTextStyle(userDefined = true))
        }
}
