/*
 * Wraps an AutoCloseable registration as a Compose effect result, so disposing the effect closes
 * that registration.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.DisposableEffectResult

class DesktopModuleHtmlImageFullscreenDisposable(
    private val registration: AutoCloseable,
) : DisposableEffectResult {
    override fun dispose() {
        registration.close()
    }
}
