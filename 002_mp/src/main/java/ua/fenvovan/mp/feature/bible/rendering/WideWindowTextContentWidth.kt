/*
 * Works out how wide the text column is in wide windows and where it sits, and turns boundary
 * drags into width values to save. A saved width is a Float in dp. Null means the default width,
 * and the sentinel WIDE_WINDOW_TEXT_CONTENT_USE_FULL_WIDTH means fill the whole available width.
 * layout first asks shouldLimit whether limiting applies at all. If it does, layout resolves the
 * saved width, clamps it between the minimum and the available width, converts it to pixels and
 * centers it. clampMaxWidthDp, adjustedMaxWidthDp and insetFromFullWidthDp give the values to
 * store while the user drags or snaps a boundary.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Checked by equality only, so this exact value means full width and any other large number is an
 * ordinary width.
 */
const val WIDE_WINDOW_TEXT_CONTENT_USE_FULL_WIDTH = Float.MAX_VALUE

/**
 * A width within 2 dp of the available width counts as full width.
 */
private const val fullWidthSnapThresholdDp = 2f

object WideWindowTextContentWidthPolicy {
    fun isFullWidthPreference(savedMaxWidthDp: Float?): Boolean {
        return savedMaxWidthDp == WIDE_WINDOW_TEXT_CONTENT_USE_FULL_WIDTH
    }

    fun isAtFullWidth(widthDp: Float?, availableWidthDp: Dp): Boolean {
        if (isFullWidthPreference(widthDp)) return true
        val width = widthDp ?: return false
        // Example: with 800 dp available, 798.5 gives 798.5 >= 798, which is true; null gives
        // false.
        return width >= availableWidthDp.value - fullWidthSnapThresholdDp
    }

    fun shouldLimit(
        platformSupported: Boolean = supportsWideWindowTextContentWidthLimit(),
        availableWidthDp: Dp,
    ): Boolean {
        return platformSupported && availableWidthDp > WideWindowTextContentWidthDimensions.enableWhenAvailableWidthExceeds
    }

    /**
     * A null saved width returns defaultMaxWidth (600 dp) without clamping, so callers such as
     * layout must clamp it themselves.
     */
    fun resolvedMaxWidthDp(savedMaxWidthDp: Float?, availableWidthDp: Dp): Dp {
        if (isFullWidthPreference(savedMaxWidthDp)) return availableWidthDp
        return savedMaxWidthDp
            ?.dp
            ?.coerceAtLeast(minimumContentWidthDp(availableWidthDp))
            ?.coerceAtMost(availableWidthDp)
            ?: WideWindowTextContentWidthDimensions.defaultMaxWidth
    }

    fun layout(
        platformSupported: Boolean = supportsWideWindowTextContentWidthLimit(),
        availableWidthPx: Int,
        density: Density,
        savedMaxWidthDp: Float?,
    ): WideWindowTextContentWidthLayout {
        val availableWidthDp = with(density) { availableWidthPx.toDp() }
        if (!shouldLimit(platformSupported, availableWidthDp)) {
            // Without limiting, the content spans the whole width with no offset, and a negative
            // width becomes 0.
            return WideWindowTextContentWidthLayout(
                limitEnabled = false,
                availableWidthPx = availableWidthPx,
                contentWidthPx = availableWidthPx.coerceAtLeast(0),
                contentOffsetXPx = 0,
            )
        }

        // The clamps are repeated because the default-width path of resolvedMaxWidthDp skips them.
        val rawMaxWidthPx = with(density) {
            resolvedMaxWidthDp(savedMaxWidthDp, availableWidthDp)
                .coerceAtMost(availableWidthDp)
                .coerceAtLeast(minimumContentWidthDp(availableWidthDp))
                .roundToPx()
        }
        // Rounding dp to px can overshoot availableWidthPx, so the width is kept within
        // 1..available px.
        val maxWidthPx = rawMaxWidthPx.coerceIn(1, availableWidthPx.coerceAtLeast(1))
        // Example at density 2: 2000 px is 1000 dp, and a null saved width gives 600 dp, which is
        // 1200 px, so the offset is (2000 - 1200) / 2 = 400.
        val offsetXPx = ((availableWidthPx - maxWidthPx) / 2f).roundToInt().coerceAtLeast(0)
        return WideWindowTextContentWidthLayout(
            limitEnabled = true,
            availableWidthPx = availableWidthPx,
            contentWidthPx = maxWidthPx,
            contentOffsetXPx = offsetXPx,
        )
    }

