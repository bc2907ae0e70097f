package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlin.math.abs
import kotlin.math.roundToInt

@Stable
class BibleScrollController(initialOffset: Int = 0) {
  var value: Int = initialOffset.coerceAtLeast(0)
    private set

  /** Fractional part of [value] for sub-pixel drawing offset. */
  var fractionalOffsetPx: Float = 0f
    private set

  /** Upper bound used to clamp user scrolls. */
  var maxScrollY: Int = 0

  /** Height of the Bible list viewport in pixels. */
  var visibleViewportHeightPx: Int = 0

  /** Fired after a user scroll publishes a new offset. */
  var onUserOffsetChanged: ((Int) -> Unit)? = null

  var userScrollGeneration by mutableIntStateOf(0)
    private set

  /** Increments whenever the drawn scroll offset changes. */
  var drawInvalidationTick by mutableIntStateOf(0)
    private set

  /** Sub-pixel scroll position for draw-phase translation. */
  val drawOffsetPx: Float
    get() = value + fractionalOffsetPx

  /**
   * Deltas apply to the sub-pixel position and are clamped to [0, maxScrollY]. Returning only the
   * consumed part stops flings at the edges. The published offset is rounded, which drops the
   * fraction.
   */
  val scrollableState = ScrollableState { delta ->
    val current = drawOffsetPx
    val target = (current + delta).coerceIn(0f, maxScrollY.toFloat())
    val consumed = target - current
    if (consumed != 0f) {
      publishUserOffset(target.roundToInt())
    }
    consumed
  }

  val scrollInProgress: Boolean
    get() = scrollableState.isScrollInProgress

  /** True while a user scroll or fling is still moving the offset. */
  val hasPendingUpdates: Boolean
    get() = scrollInProgress

  /**
   * Clamped only below; maxScrollY is not applied here.
   */
  fun setOffset(target: Int) {
    publishProgrammaticOffset(target.coerceAtLeast(0))
  }

  /**
   * Sub-pixel programmatic scroll; keeps the fractional part for drawing.
   */
  fun setOffsetExact(targetPx: Float) {
    val clamped = targetPx.coerceAtLeast(0f)
    // For example, 12.75 gives value 12 and fraction 0.75.
    val intPart = clamped.toInt()
    val newFraction = clamped - intPart
    // Skips unchanged targets so drawInvalidationTick does not advance.
    if (value == intPart && fractionalOffsetPx == newFraction) return
    fractionalOffsetPx = newFraction
    if (value != intPart) {
      value = intPart
    }
    drawInvalidationTick++
  }

  fun isSettledAt(targetScrollY: Int, tolerancePx: Int = 1): Boolean =
    abs(value - targetScrollY) <= tolerancePx

  fun isSettledAtExact(targetScrollPx: Float, tolerancePx: Float = 0.01f): Boolean =
    abs(drawOffsetPx - targetScrollPx) <= tolerancePx

  /** Scrolls as if by the user, clamped to [maxScrollY]. */
  fun scrollToUser(target: Int) {
    publishUserOffset(target.coerceIn(0, maxScrollY))
  }

  private fun publishUserOffset(target: Int) {
    publishProgrammaticOffset(target)
    // Increments and notifies on every user publish, even when the offset is unchanged.
    userScrollGeneration++
    onUserOffsetChanged?.invoke(target)
  }

  private fun publishProgrammaticOffset(target: Int) {
    // The same integer with a leftover fraction still counts as a change, because the drawn offset
    // moves.
    if (value == target && fractionalOffsetPx == 0f) return
    fractionalOffsetPx = 0f
    if (value == target) {
      drawInvalidationTick++
      return
    }
    value = target
    drawInvalidationTick++
  }

  /**
   * Resolves the scroll target for a new [snapshot], notifies [onSnapshotChanged] and applies the offset.
   */
  fun publishSnapshot(
    viewportScrollY: Int,
    scrollCompensationPx: Int,
    priorSnapshot: BibleScrollLinesSnapshot,
    snapshot: BibleScrollLinesSnapshot,
    viewportHeightPx: Int,
    scrollExtent: BibleScrollExtent,
    onSnapshotChanged: (BibleScrollLinesSnapshot) -> Unit,
    explicitTargetScrollY: Int? = null,
    allowPinToReadingBottom: Boolean = true,
  ) {
    val targetScrollY =
      explicitTargetScrollY
        ?: scrollExtent.publishScrollTargetY(
          viewportScrollY = viewportScrollY,
          scrollCompensationPx = scrollCompensationPx,
          priorSnapshot = priorSnapshot,
          snapshot = snapshot,
          viewportHeightPx = viewportHeightPx,
          allowPinToReadingBottom = allowPinToReadingBottom,
        )
    // The snapshot callback runs before the offset is applied.
    onSnapshotChanged(snapshot)
    setOffset(targetScrollY)
  }

  suspend fun stopScroll() {
    if (!scrollInProgress) return
    // A zero-distance scroll at PreventUserInput priority cancels any running user scroll or
    // fling.
    scrollableState.scroll(MutatePriority.PreventUserInput) { scrollBy(0f) }
    // Suspends until the state reports no scroll in progress.
    snapshotFlow { scrollInProgress }.first { !it }
  }
}
