/*
 * Forwards enabled and onBack unchanged to OverlayBackHandler, the same handler StandardDialog
 * installs.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler

@Composable
fun TaskDialogBackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
) {
    OverlayBackHandler(
        enabled = enabled,
        onBack = onBack,
    )
}
