/*
 * Looks up reading-plan modules by trimmed abbreviation, and a custom plan database takes
 * precedence over a downloaded one of the same name. Info for a custom plan is read straight from
 * its database. For a downloaded plan, the optional metadata cache is tried first and is filled
 * from the database on a miss. Path resolution uses the same custom-then-downloaded order.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.readingplan.ReadingPlanModuleInfo
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository

/**
 * The metadata cache is optional; when it is null, downloaded plan info is always read from the
 * database.
 */
class FileReadingPlanRepository(
    private val fileSystem: FileSystem,
    private val modulesMetadataCache: InstalledModulesMetadataCache? = null,
) : ReadingPlanRepository {
    override suspend fun readModuleInfo(abbreviation: String): ReadingPlanModuleInfo? {
        // Trimming makes " ab " and "ab" resolve to the same files, and a blank input returns null
        // before any file-system check.
        val normalized = abbreviation.trim()
        if (normalized.isEmpty()) return null

        val customPath = ReadingPlanPaths.customPlanDatabasePath(normalized)
        if (fileSystem.exists(customPath)) {
            return withDatabase(customPath) { database ->
                ReadingPlanModuleInfo.fromInfoValues(
                    abbreviation = normalized,
                    values = readInfoValues(database),
                    isCustomPlan = true,
                )
            }
        }

        val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(normalized)
        // The downloaded file is checked on disk before the cache, so a cached entry is never
        // returned for a plan whose file is missing.
        if (!fileSystem.exists(downloadedPath)) return null

        // Prefer cached metadata before opening the downloaded database.
        modulesMetadataCache
            ?.find(normalized, ModuleKind.READING_PLAN)
            ?.info
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // Reached only for a non-empty cached map; an empty one counts as a miss and falls
                // through to the database read.
                return ReadingPlanModuleInfo.fromInfoValues(
                    abbreviation = normalized,
                    values = it,
                    isCustomPlan = false,
                )
            }

        return withDatabase(downloadedPath) { database ->
            val values = readInfoValues(database)
            // A failure to update the cache must not prevent returning the info.
            runCatching {
                modulesMetadataCache?.putInfoValues(
                    kind = ModuleKind.READING_PLAN,
                    abbreviation = normalized,
                    infoValues = values,
                )
            }
            ReadingPlanModuleInfo.fromInfoValues(
                abbreviation = normalized,
                values = values,
                isCustomPlan = false,
            )
        }
    }

    override suspend fun resolvePlanDatabasePath(abbreviation: String): String? {
        // This runs before the blank check, so it happens even for inputs that end up returning
        // null.
        ensureLocalMigration()
        val normalized = abbreviation.trim()
        if (normalized.isEmpty()) return null

        val customPath = ReadingPlanPaths.customPlanDatabasePath(normalized)
        if (fileSystem.exists(customPath)) return customPath

        val downloadedPath = ReadingPlanPaths.downloadedPlanDatabasePath(normalized)
        if (fileSystem.exists(downloadedPath)) return downloadedPath

        return null
    }

    private companion object {
        /**
         * "TRUE" or "true" give true, as does exactly "1"; "yes", "0" and null give false.
         */
        fun String?.toInfoBoolean(): Boolean =
            equals("true", ignoreCase = true) || this == "1"
    }
}
