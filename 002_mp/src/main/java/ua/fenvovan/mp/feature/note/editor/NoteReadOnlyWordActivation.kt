/*
 * Turns a tap position or a text selection in read-only note text into a ModuleHtmlWordActivation,
 * which holds a word and its box in window coordinates. Both paths get a WordRange from
 * AncillaryPlainTextWord. They merge the bounding boxes of its characters in the TextLayoutResult,
 * then shift the result by the host's window offset in activation. A tap inside a link annotation
 * gives no activation, while invokeLinkAt fires the listener of the link at that position.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import ua.fenvovan.mp.feature.modulehtml.AncillaryPlainTextWord
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

/**
 * Resolves Compose text layout hits in read-only note text to [ModuleHtmlWordActivation].
 */
object NoteReadOnlyWordActivation {
    /**
     * Returns null when no word is found, when the word has no layout box, or when the tapped
     * offset or the first or last character of the word lies inside a link annotation.
     */
    fun resolve(
        text: AnnotatedString,
        layout: TextLayoutResult,
        localPosition: Offset,
        hostCoordinates: LayoutCoordinates?,
    ): ModuleHtmlWordActivation? {
        // getOffsetForPosition gives the nearest character offset, and the clamp keeps it within 0
        // to text.length for the later lookups.
        val at = layout.getOffsetForPosition(localPosition).coerceIn(0, text.length)
        if (offsetInLink(text, at)) return null
        val range = AncillaryPlainTextWord.expandAt(text, at) ?: return null
        // The last character is endExclusive - 1, kept no lower than start; for example, a word
        // spanning 4 until 7 checks offsets 4 and 6.
        if (offsetInLink(text, range.start) || offsetInLink(text, (range.endExclusive - 1).coerceAtLeast(range.start))) {
            return null
        }
        val box = wordBoundingBox(layout, range.start, range.endExclusive) ?: return null
        return activation(range.word, box, hostCoordinates)
    }

    /**
     * Resolves a selection to the word range to look up: a collapsed caret expands to the word under it,
     * a selection containing whitespace is kept as its trimmed text, otherwise the first word inside it is used.
     */
    fun lookupWord(plainText: String, selection: TextRange): AncillaryPlainTextWord.WordRange? {
        if (plainText.isEmpty()) return null
        if (selection.collapsed) {
            val at = selection.end.coerceIn(0, plainText.length)
            return AncillaryPlainTextWord.expandAt(plainText, at)
        }
        // min and max put the ends in order, so a backward selection gives the same range; end is
        // clamped no lower than start.
        var start = selection.min.coerceIn(0, plainText.length)
        var end = selection.max.coerceIn(start, plainText.length)
        if (start >= end) return null
        // Trim surrounding whitespace from the selection.
        while (start < end && plainText[start].isWhitespace()) start++
        while (end > start && plainText[end - 1].isWhitespace()) end--
        if (start >= end) return null
        val slice = plainText.substring(start, end)
        // A selection with inner whitespace is returned whole, without looking for a single word
        // inside it.
        if (slice.any { it.isWhitespace() }) {
            return AncillaryPlainTextWord.WordRange(start, end, slice)
        }
        // The slice is now one run without whitespace. The first index in it that isWordChar
        // accepts is expanded to its whole word, and null is returned if the slice has no such
        // character.
        val probe = plainText.indices.firstOrNull { index ->
            index in start until end && AncillaryPlainTextWord.isWordChar(plainText[index])
        } ?: return null
        return AncillaryPlainTextWord.expandAt(plainText, probe)
    }

    fun selectionActivation(
        plainText: String,
        displayText: AnnotatedString,
        selection: TextRange,
        layout: TextLayoutResult,
        offsetMapping: OffsetMapping,
        hostCoordinates: LayoutCoordinates?,
    ): ModuleHtmlWordActivation? {
        val range = lookupWord(plainText, selection) ?: return null
        // If bounds cannot be measured, the word is still returned, with a 1 by 1 box at the
        // host's window origin.
        val box = selectionBounds(displayText, range, layout, offsetMapping) ?: Rect(0f, 0f, 1f, 1f)
        return activation(range.word, box, hostCoordinates)
    }

