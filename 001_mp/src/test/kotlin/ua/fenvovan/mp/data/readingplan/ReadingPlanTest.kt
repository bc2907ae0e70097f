package ua.fenvovan.mp.data.readingplan

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider

/** Job 53: follow a reading plan (menu reading_plans): the day to read, marks and their file. */
class ReadingPlanTest {
    private val root = Files.createTempDirectory("plans")
    private fun repository() = FileReadingPlanRepository(DesktopAppFileSystem(root), DesktopSqliteDatabaseProvider(root))

    init {
        SampleReadingPlan.install(root)
    }

    @Test
    fun trackedPlanShowsTheFirstUnreadDayAndKeepsTheMarks() = runBlocking<Unit> {
        val plans = repository()
        val summary = plans.listInstalledPlans("en").single()
        assertEquals("SRP" to 5, summary.abbreviation to summary.durationDays)

        plans.setStartDate("SRP", "2026-12-14", markCompletedUntilToday = true, todayIso = "2026-12-16", trackingApplicable = true, defaultStartYear = 2026)
        val third = plans.loadDayToShow("SRP", "2026-12-16", trackingApplicable = true)!!
        assertEquals(3, third.planDayIndex)
        assertEquals(listOf(470, 500), third.items.map { it.bookNumber })

        plans.setDayItemsCompleted("SRP", third, completed = true, defaultStartYear = 2026)
        val reopened = repository()
        val fourth = reopened.loadDayToShow("SRP", "2026-12-16", trackingApplicable = true)!!
        assertEquals(4 to "2026-12-17", fourth.planDayIndex to fourth.dateIso)

        reopened.setItemCompleted("SRP", third.items.last().itemId(), completed = false, defaultStartYear = 2026)
        assertEquals(3, repository().loadDayToShow("SRP", "2026-12-16", trackingApplicable = true)?.planDayIndex)
    }

    @Test
    fun untrackedPlanFollowsTheCalendarAndSkippedDaysShift() = runBlocking<Unit> {
        val plans = repository()
        plans.setStartDate("SRP", "2026-12-14", markCompletedUntilToday = false, todayIso = "2026-12-16", trackingApplicable = false, defaultStartYear = 2026)
        assertEquals(3, plans.loadDayToShow("SRP", "2026-12-16", trackingApplicable = false)?.planDayIndex)

        plans.setDateSkipped("SRP", "2026-12-15", skipped = true, defaultStartYear = 2026)
        val progress = plans.loadProgress("SRP", 2026)
        val schedule = plans.generateSchedule("SRP", progress, trackingApplicable = true)
        assertTrue(schedule.single { it.dateIso == "2026-12-15" }.skipped)
        assertEquals(2, schedule.single { it.dateIso == "2026-12-16" }.planDayIndex)
    }
}
