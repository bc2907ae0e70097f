/*
 * Writes four SQLite module files under a modules folder of a root directory: the SMPL Bible, its
 * footnote commentaries, the SSH subheadings and the STRG Strong's lexicon. install returns the
 * root, which callers hand to a DesktopSqliteDatabaseProvider or install into a folder the graph
 * reads. It writes nothing when SMPL is already there. Each file is written by the private write
 * extension, which opens a writable database, runs the statements in order and closes it even when
 * one of them fails.
 */
package ua.fenvovan.mp.feature.bible

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider

/**
 * Small module files in a temp folder, in the tables that stubs/sample_modules.py writes
 * (Bible SMPL with introductions and a footnote marker, its footnotes, subheadings SSH, Strong's lexicon STRG).
 */
internal object SampleBibleModules {
    /**
     * The default root is a new temp folder on each call, so default installs never share files.
     * Only the presence of SMPL is checked, so a folder holding SMPL without the other three files
     * is left as it is.
     */
    fun install(root: Path = Files.createTempDirectory("modules")): Path = root.also {
        // The test methods of one class share a data folder: the modules stay from the first install.
        if (Files.exists(root.resolve("modules/SMPL.SQLite3"))) return@also
        // Rooted at root, so the relative "modules/..." paths below land inside it.
        val provider = DesktopSqliteDatabaseProvider(root)
        runBlocking {
            // The tests rely on these rows: John has two chapters, "light" is in 1:3 and 2:2,
            // Genesis 1:1 tags "began" with the bare number 7225, and John 1:3 ends with the
            // footnote marker [1]. Books 10 and 500 are Genesis and John.
            provider.write(
                "modules/SMPL.SQLite3",
                "CREATE TABLE info (name TEXT, value TEXT)",
                "CREATE TABLE books_all (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT, is_present NUMERIC)",
                "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
                "CREATE TABLE introductions (book_number NUMERIC, introduction TEXT)",
                "INSERT INTO info VALUES ('description', 'Sample Bible'), ('language', 'en')",
                "INSERT INTO books_all VALUES ('#ccccff', 10, 'Gen', 'Genesis', 1), ('#ff9fb4', 500, 'Jn', 'John', 1)",
                "INSERT INTO verses VALUES (10, 1, 1, 'When everything began<S>7225</S>, God made the skies.'), " +
                    "(10, 1, 2, 'The land had no shape.'), (500, 1, 1, 'At the beginning the Word already was.'), " +
                    "(500, 1, 2, 'He was with God from the start.'), (500, 1, 3, 'The light shines in the darkness.<f>[1]</f>'), " +
                    "(500, 2, 1, 'Two days later there was a wedding.'), (500, 2, 2, 'The light was wine.')",
                "INSERT INTO introductions VALUES (0, '<p>A small sample Bible.</p>'), (500, '<p>John presents Jesus as the Word.</p>')",
            )
            // The single footnote row carries marker [1] with a range from 1:3 to 1:3 in book 500,
            // the same marker and verse as the tag in John 1:3. The info table sets is_footnotes
            // to true.
            provider.write(
                "modules/SMPL.commentaries.SQLite3",
                "CREATE TABLE info (name TEXT, value TEXT)",
                "CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, " +
                    "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT)",
                "INSERT INTO info VALUES ('is_footnotes', 'true'), ('description', 'Sample footnotes')",
                "INSERT INTO commentaries VALUES (500, 1, 3, 1, 3, '[1]', 'Or: has not grasped it.')",
            )
            // Three subheadings, at John 1:1, 1:3 and 2:1, and none for Genesis; SubheadingsTest
            // checks both the order and the empty Genesis result.
            provider.write(
                "modules/SSH.subheadings.SQLite3",
                "CREATE TABLE info (name TEXT, value TEXT)",
                "CREATE TABLE subheadings (book_number NUMERIC, chapter NUMERIC, verse NUMERIC, order_if_several NUMERIC, subheading TEXT)",
                "INSERT INTO info VALUES ('description', 'Sample subheadings')",
                "INSERT INTO subheadings VALUES (500, 1, 1, 1, 'Prologue'), (500, 1, 3, 1, 'The light'), (500, 2, 1, 1, 'A wedding')",
            )
            // The lexicon topic is stored with an H prefix while the Bible text holds the bare
            // 7225. TappedWordLookupTest expects the tapped word to yield H7225, so the two must
            // match.
            provider.write(
                "modules/STRG.dictionary.SQLite3",
                "CREATE TABLE info (name TEXT, value TEXT)",
                "CREATE TABLE dictionary (topic TEXT, definition TEXT, lexeme TEXT, transliteration TEXT, short_definition TEXT)",
                "INSERT INTO info VALUES ('description', 'Sample lexicon'), ('language', 'en'), ('type', 'strong lexicon'), ('is_strong', 'true')",
                "INSERT INTO dictionary VALUES ('H7225', '<p>reshit</p><p>beginning.</p>', 'reshit', 'reshit', 'beginning')",
            )
        }
    }

    /**
     * checkNotNull throws IllegalStateException when the provider opens no database for the path.
     * Statements run one by one with empty argument lists. The finally closes the database even
     * when a statement throws, and the exception still reaches install.
     */
    private suspend fun DesktopSqliteDatabaseProvider.write(path: String, vararg statements: String) {
        val database = checkNotNull(openWritableDatabase(path))
        try {
            statements.forEach { database.execute(it, emptyList()) }
        } finally {
            database.close()
        }
    }
}
