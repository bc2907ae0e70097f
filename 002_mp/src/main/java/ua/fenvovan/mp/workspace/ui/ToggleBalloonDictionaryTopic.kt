/*
 * Toggles the balloon request's dictionary topic in the favorite-items session, passing its module
 * abbreviation and topic through unchanged and keeping no state of its own.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

internal suspend fun toggleBalloonDictionaryTopic(
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    dependencies.favoriteItemsSession.toggleDictionaryTopic(
        moduleAbbreviation = balloonRequest.moduleAbbreviation,
        topic = balloonRequest.topic,
    )
}
