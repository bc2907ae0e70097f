package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the operations session is marked as ended.
 */
internal suspend fun awaitOperationsSessionEnd(sessionEnd: CompletableDeferred<Unit>) {
    // Returns once sessionEnd completes; an exceptional completion is rethrown here.
    sessionEnd.await()
}
