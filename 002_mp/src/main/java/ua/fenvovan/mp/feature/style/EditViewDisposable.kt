/*
 * A DisposableEffect result that calls saveEditView when the effect leaves composition or restarts
 * because its keys changed.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.DisposableEffectResult

class EditViewDisposable(
    private val saveEditView: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        saveEditView()
    }
}
