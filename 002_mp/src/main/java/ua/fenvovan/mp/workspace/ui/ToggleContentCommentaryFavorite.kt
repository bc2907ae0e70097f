/*
 * Flips the favorite state of a commentary entry shown in a workspace window, using the favorite
 * items session.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

private class ToggleContentCommentaryFavorite(
    private val dependencies: WorkspaceScreenDependencies,
    private val content: WorkspaceWindowContent,
    private val key: FavoriteCommentaryKey,
) {
    suspend operator fun invoke() {
        // The cast throws ClassCastException unless the content is Commentary, so this only works
        // for commentary windows.
        dependencies.favoriteItemsSession.toggleCommentary(
            (content as WorkspaceWindowContent.Commentary).moduleAbbreviation,
            key,
        )
    }
}
