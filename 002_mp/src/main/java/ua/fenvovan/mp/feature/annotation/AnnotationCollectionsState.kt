/*
 * Holds one immutable snapshot of the annotation collections screen: the loaded items, the active
 * id, the mode, the phase, and the drafts and selections of each phase. The getters below are
 * recomputed from these fields on every read.
 */
package ua.fenvovan.mp.feature.annotation

import java.util.Locale

data class AnnotationCollectionsState(
    val items: List<AnnotationCollectionListItem> = emptyList(),
    val activeCollectionId: String = "",
    val mode: AnnotationCollectionsMode = AnnotationCollectionsMode.MANAGE,
    val isLoading: Boolean = true,
    val phase: AnnotationCollectionsPhase = AnnotationCollectionsPhase.LIST,
    val draftName: String = "",
    val editingId: String? = null,
    val deleteConfirmIds: List<String>? = null,
    val draftSelectedId: String? = null,
    val mutateSelectedIds: Set<String> = emptySet(),
) {
    val selectionMode: Boolean get() = mutateSelectedIds.isNotEmpty()
    /**
     * Sorted by lowercased id under Locale.ROOT, so the order ignores case and the device locale.
     */
    val sortedItems: List<AnnotationCollectionListItem>
        get() = items.sortedBy { it.id.lowercase(Locale.ROOT) }
    val confirmEnabled: Boolean get() = draftSelectedId != null
    val existingIds: Set<String> get() = items.map { it.id }.toSet()
    val allowMutations: Boolean get() = mode == AnnotationCollectionsMode.MANAGE
}
