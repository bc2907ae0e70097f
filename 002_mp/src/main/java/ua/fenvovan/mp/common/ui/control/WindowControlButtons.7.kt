package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

@Composable
fun WindowControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    // With nothing to show, no strip or padding is emitted.
    if (buttons.isEmpty() && trailingActions.isEmpty()) return

    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        BoxWithConstraints(contentAlignment = Alignment.Center) {
            // Buttons and trailing actions share one row, one cell each. The floor of 1 keeps the
            // division defined.
            val rowCount = maxOf(1, buttons.size + trailingActions.size)
            // Subtracts the scaffold's horizontal content padding on both sides. Flooring at 1dp
            // keeps sizes positive when the strip is narrower than its padding.
            val usableWidth = (maxWidth - WINDOW_CONTROL_HORIZONTAL_PADDING * 2).coerceAtLeast(1.dp)
            val cellWidth = usableWidth / rowCount
            // Buttons are square, capped at the max size, and shrink so each cell keeps a gap. For
            // example, 300dp of usable width across 6 items gives 50dp cells, so each button is
            // 50dp minus the gap unless the max is smaller.
            val widthBoundButtonSize = minOf(
                WINDOW_CONTROL_BUTTON_MAX_SIZE,
                cellWidth - WINDOW_CONTROL_BUTTON_GAP,
            ).coerceAtLeast(1.dp)

            WindowControlStripScaffold(
                modifier = Modifier.fillMaxWidth(),
                showShadow = false,
                colors = colors,
                elevationScale = elevationScale,
                attachedEdge = attachedEdge,
                contentPadding = PaddingValues(horizontal = WINDOW_CONTROL_HORIZONTAL_PADDING),
            ) {
                // SpaceBetween spreads the fixed-size items evenly, and fill = false keeps the
                // weights from stretching them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    buttons.forEach { descriptor ->
                        WindowControlButton(
                            kind = descriptor.kind,
                            onClick = { onButtonClick(descriptor.kind) },
                            onLongClick = onButtonLongClick,
                            isActive = descriptor.isActive,
                            colors = colors,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .size(widthBoundButtonSize),
                        )
                    }

                    trailingActions.forEach { action ->
                        WindowControlTrailingActionThumb(
                            action = action,
                            colors = colors,
                            elevationScale = elevationScale,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .size(widthBoundButtonSize),
                        )
                    }
                }
            }
        }
    }
}
