/*
 * On disposal, clears the shared FrequentActionHardwareKeyBridge.onChord handler, leaving no chord
 * callback registered.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult

import ua.fenvovan.mp.feature.shortcut.FrequentActionHardwareKeyBridge

private class HardwareKeyBridgeDisposable : DisposableEffectResult {
    override fun dispose() {
        FrequentActionHardwareKeyBridge.onChord = null
    }
}
