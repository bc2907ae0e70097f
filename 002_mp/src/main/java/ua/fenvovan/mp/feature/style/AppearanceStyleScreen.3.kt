package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.taskDialogListEnterKeyHandler
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_more_actions
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_select
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_night_mode
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_clone
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_delete
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_rename
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_reset

/**
 * Dialog header for picking a style: the title, confirm and cancel, a night-mode preview toggle
 * and an overflow menu. onOverflowAction receives one of the APPEARANCE_STYLE_ACTION_* constants.
 */
@Composable
private fun AppearanceStyleSelectionHeader(
    selectedEntry: AppearanceStyleCatalogEntry?,
    isLoading: Boolean,
    previewUseNightMode: Boolean,
    selectEnabled: Boolean,
    onDismissRequest: () -> Unit,
    onSelect: () -> Unit,
    onPreviewUseNightModeChange: (Boolean) -> Unit,
    onOverflowAction: (String) -> Unit,
) {
    val colors = interfaceStyleColors()
    val selectionActionsVisible = selectedEntry != null && !isLoading
    // Reset and delete also need the selected entry to allow them, so a style without these flags
    // shows only clone and rename.
    val resetActionVisible = selectionActionsVisible && selectedEntry.canResetToDefault
    val deleteActionVisible = selectionActionsVisible && selectedEntry.canDelete
    val nightModeContentDescription = stringResource(Res.string.bible_window_control_button_night_mode)

    TaskDialogConfirmCancelHeader(
        title = stringResource(Res.string.appearance_style_dialog_title),
        onConfirm = onSelect,
        onDismissRequest = onDismissRequest,
        confirmEnabled = selectEnabled,
        confirmContentDescription = stringResource(Res.string.appearance_style_dialog_select),
        helpContentDescription = stringResource(Res.string.appearance_style_dialog_select),
        cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
        trailingActions = {
            var overflowExpanded by remember { mutableStateOf(false) }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button flips the caller-held previewUseNightMode through the callback and is
                // disabled while loading.
                IconButton(
                    enabled = !isLoading,
                    onClick = { onPreviewUseNightModeChange(!previewUseNightMode) },
                ) {
                    Icon(
                        painter = painterResource(
                            if (previewUseNightMode) {
                                // The icon shows the mode the button switches to. While the night
                                // preview is on, it shows the light-mode icon.
                                ResourceImageName.ICON_LIGHT_MODE_20PX
                            } else {
                                ResourceImageName.ICON_NIGHT_MODE_20PX
                            }
                        ),
                        contentDescription = nightModeContentDescription,
                        tint = colors.primaryAction,
                    )
                }

                // The overflow menu exists only when an entry is selected and loading has
                // finished. Otherwise there is nothing for clone, rename, reset or delete to act
                // on.
                if (selectionActionsVisible) {
                    // The Box anchors the DropdownMenu to the overflow button, so the menu opens
                    // next to it.
                    Box {
                        IconButton(
                            enabled = !isLoading,
                            onClick = { overflowExpanded = true },
                        ) {
                            Icon(
                                painter = painterResource(ResourceImageName.ICON_MENU_20PX),
                                contentDescription = stringResource(Res.string.appearance_style_dialog_more_actions),
                                tint = colors.primaryAction,
                            )
                        }

                        DropdownMenu(
                            expanded = overflowExpanded,
                            onDismissRequest = { overflowExpanded = false },
                        ) {
                            // Every item closes the menu before dispatching its action, so the
                            // menu is not left open over whatever the action shows next.
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.profiles_dialog_menu_clone)) },
                                onClick = {
                                    overflowExpanded = false
                                    onOverflowAction(APPEARANCE_STYLE_ACTION_CLONE)
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.profiles_dialog_menu_rename)) },
                                onClick = {
                                    overflowExpanded = false
                                    onOverflowAction(APPEARANCE_STYLE_ACTION_RENAME)
                                },
                            )
                            if (resetActionVisible) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(Res.string.profiles_dialog_menu_reset)) },
                                    onClick = {
                                        overflowExpanded = false
                                        onOverflowAction(APPEARANCE_STYLE_ACTION_RESET)
                                    },
                                )
                            }
                            // Delete is drawn in the destructive text colour to set it apart from
                            // the other actions.
                            if (deleteActionVisible) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = stringResource(Res.string.profiles_dialog_menu_delete),
                                            color = colors.destructiveText,
                                        )
                                    },
                                    onClick = {
                                        overflowExpanded = false
                                        onOverflowAction(APPEARANCE_STYLE_ACTION_DELETE)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Style list with a preview pane. A single click selects a row, a double click selects it and
 * confirms, and a long press selects it and opens the editor.
 */
@Composable
private fun AppearanceStyleSelectionPage(
    hostSize: IntSize,
    activeStyleName: String,
    catalog: List<AppearanceStyleCatalogEntry>,
    isLoading: Boolean,
    selectedStyleName: String,
    listState: LazyListState,
    previewStyle: AppearanceStyle?,
    previewStyleLoading: Boolean,
    previewAppearanceMode: AppearanceMode,
    onSelectedStyleNameChange: (String) -> Unit,
    onConfirmSelection: () -> Unit,
    onOpenEdit: () -> Unit,
) {
    // Selection counts as enabled only once loading has finished and a non-blank name is selected.
    // Enter then opens the editor rather than confirming.
    val selectionEnabled = !isLoading && selectedStyleName.isNotBlank()

    AppearanceStylePreviewLayout(
        hostSize = hostSize,
        modifier = Modifier
            .fillMaxSize()
            .taskDialogListEnterKeyHandler(selectionEnabled, onOpenEdit),
        controls = {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (isLoading) {
                    // While loading, three placeholder rows stand in for the catalog. Their bars
                    // fill 55% and 35% of the width, so they look like a headline over shorter
                    // supporting text.
                    items(3) {
                        ListItem(
                            headlineContent = {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(0.55f)
                                        .height(14.dp)
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.75f),
                                            RoundedCornerShape(4.dp),
                                        ),
                                )
                            },
                            supportingContent = {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(0.35f)
                                        .height(12.dp)
                                        .background(
                                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                                            RoundedCornerShape(4.dp),
                                        ),
                                )
                            },
                            colors = ListItemDefaults.colors(
                                containerColor = MaterialTheme.colorScheme.surface,
                            ),
                        )
                    }
                } else {
                    // Rows are keyed by styleName, so names must be unique within the catalog,
                    // because LazyColumn rejects duplicate keys. Each gesture sets the selection
                    // first, then confirms or opens the editor, so the confirm or edit call comes
                    // after this row has been selected.
                    items(catalog, key = { it.styleName }) { entry ->
                        ListItem(
                            headlineContent = {
                                // The style currently in use is shown in bold
                                Text(
                                    text = entry.styleName,
                                    fontWeight = if (entry.styleName == activeStyleName) FontWeight.Bold else null,
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = { onSelectedStyleNameChange(entry.styleName) },
                                    onDoubleClick = {
                                        onSelectedStyleNameChange(entry.styleName)
                                        onConfirmSelection()
                                    },
                                    onLongClick = {
                                        onSelectedStyleNameChange(entry.styleName)
                                        onOpenEdit()
                                    },
                                ),
                            colors = ListItemDefaults.colors(
                                containerColor = if (entry.styleName == selectedStyleName) {
                                    // The selected row gets the surfaceVariant background. This is
                                    // separate from the bold name, which marks the active style,
                                    // so the two can fall on different rows.
                                    MaterialTheme.colorScheme.surfaceVariant
                                } else {
                                    MaterialTheme.colorScheme.surface
                                },
                            ),
                        )
                    }
                }
            }
        },
        preview = {
            AppearanceStylePreviewPane(
                hostSize = hostSize,
                previewStyle = previewStyle,
                previewAppearanceMode = previewAppearanceMode,
                previewStyleLoading = previewStyleLoading,
            )
        },
        intro = null,
    )
}

