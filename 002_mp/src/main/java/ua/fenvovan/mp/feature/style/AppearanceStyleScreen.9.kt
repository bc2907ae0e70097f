package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_action_add
import ua.fenvovan.mp.shared.generated.resources.dialog_action_clone
import ua.fenvovan.mp.shared.generated.resources.dialog_action_delete
import ua.fenvovan.mp.shared.generated.resources.dialog_action_edit
import ua.fenvovan.mp.shared.generated.resources.dialog_action_reset

// Trailing actions of the selection header: night mode preview toggle and the overflow menu.
@Composable
private fun AppearanceStyleSelectionHeaderActions(
    onPreviewUseNightModeChange: (Boolean) -> Unit,
    previewUseNightMode: Boolean,
    nightModeLabel: String,
    colors: InterfaceStyleColors,
    isLoading: Boolean,
    showSelectionActions: Boolean,
    showReset: Boolean,
    showDelete: Boolean,
    onOverflowAction: (String) -> Unit,
) {
    // Passes the inverted value, and the icon is tinted while night preview is on.
    SquareIconButton(
        { onPreviewUseNightModeChange(!previewUseNightMode) },
        FenvoVanIcons.NightMode,
        nightModeLabel,
        tint = if (previewUseNightMode) colors.primaryActionBackground else colors.foreground,
    )
    // The action ids are the strings passed to onOverflowAction. "add" is greyed out during
    // loading, while the other actions are hidden when their flag is false.
    DialogActionsOverflowMenu(
        listOf(
            DialogOverflowAction("add", Res.string.dialog_action_add, icon = FenvoVanIcons.Add, enabled = !isLoading),
            DialogOverflowAction("copy", Res.string.dialog_action_clone, icon = FenvoVanIcons.Copy, visible = showSelectionActions),
            DialogOverflowAction("edit", Res.string.dialog_action_edit, icon = FenvoVanIcons.Edit, visible = showSelectionActions),
            DialogOverflowAction("reset", Res.string.dialog_action_reset, icon = FenvoVanIcons.Restore, visible = showReset),
            DialogOverflowAction("delete", Res.string.dialog_action_delete, icon = FenvoVanIcons.Delete, visible = showDelete),
        ),
        onOverflowAction,
    )
}

/**
 * A row can be active and selected at once, or the two can fall on different rows; both are
 * matched by name.
 */
@Composable
private fun AppearanceStyleSelectionPageContent(
    isLoading: Boolean,
    listState: LazyListState,
    catalog: List<AppearanceStyleCatalogEntry>,
    activeStyleName: String,
    selectedStyleName: String,
    onSelectedStyleNameChange: (String) -> Unit,
    onConfirmSelection: () -> Unit,
    onOpenEdit: () -> Unit,
) {
    if (isLoading) {
        AppearanceStyleDialogLoadingContent(modifier = Modifier.fillMaxWidth())
        // While loading, neither the list nor the scrollbar is composed. The caller owns
        // listState, so the position survives this branch.
        return
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // Items are keyed by style name, so names must be unique in the catalog: Compose
            // rejects duplicate keys. Keying by name also keeps each row's state and the scroll
            // position when the catalog is reordered.
            items(catalog, key = { it.name }) { entry ->
                AppearanceStyleCatalogItem(
                    entry = entry,
                    isActive = entry.name == activeStyleName,
                    isSelected = entry.name == selectedStyleName,
                    onSelect = { onSelectedStyleNameChange(entry.name) },
                    onConfirm = onConfirmSelection,
                    onEdit = onOpenEdit,
                )
            }
        }
        // Declared after the list so it draws on top. It shares listState to track the same
        // scroll.
        LazyListScrollBar(listState)
    }
}
