/*
 * Publishes into a produceState Boolean whether a Bible window's module has an introduction.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.ProduceStateScope
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

private suspend fun ProduceStateScope<Boolean>.loadHasModuleIntroduction(
    dependencies: WorkspaceScreenDependencies,
    content: WorkspaceWindowContent,
) {
    // Any failure while checking counts as "no introduction".
    value = runCatching {
        // The cast sits inside runCatching, so non-Bible content also yields false instead of
        // throwing.
        dependencies.bibleModuleIntroductionLoader.hasModuleIntroduction(
            (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
        )
    }.getOrDefault(false)
}
