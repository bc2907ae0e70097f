/*
 * Updates a stored custom reading plan, whose data lives in a database file and an optional
 * progress file, both located by the plan's abbreviation. The update checks the old and new
 * abbreviations and refuses a new one held by another plan unless overwriting is allowed. When the
 * abbreviation changes, ignoring case, it moves both files first. It then rewrites the database
 * and, when items were regenerated, deletes the plan's progress. After a successful save, the
 * cached item lists under both lowercased abbreviations are removed, so no stale list stays
 * cached.
 */
package ua.fenvovan.mp.data.readingplan

import java.util.Locale
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanPaths
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository

class FileReadingPlanRepository(
    private val fileSystem: FileSystem,
    private val databaseProvider: SqliteDatabaseProvider,
    private val itemsByAbbreviationLower: MutableMap<String, List<ReadingPlanItem>>,
) : ReadingPlanRepository {

    override suspend fun updateCustomPlan(
        oldAbbreviation: String,
        settings: ReadingPlanCustomSettings,
        items: List<ReadingPlanItem>?,
        regenerateItems: Boolean,
        customBookSets: List<CustomBookSet>,
        overwriteExisting: Boolean,
    ): Boolean {
        val oldAbbr = oldAbbreviation.trim()
        val normalized = settings.normalized()
        if (oldAbbr.isEmpty() || normalized.abbreviation.isEmpty()) return false
        if (!isAbbreviationFileSafe(normalized.abbreviation)) return false

        val oldPath = ReadingPlanPaths.customPlanDatabasePath(oldAbbr)
        if (!fileSystem.exists(oldPath)) return false

        // Only a real rename is checked against other plans; a case-only change such as "Abc" to
        // "abc" skips the check.
        val takenByOtherPlan = !oldAbbr.equals(normalized.abbreviation, ignoreCase = true) &&
            isAbbreviationTaken(normalized.abbreviation, exceptAbbreviation = oldAbbr)
        if (takenByOtherPlan && !overwriteExisting) return false

        val abbreviationChanged = !oldAbbr.equals(normalized.abbreviation, ignoreCase = true)
        if (abbreviationChanged) {
            // Move the plan database and its progress file to the new abbreviation's paths.
            val newPath = ReadingPlanPaths.customPlanDatabasePath(normalized.abbreviation)
            if (fileSystem.exists(newPath)) {
                databaseProvider.deleteDatabaseFiles(newPath)
                runCatching { fileSystem.delete(newPath) }
            }
            // If the move fails, the update returns false before any database write.
            runCatching { fileSystem.move(oldPath, newPath) }.onFailure { return false }
            databaseProvider.deleteDatabaseFiles(oldPath)

            val oldProgressPath = ReadingPlanPaths.progressPath(oldAbbr)
            val newProgressPath = ReadingPlanPaths.progressPath(normalized.abbreviation)
            if (fileSystem.exists(oldProgressPath)) {
                if (fileSystem.exists(newProgressPath)) {
                    runCatching { fileSystem.delete(newProgressPath) }
                }
                // A failed progress move is ignored, and the plan update still goes on.
                runCatching { fileSystem.move(oldProgressPath, newProgressPath) }
            }
            itemsByAbbreviationLower.remove(oldAbbr.lowercase(Locale.ROOT))
        }

        val path = ReadingPlanPaths.customPlanDatabasePath(normalized.abbreviation)
        // Given items are used only when regenerating, with null treated as an empty list;
        // otherwise null is passed and the items argument is ignored.
        val itemsForWrite = if (regenerateItems) items.orEmpty() else null
        val saved = writeCustomPlanDatabase(
            path,
            normalized,
            itemsForWrite,
            customBookSets,
            true,
            regenerateItems,
        )
        // Regenerated items invalidate the old progress, so it is reset only after a successful
        // write.
        if (saved && regenerateItems) {
            deleteProgress(normalized.abbreviation)
        }
        if (saved) {
            itemsByAbbreviationLower.remove(normalized.abbreviation.lowercase(Locale.ROOT))
            itemsByAbbreviationLower.remove(oldAbbr.lowercase(Locale.ROOT))
        }
        return saved
    }

    private companion object {
        /**
         * "TRUE" or "1" gives true, while "yes", "0" or null give false.
         */
        fun String?.toInfoBoolean(): Boolean =
            this.equals("true", ignoreCase = true) || this == "1"
    }
}
