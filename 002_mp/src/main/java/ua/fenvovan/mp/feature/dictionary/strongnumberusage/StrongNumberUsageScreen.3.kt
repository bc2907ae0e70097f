package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface

@Composable
private fun UsageToolbarRow(
    modifier: Modifier = Modifier,
    topPadding: Dp = UiDimensions.spaceSm,
    leftContent: @Composable () -> Unit,
    tertiaryAction: (@Composable () -> Unit)? = null,
    secondaryAction: @Composable () -> Unit,
    primaryAction: @Composable () -> Unit
) {
    // The minimum height keeps the row at least one scaled icon button tall even when every slot
    // is empty.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface())
            .padding(top = topPadding, bottom = UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the left content only the width left over after the fixed-size action
        // slots, so long content cannot push the actions off the row.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            leftContent()
        }

        // With no tertiary action, no slot or space is reserved for it.
        if (tertiaryAction != null) {
            Box(
                modifier = Modifier.size(UiDimensions.iconButtonSize.scaledByInterface()),
                contentAlignment = Alignment.Center
            ) {
                tertiaryAction()
            }
        }

        // A fixed width keeps the primary action at the same position whatever the secondary
        // content measures.
        Box(
            modifier = Modifier
                .width(UiDimensions.searchToolbarSecondarySlotWidth.scaledByInterface())
                .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface()),
            contentAlignment = Alignment.Center
        ) {
            secondaryAction()
        }

        Box(
            modifier = Modifier.size(UiDimensions.iconButtonSize.scaledByInterface()),
            contentAlignment = Alignment.Center
        ) {
            primaryAction()
        }
    }
}
