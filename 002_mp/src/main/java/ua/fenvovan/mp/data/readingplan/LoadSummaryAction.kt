/*
 * Builds a plan summary from an open database in two steps: module info is first assembled from
 * the stored info values plus the abbreviation and custom flag, then turned into a summary using
 * the stored duration and the preferred language.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.readingplan.ReadingPlanModuleInfo
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary

internal class LoadSummaryAction(
    private val abbreviation: String,
    private val repository: FileReadingPlanRepository,
    private val isCustom: Boolean,
    private val preferredLanguage: String,
) {

    suspend fun invoke(database: SqliteDatabase): ReadingPlanSummary {
        val info = ReadingPlanModuleInfo.fromInfoValues(
            abbreviation = abbreviation,
            values = repository.readInfoValues(database),
            isCustom = isCustom,
        )
        // Both repository reads use the same database, so it must stay usable until this returns.
        return info.toSummary(
            durationDays = repository.readDuration(database),
            preferredLanguage = preferredLanguage,
        )
    }
}
