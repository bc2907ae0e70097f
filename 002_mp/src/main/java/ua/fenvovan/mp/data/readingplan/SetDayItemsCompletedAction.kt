/*
 * Holds item ids and a completion flag, applies both to a given progress through
 * withItemsCompleted, and returns the result.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

internal class SetDayItemsCompletedAction(
    private val ids: List<Int>,
    private val completed: Boolean,
) {

    suspend fun invoke(progress: ReadingPlanProgress): ReadingPlanProgress {
        return progress.withItemsCompleted(ids, completed)
    }
}
