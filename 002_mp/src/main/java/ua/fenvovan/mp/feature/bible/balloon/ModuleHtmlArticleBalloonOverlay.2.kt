package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

fun balloonFindPanelTopLeft(
    balloonBounds: Rect,
    panelWidthPx: Float,
    panelHeightPx: Float,
    contentWidthPx: Int,
    viewportHeightPx: Int,
): IntOffset {
    // Clamped at zero so the coerceIn calls below never get a max under their min, which would
    // throw; e.g. a 400px panel in 300px content gives maxX 0 and x 0.
    val maxX = (contentWidthPx - panelWidthPx).coerceAtLeast(0f)
    val maxY = (viewportHeightPx - panelHeightPx).coerceAtLeast(0f)
    if (balloonBounds == Rect.Zero) {
        // No balloon bounds: centre horizontally, place near the top of the viewport.
        val x = ((maxX) / 2f).roundToInt()
        // E.g. a 1000px viewport gives y 150, capped at maxY.
        val y = (viewportHeightPx * 0.15f).roundToInt().coerceIn(0, maxY.roundToInt())
        return IntOffset(x, y)
    }
    // Align the panel's right edge with the balloon's right edge, kept within the content width;
    // prefer placing it above the balloon, then below, otherwise clamp it into the viewport.
    val preferredX = (balloonBounds.right - panelWidthPx).coerceIn(0f, maxX)
    val aboveY = balloonBounds.top - panelHeightPx - 8f
    val belowY = balloonBounds.bottom + 8f
    // With 8px gaps, e.g. balloon top 100 and panel height 60 give aboveY 32; if neither side
    // fits, the above position is clamped into the viewport.
    val preferredY = when {
        aboveY >= 0f -> aboveY
        belowY <= maxY -> belowY
        else -> aboveY.coerceIn(0f, maxY)
    }
    return IntOffset(preferredX.roundToInt(), preferredY.roundToInt())
}

private fun articleAnchorCenterXInViewport(
    geometry: BibleRemarkAnchorGeometry?,
    viewportWidthPx: Int,
): Float = geometry?.tipInContentSpace?.x ?: (viewportWidthPx / 2f)

private fun htmlWordAnchorLocal(anchor: ModuleHtmlWordActivation?, host: LayoutCoordinates?): Offset? {
    // A missing or detached host, or no activation, yields no anchor instead of a conversion.
    if (anchor == null || host == null || !host.isAttached) return null
    // Use the activation's window-space left x and its current top y, then convert into host-local
    // coordinates for layout placement.
    return host.windowToLocal(Offset(anchor.left, anchor.currentTop()))
}

// Bumps the request id so every find command is emitted as a distinct request.
private fun issueFind(
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    action: ModuleHtmlFindAction,
    query: String = findQuery.value,
) {
    // Incremented before the request is built, so repeating the same query and action still yields
    // a new request id.
    findRequestId.longValue += 1
    findRequest.value = ModuleHtmlFindRequest(query = query, requestId = findRequestId.longValue, action = action)
}

private fun openFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    findOpen.value = true
    // A blank query only opens the panel and emits no request.
    if (findQuery.value.isNotBlank()) {
        issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.FIND, query = findQuery.value)
    }
}

private fun handleSystemBack(
    latestOnSystemBack: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    // Each back press closes only the innermost layer: the menu first, then the find panel, and
    // only then the caller's handler.
    when {
        actionsMenuExpanded.value -> actionsMenuExpanded.value = false
        findOpen.value -> {
            // Back closes the find panel and clears the in-page highlights; the balloon stays open.
            findOpen.value = false
            issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.CLEAR, query = "")
        }
        else -> latestOnSystemBack.value()
    }
}

private fun handleOutsideTapDismiss(
    latestOnDismiss: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
) {
    when {
        actionsMenuExpanded.value -> actionsMenuExpanded.value = false
        else -> latestOnDismiss.value()
    }
}

// Registers the outside-tap handler for the lifetime of the effect.
private fun DisposableEffectScope.registerOutsideTapDismiss(
    outsideTapTarget: BalloonOutsideTapTarget,
    latestOnDismiss: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
): DisposableEffectResult {
    val onOutsideTap: () -> Unit = { handleOutsideTapDismiss(latestOnDismiss, actionsMenuExpanded) }
    outsideTapTarget.register(onOutsideTap)
    // The same lambda instance is unregistered, so disposal removes exactly the handler added
    // here.
    return onDispose { outsideTapTarget.unregister(onOutsideTap) }
}
