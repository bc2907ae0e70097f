/*
 * Renders a clickable status chip in the destructive-action colours with a 24 dp cloud icon; the
 * caller supplies the click handler and optional modifier, and the chip holds no state of its own.
 */
package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.StatusChip
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_notify_error_title

@Composable
fun CloudSyncErrorChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both the chip background and the icon tint come from this one colour set, so the chip and
    // its icon always form a matching destructive pair.
    val colors = interfaceStyleColors()
    StatusChip(
        containerColor = colors.destructiveActionBackground,
        onClick = onClick,
        modifier = modifier,
    ) {
        Icon(
            imageVector = FenvoVanIcons.menuCloudLogin,
            contentDescription = stringResource(Res.string.cloud_sync_notify_error_title),
            modifier = Modifier.size(24.dp),
            tint = colors.destructiveActionForeground,
        )
    }
}
