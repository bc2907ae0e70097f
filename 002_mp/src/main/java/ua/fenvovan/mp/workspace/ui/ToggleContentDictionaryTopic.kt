/*
 * Toggles the dictionary topic shown in a workspace window in the favorite-items session, using
 * that window's module abbreviation and topic.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal suspend fun toggleContentDictionaryTopic(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
) {
    // Callers must pass Dictionary content; any other variant makes this cast throw
    // ClassCastException.
    val dictionary = content as WorkspaceWindowContent.Dictionary
    dependencies.favoriteItemsSession.toggleDictionaryTopic(
        moduleAbbreviation = dictionary.moduleAbbreviation,
        topic = dictionary.topic,
    )
}
