package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

/**
 * The panel of an interface dropdown: a surface in the menu colors around [content]. Nothing is
 * drawn while not [expanded].
 *
 * Room hints come from the position provider in pixels; -1 means not measured yet. The panel is
 * kept within [leadingSpaceHintPx] (the room on the side it opens towards) in height and, with
 * [constrainWidthToAnchor], within [trailingSpaceHintPx] (the room after the anchor start) in
 * width.
 */
@Composable
internal fun InterfaceDropdownMenuContent(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier,
    offset: DpOffset,
    border: BorderStroke?,
    tonalElevation: Dp,
    shadowElevation: Dp,
    shape: Shape,
    containerColor: Color,
    constrainWidthToAnchor: Boolean = false,
    anchorEndPrefixWidthPx: Int = -1,
    doubleTapAnchorStartMenu: Boolean = false,
    topEdgeMarginPx: Int = 0,
    leadingSpaceHintPx: Int = -1,
    trailingSpaceHintPx: Int = -1,
    content: @Composable () -> Unit,
) {
    if (!expanded) return
    val density = LocalDensity.current
    val maxHeight = if (leadingSpaceHintPx >= 0) with(density) { leadingSpaceHintPx.toDp() } else Dp.Unspecified
    val maxWidth = if (constrainWidthToAnchor && trailingSpaceHintPx >= 0) {
        with(density) { trailingSpaceHintPx.toDp() }
    } else {
        Dp.Unspecified
    }
    Surface(
        modifier = modifier
            .offset(offset.x, offset.y)
            .heightIn(max = maxHeight)
            .widthIn(max = maxWidth),
        shape = shape,
        color = containerColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = border,
    ) {
        Box {
            content()
        }
    }
}
