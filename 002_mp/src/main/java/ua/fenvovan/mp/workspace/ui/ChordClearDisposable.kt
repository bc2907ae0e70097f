/*
 * Effect cleanup that clears FrequentActionHardwareKeyBridge's chord callback when the Compose
 * effect is disposed.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult

import ua.fenvovan.mp.feature.shortcut.FrequentActionHardwareKeyBridge

private class ChordClearDisposable : DisposableEffectResult {
    override fun dispose() {
        FrequentActionHardwareKeyBridge.onChord = null
    }
}
