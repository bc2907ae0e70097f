/*
 * Toggles the favorite status of a Dictionary window's topic through the shared
 * favoriteItemsSession.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal suspend fun toggleDictionaryContentFavorite(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
) {
    dependencies.favoriteItemsSession.toggleDictionaryTopic(
        moduleAbbreviation = (content as WorkspaceWindowContent.Dictionary).moduleAbbreviation,
        topic = content.topic,
    )
}
