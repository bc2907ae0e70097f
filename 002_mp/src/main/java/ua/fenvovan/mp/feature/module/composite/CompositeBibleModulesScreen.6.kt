package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_edit
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_cd
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_empty
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_manage_parts
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_set_default
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_show_log
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_view_location
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.module_management_back

/**
 * Shows one of three bodies: a loading bar, an empty message, or the module list. Which one
 * appears depends on state.loading and whether state.modules is empty.
 */
@Composable
private fun CompositeBibleModulesListScreen(
    title: String,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    showProgress: Boolean,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    windowSize: DpSize,
    colors: InterfaceStyleColors,
) {
    // The list state is created outside the loading and empty branches. That keeps the scroll
    // position while the list is briefly replaced, and it is the same state the scroll bar reads.
    val listState = rememberLazyListState()
    TaskDialogScaffold(
        modifier = dialogWindowModifier(windowSize),
        header = {
            TaskDialogBackHeader(
                title = title,
                onBack = { onEvent(CompositeBibleModulesUiEvent.NavigateBack) },
                backContentDescription = stringResource(Res.string.module_management_back),
                actions = {
                    SquareIconButton(
                        onClick = { onEvent(CompositeBibleModulesUiEvent.AddModule) },
                        icon = FenvoVanIcons.add,
                        contentDescription = stringResource(Res.string.composite_bible_modules_add_cd),
                        enabled = state.canAdd,
                        tint = colors.foreground,
                    )
                    TaskDialogCloseIconButton(
                        onClick = { onEvent(CompositeBibleModulesUiEvent.Dismiss) },
                        contentDescription = stringResource(Res.string.dialog_close),
                        tint = colors.foreground,
                    )
                },
            )
        },
    ) {
        // The progress bar replaces the list only while nothing has been loaded yet. During a
        // reload that already has modules, the old list stays visible instead of flickering to a
        // bar. When showProgress is false, this branch draws nothing at all.
        if (state.loading && state.modules.isEmpty()) {
            if (showProgress) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding()),
                )
            }
        } else if (state.modules.isEmpty()) {
            EmptyListMessage(
                stringResource(Res.string.composite_bible_modules_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding()),
            )
        } else {
            Box(modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                ) {
                    // Abbreviation is the item key, so each module's row state follows it when the
                    // list reorders. LazyColumn rejects duplicate keys, so two modules with the
                    // same abbreviation would fail here.
                    items(state.modules, key = { module -> module.abbreviation }) { module ->
                        CompositeBibleModuleItem(
                            module = module,
                            profilePrefs = profilePrefs,
                            onEvent = onEvent,
                        )
                    }
                }
                // The scroll bar is placed after the list in the Box, so it draws on top of the
                // items rather than taking width from them.
                LazyListScrollBar(listState)
            }
        }
    }
}

/**
 * A per-module action menu titled with the module's abbreviation. Each entry forwards menuModule
 * inside its event.
 */
@Composable
private fun CompositeBibleModulesMenuDialog(
    state: CompositeBibleModulesState,
    menuModule: CompositeBibleModule,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
    windowSize: DpSize,
    colors: InterfaceStyleColors,
) {
    // The dialog never hides itself. Back press, an outside click and the Close button all send
    // CloseModuleMenu, so the caller must stop passing menuModule for it to go away. Platform
    // default width is off so that dialogWindowModifier alone sets the size.
    AlertDialog(
        onDismissRequest = {
            onEvent(CompositeBibleModulesUiEvent.CloseModuleMenu)
        },
        confirmButton = {},
        dismissButton = {
            Button(onClick = {
                onEvent(CompositeBibleModulesUiEvent.CloseModuleMenu)
            }) {
                Text(stringResource(Res.string.dialog_close))
            }
        },
        heading = {
            Surface(color = colors.background, modifier = Modifier.fillMaxWidth()) {
                Column {
                    Text(
                        menuModule.abbreviation,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.foreground,
                    )
                    Divider(thickness = 1.dp, color = DialogDividerColor)
                }
            }
        },
        containerColor = colors.background,
        menu = {
            Column {
                // The menu actions send their event without also sending CloseModuleMenu. Whether
                // the menu closes afterwards is left to whoever handles the event.
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.EditModule(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.edit,
                        text = stringResource(Res.string.common_edit),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.OpenParts(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.edit,
                        text = stringResource(Res.string.composite_bible_modules_manage_parts),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.OpenErrorLog(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.errorOutline,
                        text = stringResource(Res.string.composite_bible_modules_show_log),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.ShowLocation(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.folderOpen,
                        text = stringResource(Res.string.composite_bible_modules_view_location),
                        tone = colors.foreground,
                    )
                }
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.SetDefaultProfileModule(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // This marks the module as the profile default when its identity, built from
                    // the composite source kind and its file path, equals the stored default. Two
                    // modules with the same abbreviation but different files are told apart by
                    // path. The row stays clickable even when already checked.
                    val checked =
                        moduleIdentityRef(
                            sourceKind = LocalModuleSourceKind.COMPOSITE_BIBLE,
                            filePath = menuModule.filePath,
                        ) == profilePrefs.defaultBibleModule
                    CompositeBibleModuleMenuRow(
                        icon = FenvoVanIcons.checked,
                        text = stringResource(Res.string.composite_bible_modules_set_default),
                        tone = if (checked) MaterialTheme.colorScheme.primary else colors.foreground,
                    )
                }
            }
        },
        modifier = dialogWindowModifier(windowSize),
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    )
}

/**
 * The icon and label always share one tint, so the default-module highlight colours both together.
 */
@Composable
private fun CompositeBibleModuleMenuRow(
    icon: org.jetbrains.compose.resources.DrawableResource,
    text: String,
    tone: androidx.compose.ui.graphics.Color,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FenvoVanIcon(resource = icon, contentDescription = text, tint = tone)
        EditableListSeparatorWidth()
        Text(text = text, style = MaterialTheme.typography.bodyMedium, color = tone)
    }
}
