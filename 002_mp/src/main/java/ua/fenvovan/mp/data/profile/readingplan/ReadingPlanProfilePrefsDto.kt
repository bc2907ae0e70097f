package ua.fenvovan.mp.data.profile.readingplan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.readingplan.ReadingPlanProfileContent

/**
 * Every property has a default, so stored JSON that lacks any key still decodes.
 * showingAdvancingAndLagging defaults to true, while the other flags default to false. The
 * SerialName keys are the stored format, so renaming one stops saved values under the old key from
 * being read.
 */
@Serializable
data class ReadingPlanProfilePrefsDto(
    @SerialName("selected_abbreviations")
    val selectedAbbreviations: List<String> = emptyList(),
    @SerialName("last_browsed_abbreviation")
    val lastBrowsedAbbreviation: String? = null,
    @SerialName("last_open_direction")
    val lastOpenDirection: String? = null,
    @SerialName("last_open_schedule_abbreviation")
    val lastOpenScheduleAbbreviation: String? = null,
    @SerialName("show_active_only")
    val showActiveOnly: Boolean = false,

    @SerialName("tracking_reading_plans")
    val trackingReadingPlans: Boolean = false,
    @SerialName("showing_advancing_and_lagging")
    val showingAdvancingAndLagging: Boolean = true,
    @SerialName("auto_select_next_reading_plan_item")
    val autoSelectNextReadingPlanItem: Boolean = false,
    @SerialName("current_item")
    val currentItem: ReadingPlanItemPrefsDto? = null,
) {
    /**
     * Trims text fields and turns blank ones into null, and drops blank entries from the list, so
     * [" A ", " "] becomes ["A"]. The direction is also lowercased, so " Next " becomes "next".
     */
    fun toDomain(): ReadingPlanProfileContent = ReadingPlanProfileContent(
            selectedAbbreviations = selectedAbbreviations.map { it.trim() }.filter { it.isNotEmpty() },
            lastBrowsedAbbreviation = lastBrowsedAbbreviation?.trim()?.takeIf { it.isNotEmpty() },
            lastOpenDirection = lastOpenDirection?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            lastOpenScheduleAbbreviation = lastOpenScheduleAbbreviation?.trim()?.takeIf { it.isNotEmpty() },
            showActiveOnly = showActiveOnly,
            trackingReadingPlans = trackingReadingPlans,
            showingAdvancingAndLagging = showingAdvancingAndLagging,
            autoSelectNextReadingPlanItem = autoSelectNextReadingPlanItem,
            currentItem = currentItem?.toDomain(),
        )

    companion object {
        fun from(domain: ReadingPlanProfileContent): ReadingPlanProfilePrefsDto = ReadingPlanProfilePrefsDto(
                selectedAbbreviations = domain.selectedAbbreviations,
                lastBrowsedAbbreviation = domain.lastBrowsedAbbreviation,
                lastOpenDirection = domain.lastOpenDirection,
                lastOpenScheduleAbbreviation = domain.lastOpenScheduleAbbreviation,
                showActiveOnly = domain.showActiveOnly,
                trackingReadingPlans = domain.trackingReadingPlans,
                showingAdvancingAndLagging = domain.showingAdvancingAndLagging,
                autoSelectNextReadingPlanItem = domain.autoSelectNextReadingPlanItem,
                currentItem = domain.currentItem?.let { ReadingPlanItemPrefsDto.from(it) },
            )
    }
}
