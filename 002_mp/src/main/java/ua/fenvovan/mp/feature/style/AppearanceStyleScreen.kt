/*
 * Renders the appearance-style dialog as a two-mode task dialog: a style catalog list beside a
 * live preview, or an editor for one style's draft beside the same preview. Every user action
 * leaves as an AppearanceStyleUiEvent through onEvent, and the composables only read the
 * AppearanceStyleState they are given. The only state kept here is UI-local: scroll positions,
 * expanded groups and a one-time reveal flag. Confirmation, name-prompt and generation dialogs are
 * drawn over the scaffold whenever their state field is set. When the edit content leaves
 * composition, its page, open groups and scroll offset go out through onEditViewChanged, so a
 * later call can restore them through initialEditView.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_save
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_save_and_reapply
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt_clone_title
import ua.fenvovan.mp.shared.generated.resources.dialog_action_clone
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import androidx.compose.runtime.DisposableEffect
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.appearance_style_button_save_and_select
import ua.fenvovan.mp.shared.generated.resources.appearance_style_delete_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_loading
import ua.fenvovan.mp.shared.generated.resources.appearance_style_reset_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_unsaved_changes_discard
import ua.fenvovan.mp.shared.generated.resources.appearance_style_unsaved_changes_message
import ua.fenvovan.mp.shared.generated.resources.popup_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.popup_dialog_no
import ua.fenvovan.mp.shared.generated.resources.popup_dialog_yes
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.taskDialogListEnterKeyHandler
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_more_actions
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_select
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_title
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_night_mode
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_clone
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_delete
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_rename
import ua.fenvovan.mp.shared.generated.resources.profiles_dialog_menu_reset
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_bundled_classic
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_custom
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_imported
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_material_1
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_page_bible
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_page_interface
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_page_study
import ua.fenvovan.mp.shared.generated.resources.dialog_action_edit
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.appearance_style_generate_appearance
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt
import ua.fenvovan.mp.shared.generated.resources.appearance_style_name_prompt_invalid
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.appearance_style_reset_legacy_message
import ua.fenvovan.mp.shared.generated.resources.appearance_style_reset_material1_message
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.dialog_action_add
import ua.fenvovan.mp.shared.generated.resources.dialog_action_delete
import ua.fenvovan.mp.shared.generated.resources.dialog_action_reset

// ════════════════════════════════════════════════════════════
// Composable
// ════════════════════════════════════════════════════════════

@Composable
fun AppearanceStyleScreen(
    hostSize: IntSize,
    state: AppearanceStyleState,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    initialEditView: AppearanceStyleEditView? = null,
    onEditViewChanged: (AppearanceStyleEditView) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Seeded from the saved edit view so reopening the editor restores which groups were open;
    // with no saved view the map starts empty. The same mutable map is handed to the edit page,
    // which flips entries as groups open and close.
    val expandedGroups = rememberAppearanceStyleExpandedGroups(initialEditView?.expandedGroups.orEmpty())
    // Starts at the saved pixel offset, or at the top when there is no saved view.
    val editScrollState = rememberScrollState(initialEditView?.scrollPx ?: 0)
    // Wrapped with rememberUpdatedState because persistEditView runs from an onDispose that was
    // set up once; without the wrapper it would report the page and callback from the composition
    // that created the effect, not the latest ones.
    val currentEditPage by rememberUpdatedState(state.selectedEditPage)
    val emitEditViewChanged by rememberUpdatedState(onEditViewChanged)
    // Builds the snapshot at call time and keeps only groups marked open. For example, {"colors"
    // to true, "fonts" to false} is reported as the key set {"colors"}.
    val persistEditView = {
        emitEditViewChanged(
            AppearanceStyleEditView(
                page = currentEditPage.name,
                expandedGroups = expandedGroups.filterValues { it }.keys,
                scrollPx = editScrollState.value,
            ),
        )
    }

    // Remembered once per screen and provided to the whole dialog subtree below, so the selection
    // and edit previews share one controller.
    val previewController = rememberAppearanceStylePreviewController()
    // Hoisted here rather than inside the list so the reveal effect below can scroll it.
    val selectionListState = rememberLazyListState()
    // Guards the scroll-to-selection so it happens once per visit to the selection screen, not on
    // every catalog or preview update.
    val didRevealSelectionOnEntry = remember { mutableStateOf(false) }
    LaunchedEffect(state.screen) {
        // Clearing the flag whenever the edit screen is shown means that returning to the
        // selection reveals the selected style again.
        if (state.screen != AppearanceStyleScreenMode.SELECTION) {
            didRevealSelectionOnEntry.value = false
        }
    }
    // Scrolls the selection list to the selected style once per entry, after the list has been laid out.
    LaunchedEffect(
        state.screen,
        state.isLoading,
        state.catalog,
        state.selectedStyleName,
        state.previewStyleLoading,
        state.previewStyle,
    ) {
        // The effect restarts whenever any key changes, so this guard just bails until everything
        // is ready: selection mode, loading finished, a non-blank selected name, a non-empty
        // catalog, and a loaded preview. Once the flag is set, later key changes (such as picking
        // another style) no longer move the list.
        if (didRevealSelectionOnEntry.value ||
            state.screen != AppearanceStyleScreenMode.SELECTION ||
            state.isLoading ||
            state.selectedStyleName.isBlank() ||
            state.catalog.isEmpty() ||
            state.previewStyleLoading ||
            state.previewStyle == null
        ) {
            return@LaunchedEffect
        }
        // This is -1 when the selected name is not in the catalog, and then nothing is scrolled
        // and the flag stays false.
        val selectedIndex = state.catalog.indexOfFirst { it.name == state.selectedStyleName }
        if (selectedIndex < 0) {
            return@LaunchedEffect
        }
        // Suspends until the list reports at least selectedIndex + 1 items and a measured viewport
        // height. For example, a selection at index 7 waits for totalItemsCount of 8 or more. If a
        // key changes during the wait, the coroutine is cancelled here and the next run tries
        // again.
        snapshotFlow {
            selectionListState.layoutInfo.totalItemsCount to selectionListState.layoutInfo.viewportSize.height
        }
            .first { (totalItemsCount, viewportHeight) -> totalItemsCount > selectedIndex && viewportHeight > 0 }
        // The flag is set only after the scroll completes, so a cancelled run does not count as
        // revealed.
        selectionListState.scrollToItem(selectedIndex)
        didRevealSelectionOnEntry.value = true
    }
    // Used as the edit header's confirm description. When the selected style is the active one,
    // the label says saving will also reapply it.
    val saveActionLabel = stringResource(
        if (state.isSelectedStyleActive) {
            Res.string.appearance_style_dialog_save_and_reapply
        } else {
            Res.string.appearance_style_dialog_save
        },
    )

    // The header slot calls both screenBody and editStateContent. editStateContent returns at once
    // outside edit mode, so the selection screen gets only its header row, while the edit screen
    // gets the header plus the name section and page tabs.
    CompositionLocalProvider(LocalAppearanceStylePreviewController provides previewController) {
        TaskDialogScaffold(
            hostSize = hostSize,
            onDismiss = {
                // Dismissing from the edit screen goes back to the selection instead of closing.
                when (state.screen) {
                    AppearanceStyleScreenMode.SELECTION -> onEvent(AppearanceStyleUiEvent.RequestCloseDialog)
                    AppearanceStyleScreenMode.EDIT -> onEvent(AppearanceStyleUiEvent.RequestLeaveEditScreen)
                }
            },
            header = {
                screenBody(state, onEvent, saveActionLabel)
                editStateContent(state, onEvent)
            },
            contentPadding = when (state.screen) {
                // The selection list uses the list-body padding and the editor uses the general
                // content padding.
                AppearanceStyleScreenMode.SELECTION -> dialogListBodyPadding()
                AppearanceStyleScreenMode.EDIT -> dialogContentPadding()
            },
        ) {
            when (state.screen) {
                // Selecting a row sends SelectStyleName. The view model presumably loads the
                // preview, whose fields come back through state into this page.
                AppearanceStyleScreenMode.SELECTION -> {
                    AppearanceStyleSelectionPage(
                        hostSize = hostSize,
                        activeStyleName = state.activeStyleName,
                        catalog = state.catalog,
                        isLoading = state.isLoading,
                        selectedStyleName = state.selectedStyleName,
                        listState = selectionListState,
                        previewStyle = state.previewStyle,
                        previewStyleLoading = state.previewStyleLoading,
                        previewAppearanceMode = state.previewAppearanceMode,
                        onSelectedStyleNameChange = { name -> onStyleNameSelected(onEvent, name) },
                        onConfirmSelection = { onEvent(AppearanceStyleUiEvent.ConfirmSelection) },
                        onOpenEdit = { onEvent(AppearanceStyleUiEvent.OpenEditScreen) },
                    )
                }

                AppearanceStyleScreenMode.EDIT -> {
                    // Copied into a local so the null check smart-casts for the call below.
                    val currentEditState = state.editState
                    if (currentEditState != null) {
                        // Persist the edit view when the edit content leaves the composition.
                        DisposableEffect(Unit) {
                            // Runs when this branch leaves composition: switching back to the
                            // selection, editState becoming null, or the whole dialog closing.
                            // Keyed on Unit, it is registered once per entry into the edit branch.
                            onDispose { persistEditView() }
                        }
                        // The expanded-group map and scroll state passed here are the same objects
                        // persistEditView reads, so what the user sees is what gets reported.
                        AppearanceStyleEditPageWithPreview(
                            hostSize = hostSize,
                            previewAppearanceMode = state.previewAppearanceMode,
                            previewStyle = state.previewStyle,
                            previewStyleLoading = state.previewStyleLoading,
                            editPage = state.selectedEditPage,
                            editState = currentEditState,
                            expandedGroups = expandedGroups,
                            scrollState = editScrollState,
                            availableFonts = state.availableFonts,
                            onEditStateChange = { onEvent(AppearanceStyleUiEvent.EditStateChanged(it)) },
                        )
                    } else if (!state.isSelectedStyleResolved) {
                        // A null edit state shows the spinner only while the selected style is
                        // still unresolved; once resolved with no edit state, the body stays
                        // empty.
                        AppearanceStyleDialogLoadingContent(modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }
    }

    // These overlays are composed after the scaffold and keyed purely off state fields. Each
    // button only emits an event, and the view model decides when to clear the field that keeps
    // the dialog open.
    if (state.showUnsavedChangesDialog) {
        AppearanceStyleUnsavedChangesDialog(
            onSave = { onEvent(AppearanceStyleUiEvent.CompleteUnsavedChangesAction(saveChanges = true)) },
            onDiscard = { onEvent(AppearanceStyleUiEvent.CompleteUnsavedChangesAction(saveChanges = false)) },
            onCancel = { onEvent(AppearanceStyleUiEvent.DismissUnsavedChangesDialog) },
        )
    }
    // A non-null pending name opens the delete confirmation for that style. Confirm and dismiss
    // events carry no name, so the view model reads the pending name from its own state.
    state.styleNamePendingDelete?.let { styleName ->
        AppearanceStyleDeleteConfirmDialog(
            styleName = styleName,
            onConfirm = { onEvent(AppearanceStyleUiEvent.ConfirmDeleteStyle) },
            onDismiss = { onEvent(AppearanceStyleUiEvent.DismissDeleteStyle) },
        )
    }
    state.styleNamePendingReset?.let { styleName ->
        AppearanceStyleResetConfirmDialog(
            styleName = styleName,
            onConfirm = { onEvent(AppearanceStyleUiEvent.ConfirmResetStyle) },
            onDismiss = { onEvent(AppearanceStyleUiEvent.DismissResetStyle) },
        )
    }
    // NEW opens the create dialog with a free default name computed from the catalog and default
    // generation parameters. COPY opens the plain name prompt, prefilled with a copy name derived
    // from the currently selected style.
    state.namePromptMode?.let { mode ->
        when (mode) {
            AppearanceStyleNamePromptMode.NEW -> AppearanceStyleCreateDialog(
                initialName = AppearanceStyleNameOperations.defaultNewStyleName(state.catalog),
                initialGenerationParams = AppearanceStyleGenerationParams.defaults(),
                catalog = state.catalog,
                onConfirm = { name, generationParams ->
                    onEvent(AppearanceStyleUiEvent.CreateStyleConfirmed(name, generationParams))
                },
                onDismiss = { onEvent(AppearanceStyleUiEvent.DismissNamePrompt) },
            )
            AppearanceStyleNamePromptMode.COPY -> AppearanceStyleNamePromptDialog(
                title = stringResource(Res.string.appearance_style_name_prompt_clone_title),
                initialName = AppearanceStyleNameOperations.defaultCopyStyleName(
                    sourceName = state.selectedStyleName,
                    catalog = state.catalog,
                ),
                catalog = state.catalog,
                confirmLabel = stringResource(Res.string.dialog_action_clone),
                onConfirm = { styleName -> onEvent(AppearanceStyleUiEvent.CopyStyleConfirmed(styleName)) },
                onDismiss = { onEvent(AppearanceStyleUiEvent.DismissNamePrompt) },
            )
        }
    }
    // Drawn only when both the flag is set and an edit state exists. It starts from the draft's
    // stored generation parameters, or from defaults when the draft has none.
    if (state.showGenerationDialog) {
        val editState = state.editState
        if (editState != null) {
            AppearanceStyleGenerationDialog(
                initialParams = editState.draftStyle.generation ?: AppearanceStyleGenerationParams.defaults(),
                onDismiss = { onEvent(AppearanceStyleUiEvent.DismissGenerationDialog) },
                onGenerate = { params -> onEvent(AppearanceStyleUiEvent.ApplyGeneration(params)) },
            )
        }
    }
}

@Composable
internal fun AppearanceStyleDialogLoadingContent(modifier: Modifier = Modifier) {
    // A spinner beside a loading caption, used by the edit branch while the selected style
    // resolves and by the selection-page content while the catalog loads.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator()
        Text(
            stringResource(Res.string.appearance_style_dialog_loading),
            color = interfaceStyleColors().ancillaryText,
        )
    }
}

@Composable
private fun AppearanceStyleResetConfirmDialog(
    styleName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Composed alongside the dialog, so it enters and leaves composition exactly as the dialog is
    // shown and hidden.
    TrackUiOverlay()
    // Yes confirms. No, and any outside dismissal, both go through onDismiss, so closing the
    // dialog never resets the style.
    AppAlertDialog(
        text = {
            Text(stringResource(Res.string.appearance_style_reset_message, styleName))
        },
        confirmButton = {
            Button(onConfirm) { Text(stringResource(Res.string.popup_dialog_yes)) }
        },
        dismissButton = {
            OutlinedButton(onDismiss) { Text(stringResource(Res.string.popup_dialog_no)) }
        },
        onDismissRequest = onDismiss,
    )
}

@Composable
private fun AppearanceStyleDeleteConfirmDialog(
    styleName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    TrackUiOverlay()
    // Same layout as the reset confirmation; only the message differs, with the style name as its
    // format argument.
    AppAlertDialog(
        text = {
            Text(stringResource(Res.string.appearance_style_delete_message, styleName))
        },
        confirmButton = {
            Button(onConfirm) { Text(stringResource(Res.string.popup_dialog_yes)) }
        },
        dismissButton = {
            OutlinedButton(onDismiss) { Text(stringResource(Res.string.popup_dialog_no)) }
        },
        onDismissRequest = onDismiss,
    )
}

@Composable
private fun AppearanceStyleUnsavedChangesDialog(
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onCancel: () -> Unit,
) {
    TrackUiOverlay()
    // Cancel and outside dismissal both call onCancel, which leaves the user in the editor with
    // the draft untouched.
    AppAlertDialog(
        text = {
            Text(stringResource(Res.string.appearance_style_unsaved_changes_message))
        },
        // Discard and save share the confirm slot
        confirmButton = {
            OutlinedButton(onDiscard) {
                Text(stringResource(Res.string.appearance_style_unsaved_changes_discard))
            }
            Button(onSave) {
                Text(stringResource(Res.string.appearance_style_button_save_and_select))
            }
        },
        dismissButton = {
            OutlinedButton(onCancel) {
                Text(stringResource(Res.string.popup_dialog_cancel))
            }
        },
        onDismissRequest = onCancel,
    )
}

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
    // The copy and edit actions need a selected entry and a finished load. Reset and delete also
    // need the entry's own capability flags, which are read only after selectionActionsVisible has
    // already established that the entry is not null.
    val selectionActionsVisible = selectedEntry != null && !isLoading
    val resetActionVisible = selectionActionsVisible && selectedEntry.canResetToDefault
    val deleteActionVisible = selectionActionsVisible && selectedEntry.canDelete
    val nightModeContentDescription = stringResource(Res.string.bible_window_control_button_night_mode)

    // The confirm action emits the select event, and its enabled state comes straight from the
    // state's selectEnabled rather than being computed here.
    TaskDialogConfirmCancelHeader(
        title = stringResource(Res.string.appearance_style_dialog_title),
        onConfirm = onSelect,
        onCancel = onDismissRequest,
        confirmEnabled = selectEnabled,
        confirmContentDescription = stringResource(Res.string.appearance_style_dialog_select),
        cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
        actions = {
            // The night-mode preview toggle and the overflow menu; the menu ids are the ones the
            // view model handles.
            AppearanceStyleSelectionHeaderActions(
                onPreviewUseNightModeChange = onPreviewUseNightModeChange,
                previewUseNightMode = previewUseNightMode,
                nightModeLabel = nightModeContentDescription,
                colors = colors,
                isLoading = isLoading,
                showSelectionActions = selectionActionsVisible,
                showReset = resetActionVisible,
                showDelete = deleteActionVisible,
                onOverflowAction = onOverflowAction,
            )
        },
    )
}

@Composable
internal fun AppearanceStyleSelectionPage(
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
    // While loading, or with no style selected, the Enter key handler is disabled, so Enter cannot
    // open the editor for nothing.
    val selectionEnabled = !isLoading && selectedStyleName.isNotBlank()

    AppearanceStylePreviewLayout(
        hostSize = hostSize,
        modifier = Modifier
            .fillMaxSize()
            .taskDialogListEnterKeyHandler(selectionEnabled, onOpenEdit),
        list = {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Three skeleton rows stand in for the catalog while it loads: a 55%-wide headline
                // bar and a 35%-wide supporting bar, each a rounded tinted block.
                if (isLoading) {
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
                    // Rows are keyed by style name, and LazyColumn requires keys to be unique
                    // within a list, so catalog names must be distinct. Both the double-click and
                    // long-press handlers emit the selection first, so the confirm or open-edit
                    // event that follows acts on the clicked entry rather than the previous one.
                    items(catalog, key = { it.name }) { entry ->
                        ListItem(
                            headlineContent = {
                                // The style currently in use is shown in bold
                                Text(
                                    text = entry.name,
                                    fontWeight = if (entry.name == activeStyleName) FontWeight.Bold else null,
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = { onSelectedStyleNameChange(entry.name) },
                                    onDoubleClick = {
                                        onSelectedStyleNameChange(entry.name)
                                        onConfirmSelection()
                                    },
                                    onLongClick = {
                                        onSelectedStyleNameChange(entry.name)
                                        onOpenEdit()
                                    },
                                ),
                            colors = ListItemDefaults.colors(
                                containerColor = if (entry.name == selectedStyleName) {
                                    // The selected row gets the variant surface as a highlight,
                                    // while the active style is marked separately by the bold
                                    // headline, so one row can show both.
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
    )
}

@Composable
internal fun AppearanceStyleEditPageWithPreview(
    hostSize: IntSize,
    previewAppearanceMode: AppearanceMode,
    previewStyle: AppearanceStyle?,
    previewStyleLoading: Boolean,
    editPage: AppearanceStyleEditPage,
    editState: AppearanceStyleEditState,
    expandedGroups: MutableMap<String, Boolean>,
    scrollState: ScrollState,
    availableFonts: List<String>,
    onEditStateChange: (AppearanceStyleEditState) -> Unit,
) {
    // Mirrors the selection page layout, with the grouped edit content in the list slot and the
    // same preview pane beside it.
    AppearanceStylePreviewLayout(
        hostSize = hostSize,
        modifier = Modifier.fillMaxSize(),
        list = {
            AppearanceStyleEditPageContent(
                editPage = editPage,
                draftStyle = editState.draftStyle,
                previewAppearanceMode = previewAppearanceMode,
                expandedGroups = expandedGroups,
                scrollState = scrollState,
                availableFonts = availableFonts,
                // Each edit is folded back through applyChange, so the caller gets a whole new
                // edit state with its undo entry.
                onApplyChange = { label, style -> onEditStateChange(editState.applyChange(label, style)) },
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
    )
}

/**
 * A catalog row in interface-style colors. The active style uses the selection foreground, with
 * its subtitle at 82% alpha, and a semibold title. The selected row gets the selection background
 * and an edit button. Rows keep a minimum height of the interface-scaled icon button size, so rows
 * with and without the button line up.
 */
