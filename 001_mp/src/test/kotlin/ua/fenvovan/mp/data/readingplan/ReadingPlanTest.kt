/*
 * Exercises reading plans end to end: the file-backed repository picks the day to show, records
 * completed items and skipped dates, and reloads them through a new repository instance; a classic
 * progress importer and the date formatter are checked on their own. The last two tests go through
 * the app graph, passing commands from the reading plans view model to the workspace as the
 * overlay would, and feeding the Bible scroll tracker a laid-out extent so that a fully read item
 * gets marked. Most tests use the five-day plan SRP, which the init block writes into this
 * instance's temporary folder.
 */
package ua.fenvovan.mp.data.readingplan

import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.common.port.DesktopDateTimeFormatter
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.rendering.ReadingPlanBibleScrollTracker
import ua.fenvovan.mp.feature.bible.rendering.ReadingPlanHighlightExtent
import ua.fenvovan.mp.feature.readingplan.ReadingPlansDirection
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiCommand
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeModule
import ua.fenvovan.mp.workspace.ui.WorkspaceUiEvent
import ua.fenvovan.mp.workspace.ui.dispatchWorkspaceUiEvent

/** Job 53: follow a reading plan (menu reading_plans): the day to read, marks and their file. */
class ReadingPlanTest {
    /**
     * A temporary data folder for this test instance, holding the plan module and the progress
     * written by the repository.
     */
    private val root = Files.createTempDirectory("plans")
    /**
     * A new repository on each call, so a check after reopening sees only what was written to
     * disk.
     */
    private fun repository() = FileReadingPlanRepository(DesktopAppFileSystem(root), DesktopSqliteDatabaseProvider(root))

    init {
        SampleReadingPlan.install(root)
    }

    @Test
    fun trackedPlanShowsTheFirstUnreadDayAndKeepsTheMarks() = runBlocking<Unit> {
        val plans = repository()
        val summary = plans.listInstalledPlans("en").single()
        assertEquals("SRP" to 5, summary.abbreviation to summary.durationDays)

        // Starting two days before today with earlier days marked complete marks plan days 1 and
        // 2, so the first unread day is day 3.
        plans.setStartDate("SRP", "2026-12-14", markCompletedUntilToday = true, todayIso = "2026-12-16", trackingApplicable = true, defaultStartYear = 2026)
        val third = plans.loadDayToShow("SRP", "2026-12-16", trackingApplicable = true)!!
        assertEquals(3, third.planDayIndex)
        // Day 3 has a morning row for book 470 and an evening row for book 500 in the sample plan,
        // and both come back as items of that day.
        assertEquals(listOf(470, 500), third.items.map { it.bookNumber })

        plans.setDayItemsCompleted("SRP", third, completed = true, defaultStartYear = 2026)
        // Reopening shows the day's marks were stored, not only held in memory.
        val reopened = repository()
        val fourth = reopened.loadDayToShow("SRP", "2026-12-16", trackingApplicable = true)!!
        // With day 3 read, a tracked plan moves on to day 4 and dates it one day after today,
        // because the next unread day is shown ahead of the calendar.
        assertEquals(4 to "2026-12-17", fourth.planDayIndex to fourth.dateIso)

        reopened.setItemCompleted("SRP", third.items.last().itemId(), completed = false, defaultStartYear = 2026)
        // Unmarking only the last item of day 3 is enough to make day 3 the day to show again.
        assertEquals(3, repository().loadDayToShow("SRP", "2026-12-16", trackingApplicable = true)?.planDayIndex)
    }

    @Test
    fun classicMarksFromDayTenOnKeepTheirDay() {
        val progress = ClassicReadingPlansImporter(DesktopAppFileSystem(root))
            .parseClassicProgress("""{"startDate": "2026-01-01", "completedItemIds": [3102, 12001]}""")!!
        assertEquals(setOf(ReadingPlanItem.itemId(3, true, 2), ReadingPlanItem.itemId(12, false, 1)), progress.completedItemIds)
    }

