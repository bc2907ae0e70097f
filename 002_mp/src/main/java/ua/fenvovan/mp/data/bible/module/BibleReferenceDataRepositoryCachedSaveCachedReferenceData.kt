/*
 * Encodes a snapshot together with its book-name source key and writes it through the given
 * FileSystem on the caller's dispatcher.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataSnapshot

internal suspend fun BibleReferenceDataRepositoryCached.saveCachedReferenceData(
    fileSystem: FileSystem,
    snapshot: BibleReferenceDataSnapshot,
    knownBookAbbreviationsSourceCacheKey: String,
) {
    // Encoding and write errors are both caught here and logged, so the caller never sees a
    // failure.
    runCatching {
        val encoded =
            json.encodeToString(
                BibleReferenceDataSnapshotCacheDto.serializer(),
                snapshot.toCacheDto(
                    knownBookAbbreviationsSourceCacheKey = knownBookAbbreviationsSourceCacheKey,
                ),
            )
        // Uses writeAtomically rather than write, unlike the class's own save path.
        fileSystem.writeAtomically("bible-reference-data/reference-data.json", encoded.encodeToByteArray())
    }.onFailure { cause ->
        logger?.log("Bible reference data cache could not be saved: ${cause.message}")
    }
}
