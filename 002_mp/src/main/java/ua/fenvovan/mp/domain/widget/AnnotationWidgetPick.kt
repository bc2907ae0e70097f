package ua.fenvovan.mp.domain.widget

/**
 * Result of picking an item for the annotations widget.
 */
data class AnnotationWidgetPick(
    val place: WidgetPlace,
    val nextIndex: Int,
)
