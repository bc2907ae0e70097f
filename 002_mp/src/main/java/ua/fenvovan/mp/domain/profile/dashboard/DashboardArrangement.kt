/*
 * Cleans up and edits the user's chosen order and visibility of the dashboard sections, checked
 * against a fixed list of known section ids. Every public method runs normalized() first and
 * returns a new instance rather than changing this one. Selection is kept as a subset of itemIds,
 * listed in the same order, so a move also reorders the visible sections.
 */
package ua.fenvovan.mp.domain.profile.dashboard

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/** Generic user arrangement and visibility for top-level dashboard surfaces. */
data class DashboardArrangement(
    val itemIds: List<String>,
    val selectedItemIds: List<String>
) {
    /** Removes unknown ids, keeps current-source selection authoritative, appends newly added default items. */
    fun normalized(): DashboardArrangement {
        val knownIds = DEFAULT_ITEM_IDS.toSet()
        val defaultSelected = DEFAULT_SELECTED_ITEM_IDS.filter { it in knownIds }
        val source = if (itemIds.isEmpty()) DEFAULT_ITEM_IDS else itemIds
        // The default selection is used only when both lists are empty; an empty order with some
        // ids selected keeps that selection.
        val sourceSelectedIds = if (itemIds.isEmpty() && selectedItemIds.isEmpty()) defaultSelected else selectedItemIds
        val ordered = source.distinct().filter { it in knownIds }
        // Example: itemIds [memorize, x, memorize] with nothing selected gives the order
        // [memorize, reading_places, reading_plans], and the two appended ids become selected
        // because they are in the default selection.
        val newDefaults = DEFAULT_ITEM_IDS.filterNot { it in source }
        val normalizedOrder = ordered + newDefaults
        val selected = sourceSelectedIds.distinct().filter { it in knownIds }.toSet() +
            newDefaults.filter { it in defaultSelected }.toSet()
        return DashboardArrangement(
            itemIds = normalizedOrder,
            selectedItemIds = normalizedOrder.filter { it in selected }
        )
    }

    fun visibleSectionIds(): List<String> = normalized().let { arrangement ->
        val selected = arrangement.selectedItemIds.toSet()
        arrangement.itemIds.filter { it in selected }
    }

    fun withSectionSelection(sectionId: String, selected: Boolean): DashboardArrangement {
        val normalized = normalized()
        // Selecting an id that is not in itemIds has no effect, because of the filter below.
        val nextSelected = if (selected) normalized.selectedItemIds + sectionId else normalized.selectedItemIds.filterNot { it == sectionId }
        val ids = nextSelected.toSet()
        return normalized.copy(selectedItemIds = normalized.itemIds.filter { it in ids })
    }

    fun withSectionMoved(sectionId: String, direction: Int): DashboardArrangement {
        val normalized = normalized()
        val moved = moveItem(normalized.itemIds, sectionId, direction)
        val selectedIds = normalized.selectedItemIds.toSet()
        return normalized.copy(
            itemIds = moved,
            selectedItemIds = moved.filter { it in selectedIds }
        )
    }

    private fun moveItem(ids: List<String>, itemId: String, direction: Int): List<String> {
        val currentIndex = ids.indexOf(itemId)
        if (currentIndex < 0) return ids
        // The target index is clamped to the list, so moving the first item by -1 returns the list
        // unchanged.
        val newIndex = (currentIndex + direction).coerceIn(ids.indices)
        if (newIndex == currentIndex) return ids
        val moved = ids.toMutableList()
        val item = moved.removeAt(currentIndex)
        moved.add(newIndex, item)
        return moved
    }

    companion object {
        const val READING_PLACES: String = "reading_places"
        const val READING_PLANS: String = "reading_plans"
        const val MEMORIZE: String = "memorize"
        val DEFAULT_ITEM_IDS: List<String> = listOf(READING_PLACES, READING_PLANS, MEMORIZE)
        val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS
        val DEFAULT: DashboardArrangement
            get() = ProfilePrefsDefaults.common.workspace.dashboardArrangement
    }
}
