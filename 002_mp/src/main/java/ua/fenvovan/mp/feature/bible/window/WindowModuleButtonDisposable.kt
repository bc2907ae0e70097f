/*
 * Compose disposal result that, when its effect leaves composition, asks the shared menu anchor to
 * drop the bounds its button reported.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/** [androidx.compose.runtime.DisposableEffectScope.onDispose] result. */
class WindowModuleButtonDisposable(
    private val menuAnchor: WindowModuleMenuAnchor,
    private val reportedBoundsDelegate: MutableState<Rect?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The delegate is read at dispose time, so the latest reported bounds are passed to clear.
        menuAnchor.clear(reportedBoundsDelegate.value)
    }
}
