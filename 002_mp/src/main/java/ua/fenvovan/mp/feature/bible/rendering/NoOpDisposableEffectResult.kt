/*
 * Disposal result that does nothing, for effects with nothing to release.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
