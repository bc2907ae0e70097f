/*
 * Keeps the active profile's current reading-plan item in step with the reading plan repository.
 * It marks items completed, moves to the next item and looks up items for widget references.
 * Repository work runs on the io dispatcher, in the store's scope or under withContext, and any
 * failure is caught and dropped. Preference changes always go through the profile controller,
 * switching back to the main dispatcher after background work. With no repository the
 * repository-backed calls do nothing (resolve returns null), and with no profile session
 * preference changes are skipped.
 */
package ua.fenvovan.mp.workspace.readingplan

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import ua.fenvovan.mp.domain.widget.WidgetReadingPlanItemRef
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileController

/**
 * The two function parameters supply a module chapter's last verse number and today's ISO date for
 * the reading plan.
 */
class WorkspaceReadingPlanItemController internal constructor(
    private val store: WorkspaceStateStore,
    private val workspace: WorkspaceViewModel,
    private val dispatcherProvider: DispatcherProvider,
    private val readingPlanRepository: ReadingPlanRepository?,
    private val versificationCoordinator: VersificationCoordinator?,
    private val loadMaxVerseInChapterForReadingPlan: suspend (String, Int, Int) -> Int,
    private val todayIsoForReadingPlan: () -> String,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow
    /**
     * A getter, so the profile controller is read from the workspace on every access rather than
     * captured once.
     */
    private val profiles: WorkspaceProfileController get() = workspace.profiles

    /**
     * Fire-and-forget: the caller gets no result, and a failing repository call is silently
     * swallowed by runCatching.
     */
    fun onReadingPlanItemAutoCompleted(item: ReadingPlanItem) {
        val repository = readingPlanRepository ?: return
        scope.launch(dispatcherProvider.io) {
            // Today's year is passed as the start year; if today's date does not parse, the
            // constant year is used instead.
            val defaultStartYear = IsoCalendarDates.parse(todayIsoForReadingPlan())?.year ?: 2026
            runCatching {
                repository.setItemCompleted(
                    item.readingPlanAbbreviation,
                    item.itemId(),
                    true,
                    defaultStartYear
                )
            }
        }
    }

    fun onReadingPlanAutoSelectNextRequested(item: ReadingPlanItem, windowId: String = "") {
        val repository = readingPlanRepository ?: return
        // Prefers the Bible window whose id matches windowId; an empty or non-matching id falls
        // back to the first Bible window, and no Bible window gives an empty string.
        val moduleAbbreviation = stateFlow.value.windows
            .firstOrNull { it.id == windowId && it.content is WorkspaceWindowContent.Bible }
            ?.let { window ->
                (window.content as WorkspaceWindowContent.Bible).moduleAbbreviation
            }
            ?: stateFlow.value.windows.firstOrNull { it.content is WorkspaceWindowContent.Bible }
                ?.let { window ->
                    (window.content as WorkspaceWindowContent.Bible).moduleAbbreviation
                }
            ?: ""
        scope.launch(dispatcherProvider.io) {
            val next = runCatching {
                val endCh = item.resolvedEndChapter()
                // A blank module means there is nothing to measure against, so the end chapter is
                // reported with last verse 0.
                val maxVerseInCurrentNumbering = if (moduleAbbreviation.isBlank()) 0
                else maxEndVerseInPlanNumbering(item, moduleAbbreviation)
                // Only the item's own end chapter gets a known last verse; other chapters report 0
                repository.findAdjacentForward(item) { book, chapter ->
                    when {
                        book == item.bookNumber && chapter == endCh -> maxVerseInCurrentNumbering
                        else -> 0
                    }
                }
            }.getOrNull() ?: return@launch
            withContext(dispatcherProvider.main) {
                // The session is read on main after the repository call, so a session that ended
                // meanwhile leaves preferences unchanged.
                val profileSession = stateFlow.value.profileSession
                if (profileSession != null) {
                    val updatedPrefs = profileSession.profile.prefs.copy(
                        readingPlan = profileSession.profile.prefs.readingPlan.copy(currentItem = next)
                    )
                    profiles.onProfilePrefsChanged(updatedPrefs)
                }
            }
        }
    }

    /**
     * Yields the module's last verse of the end chapter when numbering is shared, otherwise the
     * item's own end verse only if its converted form ends exactly at the module's last verse. For
     * example, a plan end verse 20 converting to 21 where the module's chapter has 21 verses
     * returns 20; converting to 19 returns 0.
     */
    private suspend fun maxEndVerseInPlanNumbering(item: ReadingPlanItem, moduleAbbreviation: String): Int {
        val presentedItem = versificationCoordinator?.let { coordinator ->
            val displayModuleVersificationId = coordinator.moduleVersificationId(
                moduleAbbreviation,
                item.bookNumber
            )
            item.inVersification(displayModuleVersificationId, coordinator.currentVersification)
        } ?: item
        val maxNativeVerses = loadMaxVerseInChapterForReadingPlan(
            moduleAbbreviation,
            presentedItem.bookNumber,
            presentedItem.resolvedEndChapter()
        )
        return when {
            // An unchanged item after conversion (or no coordinator) means both sides use the same
            // numbering, so the module value is used as is.
            presentedItem == item -> maxNativeVerses
            maxNativeVerses > 0 && presentedItem.resolvedEndVerse() == maxNativeVerses -> item.resolvedEndVerse()
            else -> 0
        }
    }

    suspend fun resolveReadingPlanItem(ref: WidgetReadingPlanItemRef): ReadingPlanItem? {
        val repository = readingPlanRepository ?: return null
        val readingPlanPrefs = stateFlow.value.profileSession?.profile?.prefs?.readingPlan
        // Tracking is only considered when the session has reading-plan prefs.
        val tracking = readingPlanPrefs != null && ReadingPlanSchedule.isTrackingApplicable(
            readingPlanPrefs.trackingReadingPlans,
            readingPlanPrefs.selectedAbbreviations,
            ref.planAbbreviation
        )
        return withContext(dispatcherProvider.io) {
            // Searches today's shown day first and falls back to every item of the plan; any
            // exception yields null.
            runCatching {
                repository.loadDayToShow(
                    ref.planAbbreviation,
                    todayIsoForReadingPlan(),
                    tracking
                )
                    ?.items
                    ?.firstOrNull { ref.matches(it) }
                    ?: repository.loadAllItems(ref.planAbbreviation)
                        .firstOrNull { ref.matches(it) }
            }.getOrNull()
        }
    }

    /**
     * Replaces the current item unconditionally; does nothing without a profile session.
     */
    fun selectCurrentReadingPlanItem(item: ReadingPlanItem) {
        val profileSession = stateFlow.value.profileSession ?: return
        val updatedPrefs = profileSession.profile.prefs.copy(
            readingPlan = profileSession.profile.prefs.readingPlan.copy(currentItem = item)
        )
        profiles.onProfilePrefsChanged(updatedPrefs)
    }

    internal fun clearCurrentReadingPlanItem() {
        val profileSession = stateFlow.value.profileSession ?: return
        // Skips the update when the current item is already null, so no redundant preference
        // change is issued.
        if (profileSession.profile.prefs.readingPlan.currentItem == null) return
        val updatedPrefs = profileSession.profile.prefs.copy(
            readingPlan = profileSession.profile.prefs.readingPlan.copy(currentItem = null)
        )
        profiles.onProfilePrefsChanged(updatedPrefs)
    }
}
