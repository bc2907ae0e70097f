package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction

// Screen-quarter action cell: a tappable text button that opens a dropdown
// menu, as wide as the cell, for choosing another action.
@Composable
private fun ScreenQuarterActionCell(
    action: ScreenQuarterTapAction,
    onActionSelected: (ScreenQuarterTapAction) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    var menuExpanded by remember { mutableStateOf(false) }
    // Stays at 0.dp until the cell is first measured, so the menu has no minimum width before
    // that.
    var anchorWidth by remember { mutableStateOf(0.dp) }

    // onSizeChanged reports pixels, so the width is converted with the current density before
    // being used as the menu's minimum width. For example, 360 px at density 2.0 gives 180.dp.
    Box(
        modifier = modifier.onSizeChanged { size ->
            anchorWidth = with(density) { size.width.toDp() }
        }
    ) {
        // When disabled, the menu cannot be opened. Titles wrap to three lines before being
        // ellipsized.
        TextButton(
            onClick = { menuExpanded = true },
            enabled = enabled,
            contentPadding = ButtonDefaults.TextButtonContentPadding,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .background(colors.background)
        ) {
            Text(
                text = action.title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }

        InterfaceDropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            minWidth = anchorWidth
        ) {
            // Every action is listed, including the current one. Picking the current action still
            // closes the menu and calls onActionSelected.
            ScreenQuarterTapAction.entries.forEach { candidate ->
                val titleColor = if (candidate == action) {
                    colors.foreground
                } else {
                    colors.dialogContent
                }
                DropdownMenuItem(
                    text = {
                        Text(
                            text = candidate.title,
                            color = titleColor,
                            fontWeight = if (candidate == action) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        menuExpanded = false
                        onActionSelected(candidate)
                    }
                )
            }
        }
    }
}
