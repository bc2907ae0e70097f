package ua.fenvovan.mp.data.widget

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.widget.WidgetReadingPlanItemRef

/**
 * With no SerialName annotations, the property names are the serialized keys, so renaming
 * plan_abbreviation would change the stored format.
 */
@Serializable
data class WidgetPaintReadingPlanItemDto(
    val plan_abbreviation: String,
    val day: Int,
    val evening: Boolean,
    val item: Int,
) {
    fun toDomain(): WidgetReadingPlanItemRef =
        WidgetReadingPlanItemRef(
            planAbbreviation = plan_abbreviation,
            day = day,
            evening = evening,
            item = item,
        )

    companion object {
        fun fromDomain(ref: WidgetReadingPlanItemRef): WidgetPaintReadingPlanItemDto =
            WidgetPaintReadingPlanItemDto(
                plan_abbreviation = ref.planAbbreviation,
                day = ref.day,
                evening = ref.evening,
                item = ref.item,
            )
    }
}
