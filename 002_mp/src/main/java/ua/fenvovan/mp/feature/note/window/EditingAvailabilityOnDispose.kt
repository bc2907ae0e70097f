/*
 * Reports editing unavailable to the host actions when its Compose effect is disposed.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.DisposableEffectResult

class EditingAvailabilityOnDispose(
    private val actions: NoteWindowHostActions,
) : DisposableEffectResult {
    override fun dispose() = actions.onEditingAvailabilityChanged(false)
}
