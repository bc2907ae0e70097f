/*
 * Checks that a composite Bible module reads each book from the component whose book set covers
 * it. The test writes two small SQLite Bible files into the modules folder under XDG_DATA_HOME and
 * builds the desktop graph. It then wraps the graph's Bible module repository in a
 * CompositeBibleModuleRepository, whose composites come from edited profile prefs, and queries
 * through the composite abbreviation. The files are removed in a finally block, whatever the
 * assertions do.
 */
package ua.fenvovan.mp.data.bible.module

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModuleComponent
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Job 71, composite Bible modules: a composite of two installed Bibles reads each book from the
 * module its book set maps it to.
 */
class CompositeBibleModulesTest {
    @Test
    fun booksAndVersesComeFromTheMappedComponent() = runBlocking {
        // The folder is built from the XDG_DATA_HOME environment variable, so the test needs it
        // set; System.getenv returns null when it is not, and Path.of then throws.
        val modules = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp", "modules")
        Files.createDirectories(modules)
        val files = listOf("CMPO", "CMPN").map { modules.resolve("$it.SQLite3") }
        // Both files hold the same books and verses and differ only in the text prefix, so each
        // verse text shows which file answered, e.g. "old 10" against "new 10".
        writeBible(files[0], "old")
        writeBible(files[1], "new")
        try {
            readsMappedComponents()
        } finally {
            // Deleting in finally keeps the two modules from staying installed for other tests
            // when an assertion fails.
            files.forEach(Files::delete)
        }
    }

    private suspend fun readsMappedComponents() {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        // CMPO is mapped to the Old Testament preset and CMPN to the Gospels preset; the
        // assertions expect book 10 to fall in the first, 470 in the second and 520 in neither.
        val composite = CompositeBibleModule(
            abbreviation = "MIX",
            components = listOf(
                CompositeBibleModuleComponent("CMPO", BookSetSelection(BookSetPreset.OLD_TESTAMENT)),
                CompositeBibleModuleComponent("CMPN", BookSetSelection(BookSetPreset.GOSPELS)),
            ),
        )
        val defaults = ProfilePrefsDefaults.common
        // Only the modules section of the default prefs is replaced, with a list holding just this
        // composite; CompositeBibleModules reads the prefs through the lambda.
        val prefs = defaults.copy(modules = defaults.modules.copy(compositeBibleModules = listOf(composite)))
        val repository = CompositeBibleModuleRepository(graph.bibleModuleRepository, CompositeBibleModules { prefs })

        // Each file lists books 10, 470 and 520, yet the composite lists only 10 and 470: one book
        // per component, and Romans, which no book set covers, is left out.
        assertEquals(listOf(10, 470), repository.listBookDescriptors("MIX").map { it.bookNumber })
        // Genesis comes back as "old 10", so it was read from CMPO, and Matthew below as "new
        // 470", from CMPN.
        assertEquals(listOf("old 10"), repository.loadVersesByNativeRange("MIX", 10, 1, 1, 1).map { it.text })
        assertEquals(listOf("new 470"), repository.loadVersesByNativeRange("MIX", 470, 1, 1, 1).map { it.text })
        // Romans is in both files, but no component maps it.
        assertEquals(emptyList(), repository.loadVersesByNativeRange("MIX", 520, 1, 1, 1))
        // The component is still readable on its own abbreviation, and there Romans is found; the
        // composite alone hides it.
        assertEquals(listOf("new 520"), repository.loadVersesByNativeRange("CMPN", 520, 1, 1, 1).map { it.text })
    }

    /**
     * Writes a minimal Bible database: info with description and language, three books, and one
     * verse 1:1 per book whose text is the name plus the book number, e.g. "new 470".
     */
    private fun writeBible(file: Path, name: String) {
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("CREATE TABLE info (name TEXT, value TEXT)")
                statement.executeUpdate("INSERT INTO info VALUES ('description', '$name'), ('language', 'en')")
                statement.executeUpdate("CREATE TABLE books (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT)")
                statement.executeUpdate(
                    "INSERT INTO books VALUES ('#ffffff', 10, 'Gen', 'Genesis'), ('#ffffff', 470, 'Mt', 'Matthew'), " +
                        "('#ffffff', 520, 'Rom', 'Romans')",
                )
                statement.executeUpdate("CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)")
                statement.executeUpdate(
                    "INSERT INTO verses VALUES (10, 1, 1, '$name 10'), (470, 1, 1, '$name 470'), (520, 1, 1, '$name 520')",
                )
            }
        }
    }

    /**
     * Reports that restarting is impossible and does nothing when asked, so the graph can be built
     * in a test.
     */
    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
