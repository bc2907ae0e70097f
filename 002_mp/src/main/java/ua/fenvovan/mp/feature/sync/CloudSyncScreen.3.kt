package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.sync.CloudProviderRegistration

/** A row for one cloud provider: its label, optional support text, and a chevron while it is enabled. */
@Composable
private fun CloudProviderRow(
    registration: CloudProviderRegistration,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Clickable comes before padding in the chain, so taps and the ripple cover the whole row,
    // including the start indent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ProviderRowMinHeight)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(start = CloudSyncControlIndent, top = UiDimensions.spaceLg, bottom = UiDimensions.spaceLg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take the leftover width, so long labels wrap and the
        // chevron stays at the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                cloudProviderLabel(registration.type),
                color = if (enabled) colors.foreground else colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
            providerSupportLabel(registration.support)?.let { support ->
                Text(support, color = colors.ancillaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (enabled) {
            // The icon has no content description because the row's label text already names the
            // button.
            Icon(FenvoVanIcons.chevronRight, contentDescription = null, tint = colors.ancillaryText)
        }
    }
}

/**
 * This is a minimum only, so rows with wrapped or support text can grow taller.
 */
private val ProviderRowMinHeight: Dp = 52.dp
private val CloudSyncControlIndent: Dp = 40.dp
