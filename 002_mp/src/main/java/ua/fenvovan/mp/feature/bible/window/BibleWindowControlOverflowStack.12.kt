package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import fenvovan_mp.shared.generated.resources.Res
import fenvovan_mp.shared.generated.resources.menu_copy_all_settings_pro
import fenvovan_mp.shared.generated.resources.menu_copy_window_settings_pro
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton

@Composable
private fun BibleWindowOverflowMenuDropdownContent(
    featuresMaxHeight: Dp,
    report: BibleWindowOverflowMenuLayoutReport,
    onDismiss: () -> Unit,
    menuDropdownExpanded: MutableState<Boolean>,
) {
    BibleWindowMenuExtension(
        maxHeight = featuresMaxHeight,
        applySurfaceChrome = false,
        menu = report.menu,
        onDismiss = onDismiss,
        onMenuDropdownExpandedChanged = { menuDropdownExpanded.value = it },
        modifier = Modifier.fillMaxWidth(),
    )
}

private fun Density.menuColumnOffset(
    menuColumnLeftPx: Int,
    stackPlacement: WorkspaceOverflowStackPlacement,
) = IntOffset(menuColumnLeftPx, stackPlacement.stackTopPx)

private fun Density.overflowMenuSurfaceOffset(leftPx: Int, topPx: Int) = IntOffset(leftPx, topPx)

@Composable
private fun CopyConfirmButtons(
    menu: BibleWindowControlMenuProps,
    showCopyConfirm: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryActionButton(
            onClick = {
                showCopyConfirm.value = false
                menu.onCopySettingsToOtherWindows(true)
            },
        ) {
            // maxLines = 1 keeps each button label on a single line.
            Text(stringResource(Res.string.menu_copy_all_settings_pro), maxLines = 1)
        }
        PrimaryActionButton(
            onClick = {
                showCopyConfirm.value = false
                menu.onCopySettingsToOtherWindows(false)
            },
        ) {
            Text(stringResource(Res.string.menu_copy_window_settings_pro), maxLines = 1)
        }
    }
}

// Buttons whose ids are in keepOpen leave the menu open after a click.
private fun overflowButtonClick(
    id: String,
    keepOpen: Set<String>,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
) {
    // The menu is dismissed before the click handler runs, so the handler is called after any
    // dismissal.
    if (id !in keepOpen) onDismiss()
    onButtonClick(id)
}

private fun overflowButtonLongClick(
    id: String,
    onDismiss: () -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // A long click always dismisses, whatever keepOpen holds, and dismissal comes before the
    // handler.
    onDismiss()
    onButtonLongClick(id)
}

private fun setMenuDropdownExpandedFromMenu(
    menuDropdownExpanded: MutableState<Boolean>,
    value: Boolean,
) {
    menuDropdownExpanded.value = value
}

private fun setMenuDropdownExpandedFromStack(
    menuDropdownExpanded: MutableState<Boolean>,
    value: Boolean,
) {
    menuDropdownExpanded.value = value
}

// Buttons whose ids are in keepOpen leave the menu open after a click.
private fun stackButtonClick(
    id: String,
    keepOpen: Set<String>,
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
) {
    if (id !in keepOpen) onDismiss()
    onButtonClick(id)
}

private fun stackButtonLongClick(
    id: String,
    onDismiss: () -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // As with the overflow long click, dismissal is unconditional and precedes the handler.
    onDismiss()
    onButtonLongClick(id)
}
