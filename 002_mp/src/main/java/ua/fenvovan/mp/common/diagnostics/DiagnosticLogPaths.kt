package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.common.port.FileSystem

/**
 * Paths for the durable diagnostic logs (the live app and crash logs). They live in the durable
 * space under `device/diagnostics`.
 *
 * Older installs wrote these files into the `diagnostics` directory of other filesystems.
 * [migrateToDurable] carries such existing logs across into the durable space, then clears the stale
 * location.
 */
object DiagnosticLogPaths {

    /** Live + crash logs in the durable data space. */
    const val DIRECTORY = "device/diagnostics"
    const val APP_LOG = "$DIRECTORY/app.log"
    const val CRASH_LOG = "$DIRECTORY/crash.log"

    /** Legacy locations, resolved relative to the legacy filesystem root. */
    const val LEGACY_DIRECTORY = "diagnostics"
    const val LEGACY_APP_LOG = "$LEGACY_DIRECTORY/app.log"
    const val LEGACY_CRASH_LOG = "$LEGACY_DIRECTORY/crash.log"

    /**
     * For each legacy source, moves an existing live app/crash log from the legacy location into the
     * durable space, then clears that location. Any other file there is simply discarded by the clear.
     * Once the legacy location is empty, re-running it does nothing.
     */
    suspend fun migrateToDurable(durable: FileSystem, legacySources: List<FileSystem>) {
        for (legacy in legacySources) {
            migrateLiveLog(legacy, durable, LEGACY_APP_LOG, APP_LOG)
            migrateLiveLog(legacy, durable, LEGACY_CRASH_LOG, CRASH_LOG)
            // Drop any file the live-log copy did not consume, then the now-empty directory, so the
            // legacy location is fully cleaned.
            runCatching { legacy.listFiles(LEGACY_DIRECTORY) }
                .getOrDefault(emptyList())
                .forEach { runCatching { legacy.delete(it.path) } }
            runCatching { legacy.delete(LEGACY_DIRECTORY) }
        }
    }

    private suspend fun migrateLiveLog(
        legacy: FileSystem,
        durable: FileSystem,
        legacyPath: String,
        durablePath: String,
    ) {
        if (!legacy.exists(legacyPath)) return
        // If the legacy log cannot be read, nothing is merged and the file is left for the
        // directory clear.
        val leftoverBytes = runCatching { legacy.read(legacyPath) }.getOrNull() ?: return
        // An empty legacy log causes no write and is just deleted.
        if (leftoverBytes.isNotEmpty()) {
            // The older legacy bytes go first, followed by whatever the durable log already holds.
            val existing = if (durable.exists(durablePath)) {
                // An unreadable durable log counts as empty, so the write replaces it with only
                // the legacy bytes.
                runCatching { durable.read(durablePath) }.getOrDefault(ByteArray(0))
            } else {
                ByteArray(0)
            }
            // A failure here is not caught, so it propagates and the legacy file below stays in
            // place for a later run. Legacy bytes "A" with durable bytes "B" give "AB".
            durable.writeAtomically(durablePath, leftoverBytes + existing)
        }
        runCatching { legacy.delete(legacyPath) }
    }

}
