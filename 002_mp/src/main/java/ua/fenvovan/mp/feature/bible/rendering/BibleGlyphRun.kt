/*
 * Measures, wraps and draws Bible text with Skia inside a Compose DrawScope, picking a typeface
 * per style and per coverage need: Hebrew, a far-Unicode code point, or the U+21C5 arrow.
 * BibleGlyphRun keeps three LRU caches (typefaces, Fonts built on them, and shaped TextBlobs built
 * with those Fonts). Evicting a font or typeface drops all shaped blobs, and a change in
 * InstalledFontRevision.epoch clears all three caches. measure and advancePx sum glyph advances
 * plus one letter spacing per grapheme gap, and wrappedLines measures through advancePx. draw
 * shapes text that has combining marks into a blob where each cluster owns one spacing slot; other
 * text goes through drawSkiaBibleText, with Hebrew reordered visually first.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Point
import org.jetbrains.skia.TextBlob
import org.jetbrains.skia.TextBlobBuilder
import org.jetbrains.skia.Typeface
import org.jetbrains.skia.shaper.RunHandler
import org.jetbrains.skia.shaper.RunInfo
import org.jetbrains.skia.shaper.Shaper
import org.jetbrains.skia.shaper.ShapingOptions

/** Keeps the low 32 bits of a packed ARGB color. */
fun bibleTextColorArgbInt(colorArgb: Long): Int = (colorArgb and 0xffffffffL).toInt()

/**
 * Breaks [text] into lines no wider than [maxWidthPx], preferring breaks at spaces.
 * The last allowed line takes all the remaining text.
 */
fun BibleGlyphRun.wrappedLines(
    text: String,
    style: BibleTextStyle,
    direction: TextDirection,
    maxWidthPx: Int,
    maxLines: Int = Int.MAX_VALUE,
): List<BibleGlyphWrappedLine> {
    // Empty text or a non-positive line limit gives no lines.
    if (text.isEmpty() || maxLines <= 0) {
        return emptyList()
    }

    // The width is raised to at least 1 px, so a zero or negative width still lets one character
    // per line through.
    val maxWidth = maxWidthPx.toFloat().coerceAtLeast(1f)
    // Passing slice.length measures the whole slice, letter spacing between its clusters included.
    val measureWidth = { slice: String -> advancePx(slice, style, direction, slice.length) }
    // Text that fits as a whole becomes one line without wrapping.
    if (measureWidth(text) <= maxWidth) {
        return listOf(
            BibleGlyphWrappedLine(
                text = text,
                start = 0,
                endExclusive = text.length,
                widthPx = measureWidth(text),
            ),
        )
    }

    val lines = mutableListOf<BibleGlyphWrappedLine>()
    var start = 0
    while (start < text.length && lines.size < maxLines) {
        // Every line after the first skips leading spaces; if only spaces remain, wrapping stops.
        if (lines.isNotEmpty()) {
            while (start < text.length && text[start] == ' ') {
                start++
            }
            if (start >= text.length) {
                break
            }
        }

        // On the last allowed line both width checks are off, so the inner loop runs to the end of
        // the text.
        val isLastAllowedLine = lines.size == maxLines - 1
        var end = start
        var lastFit = start
        var lastSpace = -1

        // Each step re-measures the whole prefix from start, so a line of n characters costs n
        // measurements. The first character is always taken even if it alone is too wide (the end
        // > start guard), and the loop then stops right after it.
        while (end < text.length) {
            val nextEnd = end + 1
            val candidate = text.substring(start, nextEnd)
            val width = measureWidth(candidate)
            if (width > maxWidth && end > start && !isLastAllowedLine) {
                break
            }
            if (text[end] == ' ') {
                lastSpace = end
            }
            lastFit = nextEnd
            end = nextEnd
            if (width > maxWidth && !isLastAllowedLine) {
                break
            }
        }

        // If more text follows, the line breaks at its last space, unless that space is at start
        // itself. Otherwise it breaks after the last character taken, at least one past start.
        // Example: in "in the beginning", if "in the begi" is the first prefix too wide, lastSpace
        // is 6, the line is "in the" and the next line starts at 7.
        val breakAt = when {
            !isLastAllowedLine && end < text.length && lastSpace > start -> lastSpace
            else -> lastFit.coerceAtLeast((start + 1).coerceAtMost(text.length))
        }

        // Trailing spaces are trimmed, so the width and endExclusive cover visible text only;
        // start and endExclusive stay offsets into the original text.
        val lineText = text.substring(start, breakAt).trimEnd()
        if (lineText.isNotEmpty()) {
            lines += BibleGlyphWrappedLine(
                text = lineText,
                start = start,
                endExclusive = start + lineText.length,
                widthPx = measureWidth(lineText),
            )
        }

        // One space at the break is consumed here; any further spaces are skipped at the top of
        // the next pass.
        start = when {
            breakAt < text.length && text[breakAt] == ' ' -> breakAt + 1
            else -> breakAt
        }
        // Guarantees progress when no text was consumed.
        if (start <= lines.lastOrNull()?.start ?: -1) {
            start = (lines.lastOrNull()?.endExclusive ?: start) + 1
        }
    }

    return lines
}

