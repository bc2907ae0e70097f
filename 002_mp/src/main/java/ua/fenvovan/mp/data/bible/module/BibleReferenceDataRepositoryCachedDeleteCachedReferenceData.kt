/*
 * Deletes the cache file through the given FileSystem on the caller's dispatcher, logging any
 * failure instead of throwing it.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.common.port.FileSystem

internal suspend fun BibleReferenceDataRepositoryCached.deleteCachedReferenceData(fileSystem: FileSystem) {
    runCatching {
        fileSystem.delete("bible-reference-data/reference-data.json")
    }.onFailure { cause ->
        logger?.log("Bible reference data cache could not be deleted: ${cause.message}")
    }
}
