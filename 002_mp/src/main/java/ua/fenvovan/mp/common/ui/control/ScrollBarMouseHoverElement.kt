/*
 * Modifier element that creates a ScrollBarMouseHoverNode once, then on recomposition only swaps
 * its hover callback instead of rebuilding the node.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.node.ModifierNodeElement

private data class ScrollBarMouseHoverElement(
    val onHoverChanged: (Boolean) -> Unit,
) : ModifierNodeElement<ScrollBarMouseHoverNode>() {
    override fun create() = ScrollBarMouseHoverNode(onHoverChanged)

    override fun update(node: ScrollBarMouseHoverNode) {
        node.onHoverChanged = onHoverChanged
    }
}
