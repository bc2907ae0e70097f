package ua.fenvovan.mp.domain.widget

/**
 * One resolved reading plan widget item together with the next day and item indices.
 */
data class ReadingPlanWidgetPick(
    val place: WidgetPlace,
    val nextDayIndex: Int,
    val nextDayItemIndex: Int,
    val itemRef: WidgetReadingPlanItemRef,
)
