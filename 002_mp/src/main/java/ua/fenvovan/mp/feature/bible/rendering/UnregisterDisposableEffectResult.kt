/*
 * Disposal result that calls the given unregister callback when the effect is disposed.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.DisposableEffectResult

internal class UnregisterDisposableEffectResult(
    private val unregister: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        unregister()
    }
}
