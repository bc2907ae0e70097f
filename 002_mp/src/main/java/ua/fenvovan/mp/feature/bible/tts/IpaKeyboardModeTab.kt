/*
 * Holds one top-level keyboard tab, which shows either direct sections or category sub-tabs.
 */
package ua.fenvovan.mp.feature.bible.tts

data class IpaKeyboardModeTab(
    val id: String,
    val sections: List<IpaKeyboardSection> = emptyList(),
    val categoryTabs: List<IpaKeyboardCategoryTab> = emptyList(),
) {
    val hasCategories: Boolean get() = categoryTabs.isNotEmpty()
}
