package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

// Collapsible group: a clickable header row with an expand or collapse icon and a title,
// with the group's content shown below it only while the group is expanded.
@Composable
fun AppearanceStyleCollapsibleGroup(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Clickable comes before padding, so the padded area also toggles. The minimum height
        // keeps the header a full touch target even when the padding is zero.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = UiDimensions.minimumTouchTargetSize)
                .clickable(onClick = onToggle)
                .padding(vertical = GroupHeaderVerticalPadding),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative. The title text beside it carries the header's meaning for
            // accessibility.
            Icon(
                imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
                tint = interfaceStyleColors().ancillaryText,
            )
            // Weight gives the title all width left after the icon.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Content is composed only while expanded, so anything it remembers is dropped on collapse
        // and starts fresh on the next expand.
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = NestedRowStartPadding),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            ) {
                content()
            }
        }
    }
}

/**
 * With both values at zero, the header height comes from the minimum touch target alone, and
 * nested rows line up with the header's start edge.
 */
private val GroupHeaderVerticalPadding = 0.dp
private val NestedRowStartPadding = 0.dp
