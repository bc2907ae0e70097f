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

@Composable
fun AppearanceStyleScreen(
    hostSize: IntSize,
    state: AppearanceStyleState,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    initialEditView: AppearanceStyleEditView? = null,
    onEditViewChanged: (AppearanceStyleEditView) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Restores the edit view from initialEditView. With none, all groups start collapsed and
    // scrolling starts at 0.
    val expandedGroups = rememberAppearanceStyleExpandedGroups(initialEditView?.expandedGroups.orEmpty())
    val editScrollState = rememberScrollState(initialEditView?.scrollPx ?: 0)
    // Both values are read through updated state so persistEditView always reports the current
    // page and calls the latest callback.
    val currentEditPage by rememberUpdatedState(state.selectedEditPage)
    val emitEditViewChanged by rememberUpdatedState(onEditViewChanged)
    val persistEditView = {
        emitEditViewChanged(
            AppearanceStyleEditView(
                page = currentEditPage,
                expandedGroups = expandedGroups.filterValues { it }.keys,
                scrollPx = editScrollState.value,
            ),
        )
    }

    val previewController = rememberAppearanceStylePreviewController()
    val selectionListState = rememberLazyListState()
    // Kept outside the effect so the "once per entry" guard survives relaunches caused by key
    // changes.
    val didRevealSelectionOnEntry = remember { mutableStateOf(false) }
    LaunchedEffect(state.screen) {
        // Clearing the flag whenever the screen leaves SELECTION makes the next return to the list
        // scroll to the selection again.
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
        // Each early return just waits, since any change to these keys relaunches the effect. The
        // scroll also waits for the preview style to finish loading and be present.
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
        val selectedIndex = state.catalog.indexOfFirst { it.name == state.selectedStyleName }
        // A selected name that is not in the catalog leaves the flag false, so a later catalog
        // update can still reveal it.
        if (selectedIndex < 0) {
            return@LaunchedEffect
        }
        // Suspends until the list reports enough items and a non-zero viewport, because scrolling
        // before the first layout would be lost. For example, selectedIndex 5 needs
        // totalItemsCount of at least 6.
        snapshotFlow {
            selectionListState.layoutInfo.totalItemsCount to selectionListState.layoutInfo.viewportSize.height
        }
            .first { (totalItemsCount, viewportHeight) -> totalItemsCount > selectedIndex && viewportHeight > 0 }
        selectionListState.scrollToItem(selectedIndex)
        // The flag is set only after the scroll has run. If a key change cancels the effect while
        // it is still waiting, the relaunched effect tries again.
        didRevealSelectionOnEntry.value = true
    }
    // Resolved during composition because stringResource is composable. Active styles are offered
    // "save and reapply" instead of plain "save".
    val saveActionLabel = stringResource(
        if (state.isSelectedStyleActive) {
            Res.string.appearance_style_dialog_save_and_reapply
        } else {
            Res.string.appearance_style_dialog_save
        },
    )

    // One preview controller is remembered here and shared by both the selection and edit screens
    // through the composition local.
    CompositionLocalProvider(LocalAppearanceStylePreviewController provides previewController) {
        when (state.screen) {
            AppearanceStyleScreenMode.SELECTION -> {
                AppearanceStyleSelectionScreen(
                    state = state,
                    hostSize = hostSize,
                    onPageChange = { page -> onEvent(AppearanceStyleUiEvent.CreatePreviewRequest(page)) },
                    previewRequest = state.previewRequest,
                    listState = selectionListState,
                    onOpenStyleSettings = { onEvent(AppearanceStyleUiEvent.OpenStyleSettings) },
                    onSetSelectedStyle = { styleName ->
                        onEvent(AppearanceStyleUiEvent.SetSelectedStyle(styleName))
                    },
                    onDeleteStyle = { styleName ->
                        onEvent(AppearanceStyleUiEvent.DeleteStyle(styleName))
                    },
                    onResetStyle = { styleName ->
                        onEvent(AppearanceStyleUiEvent.ResetStyle(styleName))
                    },
                    onSetStyleAsDefault = { styleName ->
                        onEvent(AppearanceStyleUiEvent.SetStyleAsDefault(styleName))
                    },
                )
            }

            AppearanceStyleScreenMode.NEW_STYLE_SETTINGS,
            AppearanceStyleScreenMode.EDIT,
            -> {
                // Without an edit state nothing is drawn for the edit modes. The return leaves
                // only this provider block, so the dialogs below are still composed.
                val editState = state.editState ?: return@CompositionLocalProvider
                AppearanceStyleEditScreen(
                    editState = editState,
                    hostSize = hostSize,
                    previewRequest = state.previewRequest,
                    isExistingStyle = state.screen == AppearanceStyleScreenMode.EDIT,
                    saveActionLabel = saveActionLabel,
                    selectedEditPage = state.selectedEditPage,
                    onEditPageChange = { page ->
                        onEvent(AppearanceStyleUiEvent.SelectEditPage(page))
                    },
                    onSetSeparateColorEnabled = { group, enabled ->
                        onEvent(AppearanceStyleUiEvent.SetSeparateColorEnabled(group, enabled))
                    },
                    onSetBackgroundColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetBackgroundColor(group, color))
                    },
                    onSetMainTextColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetMainTextColor(group, color))
                    },
                    onSetSeparateGradientEnabled = { group, enabled ->
                        onEvent(AppearanceStyleUiEvent.SetSeparateGradientEnabled(group, enabled))
                    },
                    onSetGradientStartColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetGradientStartColor(group, color))
                    },
                    onSetGradientCenterColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetGradientCenterColor(group, color))
                    },
                    onSetGradientEndColor = { group, color ->
                        onEvent(AppearanceStyleUiEvent.SetGradientEndColor(group, color))
                    },
                    onSetDefaultFont = { group, fontInfo ->
                        onEvent(AppearanceStyleUiEvent.SetDefaultFont(group, fontInfo))
                    },
                    onUseDefaultFont = { group ->
                        onEvent(AppearanceStyleUiEvent.UseDefaultFont(group))
                    },
                    onAdjustFontSize = { group, delta ->
                        onEvent(AppearanceStyleUiEvent.AdjustFontSize(group, delta))
                    },
                    onSetAdditionalFont1 = { fontInfo ->
                        onEvent(AppearanceStyleUiEvent.SetAdditionalFont(1, fontInfo))
                    },
                    onUseAdditionalFont = { slot ->
                        onEvent(AppearanceStyleUiEvent.UseAdditionalFont(slot))
                    },
                    onSetAdditionalFont2 = { fontInfo ->
                        onEvent(AppearanceStyleUiEvent.SetAdditionalFont(2, fontInfo))
                    },
                    onSetGroupParameter = { group, paramName, value ->
                        onEvent(AppearanceStyleUiEvent.SetGroupParameter(group, paramName, value))
                    },
                    onCreatePreviewRequest = { page ->
                        onEvent(AppearanceStyleUiEvent.CreatePreviewRequest(page))
                    },
                    expandedGroups = expandedGroups,
                    editScrollState = editScrollState,
                    onReset = { onEvent(AppearanceStyleUiEvent.RequestResetStyle(editState.initialStyle.name)) },
                    onOpenGeneration = { onEvent(AppearanceStyleUiEvent.OpenGenerationDialog) },
                    onOpenHelp = { onEvent(AppearanceStyleUiEvent.OpenHelpDialog) },
                    onOpenFonts = { onEvent(AppearanceStyleUiEvent.OpenFontsDialog) },
                    onToggleVerseNumbers = { onEvent(AppearanceStyleUiEvent.ToggleVerseNumbers) },
                    onRequestExit = {
                        persistEditView()
                        onEvent(AppearanceStyleUiEvent.RequestExitAction)
                    },
                    onSaveAndApply = { onEvent(AppearanceStyleUiEvent.SaveAndApplyStyle) },
                    onSave = { onEvent(AppearanceStyleUiEvent.SaveStyle) },
                    onOpenCreate = { onEvent(AppearanceStyleUiEvent.RequestCreateStyleAction) },
                    onOpenClone = { onEvent(AppearanceStyleUiEvent.RequestCopyStyleAction) },
                    onOpenRename = { onEvent(AppearanceStyleUiEvent.OpenRenameDialog) },
                    onDeleteStyle = { onEvent(AppearanceStyleUiEvent.DeleteStyle(editState.initialStyle.name)) },
                    onApplyNow = { onEvent(AppearanceStyleUiEvent.ApplyStyleNow) },
                    onClose = { onEvent(AppearanceStyleUiEvent.ClosePreviewScreen) },
                )
            }
        }
    }

    // Dialogs are composed after the main content so they appear over it. Each is driven by its
    // own state field, so more than one can be shown at a time.
    if (state.showUnsavedChangesDialog) {
        AppearanceStyleUnsavedChangesDialog(
            onSave = { onEvent(AppearanceStyleUiEvent.CompleteUnsavedChangesAction(saveChanges = true)) },
            onDiscard = { onEvent(AppearanceStyleUiEvent.CompleteUnsavedChangesAction(saveChanges = false)) },
            onCancel = { onEvent(AppearanceStyleUiEvent.DismissUnsavedChangesDialog) },
        )
    }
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
    state.namePromptMode?.let { mode ->
        when (mode) {
            // The default name is derived from the current catalog, and generation starts from the
            // default parameters.
            AppearanceStyleNamePromptMode.NEW -> AppearanceStyleCreateDialog(
                initialName = AppearanceStyleNameOperations.defaultNewStyleName(state.catalog),
                initialGenerationParams = AppearanceStyleGenerationParams.defaults(),
                existingCatalog = state.catalog,
                onConfirm = { name, generationParams ->
                    onEvent(
                        AppearanceStyleUiEvent.ConfirmCreateStyle(
                            styleName = name,
                            initialGenerationParams = generationParams,
                        ),
                    )
                },
                onDismiss = { onEvent(AppearanceStyleUiEvent.DismissNamePrompt) },
            )
            // The copy name is derived from the selected style name and the catalog, so it can
            // avoid names already in use.
            AppearanceStyleNamePromptMode.COPY -> AppearanceStyleNamePromptDialog(
                title = stringResource(Res.string.appearance_style_name_prompt_clone_title),
                initialName = AppearanceStyleNameOperations.defaultCopyStyleName(
                    styleName = state.selectedStyleName,
                    styles = state.catalog,
                ),
                existingCatalog = state.catalog,
                confirmButtonText = stringResource(Res.string.dialog_action_clone),
                onConfirm = { styleName -> onEvent(AppearanceStyleUiEvent.ConfirmCopyStyle(styleName)) },
                onDismiss = { onEvent(AppearanceStyleUiEvent.DismissNamePrompt) },
            )
        }
    }
    // The generation dialog needs a draft style. Without an edit state it is not shown even when
    // requested, and a draft without generation parameters falls back to the defaults.
    if (state.showGenerationDialog) {
        val editState = state.editState
        if (editState != null) {
            AppearanceStyleGenerationDialog(
                params = editState.draftStyle.generation ?: AppearanceStyleGenerationParams.defaults(),
                onDismiss = { onEvent(AppearanceStyleUiEvent.DismissGenerationDialog) },
                onChange = { params -> onEvent(AppearanceStyleUiEvent.UpdateGenerationParams(params)) },
            )
        }
    }
}
