/*
 * Builds the schema and contents of an SQLite lookup index that links normalized words to
 * dictionary topics. Four empty tables are created first, then one row per catalog dictionary is
 * inserted into dictionaries, and finally indexes and three read-only views are added. The views
 * join words to topics through topic hashes, and topics to their dictionary through dictionary_id.
 * So the catalog rows must agree on ids with whatever fills lookup_topics and lookup_words, or the
 * views drop those rows.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

class DictionaryLookupIndexBuilder {
    private suspend fun createEmptyTables(db: WritableSqliteDatabase) {
        // Holds free-form name/value pairs with no key or constraints, so a repeated name is
        // stored again rather than replaced.
        db.execute("CREATE TABLE info (name TEXT, value TEXT)")

        // The primary key on id makes SQLite reject a second catalog row with the same id.
        db.execute(
            """
            CREATE TABLE dictionaries (
                id NUMERIC NOT NULL,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                language TEXT NOT NULL,
                matching_type NUMERIC NOT NULL,
                dictionary_rows NUMERIC NOT NULL,
                words_rows NUMERIC NOT NULL,
                last_modified NUMERIC NOT NULL,
                is_changed NUMERIC NOT NULL,
                is_indexed_successfully NUMERIC NOT NULL,
                PRIMARY KEY (id)
            )
            """.trimIndent(),
        )

        // Each row stores a word in two normalized forms and up to two topic hashes; a
        // target_dictionary_id of 0 lets the views match topics from every dictionary.
        db.execute(
            """
            CREATE TABLE lookup_words (
                word_nf1 TEXT NOT NULL DEFAULT '',
                word_nf2 TEXT NOT NULL DEFAULT '',
                topic_hash1 NUMERIC NOT NULL DEFAULT 0,
                topic_hash2 NUMERIC NOT NULL DEFAULT 0,
                book_number NUMERIC NOT NULL DEFAULT 0,
                chapter_number NUMERIC NOT NULL DEFAULT 0,
                verse_number NUMERIC NOT NULL DEFAULT 0,
                source_dictionary_id NUMERIC NOT NULL DEFAULT 0,
                target_dictionary_id NUMERIC NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        db.execute(
            """
            CREATE TABLE lookup_topics (
                topic TEXT NOT NULL DEFAULT '',
                topic_nf2 TEXT NOT NULL DEFAULT '',
                topic_hash NUMERIC NOT NULL DEFAULT 0,
                dictionary_id NUMERIC NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )

        // Suffix rows carry no defaults, so each insert must supply all three columns.
        db.execute(
            """
            CREATE TABLE lookup_topic_suffixes (
                suffix TEXT NOT NULL,
                topic TEXT NOT NULL,
                dictionary_id NUMERIC NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Runs one parameterized INSERT per catalog entry, passing every value as a string; booleans
     * become "1" or "0", and an empty catalog inserts nothing.
     */
    private suspend fun storeCatalogRows(
        db: WritableSqliteDatabase,
        catalog: List<DictionaryLookupCatalogRow>,
    ) {
        catalog.forEach { dictionary ->
            db.execute(
                """
                INSERT INTO dictionaries (
                    id, name, type, language, matching_type, dictionary_rows, words_rows,
                    last_modified, is_changed, is_indexed_successfully
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
                listOf(
                    dictionary.id.toString(),
                    dictionary.name,
                    dictionary.type.infoValue,
                    dictionary.language,
                    dictionary.matchingType.lookupCode.toString(),
                    dictionary.dictionaryRows.toString(),
                    dictionary.wordsRows.toString(),
                    dictionary.lastModified.toString(),
                    if (dictionary.isChanged) "1" else "0",
                    if (dictionary.indexedSuccessfully) "1" else "0",
                ),
            )
        }
    }

    private suspend fun createIndexesAndViews(db: WritableSqliteDatabase) {
        // Indexes cover the columns that lookups and the views filter or join on: both word forms,
        // topic hash, topic text and suffix.
        db.execute("CREATE INDEX lookup_words_nf1 ON lookup_words (word_nf1)")
        db.execute("CREATE INDEX lookup_words_nf2 ON lookup_words (word_nf2)")
        db.execute("CREATE INDEX lookup_topics_topic_hash ON lookup_topics (topic_hash)")
        db.execute("CREATE INDEX lookup_topics_topic ON lookup_topics (topic)")
        db.execute("CREATE INDEX lookup_topics_topic_nf2 ON lookup_topics (topic_nf2)")
        db.execute("CREATE INDEX lookup_topic_suffixes_suffix ON lookup_topic_suffixes (suffix)")

        // Joins on the first word form. For example, a word with topic_hash1 42 and target 0
        // yields every topic hashed 42 in any dictionary, while target 7 keeps only dictionary 7's
        // topics. Each row also carries that dictionary's name, type, language and matching type.
        db.execute("""
            CREATE VIEW topics_by_word1 AS
            SELECT w.word_nf1 AS word_nf, t.topic AS topic, d.language AS language,
                   d.name AS dictionary_name, d.type AS dictionary_type,
                   d.matching_type AS dictionary_matching_type,
                   w.book_number AS book_number, w.chapter_number AS chapter_number,
                   w.verse_number AS verse_number
            FROM lookup_words w, lookup_topics t, dictionaries d
            WHERE t.topic_hash IN (w.topic_hash1, w.topic_hash2)
              AND w.target_dictionary_id IN (t.dictionary_id, 0)
              AND d.id = t.dictionary_id
        """.trimIndent())
        // Same join and columns as topics_by_word1, but keyed by the second normalized word form.
        db.execute("""
            CREATE VIEW topics_by_word2 AS
            SELECT w.word_nf2 AS word_nf, t.topic AS topic, d.language AS language,
                   d.name AS dictionary_name, d.type AS dictionary_type,
                   d.matching_type AS dictionary_matching_type,
                   w.book_number AS book_number, w.chapter_number AS chapter_number,
                   w.verse_number AS verse_number
            FROM lookup_words w, lookup_topics t, dictionaries d
            WHERE t.topic_hash IN (w.topic_hash1, w.topic_hash2)
              AND w.target_dictionary_id IN (t.dictionary_id, 0)
              AND d.id = t.dictionary_id
        """.trimIndent())
        // Lists each topic with its dictionary's details, exposing the topic's SQLite rowid as
        // _id.
        db.execute("""
            CREATE VIEW topics_by_topic AS
            SELECT t.rowid AS _id, t.topic AS topic, t.topic_nf2 AS topic_nf2,
                   d.language AS language, d.name AS dictionary_name, d.type AS dictionary_type
            FROM lookup_topics t, dictionaries d
            WHERE d.id = t.dictionary_id
        """.trimIndent())
    }
}
