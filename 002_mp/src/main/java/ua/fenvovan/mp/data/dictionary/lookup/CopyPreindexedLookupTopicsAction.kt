/*
 * Copies every topic row from the attached schema d into lookup_topics, stamping each with this
 * catalog row's id as dictionary_id.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

internal class CopyPreindexedLookupTopicsAction(
    private val lookupDb: WritableSqliteDatabase,
    private val row: DictionaryLookupCatalogRow
) {
    suspend operator fun invoke() {
        // The query names d.lookup_topics, so the source database must already be attached to
        // lookupDb as d before invoke runs.
        lookupDb.execute(
            """
                INSERT INTO lookup_topics (topic, topic_nf2, topic_hash, dictionary_id)
                SELECT topic, topic_nf2, topic_hash, ?
                FROM d.lookup_topics
            """.trimIndent(),
            listOf(row.id.toString())
        )
    }
}
