/*
 * Reconciles a saved main menu arrangement with the platform's current menu groups and applies
 * single user edits to it. Each editing method first normalizes its input, makes one change to one
 * list, then normalizes again, so the returned arrangement holds no unknown or duplicate ids.
 * arrangedGroups uses the same normalization to order the group definitions for display.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds

object WorkspaceMainMenuArrangements {
    // Drops unknown and duplicate ids, appends groups and items missing from the saved order,
    // and keeps a group's item order only where it differs from the source order.
    fun normalizedForMenuSource(savedArrangement: MainMenuArrangement): MainMenuArrangement {
        // Legacy ids are rewritten before filtering, so they map to the current item instead of
        // being dropped as unknown.
        val arrangement = savedArrangement.withLegacyItemIdsReplaced()
        val sourceGroups = platformWorkspaceMenuGroups()
        val sourceGroupIds = sourceGroups.map { it.id }
        val sourceGroupsById = sourceGroups.associateBy { it.id }
        val sourceItemIds = sourceGroups.flatMap { it.items }.map { it.id }.toSet()
        val groupItemIds = sourceGroupsById.mapNotNull { (groupId, group) ->
            val sourceGroupItemIds = group.items.map { it.id }
            // Example: source items [a,b,c] and saved [c,x,c] give distinct [c,x], filtered to
            // [c], plus the unsaved [a,b], which yields [c,a,b].
            val arrangedGroupItemIds = arrangement.groupItemIds[groupId].orEmpty()
                .distinct()
                .filter { it in sourceGroupItemIds } +
                sourceGroupItemIds.filter { it !in arrangement.groupItemIds[groupId].orEmpty() }
            // A group whose order equals the source order is left out of the map, so only custom
            // orders are stored.
            if (arrangedGroupItemIds == sourceGroupItemIds) null else groupId to arrangedGroupItemIds
        }.toMap()
        // Main items are not padded with missing ids, since this list holds only the chosen items;
        // group ids are padded so every source group keeps a place.
        return MainMenuArrangement(
            mainItemIds = arrangement.mainItemIds.distinct().filter { it in sourceItemIds },
            groupIds = arrangement.groupIds.distinct().filter { it in sourceGroupIds } +
                sourceGroupIds.filter { it !in arrangement.groupIds },
            groupItemIds = groupItemIds,
        )
    }

    // Legacy window arrangement ids are merged into the single "window_arrangement" item.
    private fun MainMenuArrangement.withLegacyItemIdsReplaced(): MainMenuArrangement {
        fun List<String>.replaceLegacyIds(): List<String> = map { id ->
            if (id in MainMenuIds.LEGACY_WINDOW_ARRANGEMENT_IDS) "window_arrangement" else id
        }

        return copy(
            mainItemIds = mainItemIds.replaceLegacyIds(),
            groupItemIds = groupItemIds.mapValues { (_, itemIds) -> itemIds.replaceLegacyIds() },
        )
    }

    fun withMainItemSelection(
        arrangement: MainMenuArrangement,
        itemId: String,
        selected: Boolean,
    ): MainMenuArrangement {
        val normalized = normalizedForMenuSource(arrangement)
        // The second pass re-applies filtering, so selecting an id that is not in any source group
        // is discarded.
        return normalizedForMenuSource(
            normalized.copy(
                mainItemIds = when {
                    // Selecting an item appends it to the end; selecting one already present
                    // leaves the list unchanged.
                    selected && itemId !in normalized.mainItemIds -> normalized.mainItemIds + itemId
                    selected -> normalized.mainItemIds
                    else -> normalized.mainItemIds.filterNot { it == itemId }
                },
            ),
        )
    }

    fun withMainItemMoved(
        arrangement: MainMenuArrangement,
        itemId: String,
        direction: Int,
    ): MainMenuArrangement = normalizedForMenuSource(arrangement).let { normalized ->
        normalizedForMenuSource(
            normalized.copy(
                mainItemIds = normalized.mainItemIds.moveItem(itemId, direction),
            ),
        )
    }

    fun withGroupMoved(
        arrangement: MainMenuArrangement,
        groupId: String,
        direction: Int,
    ): MainMenuArrangement = normalizedForMenuSource(arrangement).let { normalized ->
        normalizedForMenuSource(
            normalized.copy(
                groupIds = normalized.groupIds.moveItem(groupId, direction),
            ),
        )
    }

    fun withGroupItemMoved(
        arrangement: MainMenuArrangement,
        groupId: String,
        itemId: String,
        direction: Int,
    ): MainMenuArrangement {
        val normalized = normalizedForMenuSource(arrangement)
        // An unknown group id returns the normalized arrangement without a move.
        val group = platformWorkspaceMenuGroups().firstOrNull { it.id == groupId } ?: return normalized
        return normalizedForMenuSource(
            normalized.copy(
                groupItemIds = normalized.groupItemIds +
                    (groupId to (normalized.groupItemIds[groupId] ?: group.items.map { it.id }).moveItem(itemId, direction)),
            ),
        )
    }

    internal fun arrangedGroups(
        groups: List<WorkspaceMenuGroupDefinition>,
        arrangement: MainMenuArrangement,
    ): List<WorkspaceMenuGroupDefinition> {
        val groupsById = groups.map { it.withPlatformAvailableItems() }.associateBy { it.id }
        val normalized = normalizedForMenuSource(arrangement)
        // Group ids with no matching definition in groups are skipped instead of failing.
        return normalized.groupIds.mapNotNull { groupId -> groupsById[groupId]?.arrangedItemsBy(normalized) }
    }
}
