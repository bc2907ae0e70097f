/*
 * Passes the given reading plan item, which may be null, to the tracker's assignItem.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

internal suspend fun readingPlanItemAssignEffect(
    readingPlanTracker: ReadingPlanBibleScrollTracker,
    readingPlanItem: ReadingPlanItem?,
) {
    readingPlanTracker.assignItem(readingPlanItem)
}
