/*
 * Groups a list of IpaKeyboardSection under a string id; equality compares both.
 */
package ua.fenvovan.mp.feature.bible.tts

data class IpaKeyboardCategoryTab(
    val id: String,
    val sections: List<IpaKeyboardSection>,
)
