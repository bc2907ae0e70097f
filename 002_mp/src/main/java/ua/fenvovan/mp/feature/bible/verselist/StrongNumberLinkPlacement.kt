/*
 * Turns a Strong number link inside a rendered verse into a window-space rectangle for a word
 * activation. The caller fills text, layout and coordinates as the verse is composed and laid out.
 * anchorFor needs all three: it gets the link's box in the verse's own space from localBoxFor,
 * then moves the box's top-left corner into window space. Any missing piece gives null.
 */
package ua.fenvovan.mp.feature.bible.verselist

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

/**
 * Holds a verse's rendered [AnnotatedString], its [TextLayoutResult] and its
 * [LayoutCoordinates], and resolves them into a single window-space
 * [ModuleHtmlWordActivation] for a Strong number link via [anchorFor].
 */
class StrongNumberLinkPlacement {
    /**
     * text and layout must describe the same rendered string, because offsets found in text are
     * looked up against layout.
     */
    var text: AnnotatedString? = null
    var layout: TextLayoutResult? = null

    /** This verse's own outer layout coordinates. */
    var coordinates: LayoutCoordinates? = null

    /**
     * Bounding rect (in this verse-row's local coordinates) the requested
     * [tag]'s link annotation occupies on its first line, or null if not yet
     * laid out.
     *
     * A link annotation's own range can wrap across a line break; taking only
     * its first character's bounding box would undercount the affected area, so
     * this unions the characters on the first character's own line, keeping
     * the anchor a single rectangle.
     */
    fun localBoxFor(tag: String): Rect? {
        val source = text ?: return null
        val textLayout = layout ?: return null
        // Only Clickable annotations are matched, and if several share the tag, the first one
        // found wins.
        val annotation = source.getLinkAnnotations(0, source.length).firstOrNull { range ->
            (range.item as? LinkAnnotation.Clickable)?.tag == tag
        } ?: return null

        // An empty range, or one reaching past the laid-out text, gives null instead of an
        // out-of-range lookup.
        if (annotation.start >= annotation.end || annotation.end > textLayout.layoutInput.text.length) return null
        val startLine = textLayout.getLineForOffset(annotation.start)
        var box = textLayout.getBoundingBox(annotation.start)
        var offset = annotation.start + 1
        // For example, a link at offsets 10 to 15 that wraps after offset 12 joins the boxes of
        // 10, 11 and 12, and the loop stops at 13.
        while (offset < annotation.end && textLayout.getLineForOffset(offset) == startLine) {
            box = box.union(textLayout.getBoundingBox(offset))
            offset++
        }
        return box
    }

    /** This word's window-space rect, or null if not yet laid out/attached. */
    fun anchorFor(tag: String, topic: String): ModuleHtmlWordActivation? {
        val coords = coordinates
        if (coords == null || !coords.isAttached) return null
        val local = localBoxFor(tag) ?: return null
        // Only the corner is converted; the width and height come from the local box unchanged.
        val windowTopLeft = coords.localToWindow(Offset(local.left, local.top))
        return ModuleHtmlWordActivation(
            topic,
            windowTopLeft.x,
            windowTopLeft.y,
            local.right - local.left,
            local.bottom - local.top,
        )
    }

    /**
     * Returns the smallest rectangle that encloses both boxes.
     */
    private fun Rect.union(other: Rect) = Rect(
        left = minOf(left, other.left),
        top = minOf(top, other.top),
        right = maxOf(right, other.right),
        bottom = maxOf(bottom, other.bottom),
    )
}
