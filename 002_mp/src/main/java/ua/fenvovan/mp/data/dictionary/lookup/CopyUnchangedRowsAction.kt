/*
 * Copies rows of dictionaries marked is_changed = 0 and is_indexed_successfully = 1 from the
 * attached current_lookup database into tempDb. Words, then topics, then topic suffixes are
 * copied, each by a single INSERT ... SELECT filtered against the dictionaries table. The cancel
 * flag is checked before each step, so a cancelled run can leave tempDb with only some of these
 * tables filled.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal class CopyUnchangedRowsAction(
    private val isCancelled: () -> Boolean,
    private val tempDb: WritableSqliteDatabase,
    private val currentLookup: SqliteDatabase
) {
    suspend operator fun invoke() {
        // isCancelled is read only between statements, never during one.
        if (isCancelled()) return
        // Words are selected by source_dictionary_id, so a word whose target id is 0 or another
        // dictionary still goes with its source dictionary's state.
        tempDb.execute(
            """
                INSERT INTO lookup_words (
                    word_nf1, word_nf2, topic_hash1, topic_hash2,
                    book_number, chapter_number, verse_number,
                    source_dictionary_id, target_dictionary_id
                )
                SELECT word_nf1, word_nf2, topic_hash1, topic_hash2,
                       book_number, chapter_number, verse_number,
                       source_dictionary_id, target_dictionary_id
                FROM current_lookup.lookup_words w
                WHERE w.source_dictionary_id IN (
                    SELECT id FROM dictionaries WHERE is_changed = 0 AND is_indexed_successfully = 1
                )
            """.trimIndent()
        )
        if (isCancelled()) return
        tempDb.execute(
            """
                INSERT INTO lookup_topics (topic, topic_nf2, topic_hash, dictionary_id)
                SELECT topic, topic_nf2, topic_hash, dictionary_id
                FROM current_lookup.lookup_topics t
                WHERE t.dictionary_id IN (
                    SELECT id FROM dictionaries WHERE is_changed = 0 AND is_indexed_successfully = 1
                )
            """.trimIndent()
        )
        if (isCancelled()) return
        // Suffix rows are copied only when currentLookup reports a topic suffix table; otherwise
        // this step adds nothing.
        if (currentLookup.currentLookupHasTopicSuffixes()) {
            tempDb.execute(
                """
                    INSERT INTO lookup_topic_suffixes (suffix, topic, dictionary_id)
                    SELECT suffix, topic, dictionary_id
                    FROM current_lookup.lookup_topic_suffixes s
                    WHERE s.dictionary_id IN (
                        SELECT id FROM dictionaries WHERE is_changed = 0 AND is_indexed_successfully = 1
                    )
                """.trimIndent()
            )
        }
    }
}
