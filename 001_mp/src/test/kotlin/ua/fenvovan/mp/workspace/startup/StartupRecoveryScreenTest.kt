package ua.fenvovan.mp.workspace.startup

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.testmodules.testGraph

/** Job 3: a start after two that died unfinished stops at the startup recovery screen. */
class StartupRecoveryScreenTest {
    init {
        // No registry in a test: a closed local port.
        System.setProperty("fenvovan.registry.url", "http://127.0.0.1:9")
    }

    @AfterTest
    fun clearRegistry() {
        System.clearProperty("fenvovan.registry.url")
    }

    @Test
    fun crashLoopOffersRecoveryBeforeTheStartupWork() = runBlocking<Unit> {
        val workspace = testGraph().workspaceViewModel
        val coordinator = workspace.startup.startupRecoveryCoordinator
        coordinator.markStartupCompletedSuccessfully()
        coordinator.markStartupAttemptBegan()
        coordinator.markStartupAttemptBegan()
        try {
            workspace.startup.start()
            // Well before the 15 s hang watchdog would offer it.
            withTimeout(5_000) { workspace.state.first { it.showStartupRecoveryDialog } }
        } finally {
            coordinator.markStartupCompletedSuccessfully()
        }
    }
}
