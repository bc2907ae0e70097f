/*
 * Looks up the cached versification database for a canonical id, reads its metadata and pairs it
 * with the caller's source label as diagnostics. The result is null when the cache cannot be
 * opened, no metadata is found, or reading throws.
 */
package ua.fenvovan.mp.data.bible.versification

import ua.fenvovan.mp.domain.bible.versification.VersificationDiagnostics
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema

private suspend fun VersificationRepositoryCached.readVersificationDiagnostics(
    canonical: String,
    sourceLabel: String,
): VersificationDiagnostics? {
    val cachePath = ModuleCacheSchema.versificationCachePath(canonical)
    val database = cacheDatabaseProvider.openReadOnlyDatabase(cachePath) ?: return null
    return try {
        VersificationSqlite.readMeta(database, canonical, "KJV+")
            ?.let { VersificationDiagnostics(it, sourceLabel) }
    } catch (error: Exception) {
        logger?.log("Versification diagnostics could not be read for $canonical: ${error.message}")
        null
    } finally {
        // Runs on every path once the database is open, including after a logged failure.
        database.close()
    }
}
