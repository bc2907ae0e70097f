/*
 * Runs a decay animation from a vertical velocity and passes each frame's change to a callback;
 * the stored job keeps one fling alive at a time.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Inertial scroll after a mouse sheet-pan.
 */
internal class BibleMousePanFling {
    var decay: DecayAnimationSpec<Float>? = null

    private var job: Job? = null

    fun cancel() {
        job?.cancel()
        job = null
    }

    /** Launches decay with [velocityY], reporting each step's delta to [onDelta]. */
    fun start(
        scope: CoroutineScope,
        velocityY: Float,
        onDelta: (Float) -> Unit,
    ) {
        // A missing spec or zero velocity returns before cancel(), leaving any running fling
        // alone.
        val spec = decay ?: return
        if (velocityY == 0f) return
        cancel()
        job = scope.launch {
            var last = 0f
            AnimationState(initialValue = 0f, initialVelocity = velocityY).animateDecay(spec) {
                // The value starts at 0 and accumulates, so values 12 then 20 yield deltas 12 then
                // 8.
                val dy = value - last
                last = value
                onDelta(dy)
            }
        }
    }
}
