/*
 * Passes the caller's coroutine scope to the graph on every call and returns the profile settings
 * writer the graph creates for that scope.
 */
package ua.fenvovan.mp.di

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter

private class WorkspaceProfileSettingsWriterFactory(private val graph: AppGraph) : (CoroutineScope) -> ProfileSettingsWriter {
    override fun invoke(scope: CoroutineScope): ProfileSettingsWriter = graph.createProfileSettingsWriter(scope)
}
