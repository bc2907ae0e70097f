/*
 * Holds the immutable state of a collections screen, covering the list, a draft-editing flow and
 * multi-select. The getters below compute their values from these fields on every access instead
 * of storing them.
 */
package ua.fenvovan.mp.feature.memorize

data class MemorizeCollectionsState(
    val items: List<MemorizeCollectionListItem> = emptyList(),
    val activeCollectionId: String = "",
    val isLoading: Boolean = true,
    val phase: MemorizeCollectionsPhase = MemorizeCollectionsPhase.LIST,
    val draftName: String = "",
    val editingId: String? = null,
    /** Ids pending delete confirmation. */
    val deleteConfirmIds: List<String>? = null,
    /** Currently selected id in the draft; null disables Confirm. */
    val draftSelectedId: String? = null,
    val mutateSelectedIds: Set<String> = emptySet(),
) {
    val selectionMode: Boolean get() = mutateSelectedIds.isNotEmpty()

    /**
     * Sorts by lowercased id, so "beta" and "Alpha" come out as "Alpha", "beta".
     */
    val sortedItems: List<MemorizeCollectionListItem>
        get() = items.sortedBy { it.id.lowercase() }

    val confirmEnabled: Boolean get() = draftSelectedId != null

    val existingIds: Set<String> get() = items.map { it.id }.toSet()
}
