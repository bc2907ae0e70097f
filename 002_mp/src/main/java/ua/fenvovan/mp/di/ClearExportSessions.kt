/*
 * Suspending helper that asks the given export engine to clear all its sessions.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.data.exportpath.ExportEngineImpl

suspend fun clearExportSessions(engine: ExportEngineImpl) {
    engine.clearAllSessions()
}
