/*
 * Covers the dashboard's reading-plan section and the model that arranges its sections. The first
 * test installs a sample reading plan, SRP, under the XDG data directory and opens the reading
 * plans view model on TODAY with SRP tracked. It expects a single section for day 1 with one item
 * in book 10, and selecting that item emits NavigateToItem to 10:1:1. The second test works on
 * DashboardArrangement alone, with no graph.
 */
package ua.fenvovan.mp.feature.dashboard

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.data.readingplan.SampleReadingPlan
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.feature.readingplan.ReadingPlansDirection
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiCommand
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiEvent

/** Job 54: the dashboard (menu dashboard): today's reading of the active plans and its sections. */
class DashboardTest {
    @Test
    fun activePlanShowsTodaysReadingAndOpensIt() = runBlocking<Unit> {
        // The plan is written into the "fenvovan-mp" folder under XDG_DATA_HOME before the graph
        // is created.
        SampleReadingPlan.install(Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp"))
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val viewModel = graph.createReadingPlansViewModelInstance()
        val common = ProfilePrefsDefaults.common
        // Only SRP is selected and tracking is switched on; every other setting comes from the
        // common defaults.
        val prefs = common.copy(readingPlan = common.readingPlan.copy(selectedAbbreviations = listOf("SRP"), trackingReadingPlans = true))

        viewModel.onEvent(ReadingPlansUiEvent.Open(prefs, "SMPL", "en", "2026-12-16", ReadingPlansDirection.TODAY))
        val section = withTimeout(10_000) { viewModel.state.first { !it.isLoading } }.todaySections.single()

        assertEquals("SRP" to 1, section.abbreviation to section.planDayIndex)
        assertEquals(listOf(10), section.items.map { it.item.bookNumber })
        // With jumpToBeginning true, the navigation target is expected to be chapter 1, verse 1 of
        // the item's book.
        viewModel.onEvent(ReadingPlansUiEvent.ItemSelected(section.items.single().item, jumpToBeginning = true))
        val command = withTimeout(10_000) { viewModel.commands.first() } as ReadingPlansUiCommand.NavigateToItem
        assertEquals(Triple(10, 1, 1), Triple(command.reference.bookNumber, command.reference.chapterNumber, command.reference.verseNumber))
        viewModel.clear()
    }

    @Test
    fun sectionsCanBeHiddenAndReorderedAndNewOnesAppear() {
        // The stored order lists "gone", an id that is not a known section, and lacks
        // "reading_plans". visibleSectionIds drops "gone", keeps the stored selection and appends
        // the new "reading_plans" as visible.
        val arrangement = DashboardArrangement(listOf("memorize", "gone", "reading_places"), listOf("memorize", "reading_places"))
        assertEquals(listOf("memorize", "reading_places", "reading_plans"), arrangement.visibleSectionIds())

        // Unselecting "memorize" hides it without moving it. Moving "reading_plans" by -1 swaps it
        // with "reading_places", which gives memorize, reading_plans, reading_places.
        val changed = arrangement.withSectionSelection("memorize", false).withSectionMoved("reading_plans", -1)
        assertEquals(listOf("memorize", "reading_plans", "reading_places"), changed.itemIds)
        assertEquals(listOf("reading_plans", "reading_places"), changed.visibleSectionIds())
        // Moving the first item up by one leaves the arrangement unchanged.
        assertEquals(changed, changed.withSectionMoved("memorize", -1))
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
