/*
 * Immutable state for the commentary-for-verse screen. It holds the request, the loading progress,
 * the source verse text, two item lists, the selected and expanded index sets, and the filter text
 * alongside a debounced copy. It also holds the preferences and module-picker settings. All fields
 * have defaults, so an empty state is just CommentaryForVerseState().
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.feature.bible.comparison.ComparisonModulesPicker

data class CommentaryForVerseState(
    val request: CommentaryForVerseRequest? = null,
    val loading: Boolean = false,
    val progress: Float = 0f,
    val sourceVerseText: String = "",
    val bookAbbreviation: String = "",
    val allItems: List<CommentaryForVerseItem> = listOf(),
    val items: List<CommentaryForVerseItem> = listOf(),
    val selectedIndexes: Set<Int> = setOf(),
    val expandedIndexes: Set<Int> = setOf(),
    val copyingOnClick: Boolean? = null,
    val filterText: String = "",
    val debouncedFilterText: String = "",
    val showModuleDescriptions: Boolean = true,
    val preferences: CommentaryForVersePreferences = CommentaryForVersePreferences.DEFAULT,
    val modulesPicker: ComparisonModulesPicker = ComparisonModulesPicker.NONE,
    val includeFootnoteModules: Boolean = false,
) {
    /**
     * Returns false while request is still null, so callers can ask this before any request has
     * been set.
     */
    fun usesBibleTextLinkModules(): Boolean =
        request?.usesBibleTextLinkModules() ?: false
}
