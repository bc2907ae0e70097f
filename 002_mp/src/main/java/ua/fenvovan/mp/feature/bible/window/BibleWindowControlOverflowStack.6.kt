package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp

@Composable
fun BibleWindowMenuExtension(
    modifier: Modifier = Modifier,
    maxHeight: Dp,
    menu: BibleWindowControlMenuProps?,
    applySurfaceChrome: Boolean = true,
    wrapHeight: Boolean = false,
    onDismiss: () -> Unit,
    onMenuDropdownExpandedChanged: (Boolean) -> Unit,
) {
    // Nothing is drawn without a menu or without room for it.
    if (menu == null || maxHeight <= 0.dp) return

    // Dialog flags live in this composition, so an open dialog is dropped once the menu leaves the
    // screen.
    var scopeDropdownExpanded by remember { mutableStateOf(false) }
    var showCopyConfirm by remember { mutableStateOf(false) }
    var showModuleFeaturesCreateConfirm by remember { mutableStateOf(false) }
    var showModuleFeaturesDeleteConfirm by remember { mutableStateOf(false) }

    // Reports every change of the scope dropdown to the caller, including the initial false on
    // first composition.
    LaunchedEffect(scopeDropdownExpanded) {
        onMenuDropdownExpandedChanged(scopeDropdownExpanded)
    }

    // The rows are cached and rebuilt only when one of these menu keys changes.
    val rows = remember(menu.shownFeatures, menu.forThisWindowOnly, menu.moduleContainsStrongNumbers) {
        buildBibleWindowMenuRows(menu.shownFeatures, menu.moduleContainsStrongNumbers)
    }
    val panelShape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    val menuColors = interfaceStyleColors()

    if (showCopyConfirm) {
        // The flag is cleared before the copy runs, so the dialog closes even if the callback
        // recomposes the menu.
        AppAlertDialog(
            onDismissRequest = { showCopyConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCopyConfirm = false
                        menu.onCopyToAllWindows()
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showCopyConfirm = false }) {
                    Text("Cancel")
                }
            },
            text = {
                Text("Copy the settings of this window to all windows?", color = menuColors.panelText)
            },
        )
    }

    if (showModuleFeaturesCreateConfirm) {
        AppAlertDialog(
            onDismissRequest = { showModuleFeaturesCreateConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showModuleFeaturesCreateConfirm = false
                        menu.onCreateModuleFeatures()
                    },
                ) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { showModuleFeaturesCreateConfirm = false }) {
                    Text("Cancel")
                }
            },
            text = {
                Text(
                    "Create a module with the features of ${menu.moduleName}?",
                    color = menuColors.panelText,
                )
            },
        )
    }

    if (showModuleFeaturesDeleteConfirm) {
        // Dismissing this dialog by tapping outside or pressing back counts as "Keep", so the
        // module features are never left undecided. The lambda is remembered per menu so both
        // paths share one instance.
        val keepModuleFeatures = remember(menu) {
            {
                showModuleFeaturesDeleteConfirm = false
                menu.onKeepModuleFeatures()
            }
        }
        AppAlertDialog(
            onDismissRequest = keepModuleFeatures,
            confirmButton = {
                TextButton(
                    onClick = {
                        showModuleFeaturesDeleteConfirm = false
                        menu.onDeleteModuleFeatures()
                    },
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = keepModuleFeatures) {
                    Text("Keep")
                }
            },
            text = {
                Text(
                    "Remove the features from ${menu.moduleName}?",
                    color = menuColors.panelText,
                )
            },
        )
    }

    // Row clicks that need confirmation only set a flag here. The action itself runs from the
    // matching dialog.
    val panelContent: @Composable () -> Unit = {
        Column(
            modifier = if (wrapHeight) Modifier.heightIn(max = maxHeight) else Modifier.height(maxHeight),
        ) {
            BibleWindowMenuRows(
                rows = rows,
                menu = menu,
                colors = menuColors,
                onDismiss = onDismiss,
                onCopyConfirmRequested = { showCopyConfirm = true },
                onModuleFeaturesCreateRequested = { showModuleFeaturesCreateConfirm = true },
                onModuleFeaturesDeleteRequested = { showModuleFeaturesDeleteConfirm = true },
            )
        }
    }
    val body: @Composable () -> Unit = {
        panelContent()
    }

    // With chrome the panel gets elevation and a rounded clip. Without it, only the background is
    // drawn, for hosts that supply their own frame.
    if (applySurfaceChrome) {
        Surface(
            modifier = modifier
                .interfacePopupElevation(panelElevationDp())
                .clip(panelShape),
            shape = panelShape,
            color = menuColors.panelBackground,
        ) {
            body()
        }
    } else {
        Box(modifier = modifier.background(menuColors.panelBackground)) {
            body()
        }
    }
}
