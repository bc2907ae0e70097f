/*
 * Flips the favorite state of a commentary entry opened from an article balloon, using the
 * favorite items session.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest

private class ToggleCommentaryFavorite(
    private val dependencies: WorkspaceScreenDependencies,
    private val balloonRequest: CommentaryArticleBalloonRequest,
    private val key: FavoriteCommentaryKey,
) {
    suspend operator fun invoke() {
        // The module abbreviation comes from the balloon request; the key picks the entry.
        dependencies.favoriteItemsSession.toggleCommentary(
            balloonRequest.moduleAbbreviation,
            key,
        )
    }
}