@Composable
internal fun AppearanceStyleCatalogRow(
    entry: AppearanceStyleCatalogEntry,
    isActive: Boolean,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onConfirmSelection: () -> Unit,
    onEdit: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val titleColor =
        if (isActive) {
            colors.selectionForeground
        } else {
            colors.foreground
        }
    val detailColor =
        if (isActive) {
            colors.selectionForeground.copy(alpha = 0.82f)
        } else {
            colors.ancillaryText
        }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                .then(
                    if (isSelected) {
                        Modifier.background(colors.selectionBackground)
                    } else {
                        Modifier
                    },
                ).combinedClickable(
                    onClick = onSelect,
                    onDoubleClick = onConfirmSelection,
                ).padding(dialogListItemPadding())
                .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = entry.name,
                style = MaterialTheme.typography.bodyLarge,
                color = titleColor,
                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(entry.catalogSubtitleRes()),
                style = MaterialTheme.typography.bodySmall,
                color = detailColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (isSelected) {
            SquareIconButton(
                imageVector = FenvoVanIcons.edit,
                contentDescription = stringResource(Res.string.dialog_action_edit),
                tint = colors.foreground,
                onClick = onEdit,
            )
        }
    }
}

/**
 * The order of checks decides the subtitle: the name test wins first, then bundled, then an
 * imported legacy theme file, else custom. For example, a bundled entry named "Material 1" gets
 * the first subtitle, not the bundled one.
 */
