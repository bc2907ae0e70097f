package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

private val ControlButtonSpacing: Dp = 0.dp

private fun Modifier.dockedOverflowFreeEdgeShadow(
    elevation: Dp,
    attachedEdge: WindowControlStripAttachedEdge,
): Modifier = if (elevation <= 0.dp) {
    // Zero or negative elevation leaves the modifier unchanged, so no shadow is drawn.
    this
} else {
    graphicsLayer {
        // Clipping is disabled because the shadow rectangle lies entirely outside the strip's
        // bounds and would otherwise be cut away.
        clip = false
    }.drawWithContent {
        drawContent()
        // The shadow is drawn outside the edge that is not attached to the window border.
        val shadowHeight = elevation.toPx()
        val shadowColor = Color.Black.copy(alpha = 0.2f)
        val shadowOnTop = attachedEdge == WindowControlStripAttachedEdge.Bottom
        // Attached at the bottom, the shadow sits above the strip at a negative y. For example,
        // 4dp at density 2 gives 8px, so the rectangle spans -8 to 0.
        val shadowTop = if (shadowOnTop) -shadowHeight else size.height
        // The gradient is always darkest next to the strip and fades to transparent away from it.
        val gradientColors = if (shadowOnTop) {
            listOf(Color.Transparent, shadowColor)
        } else {
            listOf(shadowColor, Color.Transparent)
        }
        drawRect(
            brush = Brush.verticalGradient(gradientColors, startY = shadowTop, endY = shadowTop + shadowHeight),
            topLeft = Offset(0f, shadowTop),
            size = Size(size.width, shadowHeight),
        )
    }
}

@Composable
private fun WindowControlOverflowStripRow(
    controlButtonWidth: Dp,
    controlRowHeight: Dp,
    colors: InterfaceStyleColors,
    buttons: List<WindowControlButtonDescriptor> = emptyList(),
    onButtonClick: (String) -> Unit = {},
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(controlRowHeight),
        horizontalArrangement = Arrangement.spacedBy(ControlButtonSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        buttons.forEach { descriptor ->
            val textLabel = descriptor.textLabel
            val hasTextLabel = !textLabel.isNullOrEmpty()

            val textLabelWidthDp = descriptor.textLabelMaxStandardButtonWidths
                ?.let { widthInControlButtonWidths -> controlButtonWidth * widthInControlButtonWidths }

            val buttonModifier = Modifier
                .fillMaxHeight()
                .then(
                    when {
                        // The label width is given in multiples of the standard button width. For
                        // example, 1.5 with 48dp buttons gives 72dp.
                        hasTextLabel && textLabelWidthDp != null -> Modifier.width(textLabelWidthDp)
                        // Without a width multiple, a labelled button sizes to its text.
                        hasTextLabel -> Modifier.wrapContentWidth()
                        else -> Modifier.width(controlButtonWidth)
                    }
                )

            WindowControlIconButton(
                descriptor = descriptor,
                modifier = buttonModifier,
                colors = colors,
                onClick = remember(onButtonClick, descriptor) { { onButtonClick(descriptor.id) } },
                onLongClick = remember(onButtonLongClick, descriptor) { { onButtonLongClick(descriptor.id) } },
            )
        }

        if (trailingActions.isNotEmpty()) {
            // The weighted spacer pushes the trailing actions to the row's end, and it is added
            // only when there are some.
            Spacer(modifier = Modifier.weight(1f))
            trailingActions.forEach { action ->
                WindowControlStripActionButton(
                    icon = action.icon,
                    label = action.label,
                    colors = colors,
                    controlButtonWidth = controlButtonWidth,
                    controlRowHeight = controlRowHeight,
                    onClick = action.onClick,
                )
            }
        }
    }
}

private fun windowControlOverflowStripShape(
    cornerRadius: Dp,
    attachedEdge: WindowControlStripAttachedEdge?,
): Shape {
    if (cornerRadius <= 0.dp) return RectangleShape
    return when (attachedEdge) {
        // A null edge means the strip is not attached, so all four corners are rounded.
        null -> RoundedCornerShape(cornerRadius)
        // Corners on the attached edge stay square so the strip sits flush against the window
        // border.
        WindowControlStripAttachedEdge.Top -> AbsoluteRoundedCornerShape(
            topLeft = 0.dp,
            topRight = 0.dp,
            bottomRight = cornerRadius,
            bottomLeft = cornerRadius,
        )
        WindowControlStripAttachedEdge.Bottom -> AbsoluteRoundedCornerShape(
            topLeft = cornerRadius,
            topRight = cornerRadius,
            bottomRight = 0.dp,
            bottomLeft = 0.dp,
        )
    }
}
