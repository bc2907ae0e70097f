package ua.fenvovan.mp.feature.dictionary

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.bible.balloon.BalloonFrameSpace
import ua.fenvovan.mp.feature.bible.window.WindowModuleMenuAnchor
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionWidths

// The expandable module menu layer of the dictionary article balloon: a dismiss area
// and the positioned menu surface.
@Composable
private fun DictionaryModuleMenuLayer(
    moduleSelectionExpanded: MutableState<Boolean>,
    moduleMenuAnchor: WindowModuleMenuAnchor?,
    contentWidthPx: Int,
    viewportHeightPx: Int,
    density: Density,
    windowMarginPx: Float,
    moduleSelectionDismissEnabled: MutableState<Boolean>,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    balloonBounds: MutableState<Rect>,
    widths: WindowModuleQuickSelectionWidths,
    quickSelectionInput: WindowModuleQuickSelectionInput,
    selectedAbbreviation: String?,
    onDictionaryModuleSelected: (DictionaryArticleBalloonRequest, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    onDownloadMoreModules: (() -> Unit)?,
    showAllDownloaded: MutableState<Boolean>,
    showModuleMarkColumn: Boolean,
    balloonFrameSpace: BalloonFrameSpace,
) {
    // While collapsed, nothing is composed, including the dismiss area.
    if (!moduleSelectionExpanded.value) {
        return
    }
    val hostOrigin = balloonFrameSpace.hostBounds.topLeft
    // zIndex 2 places the dismiss area and the menu above the other balloon content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(2f),
    ) {
        // With dismissal disabled, presses outside the menu reach the content underneath.
        if (moduleSelectionDismissEnabled.value) {
            // Any press outside the menu collapses it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a press that another handler already
                            // consumed still collapse the menu. Waiting for up or cancel makes the
                            // whole press count as one gesture.
                            awaitFirstDown(requireUnconsumed = false)
                            moduleSelectionExpanded.value = false
                            waitForUpOrCancellation()
                        }
                    },
            )
        }

        // The anchor is in window coordinates. Converting through the host and adding hostOrigin
        // puts it in the same frame as the balloon and viewport rects. It is null without an
        // anchor or while the host is detached, because window-to-local conversion needs attached
        // coordinates.
        val menuButtonBoundsInBalloon = moduleMenuAnchor?.moduleButtonBoundsInWindow?.let { bounds ->
            val host = hostCoordinates.value ?: return@let null
            if (!host.isAttached) {
                return@let null
            }
            Rect(
                offset = host.windowToLocal(bounds.topLeft) + hostOrigin,
                size = bounds.size,
            )
        }

        // Rect.Zero means the balloon has not been measured yet. It stays Zero instead of being
        // translated, so hostOrigin (40, 100) does not turn it into an empty rect at (40, 100).
        val effectiveBalloonBounds = balloonBounds.value.takeUnless { it == Rect.Zero }
            ?.translate(hostOrigin)
            ?: Rect.Zero

        // The viewport rect starts at hostOrigin and spans contentWidthPx by viewportHeightPx, in
        // the same frame as the other two rects.
        val placement = DictionaryBalloonModuleMenuPlacement.of(
            menuButtonBoundsInBalloon,
            effectiveBalloonBounds,
            Rect(
                offset = hostOrigin,
                size = androidx.compose.ui.geometry.Size(
                    width = contentWidthPx.toFloat(),
                    height = viewportHeightPx.toFloat(),
                ),
            ),
            with(density) { widths.menuWidth.toPx() },
            balloonFrameSpace.sizePx.width,
            balloonFrameSpace.sizePx.height,
            windowMarginPx,
        )
        val colors = interfaceStyleColors()
        // The filter is remembered inside the expanded branch, so it resets to empty whenever the
        // menu is reopened.
        var nameFilter by remember { mutableStateOf("") }
        Box(
            modifier = Modifier
                .offset { placement.offset }
                .size(
                    width = with(density) { placement.widthPx.toDp() },
                    height = with(density) { placement.maxHeightPx.toDp() },
                ),
            contentAlignment = if (placement.growsUpward) {
                androidx.compose.ui.Alignment.BottomStart
            } else {
                androidx.compose.ui.Alignment.TopStart
            },
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = with(density) { placement.maxHeightPx.toDp() }),
                shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
                color = colors.balloonBackground,
                tonalElevation = 0.dp,
                shadowElevation = panelElevationDp(),
            ) {
                DictionaryModuleMenuContent(
                    request = request,
                    selectedAbbreviation = selectedAbbreviation,
                    widths = widths,
                    quickSelectionInput = quickSelectionInput,
                    onDictionaryModuleSelected = onDictionaryModuleSelected,
                    onDismissRequest = { moduleSelectionExpanded.value = false },
                    onDownloadMoreModules = onDownloadMoreModules,
                    showAllDownloaded = showAllDownloaded,
                    showModuleMarkColumn = showModuleMarkColumn,
                    nameFilter = nameFilter,
                    onNameFilterChanged = { nameFilter = it },
                )
            }
        }
    }
}
