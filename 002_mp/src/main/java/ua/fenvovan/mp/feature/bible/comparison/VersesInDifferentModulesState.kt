/*
 * Immutable state for the verse comparison screen; the defaults describe a fresh screen that is
 * still loading with nothing selected, and selectedPositionsText summarises one item's positions.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences

/**
 * selectedIndexes is a LinkedHashSet, so iterating it follows the order in which indexes were
 * added.
 */
data class VersesInDifferentModulesState(
    val request: VersesInDifferentModulesRequest? = null,
    val preferences: VersesInDifferentModulesPreferences = VersesInDifferentModulesPreferences(),
    val loading: Boolean = true,
    val progress: Float = 0f,
    val items: List<VersesInDifferentModulesItem> = emptyList(),
    val selectedIndexes: LinkedHashSet<Int> = linkedSetOf(),
    val modulesPicker: ComparisonModulesPicker = ComparisonModulesPicker.NONE,
    val showShareSettings: Boolean = false,
    val showingExplanations: Boolean = false,
) {
    // Uses the requested module's item, falling back to the first item.
    fun selectedPositionsText(): String {
        // Returns an empty string when there are no items at all.
        val item = items.firstOrNull { it.abbreviation == request?.moduleAbbreviation } ?: items.firstOrNull() ?: return ""
        // Blank positions are dropped before joining, so "1:1", "", "1:3" gives "1:1; 1:3".
        return item.screenSections
            .map { it.shortPosition }
            .filter { it.isNotBlank() }
            .joinToString("; ")
    }
}
