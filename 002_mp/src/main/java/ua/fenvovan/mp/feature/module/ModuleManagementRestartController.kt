/*
 * Counts the open module-management windows and decides when and where to offer an app restart
 * after module operations. Restart flags go into the shared state held by the store, and a Dismiss
 * command sent through the store's channel closes the window. When no window is open, a separate
 * background prompt flow is raised instead. markRestartPending and restartPendingOpsCheck set
 * restartOfferDue, and offerRestartIfDue consumes it once. windowShown and windowClosed must be
 * called in pairs so the count matches the open windows.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.ModuleManagementDependencies

@StabilityInferred(parameters = 0)
class ModuleManagementRestartController(
    private val store: ModuleManagementStateStore,
    private val viewModel: ModuleManagementViewModel,
    private val dependencies: ModuleManagementDependencies,
) {
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<ModuleManagementState> = store.stateFlow
    private val operationRunner: ModuleManagementOperationRunner
        get() = viewModel.operationRunner
    private var pendingOpsJob: Job? = null

    /**
     * windowClosed clamps this count at zero, so an extra close cannot make it negative.
     */
    private var shownWindowCount: Int = 0
    /**
     * Set by markRestartPending, or by a pending-ops check that finds pending work while jobs
     * still run; cleared as soon as offerRestartIfDue runs past its guard.
     */
    private var restartOfferDue: Boolean = false

    /**
     * Prompt used when offerRestartIfDue finds no window open; windowShown clears it.
     */
    private val backgroundRestartPromptFlow = MutableStateFlow(false)
    internal val backgroundRestartPrompt: StateFlow<Boolean> = backgroundRestartPromptFlow.asStateFlow()

    internal fun windowShown() {
        shownWindowCount += 1
        backgroundRestartPromptFlow.value = false
    }

    /** Returns true when the last window has been closed. */
    internal fun windowClosed(): Boolean {
        shownWindowCount = (shownWindowCount - 1).coerceAtLeast(0)
        // Only the last close cancels the check and hides the in-window prompt. For example, with
        // two windows open, the first close leaves the count at 1 and returns false.
        if (shownWindowCount > 0) {
            return false
        }
        pendingOpsJob?.cancel()
        store.updateState {
            it.copy(
                restartPromptVisible = false,
                restartPromptClosesWindow = false,
            )
        }
        return true
    }

    internal fun dismissBackgroundRestartPrompt() {
        backgroundRestartPromptFlow.value = false
    }

    internal fun restartAfterBackgroundOperations() {
        backgroundRestartPromptFlow.value = false
        dependencies.appRestarter.restart()
    }

    internal fun requestDismiss() {
        val state = stateFlow.value
        // While a restart is outstanding, closing is intercepted: the prompt is shown and flagged
        // to close the window once it is dismissed.
        if (state.restartPending || state.pendingRestartOperations) {
            store.updateState {
                it.copy(
                    restartPromptVisible = true,
                    restartPromptClosesWindow = true,
                )
            }
        } else {
            scope.launch { store.commandsChannel.send(ModuleManagementUiCommand.Dismiss) }
        }
    }

    internal fun dismissRestartPrompt() {
        // Read before the update resets the flag; otherwise Dismiss would never be sent.
        val closeWindow = stateFlow.value.restartPromptClosesWindow
        store.updateState {
            it.copy(
                restartPromptVisible = false,
                restartPromptClosesWindow = false,
            )
        }
        if (closeWindow) {
            scope.launch { store.commandsChannel.send(ModuleManagementUiCommand.Dismiss) }
        }
    }

    internal fun offerRestartIfDue() {
        if (!restartOfferDue) return
        restartOfferDue = false
        if (shownWindowCount == 0) {
            backgroundRestartPromptFlow.value = true
            return
        }
        // restartPromptClosesWindow stays true only if a close-intercepting prompt is already
        // visible; a freshly raised prompt leaves the window open.
        store.updateState { state ->
            state.copy(
                restartPromptVisible = true,
                restartPromptClosesWindow = state.restartPromptVisible &&
                    state.restartPromptClosesWindow,
                restartPromptOffered = true,
            )
        }
    }

    internal fun markRestartPending() {
        restartOfferDue = true
        store.updateState { state ->
            state.copy(
                restartPending = true,
                pendingRestartOperations = true,
            )
        }
        store.recomputeDerivedState()
    }

    internal fun restartPendingOpsCheck() {
        pendingOpsJob?.cancel()
        // Without a direction no new check starts, but the previous job has already been
        // cancelled.
        stateFlow.value.direction ?: return
        pendingOpsJob = scope.launch {
            val hasPending = dependencies.modulePendingOperationApplier.hasPendingOperations()
            val operationsRunning = operationRunner.hasRunningJobs
            // Pending work while jobs still run defers the offer to offerRestartIfDue rather than
            // prompting in the middle of an operation.
            if (hasPending && operationsRunning) {
                restartOfferDue = true
            }
            store.updateState { state ->
                // Offer the restart right away only when nothing is running and no prompt was offered or shown yet
                val offerInteractive = hasPending &&
                    !operationsRunning &&
                    !state.restartPromptOffered &&
                    !state.restartPromptVisible
                // For example, if work is pending, nothing runs, and no prompt was offered or
                // visible, the prompt shows, doesn't close the window, and is marked offered;
                // later checks therefore won't reopen it.
                val offeredOrVisible = state.restartPromptOffered || offerInteractive
                state.copy(
                    pendingRestartOperations = hasPending,
                    restartPromptVisible = state.restartPromptVisible || offerInteractive,
                    restartPromptClosesWindow = if (offerInteractive) {
                        false
                    } else {
                        state.restartPromptClosesWindow
                    },
                    restartPromptOffered = offeredOrVisible,
                )
            }
            store.recomputeDerivedState()
        }
    }
}
