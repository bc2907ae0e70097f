/*
 * Effect result whose dispose does nothing, for effects needing no cleanup.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
