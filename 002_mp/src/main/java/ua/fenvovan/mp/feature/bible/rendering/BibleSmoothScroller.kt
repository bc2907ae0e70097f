/*
 * Scrolls a BibleScrollController from its current value to a clamped target, either in one jump
 * or through a FastOutSlowInEasing tween, pushing every integer step through scrollToUser and
 * reporting the negated pixel delta to onUserScroll. smoothScrollTo launches the animation on the
 * held scope and returns at once, while animateScrollTo suspends until the animation ends. Both
 * share runId, animationJob and isAnimating: each start or cancel bumps runId, and a run clears
 * state and reports finished only if its captured id still matches. animationTargetScrollY exposes
 * the target only while isAnimating is true.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Owns coroutine-driven smooth scrolling for [BibleScrollController].
 *
 * All position changes go through [BibleScrollController.scrollToUser].
 */
class BibleSmoothScroller(
    private val scope: CoroutineScope,
) {
    private var animationJob: Job? = null
    /**
     * Generation counter that tells a run whether it is still current; it is only ever
     * incremented, never reset.
     */
    private var runId: Int = 0

    /**
     * Backed by Compose state, so composables that read it recompose when an animation starts or
     * stops.
     */
    var isAnimating: Boolean by mutableStateOf(false)
        private set

    /**
     * Holds the last clamped target; it is read only through animationTargetScrollY.
     */
    private var inFlightTargetScrollY: Int = 0

    val animationTargetScrollY: Int?
        get() = if (isAnimating) inFlightTargetScrollY else null

    /**
     * Cancels the current animation job (if any) and invalidates its in-flight run.
     * Callers should treat this as “stop scrolling now” — no position is applied.
     */
    fun cancel() {
        // Bumping the id before cancelling the job makes the cancelled run's catch block see a
        // mismatch, so it neither resets state nor fires onSmoothScrollAbandoned.
        runId++
        isAnimating = false
        animationJob?.cancel()
        animationJob = null
    }

    /**
     * Starts a managed smooth scroll on [scope].
     * Returns false when there is nothing to animate.
     */
    fun smoothScrollTo(
        scrollController: BibleScrollController,
        targetScrollY: Int,
        durationMs: Int,
        onUserScrollStarted: () -> Unit,
        onUserScroll: (Float) -> Float,
        onSmoothScrollStarted: () -> Unit = {},
        onSmoothScrollAbandoned: () -> Unit = {},
        onSmoothScrollFinished: () -> Unit = {},
    ): Boolean {
        // maxScrollY is raised first so the clamp below cannot cut the target short: with max 500
        // and target 800, max becomes 800 and the clamped target stays 800, while a negative
        // target clamps to 0.
        ensureTargetReachable(scrollController, targetScrollY)
        val clampedTarget = targetScrollY.coerceIn(0, scrollController.maxScrollY.coerceAtLeast(0))
        val startScrollY = scrollController.value
        // An equal target returns before cancel(), so an animation already running keeps going and
        // no callbacks fire.
        if (clampedTarget == startScrollY) return false

        // cancel() runs before the id is captured, so this run holds the freshly incremented id.
        cancel()
        val id = runId
        inFlightTargetScrollY = clampedTarget
        isAnimating = true
        onUserScrollStarted()
        onSmoothScrollStarted()

        // A zero or negative duration applies the whole move synchronously and fires finished
        // before returning.
        if (durationMs <= 0) {
            applyInstant(
                scrollController = scrollController,
                startScrollY = startScrollY,
                targetScrollY = clampedTarget,
                onUserScroll = onUserScroll,
            )
            isAnimating = false
            onSmoothScrollFinished()
            return true
        }

        animationJob = scope.launch {
            try {
                runScrollAnimation(
                    scrollController = scrollController,
                    startScrollY = startScrollY,
                    targetScrollY = clampedTarget,
                    durationMs = durationMs,
                    onUserScroll = onUserScroll,
                )

                // A run that finishes after a newer start or a cancel leaves the shared state
                // alone, because it now belongs to the newer run.
                if (runId == id) {
                    animationJob = null
                    isAnimating = false
                    onSmoothScrollFinished()
                } else {
                    onSmoothScrollAbandoned()
                }
            } catch (cancellation: CancellationException) {
                if (runId == id) {
                    animationJob = null
                    isAnimating = false
                    onSmoothScrollAbandoned()
                }
                // Rethrowing keeps coroutine cancellation propagating to the launching scope.
                throw cancellation
            }
        }

        return true
    }

    /**
     * Suspending variant of [smoothScrollTo] that returns once the animation has ended.
     * Calling [cancel] stops this animation.
     */
    suspend fun animateScrollTo(
        scrollController: BibleScrollController,
        targetScrollY: Int,
        durationMs: Int,
        onUserScrollStarted: () -> Unit,
        onUserScroll: (Float) -> Float,
        onSmoothScrollStarted: () -> Unit = {},
        onSmoothScrollAbandoned: () -> Unit = {},
        onSmoothScrollFinished: () -> Unit = {},
    ): Boolean {
        ensureTargetReachable(scrollController, targetScrollY)
        val clampedTarget = targetScrollY.coerceIn(0, scrollController.maxScrollY.coerceAtLeast(0))
        val startScrollY = scrollController.value
        if (clampedTarget == startScrollY) return false

        cancel()
        val id = runId
        inFlightTargetScrollY = clampedTarget
        isAnimating = true
        onUserScrollStarted()
        onSmoothScrollStarted()

        if (durationMs <= 0) {
            applyInstant(
                scrollController = scrollController,
                startScrollY = startScrollY,
                targetScrollY = clampedTarget,
                onUserScroll = onUserScroll,
            )
            isAnimating = false
            onSmoothScrollFinished()
            return true
        }

        try {
            // coroutineScope makes the animation a child job, which is stored so cancel() can
            // reach it while join suspends the caller.
            coroutineScope {
                val job = launch {
                    runScrollAnimation(
                        scrollController = scrollController,
                        startScrollY = startScrollY,
                        targetScrollY = clampedTarget,
                        durationMs = durationMs,
                        onUserScroll = onUserScroll,
                    )
                }
                animationJob = job
                job.join()
            }

            // Same ownership check as the launched variant: only the current run may clear
            // animationJob and isAnimating.
            if (runId == id) {
                animationJob = null
                isAnimating = false
                onSmoothScrollFinished()
            } else {
                onSmoothScrollAbandoned()
            }
            return true
        } catch (cancellation: CancellationException) {
            if (runId == id) {
                animationJob = null
                isAnimating = false
                onSmoothScrollAbandoned()
            }
            throw cancellation
        }
    }

    /**
     * Only ever grows maxScrollY; a target below the current maximum leaves it unchanged.
     */
    private fun ensureTargetReachable(scrollController: BibleScrollController, targetScrollY: Int) {
        if (targetScrollY > scrollController.maxScrollY) {
            scrollController.maxScrollY = targetScrollY
        }
    }

    private fun applyInstant(
        scrollController: BibleScrollController,
        startScrollY: Int,
        targetScrollY: Int,
        onUserScroll: (Float) -> Float,
    ) {
        // For start 100 and target 400 the delta is 300, so onUserScroll receives -300.
        val appliedDelta = (targetScrollY - startScrollY).toFloat()
        scrollController.scrollToUser(targetScrollY)
        onUserScroll(-appliedDelta)
    }

    private suspend fun runScrollAnimation(
        scrollController: BibleScrollController,
        startScrollY: Int,
        targetScrollY: Int,
        durationMs: Int,
        onUserScroll: (Float) -> Float,
    ) {
        // Animates a float from the start offset; previous tracks the last whole pixel applied, so
        // only real changes are dispatched.
        val animatable = Animatable(startScrollY.toFloat())
        var previous = startScrollY
        animatable.animateTo(
            targetValue = targetScrollY.toFloat(),
            animationSpec = tween(
                durationMillis = durationMs,
                easing = FastOutSlowInEasing,
            ),
        ) {
            // Each frame is rounded to whole pixels and clamped to the current maxScrollY, which
            // may have shrunk since the animation began.
            val next = value.roundToInt().coerceIn(0, scrollController.maxScrollY)
            if (next != previous) {
                val delta = (next - previous).toFloat()
                scrollController.scrollToUser(next)
                onUserScroll(-delta)
                previous = next
            }
        }

        // Snaps to the exact target if rounding or a shrunken maxScrollY left the position short,
        // e.g. a value of 398 for target 400 sends one final -2 delta.
        if (scrollController.value != targetScrollY) {
            val finalDelta = (targetScrollY - scrollController.value).toFloat()
            scrollController.scrollToUser(targetScrollY)
            onUserScroll(-finalDelta)
        }
    }
}
