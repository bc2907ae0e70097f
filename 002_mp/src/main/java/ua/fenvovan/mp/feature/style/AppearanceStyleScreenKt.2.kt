package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle

// Preview panels for the selection and edit pages, the edit page wrapper
// that forwards style changes, and an empty style name change callback.
@Composable
private fun SelectionPagePreview(
    hostSize: IntSize,
    previewStyle: AppearanceStyle,
    previewAppearanceMode: AppearanceMode,
    isLoadingPreviewStyle: Boolean,
) {
    AppearanceStylePreviewPanel(
        hostSize,
        previewStyle,
        previewAppearanceMode,
        isLoadingPreviewStyle,
    )
}

/**
 * Holds no state itself, so the caller must keep the state passed to onEditStateChange, or the
 * shown draft never changes.
 */
@Composable
private fun EditPageWithPreviewContent(
    editPage: AppearanceStyleEditPage,
    editState: AppearanceStyleEditState,
    previewAppearanceMode: AppearanceMode,
    expandedGroups: Map<AppearanceStyleFieldGroup, Boolean>,
    editScrollState: ScrollState,
    storedTextFontFamilies: List<String>,
    onEditStateChange: (AppearanceStyleEditState) -> Unit,
) {
    // The page sees only the draft style. Each edit is folded back through applyChange on the
    // current editState with its label, so the caller gets a whole new state rather than a bare
    // style.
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
    AppearanceStylePreviewPanel(
        hostSize,
        previewStyle,
        previewAppearanceMode,
        isLoadingPreviewStyle,
    )
}

private fun ignoreStyleNameChange(newName: String) {
}
