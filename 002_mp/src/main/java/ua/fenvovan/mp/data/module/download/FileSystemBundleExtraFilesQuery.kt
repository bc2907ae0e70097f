/*
 * Reports which optional extra files of a bundle are present on disk and when they last changed.
 * inspect takes the bundle's listing from its marker file, or the expected listing when there is
 * no marker. It snapshots the possible module paths and each extra listing entry. It then passes
 * the timestamp derived from the module-path snapshots, together with the extra snapshots, to
 * BundleExtraFiles to pick the updated files. All disk access goes through the injected
 * FileSystem.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFileSnapshot
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFilesInspection
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFilesQuery
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths

class FileSystemBundleExtraFilesQuery(
    private val fileSystem: FileSystem
) : BundleExtraFilesQuery {
    override suspend fun inspect(
        abbreviation: String,
        expectedListing: List<String>
    ): BundleExtraFilesInspection {
        val listing = loadListing(abbreviation, expectedListing)
        val extraListingPaths = BundleExtraFiles.extraListingPaths(listing)

        val possibleSnapshots = BundleExtraFiles.possibleModuleRelativePaths(abbreviation).map { modulePath ->
            toSnapshot(
                path = modulePath,
                listingPath = BundleExtraFiles.listingPathForInstalledPath(modulePath)
            )
        }
        val extraSnapshots = extraListingPaths.map { toExtraSnapshot(it) }

        return BundleExtraFilesInspection(
            listing,
            extraListingPaths,
            BundleExtraFiles.enumerateUpdatedExtraFiles(
                BundleExtraFiles.markerTimestampMillis(possibleSnapshots),
                extraSnapshots
            ),
            BundleExtraFiles
                .extraListingPaths(listing)
                .associateWith { listingPath ->
                    toExtraSnapshot(listingPath).exists
                }
        )
    }

    private suspend fun loadListing(bundleAbbreviation: String, expectedListing: List<String>): List<String> {
        val markerPath = ModuleStorageSchema.bundleMarkerPath(bundleAbbreviation)
        if (!fileSystem.exists(markerPath)) {
            // With no marker on disk, the caller's expected listing is used unchanged.
            return expectedListing
        }
        val parsed = BundleExtraFiles.parseBundleMarkerListing(fileSystem.read(markerPath).decodeToString())
        // A marker that parses to no entries also falls back to the expected listing.
        return parsed.ifEmpty { expectedListing }
    }

    private suspend fun toExtraSnapshot(listingPath: String): BundleExtraFileSnapshot {
        // Word enhancements are installed as a directory of pronunciation lexicon files
        if (BundleExtraFiles.isClassicWordEnhancementsListingPath(listingPath)) {
            val setDir = PronunciationLexiconPaths.setDirectory(
                BundleExtraFiles.ttsSetIdForListingPath(listingPath)
            )
            // Only files whose name ends in .pronunciation.json count, ignoring case, so
            // "a.Pronunciation.JSON" matches.
            val lexiconFiles = fileSystem.listFiles(setDir)
                .map { it.path }
                .filter { path ->
                    path.substringAfterLast('/').endsWith(".pronunciation.json", ignoreCase = true)
                }
            if (lexiconFiles.isEmpty()) {
                return BundleExtraFileSnapshot(listingPath, false)
            }
            return BundleExtraFileSnapshot(
                listingPath,
                true,
                lexiconFiles.maxOf { path ->
                    fileSystem.lastModifiedMillis(path) ?: 0L
                }.coerceAtLeast(0L)
            )
        }

        // A listing entry with no installed path is reported as missing.
        val installedPath = BundleExtraFiles.installedPathForListingEntry(listingPath)
            ?: return BundleExtraFileSnapshot(listingPath, false)
        return toSnapshot(installedPath, listingPath)
    }

    private suspend fun toSnapshot(path: String, listingPath: String): BundleExtraFileSnapshot {
        val exists = fileSystem.exists(path)
        return BundleExtraFileSnapshot(
            listingPath,
            exists,
            if (exists) fileSystem.lastModifiedMillis(path) ?: 0L else 0L
        )
    }
}
