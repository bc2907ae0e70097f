/*
 * Disposable-effect result that runs the optional unregister callback on disposal; a null callback
 * makes disposal do nothing.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.DisposableEffectResult

private class UnregisterOnDispose(
    val unregister: (() -> Unit)?,
    ) : DisposableEffectResult {
    override fun dispose() {
            unregister?.invoke()
        }
}
