package ua.fenvovan.mp.testmodules

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Writes a small module SQLite file under [root]/modules, in the tables the program reads. */
fun writeModule(root: Path, fileName: String, vararg statements: String): Path {
    val file = root.resolve("modules").resolve(fileName)
    Files.createDirectories(file.parent)
    Files.deleteIfExists(file)
    DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
        connection.createStatement().use { statement ->
            statements.forEach { statement.executeUpdate(it) }
        }
    }
    return file
}

/** The program's data folder on the test's XDG_DATA_HOME, where createDesktopAppGraph looks. */
fun appDataFolder(): Path = Path.of(System.getenv("XDG_DATA_HOME"), "fenvovan-mp")

/** A Bible module with John 3:16-17 (book 500) and Genesis 1:1 (book 10). */
fun writeBible(root: Path, abbreviation: String, john316: String = "For God so loved the world", strong: Boolean = false) =
    writeModule(
        root, "$abbreviation.SQLite3",
        "CREATE TABLE info (name TEXT, value TEXT)",
        "INSERT INTO info VALUES ('language', 'en'), ('description', '$abbreviation test Bible'), ('strong_numbers', '${if (strong) 1 else 0}')",
        "CREATE TABLE books (book_number NUMERIC, short_name TEXT, long_name TEXT)",
        "INSERT INTO books VALUES (10, 'Gen', 'Genesis'), (500, 'John', 'John')",
        "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
        "INSERT INTO verses VALUES (10, 1, 1, 'In the beginning God created the heaven'), " +
            "(500, 3, 16, '$john316'), (500, 3, 17, 'God sent not his Son to condemn the world')",
    )

/** A commentary module with one article on John 3:16 and one covering John 3:1-21. */
fun writeCommentary(root: Path, abbreviation: String) = writeModule(
    root, "$abbreviation.commentaries.SQLite3",
    "CREATE TABLE info (name TEXT, value TEXT)",
    "INSERT INTO info VALUES ('language', 'en'), ('description', '$abbreviation test commentary')",
    "CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, " +
        "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT)",
    "INSERT INTO commentaries VALUES (500, 3, 16, 3, 16, NULL, 'Love of God for every man'), " +
        "(500, 3, 1, 3, 21, NULL, 'Talk with Nicodemus at night'), (10, 1, 1, 1, 1, NULL, 'Creation out of nothing')",
)

/** The desktop graph on the test's data folder, as the program builds it. */
fun testGraph() = ua.fenvovan.mp.di.createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)

/**
 * The graph's workspace once its own startup has applied the active profile: a change made to the
 * workspace before that is undone when the startup applies the profile it loaded. Generous timeout:
 * with no Bible module installed, the startup first tries the initial module download.
 */
suspend fun ua.fenvovan.mp.di.AppGraph.startedWorkspace() = workspaceViewModel.also { workspace ->
    withTimeout(60_000) { workspace.state.first { it.profileSession != null } }
}

private object NoRestart : ua.fenvovan.mp.common.port.AppRestarter {
    override val canRestart = false
    override fun restart() = Unit
}

/** An explanatory dictionary with three topics. */
fun writeDictionary(root: Path, abbreviation: String) = writeModule(
    root, "$abbreviation.dictionary.SQLite3",
    "CREATE TABLE info (name TEXT, value TEXT)",
    "INSERT INTO info VALUES ('language', 'en'), ('description', '$abbreviation test dictionary'), ('type', 'explanatory')",
    "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
    "INSERT INTO dictionary VALUES ('LOVE', '<p>Care for another, as God for the world.</p>'), " +
        "('WORLD', '<p>All that God created.</p>'), ('NAZARÉTH', '<p>A town in Galilee.</p>')",
)

/** A Strong's lexicon with G25/G26 (cognates) and G2889. */
fun writeLexicon(root: Path, abbreviation: String) = writeModule(
    root, "$abbreviation.dictionary.SQLite3",
    "CREATE TABLE info (name TEXT, value TEXT)",
    "INSERT INTO info VALUES ('language', 'en'), ('description', '$abbreviation test lexicon'), ('type', 'strong lexicon'), ('is_strong', 'true')",
    "CREATE TABLE dictionary (topic TEXT, definition TEXT, lexeme TEXT, transliteration TEXT, short_definition TEXT)",
    "INSERT INTO dictionary VALUES ('G25', '<p>to love</p>', 'ἀγαπάω', 'agapao', 'to love'), " +
        "('G26', '<p>love</p>', 'ἀγάπη', 'agape', 'love'), ('G2889', '<p>world</p>', 'κόσμος', 'kosmos', 'world')",
    "CREATE TABLE cognate_strong_numbers (group_id NUMERIC, strong_number TEXT)",
    "INSERT INTO cognate_strong_numbers VALUES (1, 'G25'), (1, 'G26')",
)

/**
 * The dictionaries lookup repository, built the way AppGraph builds it on the desktop ports, with
 * its own empty cache folder so each test starts without a lookup index.
 */
fun lookupRepository(
    graph: ua.fenvovan.mp.di.AppGraph,
    cacheRoot: Path = Files.createTempDirectory("lookup-cache"),
) = ua.fenvovan.mp.data.dictionary.lookup.DictionaryLookupRepositorySqlite(
    moduleDatabaseProvider = ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider(ua.fenvovan.mp.common.port.desktopAppDataDirectory()),
    cacheDatabaseProvider = ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider(cacheRoot),
    dictionaryRepository = graph.workspaceScreenDependencies.dictionaryWindow.dictionaryRepository,
    moduleCatalogRepository = graph.moduleCatalogRepository,
    moduleFileSystem = ua.fenvovan.mp.common.port.DesktopAppFileSystem(),
    cacheFileSystem = ua.fenvovan.mp.common.port.DesktopCacheFileSystem(cacheRoot),
    dispatcherProvider = ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider(),
)

/** A Bible with Strong's numbers in the verse markup (John 3:16-17). */
fun writeStrongBible(root: Path, abbreviation: String) = writeBible(
    root, abbreviation,
    john316 = "For God<S>2316</S> so loved<S>25</S> the world<S>2889</S>",
    strong = true,
).also {
    DriverManager.getConnection("jdbc:sqlite:$it").use { connection ->
        connection.createStatement().use { statement ->
            statement.executeUpdate("UPDATE verses SET text = 'God<S>2316</S> sent not his Son to condemn the world<S>2889</S>' WHERE verse = 17")
        }
    }
}

/** A cross-references module: John 3:16 -> John 3:17 (10 votes) and -> Genesis 1:1 (5 votes). */
fun writeCrossReferences(root: Path, abbreviation: String) = writeModule(
    root, "$abbreviation.crossreferences.SQLite3",
    "CREATE TABLE info (name TEXT, value TEXT)",
    "INSERT INTO info VALUES ('description', '$abbreviation test cross references'), ('russian_numbering', 'false')",
    "CREATE TABLE cross_references (book NUMERIC, chapter NUMERIC, verse NUMERIC, verse_end NUMERIC, book_to NUMERIC, " +
        "chapter_to NUMERIC, verse_to_start NUMERIC, verse_to_end NUMERIC, votes NUMERIC)",
    "INSERT INTO cross_references VALUES (500, 3, 16, 0, 10, 1, 1, 0, 5), (500, 3, 16, 0, 500, 3, 17, 0, 10), " +
        "(10, 1, 1, 0, 500, 3, 16, 0, 3)",
)
