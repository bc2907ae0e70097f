/*
 * Draws a string on a Skia canvas from a left edge and baseline, either in one drawString call or
 * cluster by cluster with letter spacing added between clusters. On the per-cluster path, x moves
 * by each cluster's width, summed from glyph advances or taken from measureTextWidth, and spacing
 * is added only between clusters, never after the last.
 */
package ua.fenvovan.mp.feature.bible.rendering

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.Paint

/**
 * Draws Bible text with Skia.
 *
 * When letter spacing is set, the text is drawn grapheme cluster by grapheme cluster,
 * with the spacing added between clusters.
 */
fun drawSkiaBibleText(
    canvas: Canvas,
    text: String,
    font: Font,
    paint: Paint,
    leftPx: Float,
    baselineY: Float,
    letterSpacingPx: Float,
) {
    // Zero spacing, or a string of at most one char, has no gaps to space out, so one call draws
    // it.
    if (letterSpacingPx == 0f || text.length <= 1) {
        canvas.drawString(text, leftPx, baselineY, font, paint)
        return
    }

    val clusters = BibleRtlVisualOrder.graphemeClusters(text)
    // A single cluster, for example a base letter with its marks, has no gap to space.
    if (clusters.size <= 1) {
        canvas.drawString(text, leftPx, baselineY, font, paint)
        return
    }

    var x = leftPx
    for (index in clusters.indices) {
        val cluster = clusters[index]
        canvas.drawString(cluster, x, baselineY, font, paint)
        x += widthOfSkiaCluster(font, cluster)
        // Example: three clusters with spacing 2 widen the run by 4 beyond the summed cluster
        // widths.
        if (index < clusters.lastIndex) {
            x += letterSpacingPx
        }
    }
}

private fun widthOfSkiaCluster(font: Font, cluster: String): Float {
    val glyphIds = runCatching { font.getStringGlyphs(cluster) }.getOrNull()
    if (glyphIds != null && glyphIds.isNotEmpty()) {
        val advances = runCatching { font.getWidths(glyphIds) }.getOrNull()
        // Advances are used only when there is one per glyph. Otherwise, or if a Skia call throws,
        // measureTextWidth is used, and 0 if that also throws.
        if (advances != null && advances.size == glyphIds.size) {
            var total = 0f
            for (advance in advances) {
                total += advance
            }
            return total
        }
    }
    return runCatching { font.measureTextWidth(cluster) }.getOrDefault(0f)
}
