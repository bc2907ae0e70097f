/*
 * Opens SQLite files on the local disk through sqlite-jdbc and wraps each JDBC connection in a
 * database object with suspend query, execute and transaction calls. Every caller path is trimmed
 * of blanks and leading slashes and resolved against one root, so listing, opening and deleting
 * all work on the same folder layout. Each blocking JDBC or file call is moved to the IO
 * dispatcher. A failed open gives null instead of an exception. Once open, the connection belongs
 * to the returned object until close is called. Row values come back as text only.
 */
package ua.fenvovan.mp.data.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.sqlite.SQLiteConfig

/**
 * Opens SQLite files under [root] through sqlite-jdbc; paths are relative to [root], as in the
 * matching desktop file system.
 */
class DesktopSqliteDatabaseProvider(
    private val root: Path,
) : SqliteDatabaseProvider {
    /**
     * Lists only the top level of the folder, not subfolders. The helper's results for an empty
     * path are used as name suffixes, and any file whose name ends with one of them is left out,
     * so each database is listed once. Names are sorted and prefixed with the trimmed folder:
     * folder ' /mods/ ' and file 'a.db' give 'mods/a.db', and an empty folder gives the bare name.
     */
    override suspend fun listDatabaseFilePaths(directory: String): List<String> = withContext(Dispatchers.IO) {
        val normalized = directory.trim().trim('/')
        val dir = resolve(normalized)
        // A missing folder, or a path naming a file, yields an empty list instead of an error.
        if (!Files.isDirectory(dir)) return@withContext emptyList()
        val ancillarySuffixes = sqliteDatabaseAncillaryPaths("")
        // Files.list holds an open directory stream, so use closes it once the list is built.
        Files.list(dir).use { stream ->
            stream.toList()
                .filter { Files.isRegularFile(it) }
                .map { it.fileName.toString() }
                .filter { name -> ancillarySuffixes.none { name.endsWith(it) } }
                .sorted()
                .map { name -> if (normalized.isEmpty()) name else "$normalized/$name" }
        }
    }

    override suspend fun openReadOnlyDatabase(path: String): SqliteDatabase? = withContext(Dispatchers.IO) {
        val file = resolve(path)
        // A missing file is not created here.
        if (!Files.isRegularFile(file)) return@withContext null
        // The connection is opened read-only. Besides a missing file, an open that sqlite-jdbc
        // refuses also yields null.
        open(file, readOnly = true)?.let(::JdbcSqliteDatabase)
    }

    override suspend fun openWritableDatabase(path: String): WritableSqliteDatabase? = withContext(Dispatchers.IO) {
        val file = resolve(path)
        // A missing file is created, together with its directory.
        file.parent?.let { Files.createDirectories(it) }
        // SQLite creates the database file itself on open but not the folders above it, hence the
        // directories step first.
        open(file, readOnly = false)?.let(::JdbcSqliteDatabase)
    }

    /**
     * Removes the database together with every file sqliteDatabaseRelatedPaths names for it; files
     * already gone are skipped, so a repeated call does not throw for them.
     */
    override suspend fun deleteDatabaseFiles(path: String) {
        withContext(Dispatchers.IO) {
            sqliteDatabaseRelatedPaths(path).forEach { Files.deleteIfExists(resolve(it)) }
        }
    }

    /**
     * Trimming leading slashes keeps an app path like '/a/b.db' under root instead of making it
     * absolute; normalize folds '.' segments, so 'a/./b.db' becomes root/a/b.db.
     */
    private fun resolve(path: String): Path = root.resolve(path.trim().trimStart('/')).normalize()

    /**
     * The read-only flag is passed through SQLiteConfig into the connection itself. Any
     * SQLException while connecting becomes null, which the two open methods pass on to their
     * callers.
     */
    private fun open(file: Path, readOnly: Boolean): Connection? {
        val config = SQLiteConfig()
        config.setReadOnly(readOnly)
        return try {
            config.createConnection("jdbc:sqlite:${file.toAbsolutePath()}")
        } catch (_: SQLException) {
            null
        }
    }
}