private fun AppearanceStyleCatalogEntry.catalogSubtitleRes(): StringResource =
    when {
        name == "Material 1" -> Res.string.appearance_style_catalog_subtitle_material_1
        isBundled -> Res.string.appearance_style_catalog_subtitle_bundled_classic
        hasUserLegacyThemeFile -> Res.string.appearance_style_catalog_subtitle_imported
        else -> Res.string.appearance_style_catalog_subtitle_custom
    }

/**
 * This when is exhaustive over the enum, so adding an edit page fails to compile until it gets a
 * title here.
 */
private fun AppearanceStyleEditPage.titleRes(): StringResource =
    when (this) {
        AppearanceStyleEditPage.INTERFACE -> Res.string.appearance_style_dialog_page_interface
        AppearanceStyleEditPage.BIBLE -> Res.string.appearance_style_dialog_page_bible
        AppearanceStyleEditPage.STUDY -> Res.string.appearance_style_dialog_page_study
    }

@Composable
private fun AppearanceStyleEditNameSection(
    styleName: String,
    onStyleNameChange: (String) -> Unit,
    isNameValid: Boolean,
    canRename: Boolean,
    canGenerateAppearance: Boolean,
    onGenerateAppearance: () -> Unit,
) {
    // The error appears only for a renamable, non-blank name that fails validation. A blank name
    // shows no message even though isNameValid may be false; for example, "" with isNameValid
    // false shows nothing.
    val showNameError = canRename && styleName.isNotBlank() && !isNameValid

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(bottom = UiDimensions.spaceMd),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both branches draw the same field. Only the renamable one forwards typing; the other
            // is read-only with a no-op change handler, so it can still take focus without
            // editing.
            if (canRename) {
                OutlinedTextField(
                    value = styleName,
                    onValueChange = onStyleNameChange,
                    modifier = Modifier.weight(1f).trackSoftwareKeyboardFocus(),
                    label = { Text(stringResource(Res.string.appearance_style_name_prompt)) },
                    singleLine = true,
                    colors = interfaceTextFieldColors(),
                )
            } else {
                // Renaming isn't allowed: the name is shown read-only and edits are ignored.
                OutlinedTextField(
                    value = styleName,
                    onValueChange = {},
                    modifier = Modifier.weight(1f).trackSoftwareKeyboardFocus(),
                    readOnly = true,
                    label = { Text(stringResource(Res.string.appearance_style_name_prompt)) },
                    singleLine = true,
                    colors = interfaceTextFieldColors(),
                )
            }
            // The caller passes canGenerateAppearance already combined with the entry's rename
            // permission, so styles that cannot be renamed never show this button.
            if (canGenerateAppearance) {
                TextButton(
                    onClick = onGenerateAppearance,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) {
                    Text(stringResource(Res.string.appearance_style_generate_appearance))
                }
            }
        }

        if (showNameError) {
            ErrorMessage(
                text = stringResource(Res.string.appearance_style_name_prompt_invalid),
                modifier = Modifier.padding(top = UiDimensions.spaceSm),
            )
        }
    }
}

