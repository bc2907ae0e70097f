/*
 * Arranges a style list next to a preview of that style, switching between two layouts depending
 * on whether rememberLandscapeLayout reports landscape for the host size. In landscape, the list
 * and a fixed-width preview column sit side by side. In portrait, the list sits above the preview,
 * which is capped in height. In both layouts the preview area scrolls on its own when its content
 * is taller than the space it gets.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout

/**
 * Spacing between the list and the preview area in both orientations.
 */
private val PreviewListGap = 24.dp

/** Width of the preview column in landscape. */
internal val appearanceStylePreviewLandscapeWidth = 360.dp

/**
 * Portrait: [list] above, [preview] below with a max height of 48% of the available height.
 * Landscape: [list] flexible (left), [preview] width [appearanceStylePreviewLandscapeWidth], at the bottom of the column (right).
 *
 * Stack: [list] at higher z-index, drawn in front of [preview].
 */
@Composable
fun AppearanceStylePreviewLayout(
    hostSize: IntSize,
    modifier: Modifier = Modifier,
    list: @Composable () -> Unit,
    preview: @Composable () -> Unit,
    /** Landscape only: rendered under [preview] in the same column. */
    previewColumnFooter: (@Composable () -> Unit)? = null,
) {
    val isLandscape = rememberLandscapeLayout(hostSize)
    if (isLandscape) {
        Row(
            modifier = modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(PreviewListGap),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the list whatever width remains after the preview column and the
            // gap; for example, a 900dp row leaves 900 − 360 − 24 = 516dp.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .zIndex(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                list()
            }
            // BoxWithConstraints exposes the column's maxHeight, which caps the scrolling Column
            // below.
            BoxWithConstraints(
                modifier = Modifier
                    .width(appearanceStylePreviewLandscapeWidth)
                    .fillMaxHeight()
                    .zIndex(0f),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // heightIn comes before verticalScroll so the scroll viewport is bounded by the
                // column height. Content shorter than that sits at the bottom because of the
                // parent's BottomCenter alignment.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    preview()
                    previewColumnFooter?.invoke()
                }
            }
        }
    } else {
        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            // For example, a 1000dp-tall area caps the preview at 480dp.
            val previewAreaOuterHeight = maxHeight * 0.48f
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(PreviewListGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // The weighted list is measured after the unweighted preview, so it receives the
                // leftover height. With a full 480dp preview and the 24dp gap, 1000dp leaves
                // 496dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .zIndex(1f),
                ) {
                    list()
                }
                // heightIn caps the box first, then verticalScroll lets a preview taller than the
                // cap scroll inside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = previewAreaOuterHeight)
                        .zIndex(0f)
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    preview()
                }
            }
        }
    }
}