/**
 * Shapes Bible entry text with Skia but keeps every grapheme cluster in its own spacing
 * slot, so letter spacing never splits one from the combining marks that belong to it.
 */
class BibleGlyphRun {
    /**
     * A single paint is shared by every draw call and recolored from the style each time.
     */
    private val drawPaint =
        Paint().apply {
            isAntiAlias = true
        }
    /**
     * Created once and reused by every shapedBlob call.
     */
    private val shaper = Shaper.make()
    // Font and typeface objects are native resources; reuse them per font/style tuple.
    private val fonts = LinkedHashMap<SkiaGlyphFontKey, CachedFont>(8)
    private val typefaces = LinkedHashMap<BibleGlyphTypefaceKey, CachedTypeface>(4)
    /**
     * Each cache hit is removed and re-inserted, so the first entry in insertion order is always
     * the least recently used and is the one the trim methods evict.
     */
    private val shapedRuns = LinkedHashMap<ShapedRunKey, CachedShapedRun>(16)
    // Epoch of InstalledFontRevision the caches were built for; starts unset.
    private var typefacesEpoch = Int.MIN_VALUE

    /**
     * Width is rounded up to whole pixels and never negative. Height and first baseline come from
     * the appearance font cached for this style and text, even when Hebrew or far-Unicode text
     * paints with another face.
     */
    fun measure(
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
    ): BiblePreparedTextMetrics {
        val cached = fontFor(style, text)
        return BiblePreparedTextMetrics(
            widthPx = ceil(advancePx(text, style, direction, text.length)).toInt().coerceAtLeast(0),
            heightPx = cached.heightPx,
            firstBaselinePx = cached.baselineFromTopPx,
        )
    }

    /**
     * Advance of the first [endExclusive] characters. Letter spacing is charged once per
     * grapheme gap before the cut.
     */
    fun advancePx(
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        endExclusive: Int,
    ): Float {
        // Example: "abc" with spacing 2 and endExclusive 2 measures "ab" and adds one gap, so its
        // width is the advance of "ab" plus 2. The font is chosen for the slice, so a cut before
        // the first Hebrew letter may measure with a different face than the full text.
        if (text.isEmpty() || endExclusive <= 0) return 0f
        val end = endExclusive.coerceAtMost(text.length)
        val slice = if (end == text.length) text else text.substring(0, end)
        val font = fontFor(style, slice).font
        val width = widthOf(font, slice)
        val gaps = (BibleRtlVisualOrder.graphemeClusterCount(slice) - 1).coerceAtLeast(0)
        return width + style.letterSpacingPx * gaps
    }

