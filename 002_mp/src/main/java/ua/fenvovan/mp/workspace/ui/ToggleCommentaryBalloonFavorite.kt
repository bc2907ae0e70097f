/*
 * Favorite toggle for a commentary article shown in a balloon, passed on to the shared
 * favorite-items session.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest

private suspend fun toggleCommentaryBalloonFavorite(
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: CommentaryArticleBalloonRequest,
    key: FavoriteCommentaryKey,
) {
    // The module comes from the balloon request, and the caller builds the key.
    dependencies.favoriteItemsSession.toggleCommentary(
        balloonRequest.moduleAbbreviation,
        key,
    )
}
