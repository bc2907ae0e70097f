package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryTopicLookupBatch
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryTopicLookupHit
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

/**
 * The "contains" topic search over the dictionaries named by [dictionaryAbbreviations].
 *
 * Returns null when the database has no topic suffix table. Each entry of [fragments] is
 * normalized; empty results are dropped. Without fragments every topic is listed; otherwise
 * a topic must match every fragment, which is evaluated in SQLite as an INTERSECT of one
 * `lookup_topic_suffixes` subquery per fragment.
 */
internal class DictionaryTopicsContainingQuery(
  private val repository: DictionaryLookupRepositorySqlite,
  private val dictionaryAbbreviations: List<String>,
  private val rowOffset: Int,
  private val fragments: List<String>,
  private val maxHits: Int,
  // When true, match topics whose normalized form starts with the joined fragments
  // instead of topics containing each fragment.
  private val fromBeginning: Boolean = false,
) {
  suspend operator fun invoke(db: SqliteDatabase): DictionaryTopicLookupBatch? {
    // Returning null, not an empty batch, lets callers tell a database without the suffix table
    // apart from a search with no hits.
    if (!repository.hasTopicSuffixTable(db)) return null
    val idByAbbreviation = repository.resolveDictionaryIds(db, dictionaryAbbreviations)
    // With no resolved ids the IN list would be empty, so this returns an empty batch marked
    // complete instead of running the query.
    if (idByAbbreviation.isEmpty()) return DictionaryTopicLookupBatch(emptyList(), rowOffset.coerceAtLeast(0), true)
    val normalizedFragments = fragments
      .map { fragment -> DictionaryWordNormalizer().apply { setWord(fragment, null) }.nf2() }
      .filter { it.isNotEmpty() }

    // SQLite treats a negative LIMIT as unbounded, so both values are clamped to zero first.
    val offset = rowOffset.coerceAtLeast(0)
    val limit = maxHits.coerceAtLeast(0)
    val dictionaryInClause = idByAbbreviation.keys.joinToString(",")

    val rows: List<SqliteRow> = if (normalizedFragments.isEmpty()) {
      val sql = """
                    SELECT t.topic, d.name, d.type
                    FROM lookup_topics t, dictionaries d
                    WHERE d.id = t.dictionary_id AND t.dictionary_id IN ($dictionaryInClause)
                    ORDER BY t.topic
                    LIMIT ? OFFSET ?
                    """.trimIndent()
      db.query(sql, listOf(limit.toString(), offset.toString()))
    } else if (fromBeginning) {
      // Prefix match of the whole normalized topic, bound with the repository's range arguments.
      val prefix = normalizedFragments.joinToString(" ")
      val rangeArgs = repository.prefixRangeArgs(prefix)
      val sql = """
                    SELECT t.topic, d.name, d.type
                    FROM lookup_topics t, dictionaries d
                    WHERE d.id = t.dictionary_id AND t.dictionary_id IN ($dictionaryInClause)
                      AND t.topic_nf2 >= ? AND t.topic_nf2 < ? AND t.topic_nf2 LIKE ? ESCAPE '\'
                    ORDER BY t.topic
                    LIMIT ? OFFSET ?
                    """.trimIndent()
      db.query(sql, rangeArgs + listOf(limit.toString(), offset.toString()))
    } else {
      // Suffix-table INTERSECT: one subquery per fragment, each matching suffixes that
      // start with that fragment.
      val subquery = """
                    SELECT s.topic AS topic, s.dictionary_id AS dictionary_id
                    FROM lookup_topic_suffixes s
                    WHERE s.dictionary_id IN ($dictionaryInClause)
                      AND s.suffix >= ? AND s.suffix < ? AND s.suffix LIKE ? ESCAPE '\'
                    """.trimIndent()
      // One copy of the subquery per fragment: two fragments give "sub INTERSECT sub" and need six
      // range arguments.
      val intersection = normalizedFragments.joinToString(" INTERSECT ") { subquery }
      // Each subquery binds the range arguments of its own fragment, in order.
      val fragmentArgs = normalizedFragments.flatMap { repository.prefixRangeArgs(it) }
      val sql = """
                    SELECT DISTINCT matched.topic, d.name, d.type
                    FROM ($intersection) AS matched, dictionaries d
                    WHERE d.id = matched.dictionary_id
                    ORDER BY matched.topic
                    LIMIT ? OFFSET ?
                    """.trimIndent()
      // Bind order must follow placeholder order: every fragment's range arguments, then limit,
      // then offset.
      db.query(sql, fragmentArgs + listOf(limit.toString(), offset.toString()))
    }

    val hits = rows.map { row ->
      DictionaryTopicLookupHit(
        topic = row.stringAt(0),
        moduleAbbreviation = row.stringAt(1),
        dictionaryType = DictionaryType.fromInfoValue(row.stringAt(2)) ?: DictionaryType.EXPLANATORY,
      )
    }
    // The next offset advances by the rows returned; e.g. offset 20, limit 10 and 7 hits give 27,
    // and fewer hits than the limit marks the batch complete.
    return DictionaryTopicLookupBatch(hits, offset + hits.size, hits.size < limit)
  }

}
