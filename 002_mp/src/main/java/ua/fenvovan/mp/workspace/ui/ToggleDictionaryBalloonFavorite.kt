/*
 * Toggles a dictionary topic's favorite state for a balloon article through the favorite-items
 * session.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

private suspend fun toggleDictionaryBalloonFavorite(
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    // Both the module and the topic come from the balloon request.
    dependencies.favoriteItemsSession.toggleDictionaryTopic(
        balloonRequest.moduleAbbreviation,
        balloonRequest.topic,
    )
}
