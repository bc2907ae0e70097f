package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.CustomBookSet

/** UI state for custom book sets. */
data class CustomBookSetsState(
    val customBookSets: List<CustomBookSet> = emptyList(),
    val books: List<BookSetBookInfo> = emptyList(),
    val selectedCustomSetId: String? = null,
    val phase: CustomBookSetsPhase = CustomBookSetsPhase.LIST,
    val draftName: String = "",
    /** Id of the set being edited, if any. */
    val editingId: String? = null,
    /**
     * Set ids awaiting delete confirmation, or null when no confirmation is
     * showing.
     */
    val deleteConfirmIds: List<String>? = null,
    /** Id of the set currently chosen in the draft, if any. */
    val draftSelectedId: String? = null,
    /** Ids in the multi-select mutate state on the list; empty → mutate mode off. */
    val mutateSelectedIds: Set<String> = emptySet(),
) {
    /** True while any set is selected in mutate mode. */
    val selectionMode: Boolean get() = mutateSelectedIds.isNotEmpty()
    /**
     * Ordered case-insensitively, so "apple" comes before "Banana"; the sort is stable, so names
     * equal ignoring case keep their order from customBookSets. Recomputed on every read, so keep
     * the result rather than reading it repeatedly in a loop.
     */
    val sortedSets: List<CustomBookSet>
        get() = customBookSets.sortedBy { it.name.lowercase() }
    /** Confirmation needs a chosen set. */
    val confirmEnabled: Boolean get() = draftSelectedId != null
}
