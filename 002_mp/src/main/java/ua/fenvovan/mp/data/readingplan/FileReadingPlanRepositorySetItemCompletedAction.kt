/*
 * Builds a suspend progress transform that marks one plan item as completed or not completed.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

internal fun setItemCompletedAction(
    itemId: Int,
    completed: Boolean,
): suspend (ReadingPlanProgress) -> ReadingPlanProgress =
    { existing ->
        existing.withItemCompleted(itemId = itemId, completed = completed)
    }