    private fun selectionBounds(
        displayText: AnnotatedString,
        range: AncillaryPlainTextWord.WordRange,
        layout: TextLayoutResult,
        offsetMapping: OffsetMapping,
    ): Rect? {
        val layoutLen = layout.layoutInput.text.length
        if (layoutLen == 0 || displayText.isEmpty()) return null
        // Word offsets refer to plainText, but the layout measures the transformed display text.
        // Both ends therefore pass through offsetMapping and are clamped to the shorter of the
        // display and layout lengths.
        val displayStart = offsetMapping.originalToTransformed(range.start)
            .coerceIn(0, minOf(displayText.length, layoutLen))
        val displayEnd = offsetMapping.originalToTransformed(range.endExclusive)
            .coerceIn(displayStart, minOf(displayText.length, layoutLen))
        if (displayStart >= displayEnd) return null
        return wordBoundingBox(layout, displayStart, displayEnd)
    }

    fun invokeLinkAt(
        text: AnnotatedString,
        layout: TextLayoutResult,
        localPosition: Offset,
    ): Boolean {
        val at = layout.getOffsetForPosition(localPosition).coerceIn(0, text.length)
        // Only the first link annotation at the offset is used.
        val annotation = text.getLinkAnnotations(at, at).firstOrNull() ?: return false
        val link = annotation.item
        val listener = link.linkInteractionListener
        if (listener != null) {
            listener.onClick(link)
            return true
        }
        // A link without a listener counts as handled only when it is a Url.
        return link is LinkAnnotation.Url
    }

    private fun activation(
        word: String,
        box: Rect,
        hostCoordinates: LayoutCoordinates?,
    ): ModuleHtmlWordActivation {
        // A missing or detached host leaves the box in local coordinates.
        val windowOffset = if (hostCoordinates != null && hostCoordinates.isAttached) {
            hostCoordinates.localToWindow(Offset.Zero)
        } else {
            Offset.Zero
        }
        // Width is kept non-negative and height at least 1, so a box with top equal to bottom
        // still gets height 1.
        return ModuleHtmlWordActivation(
            word = word,
            left = box.left + windowOffset.x,
            top = box.top + windowOffset.y,
            width = (box.right - box.left).coerceAtLeast(0f),
            height = (box.bottom - box.top).coerceAtLeast(1f),
        )
    }

    private fun offsetInLink(text: AnnotatedString, offset: Int): Boolean {
        // Offsets outside 0 to text.length report no link.
        if (offset < 0 || offset > text.length) return false
        val safe = offset.coerceAtMost(text.length)
        return text.getLinkAnnotations(safe.coerceAtMost(safe), safe.coerceAtMost(text.length)).isNotEmpty()
    }

    private fun wordBoundingBox(
        layout: TextLayoutResult,
        start: Int,
        endExclusive: Int,
    ): Rect? {
        // Covers the boxes of each index from start to endExclusive - 1; for example, 3 until 6
        // merges indices 3, 4 and 5. A word that wraps across lines gets one rectangle spanning
        // both lines.
        if (start >= endExclusive) return null
        var merged: Rect? = null
        for (index in start..(endExclusive - 1).coerceAtLeast(start)) {
            val box = layout.getBoundingBox(index)
            merged = merged?.intersectOrUnion(box) ?: box
        }
        return merged
    }

    /**
     * Yields the smallest rectangle that covers both rectangles.
     */
    private fun Rect.intersectOrUnion(other: Rect): Rect =
        Rect(
            left = minOf(left, other.left),
            top = minOf(top, other.top),
            right = maxOf(right, other.right),
            bottom = maxOf(bottom, other.bottom),
        )

}