/**
 * Edit page built on the same layout and preview pane as the selection page. Edit controls go in
 * the controls slot, and the preview renders previewStyle in previewAppearanceMode.
 */
@Composable
private fun AppearanceStyleEditPageWithPreview(
    hostSize: IntSize,
    previewAppearanceMode: AppearanceMode,
    previewStyle: AppearanceStyle?,
    previewStyleLoading: Boolean,
    editPage: AppearanceStyleEditPage,
    editState: AppearanceStyleEditState,
    expandedGroups: Map<String, Boolean>,
    scrollState: ScrollState,
    availableFonts: List<String>,
    onEditStateChange: (AppearanceStyleEditState) -> Unit,
) {
    AppearanceStylePreviewLayout(
        hostSize = hostSize,
        modifier = Modifier.fillMaxSize(),
        controls = {
            AppearanceStyleEditPageContent(
                editPage = editPage,
                editState = editState,
                appearanceMode = previewAppearanceMode,
                expandedGroups = expandedGroups,
                scrollState = scrollState,
                availableFonts = availableFonts,
                onEditStateChange = onEditStateChange,
            )
        },
        preview = {
            AppearanceStylePreviewPane(
                hostSize = hostSize,
                previewStyle = previewStyle,
                previewAppearanceMode = previewAppearanceMode,
                previewStyleLoading = previewStyleLoading,
            )
        },
        intro = null,
    )
}
