/*
 * Marker values shown after toggling a favorite Bible module: a hint to assign one, an assignment,
 * or a clearing.
 */
package ua.fenvovan.mp.workspace.bible

sealed interface FavoriteBibleModuleNotice {
    data object AssignHint : FavoriteBibleModuleNotice
    data class Assigned(val moduleAbbreviation: String) : FavoriteBibleModuleNotice
    data object Cleared : FavoriteBibleModuleNotice
}
