/*
 * Runs Compose's tap detector inside a pointer-input scope, calling hideKeyboard once for each
 * recognised tap until the scope is cancelled.
 */
package ua.fenvovan.mp.common.ui.input

import androidx.compose.foundation.gestures.detectTapGestures

internal class HideSoftwareKeyboardOnTapHandler(
    private val hideKeyboard: () -> Unit,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {

    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectTapGestures(onTap = { hideKeyboard() })
    }
}
