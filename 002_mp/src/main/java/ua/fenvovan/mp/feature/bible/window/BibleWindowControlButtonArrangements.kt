/*
 * Adapts the Bible window's control button arrangement to the shared window control button
 * arrangement, so that the shared logic can normalize, order, select and move buttons, and then
 * copies the Bible-specific fields back. Each public entry point first removes duplicate main menu
 * favorite ids and keeps only those that MainMenuIds accepts as control button ids. These
 * favorites are appended to both the default item list and the default selected list given to the
 * shared logic. Results are converted back using a source arrangement, which supplies normalized
 * word lookup widths and the main menu placement flags. Only normalized first folds the legacy
 * main menu placement into the item lists.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds

internal object BibleWindowControlButtonArrangements {
    fun normalized(
        arrangement: BibleWindowControlButtonArrangement,
        mainMenuFavoriteButtonIds: List<String> = emptyList(),
    ): BibleWindowControlButtonArrangement {
        // distinct keeps the first occurrence, so favorites ["a","a","x"] become ["a"] when only
        // "a" passes isControlButtonId.
        val favoriteButtonIds = mainMenuFavoriteButtonIds
            .distinct()
            .filter(MainMenuIds::isControlButtonId)
        // Migration reads the stored lists before normalization, and its checks depend on whether
        // those lists are empty or already hold main menu ids.
        val migratedArrangement = migrateLegacyMainMenuPlacement(arrangement, favoriteButtonIds)
        val normalizedArrangement = toWindowControlButtonArrangement(migratedArrangement)
            .normalizedForWindowControlButtons(
                defaultItemIds = defaultItemIds(favoriteButtonIds),
                defaultSelectedItemIds = defaultSelectedItemIds(favoriteButtonIds),
            )
        // Once migrated, main menu buttons are regular items, so the legacy placement flags are reset.
        return toBibleWindowControlButtonArrangement(
            arrangement = normalizedArrangement,
            source = migratedArrangement.copy(
                showSelectedMainMenuItems = true,
                selectedMainMenuItemsAtBeginning = false,
            ),
        )
    }

    /**
     * This only reads the arrangement and skips legacy migration, so an unmigrated arrangement is
     * ordered from its stored lists and the defaults alone.
     */
    fun orderedSelectedItemIds(
        arrangement: BibleWindowControlButtonArrangement,
        mainMenuFavoriteButtonIds: List<String> = emptyList(),
    ): List<String> {
        val favoriteButtonIds = mainMenuFavoriteButtonIds
            .distinct()
            .filter(MainMenuIds::isControlButtonId)
        return toWindowControlButtonArrangement(arrangement).orderedSelectedItemIds(
            defaultItemIds = defaultItemIds(favoriteButtonIds),
            defaultSelectedItemIds = defaultSelectedItemIds(favoriteButtonIds),
        )
    }

    fun withButtonSelection(
        arrangement: BibleWindowControlButtonArrangement,
        itemId: String,
        selected: Boolean,
        mainMenuFavoriteButtonIds: List<String> = emptyList(),
    ): BibleWindowControlButtonArrangement {
        val favoriteButtonIds = mainMenuFavoriteButtonIds
            .distinct()
            .filter(MainMenuIds::isControlButtonId)
        // The original arrangement is the source, so its placement flags are kept unchanged,
        // whereas normalized resets them.
        return toBibleWindowControlButtonArrangement(
            arrangement = toWindowControlButtonArrangement(arrangement).withWindowControlButtonSelection(
                itemId = itemId,
                selected = selected,
                defaultItemIds = defaultItemIds(favoriteButtonIds),
                defaultSelectedItemIds = defaultSelectedItemIds(favoriteButtonIds),
            ),
            source = arrangement,
        )
    }

    fun withButtonMoved(
        arrangement: BibleWindowControlButtonArrangement,
        itemId: String,
        direction: Int,
        mainMenuFavoriteButtonIds: List<String> = emptyList(),
    ): BibleWindowControlButtonArrangement {
        val favoriteButtonIds = mainMenuFavoriteButtonIds
            .distinct()
            .filter(MainMenuIds::isControlButtonId)
        return toBibleWindowControlButtonArrangement(
            arrangement = toWindowControlButtonArrangement(arrangement).withWindowControlButtonMoved(
                itemId = itemId,
                direction = direction,
                defaultItemIds = defaultItemIds(favoriteButtonIds),
                defaultSelectedItemIds = defaultSelectedItemIds(favoriteButtonIds),
            ),
            source = arrangement,
        )
    }

    internal fun toWindowControlButtonArrangement(
        arrangement: BibleWindowControlButtonArrangement,
    ): WindowControlButtonArrangement {
        // Only the two id lists carry over; toBibleWindowControlButtonArrangement must restore
        // every other field from a source.
        return WindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )
    }

    internal fun toBibleWindowControlButtonArrangement(
        arrangement: WindowControlButtonArrangement,
        source: BibleWindowControlButtonArrangement = BibleWindowControlButtonArrangement.DEFAULT,
    ): BibleWindowControlButtonArrangement {
        // When the source is left out, it defaults to DEFAULT, so the result takes DEFAULT's
        // widths and placement flags.
        return BibleWindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
            wordLookupActionTextButtonMaxStandardWidths = source
                .normalizedWordLookupActionTextButtonMaxStandardWidths(),
            showSelectedMainMenuItems = source.showSelectedMainMenuItems,
            selectedMainMenuItemsAtBeginning = source.selectedMainMenuItemsAtBeginning,
        )
    }

    internal fun defaultItemIds(mainMenuFavoriteButtonIds: List<String>): List<String> {
        // Favorites come after the built-in ids, so defaults [d1,d2] and favorites [f] give
        // [d1,d2,f]; duplicates are not removed here.
        return BibleWindowControlButtonIds.DEFAULT_ITEM_IDS + mainMenuFavoriteButtonIds
    }

    internal fun defaultSelectedItemIds(mainMenuFavoriteButtonIds: List<String>): List<String> {
        return BibleWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS + mainMenuFavoriteButtonIds
    }

    // Places main menu favorite buttons into the item list when the arrangement predates explicit main menu buttons.
    private fun migrateLegacyMainMenuPlacement(
        arrangement: BibleWindowControlButtonArrangement,
        favoriteButtonIds: List<String>,
    ): BibleWindowControlButtonArrangement {
        // With no valid favorites there is nothing to place, so the arrangement is returned as is.
        if (favoriteButtonIds.isEmpty()) return arrangement

        val arrangementContainsExplicitMainMenuButton =
            arrangement.itemIds.any(MainMenuIds::isControlButtonId)
        // Any main menu control button id already in the item list marks the arrangement as
        // migrated, which stops favorites from being inserted a second time.
        if (arrangementContainsExplicitMainMenuButton) return arrangement

        val baseItemIds = arrangement.itemIds.ifEmpty { BibleWindowControlButtonIds.DEFAULT_ITEM_IDS }
        // Default selections apply only when both lists are empty; an empty item list with a
        // stored selection keeps that selection while the items fall back to the defaults.
        val baseSelectedItemIds = if (arrangement.itemIds.isEmpty() && arrangement.selectedItemIds.isEmpty()) {
            BibleWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS
        } else {
            arrangement.selectedItemIds
        }
        // With the beginning flag set, favorites [f] and base [d1,d2] give [f,d1,d2]; this item
        // list is not deduplicated.
        val migratedItemIds = if (arrangement.selectedMainMenuItemsAtBeginning) {
            favoriteButtonIds + baseItemIds
        } else {
            baseItemIds + favoriteButtonIds
        }
        // If showSelectedMainMenuItems is false, favorites are added to the items but stay
        // unselected.
        val migratedSelectedItemIds = if (arrangement.showSelectedMainMenuItems) {
            (baseSelectedItemIds + favoriteButtonIds).distinct()
        } else {
            baseSelectedItemIds
        }
        return arrangement.copy(
            itemIds = migratedItemIds,
            selectedItemIds = migratedSelectedItemIds,
        )
    }
}
