/*
 * Runs the desktop widget through the app graph against a test Bible and reading plan written as
 * SQLite files into the modules folder under XDG_DATA_HOME. A widget instance is saved into the
 * device state, then the widget controller's refresh builds a snapshot whose lines are checked
 * against the inserted verses; a third test round-trips a snapshot through its storage DTO. The
 * module files are deleted in finally blocks so later tests using the same data folder do not see
 * them.
 */
package ua.fenvovan.mp.data.widget

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetInstance
import ua.fenvovan.mp.domain.widget.WidgetMode
import ua.fenvovan.mp.domain.widget.WidgetSnapshot
import ua.fenvovan.mp.domain.widget.WidgetTapPayload

/**
 * Job 6, the desktop widget window: a widget instance created as `--widget` creates it shows a
 * verse of the installed Bible, and a second refresh keeps it in the device state.
 */
class DesktopWidgetTest {
    /**
     * The verse texts written into the test Bible and looked for in the snapshots; they contain no
     * single quote, since they are placed inside SQL string literals.
     */
    private val verses = listOf("In the beginning.", "Praise the Lord.", "The book of the genealogy.")

    @Test
    fun newWidgetShowsAVerseOfTheInstalledBible() = runBlocking {
        // The modules folder the app graph reads from; XDG_DATA_HOME has to be set for this test.
        val modules = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules")
        Files.createDirectories(modules)
        val bible = modules.resolve("WDG.SQLite3")
        writeBible(bible)
        try {
            showsVerse()
        } finally {
            Files.delete(bible)
        }
    }

    @Test
    fun readingPlanWidgetShowsThePlansReading() = runBlocking {
        val modules = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules")
        Files.createDirectories(modules)
        val bible = modules.resolve("WDG.SQLite3")
        val plan = modules.resolve("WDGP.plan.SQLite3")
        writeBible(bible)
        // A one-day plan whose single item is book 230, chapter 118, verse 1 to verse 1, the row
        // that writeBible fills with verses[1].
        DriverManager.getConnection("jdbc:sqlite:$plan").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("CREATE TABLE info (name TEXT, value TEXT)")
                statement.executeUpdate("INSERT INTO info VALUES ('description', 'Test plan'), ('language', 'en')")
                statement.executeUpdate(
                    "CREATE TABLE reading_plan (day NUMERIC, evening NUMERIC, item NUMERIC, book_number NUMERIC, " +
                        "start_chapter NUMERIC, start_verse NUMERIC, end_chapter NUMERIC, end_verse NUMERIC)",
                )
                statement.executeUpdate("INSERT INTO reading_plan VALUES (1, 0, 1, 230, 118, 1, 118, 1)")
            }
        }
        try {
            val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
            // As the widget settings save a widget switched to a reading plan.
            val device = graph.deviceAppStateRepository.ensureDeviceAppState(graph.now())
            // A widget in reading-plan mode pointed at the test Bible and plan, normalised before
            // saving.
            val widget = WidgetInstance(
                WidgetInstance.newId(),
                mode = WidgetMode.READING_PLAN,
                bibleModuleAbbreviation = "WDG",
                readingPlanAbbreviation = "WDGP",
            ).normalized()
            // The widget is upserted into the existing device state, so widgets saved earlier stay
            // in it.
            graph.deviceAppStateRepository.saveDeviceAppState(
                state = device.copy(updatedAt = graph.now(), widgets = device.widgets.withUpserted(widget)),
                now = graph.now(),
            )

            val snapshot = assertNotNull(graph.widgetController.refresh(widget.id))
            // The refreshed snapshot must show the plan's verse, not some other verse of the
            // Bible.
            assertTrue(snapshot.lines.any { verses[1] in it.text })
        } finally {
            Files.delete(bible)
            Files.delete(plan)
        }
    }

    @Test
    fun storedSnapshotKeepsItsAppearance() {
        // A non-default appearance, so a DTO that dropped it would be caught.
        val appearance = WidgetAppearance(darkBackground = false, backgroundColor = DayNightColor("#224466", "#224466"), backgroundOpacityPercentage = 60)
        val snapshot = WidgetSnapshot("w1", emptyList(), previousEnabled = true, tap = WidgetTapPayload("w1", "WDG", 10, 1, 1), appearance = appearance)
        // Converting to the stored DTO and back must give the same appearance.
        assertEquals(appearance, WidgetPaintSnapshotDto.fromDomain(snapshot).toDomain().appearance)
    }

    private suspend fun showsVerse() {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)

        // As DesktopWidgetWindow does on the first launch.
        val device = graph.deviceAppStateRepository.ensureDeviceAppState(graph.now())
        // A widget with only an id, leaving the Bible to be chosen on refresh.
        val created = WidgetInstance(WidgetInstance.newId()).normalized()
        graph.deviceAppStateRepository.saveDeviceAppState(
            state = device.copy(updatedAt = graph.now(), widgets = device.widgets.withUpserted(created)),
            now = graph.now(),
        )

        // The snapshot must exist and have at least one line with visible text.
        val snapshot = assertNotNull(graph.widgetController.refresh(created.id))
        assertTrue(snapshot.lines.any { it.text.isNotBlank() })
        // The Bible chosen for the new widget is kept with it.
        val saved = graph.deviceAppStateRepository.ensureDeviceAppState(graph.now()).widgets.instance(created.id)
        // The Bible the refresh picked is stored with the widget and is one of the installed
        // modules.
        assertTrue(saved?.bibleModuleAbbreviation.orEmpty() in graph.bibleModuleRepository.listModuleAbbreviations())
    }

    private fun writeBible(file: Path) {
        // A Bible with three books, one verse each, in info, books and verses tables.
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("CREATE TABLE info (name TEXT, value TEXT)")
                statement.executeUpdate("INSERT INTO info VALUES ('description', 'Test Bible'), ('language', 'en')")
                statement.executeUpdate("CREATE TABLE books (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT)")
                statement.executeUpdate(
                    "INSERT INTO books VALUES ('#ffffff', 10, 'Gen', 'Genesis'), ('#ffffff', 230, 'Ps', 'Psalms'), " +
                        "('#ffffff', 470, 'Mt', 'Matthew')",
                )
                statement.executeUpdate("CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)")
                statement.executeUpdate(
                    "INSERT INTO verses VALUES (10, 1, 1, '${verses[0]}'), (230, 118, 1, '${verses[1]}'), " +
                        "(470, 1, 1, '${verses[2]}')",
                )
            }
        }
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
