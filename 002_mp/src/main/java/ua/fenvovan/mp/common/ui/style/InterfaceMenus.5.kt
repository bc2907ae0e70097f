package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp

// The panel drawn inside an interface dropdown menu: an optional header above
// the scrollable content.
@Composable
private fun dropdownMenuPanel(
    contentFillsMenuWidth: Boolean,
    matchMinWidth: Boolean,
    minWidth: Dp,
    header: (@Composable () -> Unit)?,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth takes the menu's width; otherwise the panel sizes to its widest child by
    // intrinsic measurement, and matchMinWidth keeps it at least minWidth wide.
    val widthModifier = if (contentFillsMenuWidth) {
        Modifier.fillMaxWidth()
    } else if (matchMinWidth) {
        Modifier
            .widthIn(min = minWidth)
            .width(IntrinsicSize.Max)
    } else {
        Modifier.width(IntrinsicSize.Max)
    }
    // A plain array rather than Compose state, so widths written during layout persist across
    // recompositions without triggering one.
    val widestMenuWidthPx = remember { IntArray(1) }
    // Layout modifier that tracks the widest measured menu width.
    val keepWidestWidth = Modifier.layout { measurable, constraints ->
        measureWidestMenuWidth(widestMenuWidthPx, this, measurable, constraints)
    }

    // Only the inner column scrolls, so the header stays visible and maxHeight caps the content
    // alone, not header plus content.
    if (header != null) {
        Column(
            modifier = keepWidestWidth.then(widthModifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            Column(
                modifier = Modifier
                    .heightIn(max = maxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = UiDimensions.spaceSm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    } else {
        // heightIn precedes verticalScroll to bound the viewport; the padding lies inside the
        // scroll and moves with the content.
        Column(
            modifier = widthModifier
                .heightIn(max = maxHeight)
                .verticalScroll(rememberScrollState())
                .padding(vertical = UiDimensions.spaceSm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}