    fun draw(
        scope: DrawScope,
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        leftPx: Float,
        topPx: Float,
    ) {
        if (text.isEmpty()) return
        val cached = fontFor(style, text)
        drawPaint.color = bibleTextColorArgbInt(style.colorArgb)
        val baselineY = topPx + cached.baselineFromTopPx
        val canvas = scope.drawContext.canvas.nativeCanvas

        // Hebrew is put into visual order by hand only when
        // bibleSkiaShaperNeedsManualHebrewVisualOrder says the shaper needs it.
        val needsHebrew = needsHebrewCoverage(text)
        val manualHebrewVisualOrder =
            needsHebrew && bibleSkiaShaperNeedsManualHebrewVisualOrder()
        // Only text with combining marks goes through the shaper, so each mark stays in its base's
        // spacing slot. When shaping yields no blob, drawing falls through to the plain path.
        if (BibleRtlVisualOrder.containsCombiningMarks(text)) {
            shapedBlob(
                text = text,
                styleKey = BibleGlyphFontKey.from(style),
                needsHebrew = needsHebrew,
                direction = direction,
                letterSpacingPx = style.letterSpacingPx,
                font = cached.font,
                manualVisualOrder = manualHebrewVisualOrder,
            )?.let {
                canvas.drawTextBlob(it, leftPx, baselineY, drawPaint)
                return
            }
        }
        // On the plain path, Hebrew is reordered into visual order because drawSkiaBibleText
        // places clusters left to right.
        val paintText = if (needsHebrew) BibleRtlVisualOrder.visualOrder(text) else text
        drawSkiaBibleText(
            canvas = canvas,
            text = paintText,
            font = cached.font,
            paint = drawPaint,
            leftPx = leftPx,
            baselineY = baselineY,
            letterSpacingPx = style.letterSpacingPx,
        )
    }

    /** Sum of the glyph advances of [text]; 0 when the font cannot provide them. */
    private fun widthOf(font: Font, text: String): Float {
        if (text.isEmpty()) return 0f
        val glyphIds = runCatching { font.getStringGlyphs(text) }.getOrNull()
        if (glyphIds == null || glyphIds.isEmpty()) return 0f
        val advances = runCatching { font.getWidths(glyphIds) }.getOrNull() ?: return 0f
        var width = 0f
        for (advance in advances) width += advance
        return width
    }

    private fun shapedBlob(
        text: String,
        styleKey: BibleGlyphFontKey,
        needsHebrew: Boolean,
        direction: TextDirection,
        letterSpacingPx: Float,
        font: Font,
        manualVisualOrder: Boolean,
    ): TextBlob? {
        // When Skia's Hebrew shaper is bypassed, give it a visual LTR string to consume.
        val shapeText = if (manualVisualOrder) BibleRtlVisualOrder.visualOrder(text) else text
        // A manually reordered string is already visual, so it is shaped left to right; otherwise
        // the requested direction is used.
        val shapeLeftToRight =
            if (manualVisualOrder) true else direction == TextDirection.LEFT_TO_RIGHT
        // The key holds the string actually shaped and every setting that changes glyphs or
        // positions. The Font object is not part of it, which is why font and typeface evictions
        // clear the whole shaped cache.
        val key =
            ShapedRunKey(
                text = shapeText,
                styleKey = styleKey,
                needsHebrew = needsHebrew,
                direction = direction,
                letterSpacingPx = letterSpacingPx,
                manualVisualOrder = manualVisualOrder,
            )
        // A hit, including a cached null for a failed shape, is moved to the most recent end and
        // returned without shaping again.
        shapedRuns.remove(key)?.let {
            shapedRuns[key] = it
            return it.blob
        }

        // An infinite width keeps the shaper to a single line, which matches the collector, since
        // beginLine discards earlier runs.
        val options = ShapingOptions.DEFAULT.withLeftToRight(shapeLeftToRight)
        val collector = MarkAwareShapeCollector(letterSpacingPx)
        // A throwing shape call, or one that produced no runs, caches a null blob, so later draws
        // of that key go straight to the plain path.
        val shaped = runCatching {
            shaper.shape(shapeText, font, options, Float.POSITIVE_INFINITY, collector)
        }.isSuccess
        val blob = if (shaped) collector.makeBlob(font) else null
        shapedRuns[key] = CachedShapedRun(blob)
        trimShapedCache()
        return blob
    }

    private fun needsHebrewCoverage(text: String): Boolean = BibleRtlVisualOrder.containsHebrew(text)

    // Representative character of the far-Unicode range the text needs covered, if any.
    private fun farUnicodeCoverageChar(text: String): Int? =
        text.firstFarUnicodeCoverageCodePoint()?.let(::representativeFarUnicodeCoverageChar)

    // The cross-reference arrow needs a face that actually carries it.
    private fun needsCrossReferenceArrowCoverage(text: String): Boolean =
        text.any { it == '\u21C5' }

