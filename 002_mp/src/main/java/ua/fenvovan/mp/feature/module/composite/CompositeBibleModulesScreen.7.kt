package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderableLazyItem
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_component_cd

/**
 * Editor title bar: confirm/cancel actions plus a button adding a component, enabled only
 * when there are physical modules to pick from.
 */
@Composable
private fun CompositeBibleModuleEditorHeader(
    title: String,
    editor: CompositeBibleModuleEditorState,
    physicalModules: List<ModuleListItem>,
    colors: InterfaceStyleColors,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Confirm is enabled only while the editor reports a confirmable state. Adding a component is
    // blocked when there are no physical modules to choose from.
    TaskDialogConfirmCancelHeader(
        title = title,
        onConfirm = { onEvent(CompositeBibleModulesUiEvent.ConfirmEditor) },
        onCancel = { onEvent(CompositeBibleModulesUiEvent.CancelEditor) },
        canConfirm = editor.canConfirm,
        actions = {
            SquareIconButton(
                onClick = { onEvent(CompositeBibleModulesUiEvent.AddComponent) },
                iconRes = FenvoVanIcons.add,
                contentDescription = stringResource(Res.string.composite_bible_modules_add_component_cd),
                enabled = physicalModules.isNotEmpty(),
                tint = colors.foreground,
            )
        },
    )
}

/** Change handler of the editor's abbreviation field. */
private fun compositeBibleModuleAbbreviationChanged(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
): (String) -> Unit =
    { onEvent(CompositeBibleModulesUiEvent.AbbreviationChanged(it)) }

/** Change handler of the editor's description field. */
private fun compositeBibleModuleDescriptionChanged(
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
): (String) -> Unit =
    { onEvent(CompositeBibleModulesUiEvent.DescriptionChanged(it)) }

/** Change handler of a read-only editor field: edits are ignored. */
private val compositeBibleModuleIgnoredTextChange: (String) -> Unit = { }

/**
 * Editor component rows, keyed by row id so that reordering keeps each row's state.
 */
private fun LazyListScope.CompositeBibleModuleEditorItems(
    editor: CompositeBibleModuleEditorState,
    physicalModules: List<ModuleListItem>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<BookInfo>,
    reorderListState: VerticalReorderListState,
    fallbackRowHeightPx: Float,
    spacingPx: Float,
    listState: LazyListState,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Row ids must be unique within editor.items, because Compose rejects duplicate lazy-list
    // keys. Keying by id instead of position lets a row keep its state when it is dragged to a new
    // index.
    itemsIndexed(
        items = editor.items,
        key = { _, row -> row.id },
    ) { itemIndex, row ->
        val databaseModule = physicalModules.firstOrNull { module -> module.fileName == row.databaseFileName }
        // A row whose database file matches no physical module (for example, a removed module)
        // gets an empty book-set list instead of failing. If several modules share the file name,
        // only the first match is used.
        val availableBookSets = databaseModule?.bookSets.orEmpty()
        // The reorder state works with zero-based list positions, while the displayed row number
        // adds one. The first row is shown as 1.
        VerticalReorderableLazyItem(
            index = itemIndex,
            reorderListState = reorderListState,
            fallbackHeightPx = fallbackRowHeightPx,
            spacingPx = spacingPx,
            listState = listState,
        ) { rowDragModifier ->
            CompositeBibleModuleComponentRowItem(
                row = row,
                rowNumber = itemIndex + 1,
                physicalModules = physicalModules,
                availableBookSets = availableBookSets,
                profilePrefs = profilePrefs,
                bookInfos = bookInfos,
                dragModifier = rowDragModifier,
                onEvent = onEvent,
            )
        }
    }
}
