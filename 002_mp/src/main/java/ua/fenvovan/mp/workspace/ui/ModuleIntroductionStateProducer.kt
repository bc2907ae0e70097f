package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.ProduceStateScope

import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * Per-Bible-window read of whether the bound module ships an introduction. A load failure is
 * treated as "no introduction" rather than crashing the screen.
 */
private class ModuleIntroductionStateProducer(
    private val dependencies: WorkspaceScreenDependencies,
    private val content: WorkspaceWindowContent,
) {
    suspend operator fun invoke(scope: ProduceStateScope<Boolean>) {
        scope.value = runCatching {
            // The cast sits inside runCatching, so non-Bible content also yields false instead of
            // throwing.
            dependencies.bibleModuleIntroductionLoader.hasModuleIntroduction(
                (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
            )
        }.getOrDefault(false)
    }
}
