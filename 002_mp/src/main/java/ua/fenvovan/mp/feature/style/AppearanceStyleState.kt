/*
 * Holds immutable screen state for picking, previewing and editing appearance styles. Every
 * derived flag is recomputed from the stored fields on each read. A resolved style only counts
 * when it was resolved for the currently selected name. The edit draft, when present, takes over
 * the preview. The select and save flags combine loading, resolution and name checks.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations

data class AppearanceStyleState(
    val catalog: List<AppearanceStyleCatalogEntry> = emptyList(),
    val isLoading: Boolean = false,
    val availableFonts: List<String> = emptyList(),
    val screen: AppearanceStyleScreenMode = AppearanceStyleScreenMode.SELECTION,
    val activeStyleName: String = "",
    val startInEdit: Boolean = false,
    val selectedEditPage: AppearanceStyleEditPage = AppearanceStyleEditPage.INTERFACE,
    val selectedStyleName: String = "",
    val pendingSelectionStyleName: String? = null,
    val allowSelectionScreenWithStartInEdit: Boolean = true,
    val resolvedStyle: AppearanceStyle? = null,
    val resolvedForStyleName: String? = null,
    val resolvedStyleLoading: Boolean = false,
    val pendingOpenEdit: Boolean = false,
    val pendingConfirmSelection: Boolean = false,
    val editState: AppearanceStyleEditState? = null,
    val showUnsavedChangesDialog: Boolean = false,
    val unsavedChangesAction: AppearanceStyleUnsavedChangesAction? = null,
    val namePromptMode: AppearanceStyleNamePromptMode? = null,
    val styleNamePendingDelete: String? = null,
    val styleNamePendingReset: String? = null,
    val showGenerationDialog: Boolean = false,
    val editingStyleName: String = "",
    val editSessionStyleName: String? = null,
    val previewUseNightMode: Boolean = false,
    val leaveEditClosesDialog: Boolean = false,
) {
    /**
     * Returns the first catalog entry whose name matches, or null when none matches, for example
     * while selectedStyleName is empty.
     */
    val selectedEntry: AppearanceStyleCatalogEntry?
        get() = catalog.firstOrNull { it.name == selectedStyleName }

    /**
     * The result is false when selectedStyleName is "B" but resolvedForStyleName is still "A",
     * even though resolvedStyle is not null.
     */
    val isSelectedStyleResolved: Boolean
        get() = !resolvedStyleLoading && resolvedForStyleName == selectedStyleName && resolvedStyle != null

    val previewAppearanceMode: AppearanceMode
        get() = if (previewUseNightMode) AppearanceMode.NIGHT else AppearanceMode.DAY

    val isSelectedStyleActive: Boolean
        get() = selectedStyleName == activeStyleName

    /**
     * Turns false while loading, while the selection is unresolved, and when the selected style is
     * already the active one.
     */
    val selectEnabled: Boolean
        get() = selectedStyleName.isNotBlank() &&
            !isLoading &&
            isSelectedStyleResolved &&
            !isSelectedStyleActive

    /**
     * The unsaved draft from editing takes priority, so the preview shows edits before they are
     * saved.
     */
    val previewStyle: AppearanceStyle?
        get() = editState?.draftStyle ?: resolvedStyle

    val previewStyleLoading: Boolean
        get() = !isSelectedStyleResolved || isLoading

    val trimmedEditingName: String
        get() = editingStyleName.trim()

    // Styles that cannot be renamed always count as having a valid name.
    val isEditingNameValid: Boolean
        get() = selectedEntry?.canRename != true ||
            AppearanceStyleNameOperations.isNameValid(
                trimmedEditingName,
                catalog,
                selectedStyleName,
            )

    /**
     * Because the comparison uses the trimmed name, "Night " against "Night" does not count as a
     * change. A missing or non-renamable entry never reports a change.
     */
    val nameChanged: Boolean
        get() = selectedEntry?.canRename == true && trimmedEditingName != selectedStyleName

    /**
     * Saving needs draft changes or a rename, together with a resolved selection and a valid name.
     */
    val saveEnabled: Boolean
        get() = (editState?.hasUnsavedChanges == true || nameChanged) &&
            isSelectedStyleResolved &&
            isEditingNameValid

    val canGenerateAppearance: Boolean
        get() = selectedEntry?.canGenerateAppearance ?: false
}
