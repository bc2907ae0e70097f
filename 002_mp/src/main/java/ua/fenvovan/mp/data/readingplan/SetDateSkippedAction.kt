/*
 * Holds a date and skip flag, applies them to a given progress through withDateSkipped, and
 * returns the resulting progress.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

internal class SetDateSkippedAction(
    private val dateIso: String,
    private val skipped: Boolean,
) {

    suspend fun invoke(progress: ReadingPlanProgress): ReadingPlanProgress {
        return progress.withDateSkipped(dateIso, skipped)
    }
}
