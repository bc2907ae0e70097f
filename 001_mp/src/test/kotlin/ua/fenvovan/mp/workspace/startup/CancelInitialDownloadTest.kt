/*
 * Swaps the startup controller's download coordinator for one that reports no Bible and blocks
 * until cancelled. The test then starts startup and sends the cancel-and-import event once the
 * download has begun. Finally it waits for the Import overlay. Two deferreds mark the start and
 * the end of the download call. If stopped is complete when Import shows, cancellation reached the
 * download.
 */
package ua.fenvovan.mp.workspace.startup

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadResult
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayStack
import ua.fenvovan.mp.workspace.ui.WorkspaceUiEvent
import ua.fenvovan.mp.workspace.ui.dispatchWorkspaceUiEvent

/**
 * Job 2: "cancel and import locally" on the first-run checklist stops the running download,
 * startup goes on with what is installed, and Import opens.
 */
class CancelInitialDownloadTest {
    /**
     * Set per test instance, so it is in place before the graph is built inside the test method.
     */
    init {
        // No registry in a test: a closed local port.
        System.setProperty("fenvovan.registry.url", "http://127.0.0.1:9")
    }

    @AfterTest
    fun clearRegistry() {
        // Cleared after each test so the property does not carry over to later tests in the same
        // JVM.
        System.clearProperty("fenvovan.registry.url")
    }

    @Test
    fun cancelStopsTheDownloadAndOpensImport() = runBlocking<Unit> {
        val workspace = testGraph().workspaceViewModel
        val started = CompletableDeferred<Unit>()
        val stopped = CompletableDeferred<Unit>()
        // A download that never ends by itself, on a data folder without a Bible.
        val endless = object : InitialModuleDownloadCoordinator {
            override suspend fun hasLocalBibleModules() = false
            override suspend fun downloadInitialModules(
                onProgress: (InitialModuleDownloadProgress) -> Unit,
            ): InitialModuleDownloadResult {
                started.complete(Unit)
                try {
                    // Suspends until cancelled. The finally block then completes stopped, which is
                    // how the test sees that the download was stopped.
                    awaitCancellation()
                } finally {
                    stopped.complete(Unit)
                }
            }
        }
        // The coordinator field is not reachable from the test, so reflection replaces it on this
        // workspace's startup controller before start is called. The string must match the
        // controller's field name.
        WorkspaceStartupController::class.java.getDeclaredField("initialModuleDownloadCoordinator")
            .apply { isAccessible = true }
            .set(workspace.startup, endless)
        val recovery = workspace.startup.startupRecoveryCoordinator
        // Marked before start so that unfinished earlier starts on this data folder do not turn
        // startup toward the recovery screen.
        recovery.markStartupCompletedSuccessfully()
        try {
            workspace.startup.start()
            // The cancel event is sent only once the download is running, so there is something to
            // stop.
            withTimeout(10_000) { started.await() }
            workspace.dispatchWorkspaceUiEvent(WorkspaceUiEvent.CancelInitialDownloadForLocalImport, "")

            withTimeout(10_000) {
                workspace.state.first { WorkspaceOverlayStack.containsType(it.overlays, WorkspaceOverlaySingletonType.Import) }
            }
            assertTrue(stopped.isCompleted)
        } finally {
            // Marked again afterwards, because this start is interrupted rather than completed.
            recovery.markStartupCompletedSuccessfully()
        }
    }
}
