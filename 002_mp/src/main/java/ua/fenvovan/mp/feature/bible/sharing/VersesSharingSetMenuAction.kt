/*
 * Options in the menu for a saved sharing set: edit, duplicate or delete it.
 */
package ua.fenvovan.mp.feature.bible.sharing

enum class VersesSharingSetMenuAction {
    EDIT,
    DUPLICATE,
    DELETE,
}