    private fun fontFor(
        style: BibleTextStyle,
        text: String,
    ): CachedFont {
        val needsHebrew = needsHebrewCoverage(text)
        // Coverage needs are exclusive and checked in order (Hebrew, then a far-Unicode code
        // point, then the U+21C5 arrow), and only the first that applies goes into the key.
        val needsFarCoverage = if (needsHebrew) null else farUnicodeCoverageChar(text)
        val needsCrossReferenceArrow =
            !needsHebrew && needsFarCoverage == null && needsCrossReferenceArrowCoverage(text)
        val styleKey = BibleGlyphFontKey.from(style)
        val key =
            SkiaGlyphFontKey(
                styleKey = styleKey,
                needsHebrew = needsHebrew,
                farUnicodeCoverageChar = needsFarCoverage,
                needsCrossReferenceArrow = needsCrossReferenceArrow,
            )
        // Installed fonts changed since the caches were filled: rebuild before any cache lookup.
        val epoch = InstalledFontRevision.epoch
        if (epoch != typefacesEpoch) {
            clearFontAndTypefaceCaches()
            typefacesEpoch = epoch
        }
        // The epoch check runs first so a cached font from before the change is never returned.
        fonts.remove(key)?.let {
            fonts[key] = it
            return it
        }

        // The appearance typeface is the styled face with no coverage request. It supplies the
        // line metrics and is painted with whenever it already carries the needed glyphs.
        val appearanceTypefaceKey =
            BibleGlyphTypefaceKey(
                fontName = styleKey.fontName,
                bold = styleKey.bold,
                italic = styleKey.italic,
                needsHebrew = false,
                farUnicodeCoverageChar = null,
                needsCrossReferenceArrow = false,
            )
        val appearanceTypeface = typefaceFor(appearanceTypefaceKey)
        val paintTypeface =
            when {
                // The coverage face is looked up and cached even when the appearance face covers
                // the text. If that lookup gives null, the appearance face is used anyway.
                needsHebrew -> {
                    val hebrewTypeface =
                        typefaceFor(appearanceTypefaceKey.copy(needsHebrew = true))
                    if (appearanceTypeface?.coversHebrew() == true) {
                        appearanceTypeface
                    } else {
                        hebrewTypeface ?: appearanceTypeface
                    }
                }
                needsFarCoverage != null -> {
                    val farTypeface =
                        typefaceFor(
                            appearanceTypefaceKey.copy(farUnicodeCoverageChar = needsFarCoverage),
                        )
                    if (appearanceTypeface?.let {
                            it.coversCodePoint(needsFarCoverage)
                        } == true
                    ) {
                        appearanceTypeface
                    } else {
                        farTypeface ?: appearanceTypeface
                    }
                }
                needsCrossReferenceArrow -> {
                    val arrowTypeface =
                        typefaceFor(
                            appearanceTypefaceKey.copy(needsCrossReferenceArrow = true),
                        )
                    if (appearanceTypeface?.coversCrossReferenceArrow() == true) {
                        appearanceTypeface
                    } else {
                        arrowTypeface ?: appearanceTypeface
                    }
                }
                else -> appearanceTypeface
            }
        // Sizes below 1 px are raised to 1 for the Font objects, while lineMetricsPx still
        // receives the unclamped size.
        val safeSize = styleKey.fontSizePx.coerceAtLeast(1f)
        val appearanceFont = Font(appearanceTypeface, safeSize)
        val paintFont =
            if (paintTypeface === appearanceTypeface) {
                appearanceFont
            } else {
                Font(paintTypeface, safeSize)
            }
        // When the paint face differs, two Fonts exist; the paint font is cached as font, and the
        // appearance font is kept only so it is closed together with it.
        val extraFontToClose =
            if (paintFont !== appearanceFont) {
                appearanceFont
            } else {
                null
            }

        // Apply synthetic bold/italic only when the typeface itself cannot express the
        // requested style.
        applySyntheticStyle(appearanceFont, appearanceTypeface, styleKey.bold, styleKey.italic)
        if (extraFontToClose != null) {
            applySyntheticStyle(paintFont, paintTypeface, styleKey.bold, styleKey.italic)
        }

        // Line height comes from the appearance font's own metrics.
        val metrics = runCatching { appearanceFont.metrics }.getOrNull()
        // Metrics are null if reading them throws; lineMetricsPx turns them, the size and the font
        // spacing into a line height and a baseline offset from the top.
        val (height, baseline) = lineMetricsPx(metrics, styleKey.fontSizePx, appearanceFont.spacing, false)

        // typefaceKey records the coverage flags requested, while typeface is the face chosen for
        // painting; evictFontsHoldingTypeface matches on that face by identity.
        return CachedFont(
            font = paintFont,
            typeface = paintTypeface,
            typefaceKey = appearanceTypefaceKey.copy(
                needsHebrew = needsHebrew,
                farUnicodeCoverageChar = needsFarCoverage,
                needsCrossReferenceArrow = needsCrossReferenceArrow,
            ),
            heightPx = height.roundToInt().coerceAtLeast(1),
            baselineFromTopPx = baseline,
            extraFontToClose = extraFontToClose,
        ).also {
            // The new entry goes in last before trimming, so it is evicted only after all older
            // entries.
            fonts[key] = it
        }
            .also { trimFontCache() }
    }

