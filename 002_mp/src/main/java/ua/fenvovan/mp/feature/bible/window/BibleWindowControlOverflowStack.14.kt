package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.LocalDimInactiveSettingsLabels
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_copy_cd
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_title

/**
 * Menu body: a header with the module-features toggle and copy button above a scrolling list of
 * rows, sized by wrapHeight and maxHeight.
 */
@Composable
private fun BibleWindowMenuContent(
    wrapHeight: Boolean,
    maxHeight: Dp,
    onDismiss: () -> Unit,
    rows: List<BibleWindowMenuRow>,
    menu: BibleWindowControlMenuProps,
    menuColors: InterfaceStyleColors,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
    showCopyConfirm: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(
                    if (wrapHeight) {
                        // Wrap mode: the menu shrinks to its content but never grows past
                        // maxHeight.
                        Modifier.heightIn(max = maxHeight)
                    } else {
                        // Fixed mode: the menu is always exactly maxHeight tall, however few rows
                        // there are.
                        Modifier.height(maxHeight)
                    },
                ),
    ) {
        TaskDialogTitleHeader(
            title = stringResource(Res.string.bible_window_features_title),
            onClose = onDismiss,
            trailing = {
                if (menu.moduleAbbreviation.isNotBlank()) {
                    // Shown only when the window has a non-blank module abbreviation to apply
                    // features to.
                    BibleWindowMenuModuleFeaturesCheckbox(
                        moduleAbbreviation = menu.moduleAbbreviation,
                        // A pending create/delete confirmation shows the state it is about to apply.
                        checked =
                            when {
                                // Create is checked first, so if both confirmations are visible
                                // the box shows checked.
                                isCreateConfirmVisible(showModuleFeaturesCreateConfirm) -> true
                                isDeleteConfirmVisible(showModuleFeaturesDeleteConfirm) -> false
                                else -> menu.moduleShownFeaturesEngaged
                            },
                        colors = menuColors,
                        onCheckedChange =
                            remember(menu) {
                                { checked ->
                                    BibleWindowMenuToggleModuleFeatures(
                                        menu = menu,
                                        showModuleFeaturesDeleteConfirm = showModuleFeaturesDeleteConfirm,
                                        showModuleFeaturesCreateConfirm = showModuleFeaturesCreateConfirm,
                                        checked = checked,
                                    )
                                }
                            },
                    )
                }
                SquareIconButton(
                    onClick = remember { { setCopyConfirmVisible(showCopyConfirm, true) } },
                    icon = FenvoVanIcons.copyAll,
                    contentDescription = stringResource(Res.string.bible_window_features_copy_cd),
                )
            },
            padding =
                PaddingValues(
                    start = MenuHeaderStartPadding,
                    top = UiDimensions.dialogSectionSpacing,
                    end = UiDimensions.dialogHeaderEdgeInset,
                    bottom = UiDimensions.dialogSectionSpacing,
                ),
        )
        // With wrapHeight the list takes only the height its rows need, up to what the header
        // leaves under maxHeight. Otherwise it fills all remaining space, so the fixed-height
        // column has no gap below the list.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = !wrapHeight),
            contentPadding = PaddingValues(vertical = 4.dp),
        ) {
            // Each row id must be unique within rows, since LazyColumn fails on duplicate keys.
            // Stable ids also keep each row's item state when rows are reordered.
            items(
                items = rows,
                key = { it.id },
            ) { row ->
                BibleWindowMenuRowItem(
                    row = row,
                    menu = menu,
                    menuColors = menuColors,
                )
            }
        }
    }
}

@Composable
private fun BibleWindowMenuPanel(
    panelContent: @Composable () -> Unit,
) {
    // Inactive settings labels are dimmed only inside this panel's content.
    CompositionLocalProvider(LocalDimInactiveSettingsLabels provides true, content = panelContent)
}

@Composable
private fun BibleWindowMenuSlot(
    body: @Composable () -> Unit,
) {
    body()
}
