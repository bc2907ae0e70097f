/*
 * Collapses the module selection whenever a tap lands in the pointer input area this handler is
 * attached to, by writing false to the shared expanded state.
 */
package ua.fenvovan.mp.feature.dictionary

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ModuleMenuTapHandler(
    private val moduleSelectionExpanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Suspends and keeps handling taps until the pointer input coroutine is cancelled.
        detectTapGestures(onTap = {
            setModuleSelectionExpanded(moduleSelectionExpanded, false)
        })
    }
}
