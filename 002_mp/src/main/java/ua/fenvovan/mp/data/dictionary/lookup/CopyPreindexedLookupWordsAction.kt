/*
 * Copies every row of the attached d.lookup_words into lookup_words, recording the catalog row's
 * id as source_dictionary_id and that id or 0 as target_dictionary_id. As with the topics copy,
 * the schema d must already be attached to lookupDb when invoke is called.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

internal class CopyPreindexedLookupWordsAction(
    private val lookupDb: WritableSqliteDatabase,
    private val row: DictionaryLookupCatalogRow
) {
    suspend operator fun invoke() {
        val sourceId = row.id
        // A dictionary without rows of its own gets target id 0
        val targetId = if (row.dictionaryRows > 0) row.id else 0
        // For example, with row id 7 and dictionaryRows 0 each word is stored with source 7 and
        // target 0, while with dictionaryRows 12 both are 7.
        lookupDb.execute(
            """
                INSERT INTO lookup_words (
                    word_nf1, word_nf2, topic_hash1, topic_hash2,
                    book_number, chapter_number, verse_number,
                    source_dictionary_id, target_dictionary_id
                )
                SELECT word_nf1, word_nf2, topic_hash1, topic_hash2,
                       book_number, chapter_number, verse_number, ?, ?
                FROM d.lookup_words
            """.trimIndent(),
            listOf(sourceId.toString(), targetId.toString())
        )
    }
}