    private fun applySyntheticStyle(
        font: Font,
        typeface: Typeface?,
        bold: Boolean,
        italic: Boolean,
    ) {
        val style = runCatching { typeface?.fontStyle }.getOrNull()
        // Weights below 600 count as not bold: a 500 face is emboldened, a 600 face is not. If the
        // style can't be read, both effects are applied as requested.
        if (bold && (style == null || style.weight < 600)) {
            font.isEmboldened = true
        }
        if (italic && (style == null || style.slant == FontSlant.UPRIGHT)) {
            // A negative horizontal skew slants glyphs to the right, imitating italic.
            font.skewX = -0.25f
        }
    }

    private fun typefaceFor(key: BibleGlyphTypefaceKey): Typeface? {
        // Installed fonts changed since the caches were filled: drop every cached native object.
        val epoch = InstalledFontRevision.epoch
        if (epoch != typefacesEpoch) {
            clearFontAndTypefaceCaches()
            typefacesEpoch = epoch
        }
        // A hit is moved to the most recent end; a cached null means an earlier lookup failed and
        // is not retried.
        typefaces.remove(key)?.let {
            typefaces[key] = it
            return it.typeface
        }
        // Maps the two flags onto Skia's four standard styles.
        val style = when {
            key.bold && key.italic -> FontStyle.BOLD_ITALIC
            key.bold -> FontStyle.BOLD
            key.italic -> FontStyle.ITALIC
            else -> FontStyle.NORMAL
        }
        // A failed lookup is cached as null, so the same key is not retried until it is evicted or
        // the epoch changes.
        val typeface = runCatching {
            FontMgr.default.typefaceForBibleFont(
                fontName = key.fontName,
                style = style,
                needsHebrew = key.needsHebrew,
                farUnicodeCoverageChar = key.farUnicodeCoverageChar,
                needsCrossReferenceArrow = key.needsCrossReferenceArrow,
            )
        }.getOrNull()
        typefaces[key] = CachedTypeface(typeface)
        trimTypefaceCache()
        return typeface
    }

    private fun trimFontCache() {
        // Evicts least recently used fonts until at most FONT_CACHE_LIMIT remain, closing their
        // native Fonts.
        while (fonts.size > FONT_CACHE_LIMIT) {
            val iterator = fonts.entries.iterator()
            val eldest = iterator.next()
            fonts.remove(eldest.key)
            eldest.value.closeFont()
            // Cached blobs may reference the closed font.
            clearShapedCache()
        }
    }

    private fun trimTypefaceCache() {
        while (typefaces.size > TYPEFACE_CACHE_LIMIT) {
            val iterator = typefaces.entries.iterator()
            val eldest = iterator.next()
            // Fonts painted with the evicted typeface are closed and removed before the typeface
            // itself is closed.
            evictFontsHoldingTypeface(eldest.value.typeface)
            typefaces.remove(eldest.key)
            eldest.value.close()
            clearShapedCache()
        }
    }

    private fun trimShapedCache() {
        while (shapedRuns.size > SHAPED_CACHE_LIMIT) {
            val iterator = shapedRuns.entries.iterator()
            val eldest = iterator.next()
            shapedRuns.remove(eldest.key)
            eldest.value.close()
        }
    }

