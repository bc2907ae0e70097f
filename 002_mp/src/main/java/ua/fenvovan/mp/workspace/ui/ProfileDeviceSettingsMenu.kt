/*
 * Shows a two-item dropdown for pushing or adopting device settings of a named profile, and puts
 * each choice behind a confirmation dialog. Picking an item closes the menu through
 * onDismissRequest and stores the choice in local state. The dialog is drawn whenever that state
 * is non-null, and only its confirm button passes the action to onAction. When anchor bounds are
 * given, an empty box is placed and sized over them, so the menu opens from that spot and is at
 * least as wide.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.feature.profile.ProfileDeviceSettingsAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.profiles_adopt_device_settings_action
import ua.fenvovan.mp.shared.generated.resources.profiles_adopt_device_settings_confirm
import ua.fenvovan.mp.shared.generated.resources.profiles_push_device_settings_action
import ua.fenvovan.mp.shared.generated.resources.profiles_push_device_settings_confirm

@Composable
fun ProfileDeviceSettingsMenu(
    expanded: Boolean,
    profileName: String,
    onDismissRequest: () -> Unit,
    onAction: (ProfileDeviceSettingsAction) -> Unit,
    anchorBoundsInWindow: Rect? = null,
    modifier: Modifier = Modifier,
) {
    // Picking a menu item only opens the confirmation dialog below; onAction fires once it is confirmed.
    var pendingAction by remember { mutableStateOf<ProfileDeviceSettingsAction?>(null) }
    val density = LocalDensity.current
    // The offset takes whole pixels, while size takes Dp, so the width and height are converted
    // with the current density. For example, a rect with left 10.4, top 20.6 and right 110.4 at
    // density 2 gives an offset of (10, 21) and a width of 50dp.
    val anchorModifier = if (anchorBoundsInWindow != null) {
        val b = anchorBoundsInWindow
        modifier
            .offset { IntOffset(b.left.roundToInt(), b.top.roundToInt()) }
            .size(
                width = with(density) { (b.right - b.left).toDp() },
                height = with(density) { (b.bottom - b.top).toDp() },
            )
    } else {
        // Without bounds, the caller's modifier alone places the menu, and minWidth falls back to
        // Dp.Unspecified.
        modifier
    }
    Box(modifier = anchorModifier) {
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            minWidth = anchorBoundsInWindow?.let { with(density) { (it.right - it.left).toDp() } }
                ?: androidx.compose.ui.unit.Dp.Unspecified,
        ) {
            // Dismissing before setting pendingAction closes the menu, so the menu and the dialog
            // are never shown together.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.profiles_push_device_settings_action)) },
                onClick = { onDismissRequest(); pendingAction = ProfileDeviceSettingsAction.PUSH },
            )
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.profiles_adopt_device_settings_action)) },
                onClick = { onDismissRequest(); pendingAction = ProfileDeviceSettingsAction.ADOPT },
            )
        }
    }
    pendingAction?.let { action ->
        val (messageRes, confirmRes) = when (action) {
            // The action's own label is reused as the confirm button text, and the message is
            // formatted with profileName.
            ProfileDeviceSettingsAction.PUSH -> Res.string.profiles_push_device_settings_confirm to Res.string.profiles_push_device_settings_action
            ProfileDeviceSettingsAction.ADOPT -> Res.string.profiles_adopt_device_settings_confirm to Res.string.profiles_adopt_device_settings_action
        }
        // Every way out of the dialog clears pendingAction. Cancelling or dismissing from outside
        // never calls onAction.
        AppAlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                PrimaryActionButton(onClick = { pendingAction = null; onAction(action) }) {
                    Text(stringResource(confirmRes))
                }
            },
            dismissButton = { SecondaryActionButton(onClick = { pendingAction = null }) { Text(stringResource(Res.string.cancel)) } },
            text = { Text(stringResource(messageRes, profileName)) },
        )
    }
}
