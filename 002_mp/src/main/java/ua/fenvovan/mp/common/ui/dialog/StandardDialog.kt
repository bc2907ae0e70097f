/*
 * Shows caller content on a rounded panel inside a Compose Dialog, with its width clamped to
 * minWidth..maxWidth and a shadow drawn around it. Before opening the window, it registers the
 * dialog as a UI overlay, which can pause background work. It also installs an overlay back
 * handler and captures the interface-scale locals from the caller's composition. Inside the
 * Dialog, those captured locals are provided again around all dialog content, keyboard-dismiss
 * handling and the surface.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ua.fenvovan.mp.common.ui.input.SoftwareKeyboardDismissScope
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.ProvideCapturedInterfaceScaleLocals
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCapturedInterfaceScaleLocals

@Composable
fun StandardDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    tonalElevation: Dp = UiDimensions.dialogElevation,
    dismissOnClickOutside: Boolean = true,
    dismissOnBackPress: Boolean = dismissOnClickOutside,
    minWidth: Dp = UiDimensions.standardDialogMinWidth,
    maxWidth: Dp = UiDimensions.standardDialogMaxWidth,
    pausesBackgroundWork: Boolean = true,
    content: @Composable () -> Unit,
) {
    TrackUiOverlay(pausesBackgroundWork = pausesBackgroundWork)
    // The same flag and callback also drive the Dialog's own back-press property below.
    OverlayBackHandler(enabled = dismissOnBackPress, onBack = onDismissRequest)
    // Captured here, in the caller's composition, before the Dialog content is composed.
    val capturedInterfaceScale = rememberCapturedInterfaceScaleLocals()
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = elevatedDialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
        ),
    ) {
        ProvideCapturedInterfaceScaleLocals(capturedInterfaceScale) {
            DisableDialogWindowDimming()
            val dialogShape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
            SoftwareKeyboardDismissScope {
                // The tonalElevation parameter feeds only the shadow; the Surface's own tonal
                // elevation is fixed at 0.dp.
                Surface(
                    shape = dialogShape,
                    color = interfaceStyleColors().panelBackground,
                    tonalElevation = 0.dp,
                    modifier = modifier
                        .widthIn(
                            min = minWidth,
                            max = maxWidth,
                        )
                        // Painted shadow around the dialog surface, not clipped to its shape.
                        .shadow(
                            elevation = tonalElevation,
                            shape = dialogShape,
                            clip = false,
                        ),
                ) {
                    content()
                }
            }
        }
    }
}