    private fun evictFontsHoldingTypeface(typeface: Typeface?) {
        // Matching is by object identity against each CachedFont's paint typeface; a null typeface
        // matches nothing.
        val cachedFont = typeface ?: return
        fonts.entries.removeAll { (_, font) ->
            if (font.typeface === cachedFont) {
                font.closeFont()
                true
            } else {
                false
            }
        }
    }

    private fun clearFontAndTypefaceCaches() {
        // Blobs are closed before the fonts and typefaces they were built from.
        clearShapedCache()
        fonts.values.forEach { it.closeFont() }
        fonts.clear()
        typefaces.values.forEach { it.close() }
        typefaces.clear()
    }

    private fun clearShapedCache() {
        shapedRuns.values.forEach { it.close() }
        shapedRuns.clear()
    }

    /**
     * Receives the positioned glyphs of a shaped line and rebuilds them as one
     * [TextBlob] in which each cluster owns its letter-spacing slot. Every shaped run
     * keeps its own typeface.
     */
    private class MarkAwareShapeCollector(private val letterSpacingPx: Float) : RunHandler {
        /**
         * All of this is per-line state that beginLine resets: collected runs, the running x
         * origin, the current cluster slot and the last cluster index seen.
         */
        private val runs = mutableListOf<ShapedGlyphRun>()
        private var runOriginX = 0f
        /**
         * Starts at -1 so the first cluster seen gets slot 0.
         */
        private var clusterSlot = -1
        private var lastCluster = Int.MIN_VALUE

        var widthPx = 0f
            private set

        override fun beginLine() {
            runs.clear()
            runOriginX = 0f
            clusterSlot = -1
            lastCluster = Int.MIN_VALUE
            widthPx = 0f
        }

        override fun runInfo(info: RunInfo?) {}

        override fun commitRunInfo() {}

        override fun runOffset(info: RunInfo?): Point = Point.ZERO

        override fun commitRun(
            info: RunInfo?,
            glyphs: ShortArray?,
            positions: Array<Point?>?,
            clusters: IntArray?,
        ) {
            // A run without glyph data still moves the origin, so later runs keep their shaped
            // place.
            if (glyphs == null || positions == null) {
                runOriginX += info?.advanceX ?: 0f
                return
            }
            val runGlyphs = mutableListOf<Short>()
            val runPositions = mutableListOf<Point>()
            // Glyph y values are stored relative to the run's first positioned glyph.
            var runOriginY = 0f
            var hasGlyph = false
            for (i in 0 until glyphs.size) {
                val position = positions[i] ?: continue
                if (!hasGlyph) {
                    runOriginY = position.y
                    hasGlyph = true
                }
                // Glyphs sharing a cluster index (a base and its marks) share one spacing slot.
                val cluster = clusters?.getOrNull(i) ?: i
                if (cluster != lastCluster) {
                    clusterSlot += 1
                    lastCluster = cluster
                }
                runGlyphs += glyphs[i]
                // Example: with spacing 2, a glyph in slot 2 at shaped x 20 in a run starting at 0
                // lands at 24, and a mark in the same cluster moves by the same 4.
                runPositions += Point(runOriginX + position.x + clusterSlot.coerceAtLeast(0) * letterSpacingPx, position.y - runOriginY)
            }
            if (runGlyphs.isNotEmpty()) {
                runs +=
                    ShapedGlyphRun(
                        typeface = runCatching { info?.font?.typeface }.getOrNull(),
                        glyphs = runGlyphs,
                        positions = runPositions,
                    )
            }
            // Only raw advances accumulate here; the spacing is added once in commitLine.
            val advance = info?.advanceX ?: 0f
            runOriginX += advance
            widthPx += advance
        }

        override fun commitLine() {
            // Slots 0 through clusterSlot leave clusterSlot gaps, so three clusters add 2 ×
            // spacing.
            widthPx += clusterSlot.coerceAtLeast(0) * letterSpacingPx
        }

