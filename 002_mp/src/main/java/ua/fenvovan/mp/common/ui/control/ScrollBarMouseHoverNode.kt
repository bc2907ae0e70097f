/*
 * Reports mouse hover over a node as a boolean, calling onHoverChanged only when the state flips.
 * Only mouse events on the Main pass count: Enter or Move turn hovering on, and Exit or cancelled
 * input turn it off.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

internal class ScrollBarMouseHoverNode(
    var onHoverChanged: (Boolean) -> Unit,
) : Modifier.Node(), PointerInputModifierNode {
    private var hovering = false

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize,
    ) {
        // Events arrive once per pass, so acting on Main alone avoids handling the same event more
        // than once.
        if (pass != PointerEventPass.Main) {
            return
        }
        if (pointerEvent.changes.none { it.type == PointerType.Mouse }) {
            return
        }

        when (pointerEvent.type) {
            PointerEventType.Enter, PointerEventType.Move -> setHovering(true)
            PointerEventType.Exit -> setHovering(false)
            else -> Unit
        }
    }

    override fun onCancelPointerInput() {
        setHovering(false)
    }

    /**
     * Returning true lets sibling nodes receive these events too, so hover tracking does not take
     * input away from them.
     */
    override fun sharePointerInputWithSiblings(): Boolean = true

    private fun setHovering(value: Boolean) {
        if (hovering == value) {
            return
        }
        hovering = value
        onHoverChanged(value)
    }
}
