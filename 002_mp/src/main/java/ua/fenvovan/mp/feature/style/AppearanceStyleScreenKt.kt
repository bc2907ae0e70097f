/*
 * Renders the appearance style dialog by switching its padding, dismiss behaviour and body on
 * state.screen, and turns every user action into an AppearanceStyleUiEvent passed to onEvent
 * instead of changing state itself. The selection page shows the catalog with a preview, while the
 * edit page edits editState.draftStyle next to a preview. Small helpers wrap dialog confirmations
 * into events, and the preview and edit wrappers forward their arguments to shared panes. The list
 * state, scroll state and expandedGroups map are created by the caller and passed in, so they are
 * not recreated here when the page changes.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle

// Dialog body of the appearance style screen: the scaffold with the selection page or,
// in edit mode, the edit page with its preview.
@Composable
private fun AppearanceStyleDialogContent(
    state: AppearanceStyleState,
    hostSize: IntSize,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    saveActionLabel: String,
    selectionListState: LazyListState,
    saveEditView: () -> Unit,
    expandedGroups: MutableMap<String, Boolean>,
    editScrollState: ScrollState,
) {
    // Each when over state.screen lists both modes with no else branch, so a new screen mode needs
    // its own case here, in onDismiss and in the body.
    val contentPadding = when (state.screen) {
        AppearanceStyleScreenMode.SELECTION -> dialogListBodyPadding()
        AppearanceStyleScreenMode.EDIT -> dialogContentPadding()
    }

    // The header makes the same two calls in both modes, each given the full state and onEvent;
    // saveActionLabel only reaches screenBody.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            // Dismissing from the edit screen goes back to the selection instead of closing.
            when (state.screen) {
                AppearanceStyleScreenMode.SELECTION -> onEvent(AppearanceStyleUiEvent.RequestCloseDialog)
                AppearanceStyleScreenMode.EDIT -> onEvent(AppearanceStyleUiEvent.RequestLeaveEditScreen)
            }
        },
        contentPadding = contentPadding,
        header = {
            screenBody(state, onEvent, saveActionLabel)
            editStateContent(state, onEvent)
        },
    ) {
        when (state.screen) {
            AppearanceStyleScreenMode.SELECTION -> {
                // The selection callbacks hold no logic: a picked name becomes SelectStyleName,
                // and the confirm and edit actions become ConfirmSelection and OpenEditScreen.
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
                    onSelectedStyleNameChange = { name -> onEvent(AppearanceStyleUiEvent.SelectStyleName(name)) },
                    onConfirmSelection = { onEvent(AppearanceStyleUiEvent.ConfirmSelection) },
                    onOpenEdit = { onEvent(AppearanceStyleUiEvent.OpenEditScreen) },
                )
            }

            AppearanceStyleScreenMode.EDIT -> {
                // Copying state.editState into a local lets the null check smart cast it to
                // non-null, which a property read on another object does not always allow.
                val currentEditState = state.editState
                if (currentEditState != null) {
                    // Persist the edit view when the edit content leaves the composition.
                    DisposableEffect(Unit) {
                        // Keyed on Unit, the effect is not restarted by recomposition, so
                        // saveEditView runs once when this branch leaves composition, for example
                        // when the screen switches back to SELECTION or editState becomes null.
                        onDispose { saveEditView() }
                    }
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
                    // With no edit state, the loading content shows only while the selected style
                    // is unresolved; once it is resolved and editState is still null, the body
                    // stays empty.
                    AppearanceStyleDialogLoadingContent(modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}

private fun onCreateStyleConfirmed(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    name: String,
    generationParams: AppearanceStyleGenerationParams,
) {
    // Packs the confirmed name and generation parameters into one event, with no checks on either
    // value here.
    onEvent(AppearanceStyleUiEvent.CreateStyleConfirmed(name, generationParams))
}

private fun onCopyStyleConfirmed(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    name: String,
) {
    onEvent(AppearanceStyleUiEvent.CopyStyleConfirmed(name))
}

private fun onApplyGeneration(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    params: AppearanceStyleGenerationParams,
) {
    onEvent(AppearanceStyleUiEvent.ApplyGeneration(params))
}

// Preview panels for the selection and edit pages, the edit page wrapper
// that forwards style changes, and an empty style name change callback.
@Composable
private fun SelectionPagePreview(
    hostSize: IntSize,
    previewStyle: AppearanceStyle,
    previewAppearanceMode: AppearanceMode,
    isLoadingPreviewStyle: Boolean,
) {
    AppearanceStylePreviewPane(
        hostSize,
        previewStyle,
        previewAppearanceMode,
        isLoadingPreviewStyle,
    )
}

@Composable
private fun EditPageWithPreviewContent(
    editPage: AppearanceStyleEditPage,
    editState: AppearanceStyleEditState,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: MutableMap<String, Boolean>,
    editScrollState: ScrollState,
    storedTextFontFamilies: List<String>,
    onEditStateChange: (AppearanceStyleEditState) -> Unit,
) {
    // Arguments are positional, so their order must match AppearanceStyleEditPageContent's
    // parameters; each change is applied to editState through applyChange with its label, and the
    // returned state is passed to onEditStateChange.
    AppearanceStyleEditPageContent(
        editPage,
        editState.draftStyle,
        previewAppearanceMode,
        expandedGroups,
        editScrollState,
        storedTextFontFamilies,
        { label, style ->
            onEditStateChange(editState.applyChange(label, style))
        },
    )
}

@Composable
private fun EditPagePreview(
    hostSize: IntSize,
    previewStyle: AppearanceStyle,
    previewAppearanceMode: AppearanceMode,
    isLoadingPreviewStyle: Boolean,
) {
    // This is the same as SelectionPagePreview: both pass their four values in the same order to
    // AppearanceStylePreviewPane.
    AppearanceStylePreviewPane(
        hostSize,
        previewStyle,
        previewAppearanceMode,
        isLoadingPreviewStyle,
    )
}

private fun ignoreStyleNameChange(newName: String) {
}
