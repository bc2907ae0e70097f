/*
 * Builds the InstalledModule details for one abbreviation and kind, or returns null when the
 * trimmed abbreviation is blank or nothing of that kind is installed under it. Bible lookups first
 * read the physical module list to decide whether a composite entry applies. They then load module
 * info, resolve a versification id and record it in a repository map guarded by
 * versificationMutex. Bundles are detected by a marker file, and other kinds are matched against
 * listAbbreviationsOfKind and filled from catalogInfoFor. Physical results take their size from a
 * fresh sizeCalculator snapshot and carry the trimmed input, not the stored casing.
 */
package ua.fenvovan.mp.data.module.catalog

import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

internal suspend fun InstalledModuleCatalogRepository.loadInstalledModuleDetails(
    abbreviation: String,
    kind: ModuleKind,
): InstalledModule? {
    // Trimming lets " KJV " and "KJV" resolve to the same module.
    val normalizedAbbreviation = abbreviation.trim()
    if (normalizedAbbreviation.isEmpty()) return null

    when (kind) {
        ModuleKind.BIBLE -> {
            val physicalAbbreviations = bibleModuleRepository.listModuleAbbreviations()
            // Lowercasing both sides makes the membership checks below ignore case, so "kjv"
            // matches a physical "KJV".
            val physicalLookup = physicalAbbreviations.mapTo(mutableSetOf()) { it.lowercase() }
            // A composite module is reported only when no physical module has the same abbreviation.
            val compositeModule = compositeBibleModules
                .find(normalizedAbbreviation)
                .takeIf { compositeModule ->
                    compositeModule != null && normalizedAbbreviation.lowercase() !in physicalLookup
                }
            // The composite entry is marked synthetic, with empty language and a null size.
            compositeModule?.let { bibleModule ->
                return InstalledModule(
                    kind = ModuleKind.BIBLE,
                    abbreviation = normalizedAbbreviation,
                    language = "",
                    description = bibleModule.description,
                    sizeBytes = null,
                    synthetic = true,
                )
            }

            // Neither a composite nor a physical module matched, so nothing is installed.
            if (normalizedAbbreviation.lowercase() !in physicalLookup) {
                return null
            }

            // A failing loadInfo becomes null, so language and description fall back to empty
            // strings instead of the error propagating.
            val info = runCatching {
                bibleModuleRepository.loadInfo(normalizedAbbreviation)
            }.getOrNull()
            val versificationId = resolveVersificationId(
                moduleAbbreviation = normalizedAbbreviation,
                info = info,
            )
            // Writes to the shared map go through the mutex so callers never update it at the same
            // time.
            versificationMutex.withLock {
                versificationIdsByAbbreviation[normalizedAbbreviation] = versificationId
            }

            return InstalledModule(
                kind = ModuleKind.BIBLE,
                abbreviation = normalizedAbbreviation,
                language = info?.language.orEmpty(),
                description = info?.description.orEmpty(),
                sizeBytes = sizeCalculator.snapshot().sizeBytes(ModuleKind.BIBLE, normalizedAbbreviation),
                versificationId = versificationId,
            )
        }

        ModuleKind.BUNDLE -> {
            // Only the marker file decides whether a bundle is installed, and no further metadata
            // is read.
            if (!fileSystem.exists(ModuleStorageSchema.bundleMarkerPath(normalizedAbbreviation))) {
                return null
            }
            return InstalledModule(
                kind = ModuleKind.BUNDLE,
                abbreviation = normalizedAbbreviation,
                language = "",
                description = "",
                sizeBytes = sizeCalculator.snapshot().sizeBytes(ModuleKind.BUNDLE, normalizedAbbreviation),
            )
        }

        else -> {
            val installedAbbreviations = listAbbreviationsOfKind(kind)
            // The match ignores case, e.g. "esv" finds an installed "ESV".
            if (installedAbbreviations.none { installedAbbreviation ->
                    installedAbbreviation.equals(normalizedAbbreviation, ignoreCase = true)
                }
            ) {
                return null
            }
            val catalogInfo = catalogInfoFor(kind = kind, abbreviation = normalizedAbbreviation)

            return InstalledModule(
                kind = kind,
                abbreviation = normalizedAbbreviation,
                language = catalogInfo.language,
                description = catalogInfo.description,
                sizeBytes = sizeCalculator.snapshot().sizeBytes(kind, normalizedAbbreviation),
                versificationId = catalogInfo.versificationId,
                localizedDescriptions = catalogInfo.localizedDescriptions,
            )
        }
    }
}
