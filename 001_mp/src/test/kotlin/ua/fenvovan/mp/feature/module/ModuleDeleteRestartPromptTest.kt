/*
 * Checks that deleting a locally present Bible module in the module manager schedules the
 * deletion, ends the operation and raises the restart prompt. The init block points the registry
 * at a local port that does not answer and writes the DELX module before any graph is created. The
 * registry property is cleared after each test so that later tests do not inherit it.
 */
package ua.fenvovan.mp.feature.module

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 69: a module deleted in the module manager asks for the restart that applies the deletion. */
class ModuleDeleteRestartPromptTest {
    init {
        // No registry in a test: a closed local port.
        System.setProperty("fenvovan.registry.url", "http://127.0.0.1:9")
        // The module must exist on disk so that the manager can treat it as locally present.
        writeBible(appDataFolder(), "DELX")
    }

    @AfterTest
    fun clearRegistry() {
        System.clearProperty("fenvovan.registry.url")
    }

    @Test
    fun deletedModuleIsScheduledAndTheRestartOffered() = runBlocking<Unit> {
        val viewModel = testGraph().workspaceScreenDependencies.moduleManagement.viewModel()
        // The direction change is applied asynchronously; the wait makes sure the module list is
        // active before an operation starts.
        viewModel.onEvent(ModuleManagementUiEvent.DirectionSelected(ModuleManagementDirection.MODULES))
        withTimeout(10_000) { viewModel.state.first { it.direction == ModuleManagementDirection.MODULES } }
        // Describes DELX as a local Bible that has nothing to download or update.
        val item = ModuleManagementItem(
            kind = ModuleKind.BIBLE, abbreviation = "DELX", language = "en", articleLanguage = "", description = "DELX test Bible",
            updateDate = "", sizeText = "", locallyPresent = true, updateAvailable = false, downloadable = false, downloadableModule = null,
        )

        viewModel.onEvent(ModuleManagementUiEvent.StartOperation(item, ModuleManagementOperationKind.DELETE))
        // A module the registry does not list is deleted after its own confirmation.
        viewModel.onEvent(ModuleManagementUiEvent.ConfirmAdditionalModuleDeletion)

        // backgroundRestartPrompt emits true once the deletion has been scheduled; first { it }
        // suspends until that value arrives.
        withTimeout(10_000) { viewModel.backgroundRestartPrompt.first { it } }
        val state = viewModel.state.value
        assertTrue(state.restartPending)
        assertEquals(listOf("DELX"), state.scheduledDeletions.map { it.abbreviation })
        // Once the deletion is scheduled, the item's key must no longer be among the active
        // operations.
        assertTrue(item.key !in state.activeOperations)
    }
}
