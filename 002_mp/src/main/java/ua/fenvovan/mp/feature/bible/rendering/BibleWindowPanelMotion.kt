/*
 * Tracks how much of the control panel is on screen and turns that into a top or bottom inset that
 * shrinks the Bible text area. BibleWindowPanelMotion holds the panel's size, hidden amount,
 * auto-hide flag and placement as Compose state, so composition and layout that read them update
 * when they change. The layout modifier sizes and offsets its child by these insets. The effect
 * uses the same insets to give the scroll controller its visible height and scroll ceiling.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import kotlin.math.roundToInt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import kotlin.math.min

class BibleWindowPanelMotion {
    var hiddenPx by mutableFloatStateOf(0f)
    var panelHeightPx by mutableIntStateOf(0)
    var autoHide by mutableStateOf(true)
    var placement by mutableStateOf(ControlPanelPlacement.TOP)

    fun topInsetPx(): Int {
        if (placement != ControlPanelPlacement.TOP) return 0
        return verticalInsetPx()
    }

    fun bottomInsetPx(): Int {
        if (placement != ControlPanelPlacement.BOTTOM) return 0
        return verticalInsetPx()
    }

    // Part of the panel height still on screen; the whole height when auto-hide is off.
    private fun verticalInsetPx(): Int {
        if (panelHeightPx <= 0) return 0
        if (!autoHide) return panelHeightPx
        // Clamping keeps the result within 0..panelHeightPx. With panelHeightPx 120, hiddenPx 150
        // gives 0 and hiddenPx -10 gives 120, while hiddenPx 30.4 gives 89.6, which rounds to 90.
        val clampedHiddenPx = hiddenPx.coerceIn(0f, panelHeightPx.toFloat())
        return (panelHeightPx - clampedHiddenPx).roundToInt().coerceAtLeast(0)
    }
}

internal fun Modifier.biblePanelMotionInset(motion: BibleWindowPanelMotion): Modifier = layout { measurable, constraints ->
    val top = motion.topInsetPx()
    val bottom = motion.bottomInsetPx()
    // The child gets the height left after both insets, never negative. minHeight is lowered to
    // that value so the constraints stay valid when less room is left than the incoming minimum.
    // The layout itself keeps the full incoming size and moves the child down by the top inset.
    val childHeight = (constraints.maxHeight - top - bottom).coerceAtLeast(0)
    val placeable = measurable.measure(
        constraints.copy(
            minHeight = min(constraints.minHeight, childHeight),
            maxHeight = childHeight,
        ),
    )
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.placeRelative(0, top)
    }
}

@Composable
internal fun BibleScrollPanelInsetEffect(
    motion: BibleWindowPanelMotion,
    scrollController: BibleScrollController,
    scrollExtent: BibleScrollExtent,
    baseViewportHeightPx: Int,
    scrollContentHeightPx: Int,
    lastLineHeightPx: Int?,
    hasScrollContent: Boolean,
    allowReadingBottomRoom: Boolean,
    preservedNavigationScrollY: Int?,
) {
    val viewportHeightPx = (baseViewportHeightPx - motion.topInsetPx() - motion.bottomInsetPx())
        .coerceAtLeast(0)
    // Runs after each successful composition, so the controller's visible height and maxScrollY
    // follow the current panel inset.
    SideEffect {
        scrollController.visibleViewportHeightPx = viewportHeightPx
        val userMax = scrollExtent.userMaxScrollY(
            viewportHeightPx = viewportHeightPx,
            scrollContentHeightPx = scrollContentHeightPx,
            lastLineHeightPx = lastLineHeightPx,
            hasScrollContent = hasScrollContent,
            allowReadingBottomRoom = allowReadingBottomRoom,
        )
        scrollController.maxScrollY = scrollExtent.userScrollCeiling(
            userMaxScrollY = userMax,
            preservedNavigationScrollY = preservedNavigationScrollY,
        )
    }
}
