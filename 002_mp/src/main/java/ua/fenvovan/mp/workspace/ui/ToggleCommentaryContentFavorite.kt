/*
 * Toggles a commentary favorite for a workspace window's content through the favorite-items
 * session.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

private suspend fun toggleCommentaryContentFavorite(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
    key: FavoriteCommentaryKey,
) {
    // The content must be the Commentary variant, or the cast throws ClassCastException.
    dependencies.favoriteItemsSession.toggleCommentary(
        (content as WorkspaceWindowContent.Commentary).moduleAbbreviation,
        key,
    )
}