        fun makeBlob(font: Font): TextBlob? {
            if (runs.isEmpty()) return null
            val primaryTypefaceId =
                runCatching { font.typeface?.uniqueId }.getOrNull()
            // If every run used the primary face, or reported no face, all glyphs go into one
            // positioned blob drawn with the given font.
            if (runs.all { it.usesTypeface(primaryTypefaceId) }) {
                return runCatching {
                    TextBlob.makeFromPos(
                        runs.flatMap { it.glyphs }.toShortArray(),
                        runs.flatMap { it.positions }.toTypedArray(),
                        font,
                    )
                }.getOrNull()
            }

            // Runs shaped with a fallback face get their own Font, styled like the primary one.
            val fallbackFonts = mutableListOf<Font>()
            // Otherwise each fallback run gets a temporary Font with the same size, emboldening
            // and skew, and these Fonts are closed in finally after the blob is built.
            return try {
                runCatching {
                    val builder = TextBlobBuilder()
                    for (run in runs) {
                        val runFont =
                            if (run.usesTypeface(primaryTypefaceId)) {
                                font
                            } else {
                                Font(run.typeface, font.size).also {
                                    it.isEmboldened = font.isEmboldened
                                    it.skewX = font.skewX
                                    fallbackFonts += it
                                }
                            }
                        builder.appendRunPos(
                            runFont,
                            run.glyphs.toShortArray(),
                            run.positions.toTypedArray(),
                        )
                    }
                    builder.build().also { builder.close() }
                }.getOrNull()
            } finally {
                fallbackFonts.forEach(Font::close)
            }
        }

        /**
         * A run with no typeface counts as primary; a run with one matches only when the primary
         * id is known and equal.
         */
        private fun ShapedGlyphRun.usesTypeface(primaryTypefaceId: Int?): Boolean {
            val runTypeface = typeface ?: return true
            val uniqueId = runTypeface.uniqueId
            return primaryTypefaceId != null && uniqueId == primaryTypefaceId
        }

        /** Glyphs of one shaped run together with the typeface they were shaped with. */
        private class ShapedGlyphRun(
            val typeface: Typeface?,
            val glyphs: List<Short>,
            val positions: List<Point>,
        )
    }

    /**
     * Owns its Fonts: closeFont closes the paint font and, when it is a separate object, the
     * appearance font.
     */
    private class CachedFont(
        val font: Font,
        val typeface: Typeface?,
        val typefaceKey: BibleGlyphTypefaceKey,
        val heightPx: Int,
        val baselineFromTopPx: Float,
        private val extraFontToClose: Font? = null,
    ) {
        fun closeFont() {
            font.close()
            extraFontToClose?.close()
        }
    }

    /**
     * Null entries are cached as well, to remember failed lookups.
     */
    private class CachedTypeface(val typeface: Typeface?) {
        fun close() {
            val actual = typeface
            // Shared typefaces are owned elsewhere; only close ones this cache owns.
            if (actual != null && !skiaTypefaceIsShared(actual)) actual.close()
        }
    }

    /**
     * A null blob marks a failed or empty shape.
     */
    private class CachedShapedRun(val blob: TextBlob?) {
        fun close() {
            blob?.close()
        }
    }

    /**
     * Font cache key. Letter spacing is part of the style key, so styles that differ only in
     * spacing get separate Font objects.
     */
    private data class SkiaGlyphFontKey(
        val styleKey: BibleGlyphFontKey,
        val needsHebrew: Boolean,
        val farUnicodeCoverageChar: Int?,
        val needsCrossReferenceArrow: Boolean,
    )

    /** Identity of a resolved Skia typeface. */
    private data class BibleGlyphTypefaceKey(
        val fontName: String,
        val bold: Boolean,
        val italic: Boolean,
        val needsHebrew: Boolean,
        val farUnicodeCoverageChar: Int?,
        val needsCrossReferenceArrow: Boolean,
    )

    /**
     * Identity of a shaped blob: the string actually shaped plus the settings that affect its
     * glyphs or positions.
     */
    private data class ShapedRunKey(
        val text: String,
        val styleKey: BibleGlyphFontKey,
        val needsHebrew: Boolean,
        val direction: TextDirection,
        val letterSpacingPx: Float,
        val manualVisualOrder: Boolean,
    )

    /**
     * Entry limits for the font, typeface and shaped caches; going past one evicts least recently
     * used entries.
     */
    private companion object {
        const val FONT_CACHE_LIMIT = 32
        const val TYPEFACE_CACHE_LIMIT = 16
        const val SHAPED_CACHE_LIMIT = 256
    }
}
