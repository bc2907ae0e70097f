/*
 * Renders one annotation collection row as a ManagedListItem. It works out the row's two highlight
 * flags from the shared state and turns each gesture into an event that carries only the item id.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_file_details

@Composable
internal fun LazyItemScope.AnnotationCollectionItemContent(
    item: AnnotationCollectionListItem,
    state: AnnotationCollectionsState,
    onEvent: (AnnotationCollectionsUiEvent) -> Unit,
) {
    // Outside selection mode, the row is marked for apply when its id matches the draft selection.
    // In selection mode this is false, so it can never be true together with isInSelection.
    val isCurrent = !state.selectionMode && state.draftSelectedId == item.id
    // In selection mode, the row counts as selected when its id is in the mutation set. Outside
    // selection mode this is false, whatever the set holds.
    val isInSelection = state.selectionMode && state.mutateSelectedIds.contains(item.id)

    // The detail text fills the resource string with the category count first, then the annotation
    // count. State changes are left to whoever receives onEvent.
    ManagedListItem(
        item.id,
        selectedForApply = isCurrent,
        selectedInActionMode = isInSelection,
        detail = stringResource(Res.string.annotations_collection_file_details, item.categoryCount, item.annotationCount),
        modifier = Modifier.managedListItemGestures(
            state.selectionMode,
            onSelectForApply = { onEvent(AnnotationCollectionsUiEvent.SelectForApply(item.id)) },
            onToggleInSelection = { onEvent(AnnotationCollectionsUiEvent.ToggleInSelection(item.id)) },
            onEnterSelection = { onEvent(AnnotationCollectionsUiEvent.EnterSelection(item.id)) },
            onDoubleTap = { onEvent(AnnotationCollectionsUiEvent.DoubleTapItem(item.id)) },
        ),
    )
}