/**
 * Unwraps the latest callback held in a State wrapper, like the rememberUpdatedState value above.
 */
private fun currentOnEditViewChangedOf(
    currentOnEditViewChanged: State<(AppearanceStyleEditView) -> Unit>
): (AppearanceStyleEditView) -> Unit = currentOnEditViewChanged.value

/**
 * Reads the once-per-entry reveal flag.
 */
private fun didRevealSelectionOnEntry(didRevealSelectionOnEntry: MutableState<Boolean>): Boolean =
    didRevealSelectionOnEntry.value

/**
 * Writes the reveal flag. Passing false lets the next visit to the selection reveal the selected
 * row again.
 */
private fun setDidRevealSelectionOnEntry(
    didRevealSelectionOnEntry: MutableState<Boolean>,
    revealed: Boolean,
) {
    didRevealSelectionOnEntry.value = revealed
}

/**
 * A callback that accepts an edit view and does nothing with it.
 */
private fun ignoreEditView(@Suppress("UNUSED_PARAMETER") it: AppearanceStyleEditView) = Unit

// Reports the current edit page, the expanded group keys and the scroll position.
private fun notifyEditViewChanged(
    expandedGroups: Map<String, Boolean>,
    editScrollState: ScrollState,
    currentOnEditViewChanged: State<(AppearanceStyleEditView) -> Unit>,
    currentEditPage: State<AppearanceStyleEditPage>,
) {
    // Builds the same snapshot as persistEditView, but reads the page and callback from State
    // wrappers at call time, and copies the open-group keys into a set.
    currentOnEditViewChangedOf(currentOnEditViewChanged)(
        AppearanceStyleEditView(
            page = currentEditPage.value.name,
            expandedGroups = expandedGroups.filterValues { it }.keys.toSet(),
            scrollPx = editScrollState.value,
        )
    )
}

