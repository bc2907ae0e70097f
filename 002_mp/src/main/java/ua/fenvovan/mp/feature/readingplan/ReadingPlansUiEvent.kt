/*
 * Defines the closed set of events the reading-plans screen can receive, as a sealed interface, so
 * a Kotlin `when` over ReadingPlansUiEvent must cover every case or use an else branch. Events
 * without data are data objects, which are singletons with a generated toString. Events with data
 * are data classes, whose equality, hashing and copy come from their constructor fields. Many
 * events, such as ConfirmDeletePlan or ApplyScheduleStartDate, carry no target, so the handler
 * must already hold the plan or draft they act on from an earlier event.
 */
package ua.fenvovan.mp.feature.readingplan

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

sealed interface ReadingPlansUiEvent {
    /**
     * Bundles everything needed to start the screen in one event. todayIso is a plain String, so
     * any date parsing and validation falls to the handler. initialDirection defaults to null, so
     * callers may omit it.
     */
    data class Open(
        val profilePrefs: ProfilePrefs,
        val moduleAbbreviation: String,
        val preferredLanguage: String?,
        val todayIso: String,
        val initialDirection: ReadingPlansDirection? = null,
    ) : ReadingPlansUiEvent

    data class ProfilePrefsChanged(val content: ProfilePrefs) : ReadingPlansUiEvent

    data object RefreshInstalled : ReadingPlansUiEvent
    data object Close : ReadingPlansUiEvent
    data object NavigateBack : ReadingPlansUiEvent
    data class DirectionSelected(val direction: ReadingPlansDirection) : ReadingPlansUiEvent

    /**
     * jumpToBeginning defaults to true, so ItemSelected(item) and ItemSelected(item, true) are
     * equal events.
     */
    data class ItemSelected(val item: ReadingPlanItem, val jumpToBeginning: Boolean = true) : ReadingPlansUiEvent

    data class BrowsePlanClicked(val abbreviation: String) : ReadingPlansUiEvent
    /**
     * Carries both the abbreviation and the new active flag, so the handler does not need to read
     * current state to know the requested value.
     */
    data class BrowseActiveToggled(val abbreviation: String, val active: Boolean) : ReadingPlansUiEvent
    data class BrowsePortionRepeatDaysChanged(val abbreviation: String, val days: Int) : ReadingPlansUiEvent
    /**
     * Has no payload, so which plan is deactivated must come from state set before this event.
     */
    data object ConfirmDeactivate : ReadingPlansUiEvent
    data object DismissDeactivateConfirm : ReadingPlansUiEvent
    data object DownloadMorePlans : ReadingPlansUiEvent
    data class BrowseOverflowExpandedChanged(val expanded: Boolean) : ReadingPlansUiEvent
    data class ShowActiveOnlyChanged(val enabled: Boolean) : ReadingPlansUiEvent
    data class ScheduleStartDateDraftChanged(val text: String) : ReadingPlansUiEvent
    data object ApplyScheduleStartDate : ReadingPlansUiEvent
    data object ConfirmClearProgressForStartDate : ReadingPlansUiEvent
    data object DismissClearProgressForStartDate : ReadingPlansUiEvent
    data class ConfirmMarkUntilToday(val markCompleted: Boolean) : ReadingPlansUiEvent
    data object JumpScheduleToToday : ReadingPlansUiEvent

    data class RequestAlignFirstUnreadToToday(val abbreviation: String) : ReadingPlansUiEvent
    data object ConfirmAlignFirstUnreadToToday : ReadingPlansUiEvent
    data object DismissAlignFirstUnreadToToday : ReadingPlansUiEvent

    /**
     * The index is nullable, so this one event type can carry either a day index or no day at all.
     */
    data class ScheduleDayMenuExpandedChanged(val dayListIndex: Int?) : ReadingPlansUiEvent
    data object ScheduleScrollConsumed : ReadingPlansUiEvent
    data class MarkScheduleDayCompleted(val dayListIndex: Int, val completed: Boolean) : ReadingPlansUiEvent
    data class MarkScheduleDaySkipped(val dayListIndex: Int, val skipped: Boolean) : ReadingPlansUiEvent
    data class RemoveScheduleDayMark(val dayListIndex: Int) : ReadingPlansUiEvent
    /**
     * An item is identified by both its day index and itemId, so the same itemId on different days
     * gives distinct events.
     */
    data class MarkScheduleItemCompleted(val dayListIndex: Int, val itemId: Int, val completed: Boolean) : ReadingPlansUiEvent
    data class MakeScheduleDayToday(val dayListIndex: Int) : ReadingPlansUiEvent

    data class TrackingChanged(val enabled: Boolean) : ReadingPlansUiEvent
    data class ShowingAdvancingAndLaggingChanged(val enabled: Boolean) : ReadingPlansUiEvent
    data class AutoSelectNextChanged(val enabled: Boolean) : ReadingPlansUiEvent

    data class EditCustomPlan(val abbreviation: String) : ReadingPlansUiEvent
    data class RequestDeletePlan(val abbreviation: String) : ReadingPlansUiEvent
    data object ConfirmDeletePlan : ReadingPlansUiEvent
    data object DismissDeletePlan : ReadingPlansUiEvent

    data class EditorAbbreviationChanged(val text: String) : ReadingPlansUiEvent
    data class EditorDescriptionChanged(val text: String) : ReadingPlansUiEvent
    data class EditorDurationChanged(val text: String) : ReadingPlansUiEvent
    data class EditorBreakChaptersChanged(val enabled: Boolean) : ReadingPlansUiEvent
    data object EditorOpenBookSetSelector : ReadingPlansUiEvent
    data object EditorOpenIndividualBooks : ReadingPlansUiEvent
    data object EditorCloseBookSetFlow : ReadingPlansUiEvent
    /**
     * Carries the chosen selection together with the full list of custom book sets.
     */
    data class EditorBookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : ReadingPlansUiEvent
    data object EditorSave : ReadingPlansUiEvent
    data object ConfirmOverwriteCustomPlan : ReadingPlansUiEvent
    data object DismissOverwriteCustomPlan : ReadingPlansUiEvent

    /**
     * Unlike BrowsePortionRepeatDaysChanged, this has no abbreviation, so it applies to whatever
     * plan the handler currently holds. days is a bare Int with no range check at this level.
     */
    data class SchedulePortionRepeatDaysChanged(val days: Int) : ReadingPlansUiEvent
}
