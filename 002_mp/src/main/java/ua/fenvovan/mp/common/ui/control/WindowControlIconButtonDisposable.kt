/*
 * Effect result whose dispose does nothing, for effects with no cleanup.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.DisposableEffectResult

internal class WindowControlIconButtonDisposable : DisposableEffectResult {
    // Nothing to release.
    override fun dispose() = Unit
}