    /**
     * Example: with 800 dp available and a drag that started at full width (800), a request of 799
     * is below 799.5, so it stays 799. Without a start width, the same 799 is at least 798 and
     * becomes the full-width sentinel.
     */
    fun clampMaxWidthDp(
        requestedWidthDp: Dp,
        availableWidthDp: Dp,
        dragStartedFromWidthDp: Float? = null,
    ): Float {
        val available = availableWidthDp.value
        val minWidthDp = minimumContentWidthDp(availableWidthDp).value
        val clamped = requestedWidthDp.value.coerceIn(minWidthDp, available)
        val dragStartWidth = when {
            isFullWidthPreference(dragStartedFromWidthDp) -> available
            else -> dragStartedFromWidthDp?.coerceIn(minWidthDp, available)
        }
        // A drag that narrowed the column from where it started keeps the explicit width
        // instead of snapping back to full width.
        val narrowedFromStart = dragStartWidth != null &&
            clamped < dragStartWidth - 0.5f
        val reachedFullWidth = clamped >= available - fullWidthSnapThresholdDp
        return when {
            narrowedFromStart -> clamped
            reachedFullWidth -> WIDE_WINDOW_TEXT_CONTENT_USE_FULL_WIDTH
            else -> clamped
        }
    }

    fun adjustedMaxWidthDp(
        currentMaxWidthDp: Float?,
        availableWidthDp: Dp,
        dragDeltaDp: Float,
        fromRightBoundary: Boolean,
    ): Float {
        val available = availableWidthDp.value
        val minWidthDp = minimumContentWidthDp(availableWidthDp).value
        val baseWidthDp = when {
            isFullWidthPreference(currentMaxWidthDp) -> available
            currentMaxWidthDp != null -> currentMaxWidthDp
            else -> resolvedMaxWidthDp(savedMaxWidthDp = null, availableWidthDp = availableWidthDp).value
        }
        // The column stays centered, so moving one boundary changes the width on both sides.
        val signedDeltaDp = if (fromRightBoundary) dragDeltaDp else -dragDeltaDp
        // Example: base 600, drag +10 on the right boundary gives 620, and the same drag on the
        // left boundary gives 580. The result is never the sentinel.
        return (baseWidthDp + signedDeltaDp * 2f).coerceIn(minWidthDp, available)
    }

    fun minimumContentWidthDp(availableWidthDp: Dp): Dp {
        // The 240 dp minimum is capped at the available width so coerceIn ranges never invert.
        return WideWindowTextContentWidthDimensions.minimumContentWidth.coerceAtMost(availableWidthDp)
    }

    fun insetFromFullWidthDp(availableWidthDp: Dp, sideInsetDp: Float): Float {
        val available = availableWidthDp.value
        val minWidthDp = minimumContentWidthDp(availableWidthDp).value
        // Stays just below the full-width snap threshold so the result is not treated as full width.
        val widestDragWidthDp = (available - fullWidthSnapThresholdDp - 0.5f)
            .coerceAtLeast(minWidthDp)
        val totalInsetDp = (sideInsetDp * 2f).coerceAtLeast(0f)
        // Example: with 1000 dp available, an inset of 50 per side gives 900, and an inset of 0
        // gives 997.5. A negative inset counts as 0.
        return (available - totalInsetDp).coerceIn(minWidthDp, widestDragWidthDp)
    }
}
