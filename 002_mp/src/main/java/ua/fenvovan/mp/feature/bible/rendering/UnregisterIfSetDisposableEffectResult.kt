/*
 * Disposal result that calls the unregister callback only when one is given; null does nothing.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.DisposableEffectResult

internal class UnregisterIfSetDisposableEffectResult(
    private val unregister: (() -> Unit)?
) : DisposableEffectResult {
    override fun dispose() {
        unregister?.invoke()
    }
}
