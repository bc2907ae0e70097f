package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

/**
 * Toggles the favorite state of the balloon's dictionary topic through the favorite items session.
 */
private class ToggleDictionaryTopicFavorite(
    private val dependencies: WorkspaceScreenDependencies,
    private val balloonRequest: DictionaryArticleBalloonRequest,
) {
    /**
     * Both module and topic come from the balloon request, so the toggled favorite is the article
     * the balloon shows.
     */
    suspend operator fun invoke() {
        dependencies.favoriteItemsSession.toggleDictionaryTopic(
            balloonRequest.moduleAbbreviation,
            balloonRequest.topic,
        )
    }
}
