package ua.fenvovan.mp.feature.module.composite

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_ok
import ua.fenvovan.mp.shared.generated.resources.composite_bible_delete_module_confirmation_text
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_empty
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_sort_alphabetically
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_sort_by_priority
import ua.fenvovan.mp.shared.generated.resources.module_management_composite_bible

/**
 * Passed with each row's drag bindings, so every card in this list shares one reorder group.
 */
private const val CompositeBibleReorderGroupId: String = "composite_bible_modules"

private val CompositeBibleModuleDropdownMaxHeight = 320.dp

// Shows the editor while one is open, otherwise the list of composite modules.
@Composable
fun CompositeBibleModulesScreen(
    hostSize: IntSize,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // A local copy lets the null check smart-cast; a property read through state could not be
    // smart-cast to non-null.
    val editor = state.editor
    when {
        editor != null -> CompositeBibleModuleEditorScreen(
            hostSize = hostSize,
            editor = editor,
            modules = state.physicalModules,
            profilePrefs = profilePrefs,
            bookInfos = state.bookInfos,
            onEvent = onEvent,
        )
        else -> CompositeBibleModulesListScreen(
            hostSize = hostSize,
            state = state,
            profilePrefs = profilePrefs,
            onEvent = onEvent,
        )
    }
}

/**
 * Asks before deleting the module named by pendingDeleteAbbreviation. OK sends ConfirmDeleteModule
 * and leaves the deletion to the event handler.
 */
@Composable
fun CompositeBibleModuleDeleteConfirmDialog(
    pendingDeleteAbbreviation: String,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Remembered per onEvent, so the dialog gets the same lambda across recompositions. Tapping
    // outside and pressing Cancel both send DismissDeleteModule.
    val onDismissDeleteConfirm = remember(onEvent) {
        {
            onEvent(CompositeBibleModulesUiEvent.DismissDeleteModule)
        }
    }
    AppAlertDialog(
        onDismissRequest = onDismissDeleteConfirm,
        confirmButton = {
            OutlinedButton(onClick = {
                onEvent(CompositeBibleModulesUiEvent.ConfirmDeleteModule)
            }) {
                Text(text = stringResource(Res.string.action_ok))
            }
        },
        dismissButton = {
            OutlinedButton(onClick = {
                onEvent(CompositeBibleModulesUiEvent.DismissDeleteModule)
            }) {
                Text(text = stringResource(Res.string.action_cancel))
            }
        },
        text = {
            Text(
                text = stringResource(
                    Res.string.composite_bible_delete_module_confirmation_text,
                    pendingDeleteAbbreviation,
                ),
            )
        },
    )
}

@Composable
private fun CompositeBibleModulesListScreen(
    hostSize: IntSize,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val showProgress = rememberDelayedVisibility(state.loading)
    val listState = rememberLazyListState()
    val dialogTitle = stringResource(Res.string.module_management_composite_bible)
    // Closing the dialog sends Dismiss; the list itself never closes without going through
    // onEvent.
    TaskDialogScaffold(
        hostSize = hostSize,
        onClose = remember(onEvent) {
            {
                onEvent(CompositeBibleModulesUiEvent.Dismiss)
            }
        },
        contentPadding = dialogListBodyPadding(),
        header = {
            Text(text = dialogTitle)
            Button(onClick = {
                onEvent(CompositeBibleModulesUiEvent.StartAdd)
            }) {
                @Suppress("DEPRECATION")
                val addIcon = remember { IonIcons.Add }
                Icon(imageVector = addIcon, contentDescription = null, modifier = Modifier.size(ScriptureTextStandard.resolvedFontSize().scaledDp()))
            }
            var menuExpanded by remember { mutableStateOf(false) }
            Box {
                // This flag lives in the header's composition, so the menu starts closed whenever
                // the header is composed again from scratch.
                IconButton(onClick = { menuExpanded = true }) {
                    @Suppress("DEPRECATION")
                    val overflowIcon = remember { IonIcons.EllipsisVertical }
                    Icon(imageVector = overflowIcon, contentDescription = null, modifier = Modifier.size(ScriptureTextStandard.resolvedFontSize().scaledDp()))
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                ) {
                    DropdownMenuItem(
                        text = { Text(text = stringResource(Res.string.composite_bible_modules_sort_by_priority)) },
                        onClick = {
                            menuExpanded = false
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(text = stringResource(Res.string.composite_bible_modules_sort_alphabetically)) },
                        onClick = {
                            menuExpanded = false
                        },
                    )
                }
            }
        },
    ) {
        // The reorder state wraps the same listState that the pane scrolls, so drag positions
        // follow the list's current scroll offset.
        val reorderListState = rememberReorderableLazyListState(listState)
        AppSimpleListPane(
            state = listState,
            loading = state.loading,
            showProgress = showProgress,
            error = state.error,
            emptyText = if (state.entries.isEmpty()) {
                stringResource(Res.string.composite_bible_modules_empty)
            } else {
                null
            },
            errorColor = interfaceStyleColors().errorText,
            contentPadding = PaddingValues(8.dp),
        ) {
            // Keys come from the abbreviation, so abbreviations must be unique within entries.
            // Compose rejects duplicate keys in a lazy list, and a stable key lets a row keep its
            // state when the order changes.
            items(
                count = state.entries.size,
                key = { index -> state.entries[index].abbreviation },
            ) { index ->
                val entry = state.entries[index]
                // This key must match the one given to items() and to the drag bindings, so the
                // reorder state can find the row being dragged.
                ReorderableItem(
                    reorderableLazyListState = reorderListState,
                    key = entry.abbreviation,
                ) { isDragging ->
                    val elevation = animateDpAsState(
                        targetValue = if (isDragging) 8.dp else 1.dp,
                        label = "composite_module_drag_elevation",
                    )
                    CompositeModuleListCard(
                        entry = entry,
                        profilePrefs = profilePrefs,
                        activeCompositeBibleModule = state.activeCompositeBibleModule,
                        dragBindings = DragOnlyHandleBindings(
                            state = reorderListState,
                            key = entry.abbreviation,
                            hapticFeedback = LocalHapticFeedback.current,
                            groupId = CompositeBibleReorderGroupId,
                        ),
                        elevation = elevation.value,
                        onEvent = onEvent,
                    )
                }
            }
        }
    }
}
