/*
 * Exposes blink state held in caller-supplied Compose state. requestBlink replaces the set with
 * the target's blinkTargets expansion and bumps a generation counter, which changes even when the
 * stored set stays equal.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable

@Stable
class AppearanceStylePreviewController(
    private val blinkTargetsState: MutableState<Set<AppearanceStylePreviewTarget>>,
    private val blinkGenerationState: MutableIntState,
) {
    val blinkTargets: Set<AppearanceStylePreviewTarget>
        get() = blinkTargetsState.value
    val blinkGeneration: Int
        get() = blinkGenerationState.intValue

    fun requestBlink(target: AppearanceStylePreviewTarget) {
        blinkTargetsState.value = target.blinkTargets()
        // Advance the token even if the same row is repeatedly activated.
        blinkGenerationState.intValue += 1
    }
}
