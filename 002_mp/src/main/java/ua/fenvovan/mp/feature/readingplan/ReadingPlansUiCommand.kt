/*
 * Declares a sealed set of reading plans UI commands, so an exhaustive `when` over them must
 * handle dismissing, opening module management, navigating to an item and updating profile
 * content.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

sealed interface ReadingPlansUiCommand {
    data object Dismiss : ReadingPlansUiCommand
    data object OpenReadingPlanModuleManagement : ReadingPlansUiCommand
    /**
     * Carries both the plan item and its Bible reference; jumpToBeginning is true unless the
     * sender passes false.
     */
    data class NavigateToItem(
        val reference: BibleReference,
        val item: ReadingPlanItem,
        val jumpToBeginning: Boolean = true,
    ) : ReadingPlansUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : ReadingPlansUiCommand
}
