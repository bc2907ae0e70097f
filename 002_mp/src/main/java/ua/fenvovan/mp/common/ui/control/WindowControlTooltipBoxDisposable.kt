/*
 * Effect result that, when disposed, passes its tooltip token to
 * ActiveWindowControlTooltip.release.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.DisposableEffectResult

internal class WindowControlTooltipBoxDisposable(
    private val tooltipToken: Any,
) : DisposableEffectResult {
    override fun dispose() {
        ActiveWindowControlTooltip.release(tooltipToken)
    }
}