@Composable
internal fun screenBody(
    state: AppearanceStyleState,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    saveActionLabel: String,
) {
    // In selection mode this delegates to the selection header. In edit mode the confirm button
    // saves and returns to the list, and cancel sends the same leave request as dismissing the
    // dialog. That keeps unsaved-change handling in one place in the view model.
    when (state.screen) {
        AppearanceStyleScreenMode.SELECTION -> {
            AppearanceStyleSelectionHeader(
                selectedEntry = state.selectedEntry,
                isLoading = state.isLoading,
                previewUseNightMode = state.previewUseNightMode,
                selectEnabled = state.selectEnabled,
                onDismissRequest = { onEvent(AppearanceStyleUiEvent.RequestCloseDialog) },
                onSelect = { onEvent(AppearanceStyleUiEvent.ConfirmSelection) },
                onPreviewUseNightModeChange = { onEvent(AppearanceStyleUiEvent.PreviewUseNightModeChanged(it)) },
                onOverflowAction = { onEvent(AppearanceStyleUiEvent.OverflowAction(it)) },
            )
        }

        AppearanceStyleScreenMode.EDIT -> {
            val interfaceStyleColors = interfaceStyleColors()
            val nightModeTitle = stringResource(Res.string.bible_window_control_button_night_mode)
            TaskDialogConfirmCancelHeader(
                title = stringResource(Res.string.appearance_style_dialog_title),
                onConfirm = { onEvent(AppearanceStyleUiEvent.SaveEditsAndReturnToSelection) },
                onCancel = { onEvent(AppearanceStyleUiEvent.RequestLeaveEditScreen) },
                confirmEnabled = state.saveEnabled,
                confirmContentDescription = saveActionLabel,
                cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
            ) {
                // Sends the negation of the current night-mode flag instead of toggling local
                // state, and is tinted with the primary action color while night preview is on.
                SquareIconButton(
                    imageVector = FenvoVanIcons.nightMode,
                    contentDescription = nightModeTitle,
                    onClick = { onEvent(AppearanceStyleUiEvent.PreviewUseNightModeChanged(!state.previewUseNightMode)) },
                    tint = if (state.previewUseNightMode) interfaceStyleColors.primaryActionBackground else interfaceStyleColors.foreground,
                )
            }
        }
    }
}

