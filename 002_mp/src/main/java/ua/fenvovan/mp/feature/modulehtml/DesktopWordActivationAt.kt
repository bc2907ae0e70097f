package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

/**
 * The word under [position] (local to the text) with its window box, or null when the layout is not
 * ready or the position falls on no word.
 */
internal fun desktopWordActivationAt(
    layout: TextLayoutResult?,
    coordinates: LayoutCoordinates?,
    position: Offset,
    fontSizePx: Float,
): Pair<IntRange, ModuleHtmlWordActivation>? {
    val textLayout = layout ?: return null
    val text = textLayout.layoutInput.text.text
    if (text.isEmpty()) return null
    val offset = textLayout.getOffsetForPosition(position).coerceIn(0, text.length - 1)
    val boundary = textLayout.getWordBoundary(offset)
    if (boundary.collapsed) return null
    val word = text.substring(boundary.start, boundary.end)
    if (word.isBlank()) return null
    val range = boundary.start until boundary.end
    val box = desktopLinkTextBoxInWindow(textLayout, coordinates, range, fontSizePx) ?: return null
    return range to box.copy(word = word)
}
