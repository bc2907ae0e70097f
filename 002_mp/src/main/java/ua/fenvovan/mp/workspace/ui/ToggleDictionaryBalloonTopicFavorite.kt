/*
 * Marks or unmarks a balloon's dictionary topic as a favorite through the favorite-items session.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

/**
 * Takes the module and topic from the request and returns nothing.
 */
private suspend fun toggleDictionaryBalloonTopicFavorite(
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    dependencies.favoriteItemsSession.toggleDictionaryTopic(
        balloonRequest.moduleAbbreviation,
        balloonRequest.topic,
    )
}