/**
 * Forwards each keystroke in the name field as an event. The name shown is whatever the state
 * echoes back.
 */
private fun onEditingStyleNameChanged(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    value: String,
) = onEvent(AppearanceStyleUiEvent.EditingStyleNameChanged(value))

/**
 * Forwards a tab choice. The tab row highlights state.selectedEditPage, so the change shows only
 * after the view model updates it.
 */
private fun onSelectedEditPageChanged(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    page: AppearanceStyleEditPage,
) = onEvent(AppearanceStyleUiEvent.SelectedEditPageChanged(page))

// Edit mode body: the style name section, the edit page tabs and the undo and redo actions.
@Composable
internal fun editStateContent(
    state: AppearanceStyleState,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
) {
    // The header slot calls this on every screen, and this early return keeps the edit controls
    // out of the selection header.
    if (state.screen != AppearanceStyleScreenMode.EDIT) return
    val editState = state.editState
    val selectedEntry = state.selectedEntry
    Column(modifier = Modifier.fillMaxWidth()) {
        // The name section needs the selected entry's permissions and is skipped when there is
        // none, while the page tabs and undo controls still show.
        if (selectedEntry != null) {
            AppearanceStyleEditNameSection(
                state.editingStyleName,
                remember(onEvent) { { name: String -> onEditingStyleNameChanged(onEvent, name) } },
                state.isEditingNameValid,
                selectedEntry.canRename,
                state.canGenerateAppearance && selectedEntry.canRename,
                remember(onEvent) { { onEvent(AppearanceStyleUiEvent.ShowGenerationDialog) } },
            )
        }
        // Tabs follow the enum's declaration order. Labels resolve through titleRes, so every page
        // always has a caption.
        TaskDialogTabRow(
            tabs = AppearanceStyleEditPage.entries,
            selectedTab = state.selectedEditPage,
            onTabSelected = remember(onEvent) { { page: AppearanceStyleEditPage -> onSelectedEditPageChanged(onEvent, page) } },
            tabLabel = { page -> stringResource(page.titleRes()) },
            trailingContent = {
                if (editState != null) {
                    // These lambdas are keyed on editState as well as onEvent. Each history step
                    // therefore runs undo, redo or undoToHistoryIndex on the current state, and
                    // the result goes back to the view model as a whole new edit state. If the key
                    // were left out, they would keep acting on the history from when they were
                    // first remembered.
                    AppearanceStyleEditUndoActions(
                        editState,
                        remember(onEvent, editState) { { onEvent(AppearanceStyleUiEvent.EditStateChanged(editState.undo())) } },
                        remember(onEvent, editState) { { onEvent(AppearanceStyleUiEvent.EditStateChanged(editState.redo())) } },
                        remember(onEvent, editState) {
                            { index: Int ->
                                onEvent(AppearanceStyleUiEvent.EditStateChanged(editState.undoToHistoryIndex(index)))
                            }
                        },
                    )
                }
            },
        )
    }
}

