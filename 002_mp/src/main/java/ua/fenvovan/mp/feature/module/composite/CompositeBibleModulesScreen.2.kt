/*
 * Composables for the composite Bible module screens: a task dialog that lists modules as
 * reorderable cards, a per-module action dialog with its icon rows, a lazy-list builder for editor
 * component rows, and the editor body with text fields above a reorderable module list. None of
 * them changes data directly. Every user action becomes a CompositeBibleModulesUiEvent or
 * CompositeBibleModuleEditorEvent passed to onEvent, and the caller supplies new state. Local
 * state is only the overflow menu flag, the lazy list state and the reorder state. Dragging
 * depends on the lazy item key, the reorder key and the drag binding key being the same value for
 * each entry.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.feature.bookset.bookSetSelectionTitle
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_cd
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_editor_create_title
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_editor_edit_title
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_drag_cd
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_module
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_module_cd
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogProperties
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.common_edit
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_cd
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_manage_parts
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_set_default
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_show_log
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_view_location
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.module_management_back
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderableLazyItem
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_add_component_cd
import androidx.compose.runtime.key
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors

// Losing versions moved out of CompositeBibleModulesScreen.kt: nothing calls them, and they are written
// against other versions of the types they use.

@Composable
private fun CompositeBibleModulesListScreen(
    hostSize: IntSize,
    state: CompositeBibleModulesState,
    profilePrefs: ProfilePrefs,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // showProgress goes to the pane next to the raw loading flag, so the pane gets both the
    // current loading state and the value produced from it by rememberDelayedVisibility.
    val showProgress = rememberDelayedVisibility(state.loading)
    val listState = rememberLazyListState()
    // Resolved here in composable scope and captured by the header lambda as a plain String.
    val dialogTitle = stringResource(Res.string.module_management_composite_bible)
    // The dismiss callback is wrapped in remember(onEvent), so the scaffold gets the same lambda
    // instance across recompositions until a different onEvent arrives; every dismissal sends
    // Dismiss.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) {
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
                // The suppression silences the deprecation warning for the icon accessor, and
                // remember keeps the looked-up vector across recompositions; the icon is sized
                // from ScriptureTextStandard.resolvedFontSize().scaledDp() rather than a fixed dp
                // value.
                @Suppress("DEPRECATION")
                val addIcon = remember { IonIcons.Add }
                Icon(imageVector = addIcon, contentDescription = null, modifier = Modifier.size(ScriptureTextStandard.resolvedFontSize().scaledDp()))
            }
            var menuExpanded by remember { mutableStateOf(false) }
            Box {
                // The button only opens the menu. The DropdownMenu sits in the same Box so it
                // anchors to this button, and onDismissRequest resets the flag when the user taps
                // outside.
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
        // Built from the same listState that AppSimpleListPane receives, so item positions used
        // during a drag come from the list actually on screen.
        val reorderListState = rememberReorderableLazyListState(listState)
        AppSimpleListPane(
            state = listState,
            loading = state.loading,
            showProgress = showProgress,
            error = state.error,
            emptyText = if (state.entries.isEmpty()) {
                // emptyText is set only when there are no entries; with at least one entry it is
                // null.
                stringResource(Res.string.composite_bible_modules_empty)
            } else {
                null
            },
            errorColor = interfaceStyleColors().errorText,
            contentPadding = PaddingValues(8.dp),
        ) {
            // Items are keyed by abbreviation, and the same abbreviation is also the
            // ReorderableItem key and the drag binding key. Compose requires lazy keys to be
            // unique, so two entries with the same abbreviation make the list throw instead of
            // rendering.
            items(
                count = state.entries.size,
                key = { index -> state.entries[index].abbreviation },
            ) { index ->
                val entry = state.entries[index]
                // isDragging drives animateDpAsState, so the card's elevation moves smoothly from
                // 1.dp at rest to 8.dp while lifted and back on release, instead of jumping.
                ReorderableItem(
                    reorderableLazyListState = reorderListState,
                    key = entry.abbreviation,
                ) { isDragging ->
                    val elevation = animateDpAsState(
                        targetValue = if (isDragging) 8.dp else 1.dp,
                        label = "composite_module_drag_elevation",
                    )
                    // Each card gets its own DragOnlyHandleBindings, built from the shared reorder
                    // state, the entry key, the current haptic feedback and
                    // CompositeBibleReorderGroupId, plus the animated elevation read through
                    // elevation.value.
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

/**
 * Action dialog for one module, shown as an AlertDialog. A back press, an outside tap and the
 * close button all send CloseModuleMenu. There is no confirm button, and each action row sends an
 * event carrying menuModule without closing the dialog itself. Width comes from
 * dialogWindowModifier(windowSize), because usePlatformDefaultWidth is turned off.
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
        title = {
            Surface(color = colors.background, modifier = Modifier.fillMaxWidth()) {
                // The title stacks the module abbreviation over a one-dp divider on a full-width
                // Surface painted with the dialog background, so it matches containerColor.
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
        text = {
            Column {
                // Action rows in order: edit, manage parts, error log, show location and set
                // default; each one only sends its event.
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
                // Set default stays clickable even when this module is already the default; only
                // the row colour changes.
                TextButton(
                    onClick = {
                        onEvent(CompositeBibleModulesUiEvent.SetDefaultProfileModule(menuModule))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // checked compares a reference built from the COMPOSITE_BIBLE source kind and
                    // this module's filePath with the profile's defaultBibleModule by equality, so
                    // the row is highlighted only when the stored default equals that reference.
                    val checked =
                        moduleIdentityRef(
                            sourceKind = LocalModuleSourceKind.COMPOSITE_BIBLE,
                            filePath = menuModule.filePath,
                        ) == profilePrefs.defaultBibleModule
                    // When checked, the label and icon take the theme's primary colour; otherwise
                    // both use the interface foreground.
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
 * One menu row with icon, separator and label, all tinted with tone. The icon's content
 * description repeats the label text.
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
    // The row number is one-based, so index 0 shows as 1. For each row, the first physical module
    // whose fileName equals row.databaseFileName is used as the row's database module.
    itemsIndexed(
        items = editor.items,
        key = { _, row -> row.id },
    ) { itemIndex, row ->
        val databaseModule = physicalModules.firstOrNull { module -> module.fileName == row.databaseFileName }
        // orEmpty gives a row with no matching module an empty book-set list instead of null.
        val availableBookSets = databaseModule?.bookSets.orEmpty()
        // The wrapper receives the row's current index, the shared reorder and list states and the
        // pixel fallback height and spacing. It hands back rowDragModifier, which is passed down
        // to the row as dragModifier.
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

// Body of the editor dialog: the abbreviation and description fields above a lazily
// built, reorderable list of modules with its scroll bar.
@Composable
private fun EditorScreen(
    editor: CompositeBibleModuleEditorState,
    onEvent: (CompositeBibleModuleEditorEvent) -> Unit,
    reorderListState: VerticalReorderListState,
    listState: LazyListState,
    physicalModules: List<PhysicalBibleModuleInfo>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<EditBookInfo>,
    fallbackRowHeightPx: Float,
    spacingPx: Float,
) {
    // The fields take their natural height at the top, and the list Box below uses weight(1f) to
    // fill what remains, so the list scrolls while the fields stay in place.
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Abbreviation and description edits become editor events. The language field is hidden
        // with showLanguageField = false, and its selection callback does nothing.
        AbbreviationDescriptionLanguageFields(
            abbreviation = editor.abbreviation,
            onAbbreviationChange = { onEvent(CompositeBibleModuleEditorEvent.AbbreviationChanged(it)) },
            description = editor.description,
            onDescriptionChange = { onEvent(CompositeBibleModuleEditorEvent.DescriptionChanged(it)) },
            selectedLanguage = "",
            onLanguageSelected = {},
            abbreviationLabel = { Text(stringResource(Res.string.label_abbreviation)) },
            descriptionLabel = { Text(stringResource(Res.string.label_description)) },
            languageLabel = { Text(stringResource(Res.string.label_language)) },
            primaryLanguageText = "",
            modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            abbreviationSupportingText = if (editor.abbreviationTaken) {
                { Text(stringResource(Res.string.label_name_taken)) }
            } else {
                // There is no supporting text unless editor.abbreviationTaken is set, in which
                // case the name-taken label appears under the abbreviation.
                null
            },
            showLanguageField = false,
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.space2xl),
        ) {
            // Touch scrolling is turned off during a reorder drag, so vertical pointer movement
            // moves the dragged row instead of also scrolling the list under it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                userScrollEnabled = !reorderListState.isReorderDragging,
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            ) {
                // Items are built from moduleRefs and keyed by ref.toKey(). The captured index
                // gives both the one-based display number and the position sent with RemoveModule,
                // so it reflects the order at the time of composition.
                editor.moduleRefs.forEachIndexed { index, ref ->
                    item(key = ref.toKey()) {
                        // Compared with this ref's key below, so only the dragged row gets
                        // isBeingDragged set.
                        val manualDraggedKey = reorderListState.manualDraggedKey
                        // Only PhysicalModuleRef carries a shortName to look up; any other ref
                        // type yields null here and so has no info.
                        val physicalRef = ref as? CompositeBibleModuleRef.PhysicalModuleRef
                        // info is the first installed module with an equal shortName, or null when
                        // the ref is not physical or nothing matches.
                        val info = physicalRef?.shortName?.let { shortName ->
                            physicalModules.firstOrNull {
                                it.shortName == shortName
                            }
                        }
                        val fileName = info?.fileName
                        // The display name prefers the installed file name and falls back to the
                        // ref's shortName; it is null for refs that are not physical. Example: a
                        // ref with shortName abc and no installed match gives moduleName abc, and
                        // the row is flagged isMissing.
                        val moduleName = fileName ?: physicalRef?.shortName
                        // key(ref.toKey()) groups the row's remembered state under the ref's key
                        // inside the item.
                        key(ref.toKey()) {
                            // title is info.name only when info was found and moduleName is not
                            // blank. bookFilters is looked up by the non-blank moduleName, or else
                            // by compositeRefKey(ref), so a BiblePageRef, which has no moduleName,
                            // uses compositeRefKey. Only BiblePageRef supplies currentBookNumber.
                            // The drag callbacks and restingOffsetPx all go to reorderListState
                            // with this ref's key.
                            DraggableCompositeModuleRow(
                                title = moduleName?.let { moduleName ->
                                    info?.name?.takeIf { moduleName.isNotBlank() }
                                },
                                shortName = if (info != null) {
                                    // Drops the extension for display, so "abc.fenvovan" becomes
                                    // "abc".
                                    info.fileName?.removeSuffix(".fenvovan")
                                } else {
                                    // Without installed info, the fallback name loses the suffix
                                    // the same way; it stays null for refs that are not physical.
                                    moduleName?.removeSuffix(".fenvovan")
                                },
                                isMissing = info == null && physicalRef != null,
                                compatible = info?.let {
                                    // Compatibility is checked only against installed info. The
                                    // elvis turns a missing or non-physical module into true, so
                                    // such rows are never marked incompatible.
                                    isCompatibleWithDefaultProfile(
                                        module = info,
                                        profilePrefs = profilePrefs,
                                    )
                                } ?: true,
                                displayNumber = index + 1,
                                bookFilter = editor.bookFilters[moduleName?.takeIf { it.isNotBlank() }
                                    ?: compositeRefKey(ref)],
                                currentBookNumber = (ref as? CompositeBibleModuleRef.BiblePageRef)
                                    ?.bookNumber,
                                bookInfos = bookInfos,
                                showReorderHandle = true,
                                isBeingDragged = manualDraggedKey == ref.toKey(),
                                restingOffsetPx = reorderListState.restingTranslateFor(ref.toKey()),
                                onBookFilterSelected = { key, value ->
                                    onEvent(
                                        CompositeBibleModuleEditorEvent.BookFilterChanged(
                                            key,
                                            value
                                        )
                                    )
                                },
                                onRemove = if (ref is CompositeBibleModuleRef.PhysicalModuleRef) {
                                    { onEvent(CompositeBibleModuleEditorEvent.RemoveModule(index)) }
                                } else {
                                    // No remove callback is passed for refs other than
                                    // PhysicalModuleRef.
                                    null
                                },
                                onDragStart = { pointerStartY ->
                                    reorderListState.start(ref.toKey(), pointerStartY)
                                },
                                onDrag = { deltaY -> reorderListState.drag(deltaY) },
                                onDragEnd = { reorderListState.end() },
                                onDragCancel = { reorderListState.cancel() },
                                itemKey = ref.toKey(),
                            )
                        }
                    }
                }
            }
            // Drawn in the same Box after the list, so it sits on top of the list and follows the
            // same listState.
            LazyListScrollBar(
                state = listState,
            )
        }
    }
}
