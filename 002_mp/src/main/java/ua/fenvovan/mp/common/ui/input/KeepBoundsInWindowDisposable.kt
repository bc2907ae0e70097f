/*
 * Cleanup result for a disposable effect: on disposal it removes its token from the host's
 * keepBoundsInWindow collection.
 */
package ua.fenvovan.mp.common.ui.input

internal class KeepBoundsInWindowDisposable(
    private val host: SoftwareKeyboardDismissHost,
    private val token: Any,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        host.keepBoundsInWindow.remove(token)
    }
}