private fun onStyleNameSelected(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    name: String,
) {
    // Selection changes go through the view model, which owns selectedStyleName and the preview
    // load.
    onEvent(AppearanceStyleUiEvent.SelectStyleName(name))
}

@Composable
private fun resetConfirmPrimaryButton(onConfirm: () -> Unit) {
    // Primary button for confirming a reset, labelled with fixed text.
    PrimaryActionButton(onConfirm) {
        Text("Yes, default")
    }
}

@Composable
private fun resetConfirmSecondaryButton(onDismiss: () -> Unit) {
    // Secondary button that dismisses the reset confirmation.
    SecondaryActionButton(onDismiss) {
        Text("No")
    }
}

/**
 * The general reset message takes the style name as its format argument. The special-case message
 * takes no argument.
 */
@Composable
private fun resetConfirmMessage(styleName: String) {
        // The "Material 1" style has its own reset message without the style name.
        val message = if (styleName == "Material 1"){
            stringResource(Res.string.appearance_style_reset_material1_message)
        }
        else {
            stringResource(Res.string.appearance_style_reset_legacy_message, styleName)
        }
        Text(
            message,
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
}

@Composable
private fun deleteConfirmPrimaryButton(onConfirm: () -> Unit) {
    // Uses the destructive button style to confirm a delete, with fixed text.
    DestructiveActionButton(onConfirm) {
        Text("Yes, delete")
    }
}

@Composable
private fun deleteConfirmSecondaryButton(onDismiss: () -> Unit) {
    // Secondary button that dismisses the delete confirmation.
    SecondaryActionButton(onDismiss) {
        Text("No")
    }
}

@Composable
private fun deleteConfirmMessage(styleName: String) {
    // The delete prompt with the style name filled in, drawn in the interface foreground color at
    // body-large size.
    Text(
        stringResource(Res.string.appearance_style_delete_message, styleName),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun unsavedChangesButtons(
    onDiscard: () -> Unit,
    onSave: () -> Unit,
) {
    // Discard and Save sit side by side with medium spacing, Discard as secondary and Save as
    // primary.
    Row(
        horizontalArrangement = Arrangement.spacedBy(space = UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SecondaryActionButton(onDiscard) {
            Text("Discard")
        }
        PrimaryActionButton(onSave) {
            Text("Save")
        }
    }
}

@Composable
private fun unsavedChangesCancelButton(onCancel: () -> Unit) {
    // Secondary button that backs out of the unsaved-changes prompt.
    SecondaryActionButton(onCancel) {
        Text("Cancel")
    }
}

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
    // The toggle sends the opposite of the current flag and is tinted with the primary action
    // color while night preview is on, the same as the edit header's toggle.
    SquareIconButton(
        { onPreviewUseNightModeChange(!previewUseNightMode) },
        FenvoVanIcons.nightMode,
        nightModeLabel,
        tint = if (previewUseNightMode) colors.primaryActionBackground else colors.foreground,
    )
    // The string ids are passed unchanged to onOverflowAction and wrapped in an OverflowAction
    // event by the caller. Add is always listed but disabled while loading. Copy, edit, reset and
    // delete are hidden rather than disabled when they do not apply.
    DialogActionsOverflowMenu(
        listOf(
            DialogOverflowAction("add", Res.string.dialog_action_add, icon = FenvoVanIcons.add, enabled = !isLoading),
            DialogOverflowAction("copy", Res.string.dialog_action_clone, icon = FenvoVanIcons.copy, visible = showSelectionActions),
            DialogOverflowAction("edit", Res.string.dialog_action_edit, icon = FenvoVanIcons.edit, visible = showSelectionActions),
            DialogOverflowAction("reset", Res.string.dialog_action_reset, icon = FenvoVanIcons.restore, visible = showReset),
            DialogOverflowAction("delete", Res.string.dialog_action_delete, icon = FenvoVanIcons.delete, visible = showDelete),
        ),
        onOverflowAction,
    )
}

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
    // While loading, only the spinner row is shown and the list is skipped entirely, so listState
    // keeps its last position.
    if (isLoading) {
        AppearanceStyleDialogLoadingContent(modifier = Modifier.fillMaxWidth())
        return
    }
    // A Box lets the scroll bar overlay the list, and both share listState so the bar tracks the
    // list's scroll position.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // Keyed by style name like the other catalog list, so names must be unique. Each row
            // compares its name with the active and selected names to set its own highlight.
            items(catalog, key = { it.name }) { entry ->
                AppearanceStyleCatalogRow(
                    entry = entry,
                    isActive = entry.name == activeStyleName,
                    isSelected = entry.name == selectedStyleName,
                    onSelect = { onSelectedStyleNameChange(entry.name) },
                    onConfirmSelection = onConfirmSelection,
                    onEdit = onOpenEdit,
                )
            }
        }
        // Drawn after the list, so within the Box it sits on top of the rows.
        LazyListScrollBar(listState)
    }
}
