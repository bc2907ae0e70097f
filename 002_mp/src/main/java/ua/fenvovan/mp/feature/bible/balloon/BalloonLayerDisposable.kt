package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] that unregisters a balloon-layer entry when its composition leaves.
 */
class BalloonLayerDisposable(
    private val balloonLayer: BalloonLayer,
    private val layerEntry: BalloonLayer.Entry,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and removes only the entry this object holds.
     */
    override fun dispose() {
        balloonLayer.remove(layerEntry)
    }
}
