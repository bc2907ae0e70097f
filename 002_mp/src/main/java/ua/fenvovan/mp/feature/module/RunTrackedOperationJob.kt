/*
 * Runs one item's operation block, turning failures into an error message and cancellation into
 * removal before rethrowing.
 */
package ua.fenvovan.mp.feature.module

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

private suspend fun ModuleManagementOperationRunner.runTrackedOperationJob(
    itemKey: String,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (cancellation: CancellationException) {
        removeActiveOperation(itemKey)
        throw cancellation
    } catch (throwable: Throwable) {
        updateActiveOperation(itemKey) { current ->
            current.copy(errorMessage = throwable.message ?: "Unknown error")
        }
    } finally {
        // Checked against this coroutine's Job so a newer job under the same key stays registered.
        if (activeOperationJobs[itemKey] == coroutineContext[Job]) {
            activeOperationJobs.remove(itemKey)
        }
        onOperationJobEnded()
    }
}
