/*
 * Holds a profile's reading-plan preferences as an immutable value, and each change returns a new
 * copy. Plan selection compares abbreviations case-insensitively. withPlanActive removes any
 * existing match before appending, so an active plan is listed once and at the end.
 * withLastOpenPage checks the direction against a fixed set, and the last browsed schedule
 * persists when no new one is given.
 */
package ua.fenvovan.mp.domain.profile.readingplan

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import java.util.Locale

data class ReadingPlanProfileContent(
    val selectedAbbreviations: List<String>,
    val lastBrowsedAbbreviation: String?,
    val lastOpenDirection: String?,
    val lastOpenScheduleAbbreviation: String?,
    val showActiveOnly: Boolean,
    val trackingReadingPlans: Boolean,
    val showingAdvancingAndLagging: Boolean,
    val autoSelectNextReadingPlanItem: Boolean,
    val currentItem: ReadingPlanItem?
) {
    /**
     * Case-insensitive, so "NT" and "nt" count as the same plan.
     */
    fun isPlanSelected(abbreviation: String): Boolean =
        selectedAbbreviations.any { it.equals(abbreviation, ignoreCase = true) }

    /**
     * Drops active abbreviations that are missing from [installedAbbreviations].
     */
    fun withPrunedActive(installedAbbreviations: Collection<String>): ReadingPlanProfileContent =
        copy(selectedAbbreviations = ReadingPlanSchedule.pruneMissingActiveAbbreviations(selectedAbbreviations, installedAbbreviations))

    fun withPlanActive(abbreviation: String, active: Boolean): ReadingPlanProfileContent {
        val normalized = abbreviation.trim()
        // Blank input leaves the content unchanged instead of storing an empty abbreviation.
        if (normalized.isEmpty()) return this
        // For example, ["abc"] with "ABC" made active becomes [] and then ["ABC"], which takes the
        // new casing.
        val withoutExisting = selectedAbbreviations.filterNot { it.equals(normalized, ignoreCase = true) }
        return copy(selectedAbbreviations = if (active) withoutExisting + normalized else withoutExisting)
    }

    fun withLastOpenPage(
        directionKey: String?,
        scheduleAbbreviation: String? = null
    ): ReadingPlanProfileContent {
        // An unrecognised key such as "home" becomes null, which clears lastOpenDirection.
        val direction = directionKey
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it in LAST_OPEN_DIRECTIONS }
        // A schedule is only remembered when the browse page is opened
        val schedule = scheduleAbbreviation
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { direction == DIRECTION_BROWSE }
        // lastBrowsedAbbreviation survives visits to other pages, while
        // lastOpenScheduleAbbreviation resets to null.
        return copy(
            lastBrowsedAbbreviation = schedule ?: lastBrowsedAbbreviation,
            lastOpenDirection = direction,
            lastOpenScheduleAbbreviation = schedule
        )
    }

    companion object {
        /**
         * This is a getter, so it reads ProfilePrefsDefaults each time it is accessed.
         */
        val DEFAULT: ReadingPlanProfileContent
            get() = ProfilePrefsDefaults.common.readingPlan

        const val DIRECTION_TODAY = "today"
        const val DIRECTION_BROWSE = "browse"
        const val DIRECTION_SETTINGS = "settings"

        private val LAST_OPEN_DIRECTIONS = setOf(DIRECTION_TODAY, DIRECTION_BROWSE, DIRECTION_SETTINGS)
    }
}
