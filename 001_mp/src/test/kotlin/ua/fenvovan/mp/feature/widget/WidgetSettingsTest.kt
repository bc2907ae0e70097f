/*
 * Checks the widget settings dialog. A new widget opened for initial placement picks an installed
 * Bible, and the mode chosen in the dialog is saved on Confirm. Two background rebuilds that
 * finish in reverse order still leave the newest settings in place. The first test writes a
 * minimal SQLite Bible into the modules folder under XDG_DATA_HOME and deletes it afterwards. The
 * second replaces the view model's io dispatcher, by reflection, with one that only queues tasks,
 * so the test decides when and in what order they run.
 */
package ua.fenvovan.mp.feature.widget

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.coroutines.CoroutineContext
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.widget.WidgetMode

/**
 * Job 7, configure a widget: a new widget gets the installed Bible, and the settings chosen in
 * the dialog are saved on OK.
 */
class WidgetSettingsTest {
    @Test
    fun newWidgetSettingsAreSavedOnConfirm() = runBlocking {
        // getenv returns null when the variable is unset, and Path.of then throws, so this test
        // needs XDG_DATA_HOME set.
        val modules = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules")
        Files.createDirectories(modules)
        val bible = modules.resolve("WSET.SQLite3")
        // The module is written before the graph is created so that the module repository can list
        // it.
        writeBible(bible)
        try {
            savesOnConfirm()
        } finally {
            Files.delete(bible)
        }
    }

    private suspend fun savesOnConfirm() {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val viewModel = graph.createWidgetSettingsViewModel()

        // A null instanceId together with initial placement opens a draft for a new widget.
        viewModel.onEvent(WidgetSettingsUiEvent.Open(instanceId = null, isInitialPlacement = true))
        val opened = withTimeout(10_000) { viewModel.state.first { !it.isLoading } }
        val bibleModule = opened.instance.bibleModuleAbbreviation
        // The draft's Bible module must be one of the installed modules.
        assertTrue(bibleModule in graph.bibleModuleRepository.listModuleAbbreviations())
        viewModel.onEvent(WidgetSettingsUiEvent.SetMode(WidgetMode.ANNOTATIONS))
        viewModel.onEvent(WidgetSettingsUiEvent.Confirm)

        assertEquals(WidgetSettingsUiCommand.DismissOk, withTimeout(10_000) { viewModel.commands.first() })
        // The saved instance is looked up by the draft's id; a missing instance makes the pair
        // null and fails the comparison.
        val saved = graph.deviceAppStateRepository.ensureDeviceAppState(graph.now()).widgets.instance(opened.instance.id)
        assertEquals(bibleModule to WidgetMode.ANNOTATIONS, saved?.let { it.bibleModuleAbbreviation to it.mode })
    }

    @Test
    fun aLateRebuildOfAnOlderDraftDoesNotRevertANewerChange() {
        val viewModel = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).createWidgetSettingsViewModel()
        val queue = QueuedDispatcher()
        // The background rebuilds are queued, so they can be finished in the reverse order.
        WidgetSettingsViewModel::class.java.getDeclaredField("dispatcherProvider").apply { isAccessible = true }
            .set(viewModel, object : DispatcherProvider by DefaultDispatcherProvider() { override val io: CoroutineDispatcher = queue })

        viewModel.onEvent(WidgetSettingsUiEvent.SetAbbreviateBookNames(true))
        viewModel.onEvent(WidgetSettingsUiEvent.SetUpdatesPerDay(4))
        // Each event should have queued one rebuild; the destructuring needs at least two queued
        // tasks.
        val (first, second) = queue.tasks.toList()
        // The newer rebuild runs first and the older one second, yet the state must keep both
        // changes: abbreviated names on and 4 updates per day.
        second.run()
        first.run()

        val instance = viewModel.state.value.instance
        assertEquals(true to 4, instance.abbreviateBookNames to instance.numberOfUpdatesPerDay)
    }

    /**
     * dispatch only appends the block to tasks and never runs it; the test calls run itself.
     */
    private class QueuedDispatcher : CoroutineDispatcher() {
        val tasks = mutableListOf<Runnable>()
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            tasks += block
        }
    }

    /**
     * A minimal module: info with a description and language, one book numbered 10 named Genesis,
     * and one verse.
     */
    private fun writeBible(file: Path) {
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("CREATE TABLE info (name TEXT, value TEXT)")
                statement.executeUpdate("INSERT INTO info VALUES ('description', 'Test Bible'), ('language', 'en')")
                statement.executeUpdate("CREATE TABLE books (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT)")
                statement.executeUpdate("INSERT INTO books VALUES ('#ffffff', 10, 'Gen', 'Genesis')")
                statement.executeUpdate("CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)")
                statement.executeUpdate("INSERT INTO verses VALUES (10, 1, 1, 'In the beginning.')")
            }
        }
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
