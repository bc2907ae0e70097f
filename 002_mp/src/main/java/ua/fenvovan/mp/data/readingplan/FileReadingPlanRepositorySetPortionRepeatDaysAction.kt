/*
 * Builds a suspend progress transform that sets the portion repeat days, passing the module's item
 * list to withPortionRepeatDays along with the new value.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanProgress

internal fun setPortionRepeatDaysAction(
    portionRepeatDays: Int,
    moduleItems: List<ReadingPlanItem>,
): suspend (ReadingPlanProgress) -> ReadingPlanProgress =
    { existing ->
        existing.withPortionRepeatDays(portionRepeatDays = portionRepeatDays, moduleItems = moduleItems)
    }
