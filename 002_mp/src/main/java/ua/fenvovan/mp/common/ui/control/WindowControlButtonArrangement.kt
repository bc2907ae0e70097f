/*
 * Holds a stored order and selection of window control button ids and reconciles them against a
 * caller-supplied default list. Every public operation first normalizes, which drops unknown and
 * duplicate ids, appends default ids missing from the stored order, and keeps the selection in
 * item order. Selection changes and moves then work on that normalized copy, so the same defaults
 * must be passed on each call for results to stay consistent.
 */
package ua.fenvovan.mp.common.ui.control

data class WindowControlButtonArrangement(
    val itemIds: List<String> = emptyList(),
    val selectedItemIds: List<String> = emptyList(),
) {
    fun normalizedForWindowControlButtons(
        defaultItemIds: List<String>,
        defaultSelectedItemIds: List<String> = defaultItemIds,
    ): WindowControlButtonArrangement {
        // The defaults define the allowed ids and the fallback order, with duplicates keeping
        // their first position.
        val allowedItemIds = defaultItemIds.distinct()
        val allowedItemIdSet = allowedItemIds.toSet()
        val defaultSelectedIds = defaultSelectedItemIds
            .distinct()
            .filter { itemId -> itemId in allowedItemIdSet }
        // An empty stored order is treated as nothing saved, so the default order is used.
        val rawItemIds = itemIds.ifEmpty { allowedItemIds }
        // Default selection applies only when both lists are empty, because a stored order with an
        // empty selection means every button was deselected.
        val rawSelectedIds = if (itemIds.isEmpty() && selectedItemIds.isEmpty()) {
            defaultSelectedIds
        } else {
            selectedItemIds
        }
        // Example: stored [b, x, b] with defaults [a, b, c] gives [b, a, c]: x is dropped, the
        // repeated b is removed, and a and c are appended in default order.
        val orderedItemIds = rawItemIds
            .distinct()
            .filter { itemId -> itemId in allowedItemIdSet }
            .let { configuredIds ->
                configuredIds + allowedItemIds.filter { itemId -> itemId !in configuredIds }
            }
        val selectedIds = rawSelectedIds
            .distinct()
            .filter { itemId -> itemId in allowedItemIdSet }
            .toSet()
            .toMutableSet()
        // Items missing from the stored arrangement take their default selection state.
        allowedItemIds
            .filter { itemId -> itemId !in rawItemIds && itemId in defaultSelectedIds }
            .forEach(selectedIds::add)
        return WindowControlButtonArrangement(
            itemIds = orderedItemIds,
            selectedItemIds = orderedItemIds.filter { itemId -> itemId in selectedIds },
        )
    }

    fun orderedSelectedItemIds(
        defaultItemIds: List<String>,
        defaultSelectedItemIds: List<String> = defaultItemIds,
    ): List<String> {
        val normalized = normalizedForWindowControlButtons(defaultItemIds, defaultSelectedItemIds)
        val selectedIds = normalized.selectedItemIds.toSet()
        return normalized.itemIds.filter { itemId -> itemId in selectedIds }
    }

    fun withWindowControlButtonSelection(
        itemId: String,
        selected: Boolean,
        defaultItemIds: List<String>,
        defaultSelectedItemIds: List<String> = defaultItemIds,
    ): WindowControlButtonArrangement {
        val normalized = normalizedForWindowControlButtons(defaultItemIds, defaultSelectedItemIds)
        val updatedSelectedIds = if (selected) {
            // An id outside the allowed set is added here but is dropped by the filter below,
            // which keeps only ids present in itemIds.
            normalized.selectedItemIds + itemId
        } else {
            normalized.selectedItemIds.filterNot { selectedItemId -> selectedItemId == itemId }
        }.toSet()
        return normalized.copy(
            selectedItemIds = normalized.itemIds.filter { candidateId ->
                candidateId in updatedSelectedIds
            },
        )
    }

    fun withWindowControlButtonMoved(
        itemId: String,
        direction: Int,
        defaultItemIds: List<String>,
        defaultSelectedItemIds: List<String> = defaultItemIds,
    ): WindowControlButtonArrangement {
        val normalized = normalizedForWindowControlButtons(defaultItemIds, defaultSelectedItemIds)
        val movedItemIds = normalized.itemIds.moveItem(itemId, direction)
        val selectedIds = normalized.selectedItemIds.toSet()
        return normalized.copy(
            itemIds = movedItemIds,
            selectedItemIds = movedItemIds.filter { candidateId -> candidateId in selectedIds },
        )
    }

    /**
     * Shifts the item by direction places, with negative values moving it earlier, and clamps the
     * shift at the list ends. Example: moving c by -5 in [a, b, c] clamps to index 0 and gives [c,
     * a, b]. An unknown id or a move that stays in place returns the list unchanged, which also
     * avoids clamping against an empty index range.
     */
    private fun List<String>.moveItem(itemId: String, direction: Int): List<String> {
        val index = indexOf(itemId)
        if (index < 0) return this
        val targetIndex = (index + direction).coerceIn(indices)
        if (targetIndex == index) return this
        return toMutableList().apply {
            // Removing first and then inserting at the target works in both directions. Example:
            // moving a by +2 in [a, b, c] leaves [b, c], and inserting at 2 gives [b, c, a].
            add(targetIndex, removeAt(index))
        }
    }
}