/**
 * One JDBC connection serves every call on this object, so transaction steps and the statements
 * inside them run on the same session, and close ends it.
 */
private class JdbcSqliteDatabase(
    private val connection: Connection,
) : WritableSqliteDatabase {
    /**
     * execute is used instead of executeQuery so that statements without a result set also pass.
     * All rows are gathered into a list before the call returns.
     */
    override suspend fun query(sql: String, bindArgs: List<Any?>): List<SqliteRow> = withContext(Dispatchers.IO) {
        val rows = ArrayList<SqliteRow>()
        connection.prepareStatement(sql).use { statement ->
            statement.bind(bindArgs)
            // Statements that give no result set, such as some pragmas, yield no rows.
            if (statement.execute()) {
                statement.resultSet.use { resultSet ->
                    while (resultSet.next()) rows += resultSet.toRow()
                }
            }
        }
        rows
    }

    /**
     * Rows are handed to block one at a time. A false return stops the loop early, and use closes
     * the statement and result set either way.
     */
    override suspend fun forEachRow(
        sql: String,
        bindArgs: List<Any?>,
        block: suspend (SqliteRow) -> Boolean,
    ) {
        withContext(Dispatchers.IO) {
            connection.prepareStatement(sql).use { statement ->
                statement.bind(bindArgs)
                statement.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        if (!block(resultSet.toRow())) break
                    }
                }
            }
        }
    }

    /**
     * Runs one statement with its arguments and drops whatever result it produces.
     */
    override suspend fun execute(sql: String, bindArgs: List<Any?>) {
        withContext(Dispatchers.IO) {
            connection.prepareStatement(sql).use { statement ->
                statement.bind(bindArgs)
                statement.execute()
            }
        }
    }

    /**
     * The statement is prepared once and reused for each row, and clearParameters runs before each
     * bind so no value from the previous row stays bound. An empty list returns before any switch
     * to IO.
     */
    override suspend fun executeMany(sql: String, rows: List<List<Any?>>) {
        if (rows.isEmpty()) return
        withContext(Dispatchers.IO) {
            connection.prepareStatement(sql).use { statement ->
                rows.forEach { row ->
                    statement.clearParameters()
                    statement.bind(row)
                    statement.execute()
                }
            }
        }
    }

    /**
     * BEGIN and COMMIT bracket block on the shared connection. Any throwable from block triggers a
     * ROLLBACK; a failure of that rollback is swallowed, so the error rethrown is always the one
     * from block.
     */
    override suspend fun <T> transaction(block: suspend () -> T): T {
        execute("BEGIN")
        val result = try {
            block()
        } catch (error: Throwable) {
            runCatching { execute("ROLLBACK") }
            throw error
        }
        execute("COMMIT")
        return result
    }

    override fun close() {
        connection.close()
    }

    /**
     * JDBC parameters are 1-based, hence index + 1. SqliteValue integers and texts are unwrapped
     * to the typed setters, and every other value, null included, goes to setObject unchanged.
     */
    private fun PreparedStatement.bind(values: List<Any?>) {
        values.forEachIndexed { index, value ->
            when (value) {
                is SqliteValue.Integer -> setLong(index + 1, value.value)
                is SqliteValue.Text -> setString(index + 1, value.value)
                else -> setObject(index + 1, value)
            }
        }
    }

    /**
     * Each column is read as text by its 1-based position, so a three-column row becomes three
     * strings. SQL NULL turns into an empty string, which makes NULL and '' look the same to
     * callers.
     */
    private fun ResultSet.toRow(): SqliteRow {
        val count = metaData.columnCount
        return SqliteRow((1..count).map { column -> getString(column).orEmpty() })
    }
}