    @Test
    fun todayIsTheIsoDateWhenTheLocaleUsesTheBuddhistCalendar() {
        val locale = Locale.getDefault()
        // The Thai locale defaults to the Buddhist calendar in Java, so a formatter that took the
        // locale's calendar would give a year different from the ISO one.
        Locale.setDefault(Locale.forLanguageTag("th-TH"))
        try {
            assertEquals(LocalDate.now().toString(), DesktopDateTimeFormatter().currentLocalDateIso())
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun untrackedPlanFollowsTheCalendarAndSkippedDaysShift() = runBlocking<Unit> {
        val plans = repository()
        plans.setStartDate("SRP", "2026-12-14", markCompletedUntilToday = false, todayIso = "2026-12-16", trackingApplicable = false, defaultStartYear = 2026)
        // Untracked, the day index follows the calendar alone: two days after the start is day 3
        // whether or not earlier days were read.
        assertEquals(3, plans.loadDayToShow("SRP", "2026-12-16", trackingApplicable = false)?.planDayIndex)

        // A skipped date takes no plan day, so skipping the day before today shifts today back
        // from day 3 to day 2 in the generated schedule.
        plans.setDateSkipped("SRP", "2026-12-15", skipped = true, defaultStartYear = 2026)
        val progress = plans.loadProgress("SRP", 2026)
        val schedule = plans.generateSchedule("SRP", progress, trackingApplicable = true)
        assertTrue(schedule.single { it.dateIso == "2026-12-15" }.skipped)
        assertEquals(2, schedule.single { it.dateIso == "2026-12-16" }.planDayIndex)
    }

    @Test
    fun overwrittenCustomPlanShowsItsNewItems() = runBlocking<Unit> {
        val plans = repository()
        // A one-item plan whose calls differ only in the book number.
        fun items(book: Int) = listOf(ReadingPlanItem("MYP", 1, false, 1, book, 1, 1, 1, 0))
        assertTrue(plans.createCustomPlan(ReadingPlanCustomSettings("MYP"), items(10), emptyList(), overwriteExisting = false))
        assertEquals(listOf(10), plans.loadAllItems("MYP").map { it.bookNumber })

        // With overwriteExisting the second create replaces the items, and loadAllItems must
        // return the new book, not the earlier one.
        assertTrue(plans.createCustomPlan(ReadingPlanCustomSettings("MYP"), items(500), emptyList(), overwriteExisting = true))
        assertEquals(listOf(500), plans.loadAllItems("MYP").map { it.bookNumber })
    }

    @Test
    fun planStaysActiveAfterOneOfTodaysItemsIsOpened() = runBlocking<Unit> {
        // The app graph reads plans from its own data folder, so SRP is installed there as well.
        SampleReadingPlan.install(appDataFolder())
        val now = "2026-12-16T10:00:00Z"
        val graph = testGraph()
        val workspace = graph.workspaceViewModel
        val active = graph.activeProfileRepository.loadActiveProfile(now)
        workspace.profiles.applyActiveProfile(active)
        // The plan starts inactive, whatever an earlier run left in the profile.
        val prefs = active.profile.prefs.let { it.copy(readingPlan = it.readingPlan.copy(selectedAbbreviations = emptyList())) }
        workspace.dispatchWorkspaceUiEvent(WorkspaceUiEvent.ProfilePrefsChanged(prefs), "")
        val plans = graph.createReadingPlansViewModelInstance()
        plans.onEvent(ReadingPlansUiEvent.Open(prefs, "SMPL", "en", "2026-12-16", ReadingPlansDirection.TODAY))

        // As the reading plans overlay hands its commands on: activation, then a tap on today's item.
        plans.onEvent(ReadingPlansUiEvent.BrowseActiveToggled("SRP", active = true))
        val activated = withTimeout(10_000) {
            // Waits for the first profile update that actually contains SRP among the selected
            // plans.
            plans.commands.first { it is ReadingPlansUiCommand.UpdateProfileContent && "SRP" in it.content.readingPlan.selectedAbbreviations }
        } as ReadingPlansUiCommand.UpdateProfileContent
        // The workspace only learns of the activation when the command's content is dispatched to
        // it, as the overlay does.
        workspace.dispatchWorkspaceUiEvent(WorkspaceUiEvent.ProfilePrefsChanged(activated.content), "")
        val item = withTimeout(10_000) { plans.state.first { it.todaySections.isNotEmpty() } }.todaySections.single().items.first().item
        plans.onEvent(ReadingPlansUiEvent.ItemSelected(item))
        val opened = withTimeout(10_000) { plans.commands.first { it is ReadingPlansUiCommand.NavigateToItem } } as ReadingPlansUiCommand.NavigateToItem
        // Opening the item goes through the workspace, which records it as the plan's current
        // item.
        workspace.dispatchWorkspaceUiEvent(WorkspaceUiEvent.ReadingPlanItemSelected(opened.item), "")
        // The save is deferred, so the flush has to finish before a fresh graph reads the profile
        // from disk.
        workspace.persistence.awaitPendingSettingsFlush()
        plans.clear()

        // A new graph reads the stored profile, so these checks see persisted values only.
        val saved = testGraph().activeProfileRepository.loadActiveProfile(now).profile.prefs.readingPlan
        assertEquals(listOf("SRP"), saved.selectedAbbreviations)
        assertEquals(item, saved.currentItem)
    }

    @Test
    fun itemReadToItsEndInTheBibleTextIsMarkedRead() = runBlocking<Unit> {
        val data = appDataFolder()
        // A two-day plan RPT whose first item is book 10, chapter 1, written straight into the
        // shared data folder.
        writeModule(
            data, "RPT.plan.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'Reading test plan'), ('language', 'en')",
            "CREATE TABLE reading_plan (day NUMERIC, evening NUMERIC, item NUMERIC, book_number NUMERIC, start_chapter NUMERIC, " +
                "start_verse NUMERIC, end_chapter NUMERIC, end_verse NUMERIC)",
            "INSERT INTO reading_plan VALUES (1, 0, 1, 10, 1, 1, 1, 0), (2, 0, 1, 500, 3, 1, 3, 0)",
        )
        fun plans() = FileReadingPlanRepository(DesktopAppFileSystem(data), DesktopSqliteDatabaseProvider(data))
        // The current UTC year is the default start year used to read and write this plan's
        // progress.
        val year = LocalDate.now(ZoneOffset.UTC).year
        val genesis = plans().loadAllItems("RPT").first()
        // The shared data folder may keep marks from an earlier run, so the item is unmarked
        // first.
        plans().setItemCompleted("RPT", genesis.itemId(), completed = false, defaultStartYear = year)

        // The Bible text has laid out Genesis 1 down to its end, with chapter 2 below it.
        val tracker = ReadingPlanBibleScrollTracker()
        // The extent places the item's end inside the visible range 0 to 900 and reports that the
        // chapter after it has been seen.
        val endInView = ReadingPlanHighlightExtent(40, 600, endChapter = 1, endVerse = 31, postEndChapter = 2, postEndObserved = true)
        fun paint(tracking: Boolean) = tracker.onPaint(
            genesis, endInView, visibleTop = 0, visibleBottom = 900, currentBookNumber = 10,
            layoutStable = true, trackingApplicable = tracking, autoSelectNext = false,
        ).markCompleted
        // Without tracking the tracker does not ask to mark the item.
        assertFalse(paint(tracking = false))
        assertTrue(paint(tracking = true))
        // Once reported, the same item is not reported again on the next paint.
        assertFalse(paint(tracking = true), "the item was marked read twice")

        // The workspace saves the mark asynchronously, so progress is polled every 50 ms for up to
        // ten seconds.
        testGraph().workspaceViewModel.dispatchWorkspaceUiEvent(WorkspaceUiEvent.ReadingPlanItemAutoCompleted(genesis), "")
        withTimeout(10_000) {
            while (!plans().loadProgress("RPT", year).isItemCompleted(genesis.itemId())) delay(50)
        }
    }
}
