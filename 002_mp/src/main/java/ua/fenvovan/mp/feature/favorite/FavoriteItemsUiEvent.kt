package ua.fenvovan.mp.feature.favorite

import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.favorite.FavoriteSortingType
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * The events the favorite items screen sends.
 */
sealed interface FavoriteItemsUiEvent {
    /** Open the favorites window for [kind] with the given profile's preferences. */
    data class Open(
        val kind: FavoriteKind,
        val profilePrefs: ProfilePrefs,
    ) : FavoriteItemsUiEvent

    /** Close the favorites window. */
    data object Close : FavoriteItemsUiEvent

    /** The profile preferences changed. */
    data class ProfilePrefsChanged(
        val profilePrefs: ProfilePrefs,
    ) : FavoriteItemsUiEvent

    /** The filter text changed. */
    data class FilterChanged(
        val text: String,
    ) : FavoriteItemsUiEvent

    /** A sorting option was chosen. */
    data class SortingSelected(
        val sorting: FavoriteSortingType,
    ) : FavoriteItemsUiEvent

    /** The "grouped by modules" toggle was tapped. */
    data object ToggleGroupedByModules : FavoriteItemsUiEvent

    /** The "show module descriptions" toggle was tapped. */
    data object ToggleShowModuleDescriptions : FavoriteItemsUiEvent

    /** The overflow menu was expanded or dismissed. */
    data class OverflowExpandedChanged(
        val expanded: Boolean,
    ) : FavoriteItemsUiEvent

    /** The "copy on click" mode changed. */
    data class CopyingOnClickChanged(
        val mode: Boolean?,
    ) : FavoriteItemsUiEvent

    /** The copy checkbox was long-pressed. */
    data object CopyCheckboxLongClick : FavoriteItemsUiEvent

    /** Share the selected items. */
    data object ShareSelected : FavoriteItemsUiEvent

    /** An item was clicked. */
    data class ItemClicked(
        val id: String,
    ) : FavoriteItemsUiEvent

    /** An item was long-clicked. */
    data class ItemLongClicked(
        val id: String,
    ) : FavoriteItemsUiEvent

    /** Toggle a favorite item's selection by id. */
    data class ToggleItemSelection(
        val id: String,
    ) : FavoriteItemsUiEvent

    /** Clear the whole selection. */
    data object ExitSelection : FavoriteItemsUiEvent

    /** Deleting the selected items was requested; this asks for confirmation first. */
    data object DeleteSelectedClicked : FavoriteItemsUiEvent

    /** Actually delete the selected items. */
    data object ConfirmDeleteSelected : FavoriteItemsUiEvent

    /** Dismiss the delete-selection confirmation dialog. */
    data object DismissDeleteConfirm : FavoriteItemsUiEvent

    /** Toggle the preview of one item. */
    data class TogglePreview(
        val id: String,
    ) : FavoriteItemsUiEvent

    /** Expand or collapse one module group. */
    data class ToggleGroupExpanded(
        val moduleAbbreviation: String,
    ) : FavoriteItemsUiEvent

    /** Expand all module groups. */
    data object ExpandAllGroups : FavoriteItemsUiEvent

    /** Collapse all module groups. */
    data object CollapseAllGroups : FavoriteItemsUiEvent

    /** "Import from profile" was tapped. */
    data object ImportFromProfileClicked : FavoriteItemsUiEvent

    /** Dismiss the import profile picker dialog. */
    data object DismissImportPicker : FavoriteItemsUiEvent

    /** A profile was chosen in the import picker. */
    data class ImportProfileSelected(
        val profileName: String,
    ) : FavoriteItemsUiEvent

    /** Replace the current favorites with the imported ones. */
    data object ConfirmImportReplace : FavoriteItemsUiEvent

    /** Add the imported favorites to the current ones. */
    data object ConfirmImportAdd : FavoriteItemsUiEvent

    /** Dismiss the import replace-vs-add confirmation dialog. */
    data object DismissImportReplaceConfirm : FavoriteItemsUiEvent
}
