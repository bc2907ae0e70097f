/*
 * Removes an outside-tap callback from its target when the effect is disposed.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.DisposableEffectResult

class OutsideTapDisposableEffect(
    private val outsideTapTarget: BalloonOutsideTapTarget,
    private val onOutsideTap: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        outsideTapTarget.unregister(onOutsideTap)
    }
}
