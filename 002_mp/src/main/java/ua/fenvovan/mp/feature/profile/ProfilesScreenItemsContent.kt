/*
 * Renders one profiles-list row by index. It reads the entry from items and derives the row's
 * highlight flags and label from the shared ProfilesState. It also builds four callable actions
 * that forward typed events to onEvent. managedListItemGestures turns these actions into a
 * modifier, with selectionMode deciding which gesture is active, and ManagedListItem draws the row
 * with it.
 */
package ua.fenvovan.mp.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.profiles_active_detail

class ProfilesScreenItemsContent(
    private val items: List<ProfileCatalogEntry>,
    private val state: ProfilesState,
    private val onEvent: (ProfilesUiEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val item = items[index]
        val isSelected = state.draftSelectedPath == item.path
        // Outside selection mode no row is marked, even if its path is still in
        // mutateSelectedPaths.
        val isInSelection = state.selectionMode && (item.path in state.mutateSelectedPaths)
        val label = profileDisplayName(item.baseName, item.isDefault)
        // Only the row whose path equals activeProfilePath gets a detail string; every other row
        // passes null.
        val activeDetail = if (item.path == state.activeProfilePath) {
            stringResource(Res.string.profiles_active_detail)
        } else {
            null
        }
        // Keyed on onEvent and item, so each action keeps its identity across recompositions until
        // either of them changes.
        val selectForApply = remember(onEvent, item) {
            SelectForApplyAction(onEvent, item)
        }
        val toggleInSelection = remember(onEvent, item) {
            ToggleInSelectionAction(onEvent, item)
        }
        val enterSelection = remember(onEvent, item) {
            EnterSelectionAction(onEvent, item)
        }
        val doubleTap = remember(onEvent, item) {
            DoubleTapItemAction(onEvent, item)
        }
        val gestures = Modifier.managedListItemGestures(
            state.selectionMode,
            selectForApply,
            toggleInSelection,
            enterSelection,
            doubleTap,
        )
        ManagedListItem(
            title = label,
            selectedForApply = isSelected,
            selectedInActionMode = isInSelection,
            modifier = gestures,
            detail = activeDetail,
        )
    }
}
