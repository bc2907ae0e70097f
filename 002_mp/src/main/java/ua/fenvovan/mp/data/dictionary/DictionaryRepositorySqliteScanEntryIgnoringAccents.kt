/*
 * Tests one dictionary row against the search fragments and records a match as a hit. The scanned
 * count and the exhausted flag arrive as Ref holders so that updates reach the caller.
 */
package ua.fenvovan.mp.data.dictionary

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher
import ua.fenvovan.mp.domain.dictionary.DictionaryEntrySearchHit

/** Checks one entry row; returns false to stop scanning once [maxHits] is reached. */
internal suspend fun DictionaryRepositorySqlite.scanEntryIgnoringAccents(
    row: SqliteRow,
    scanned: Ref.IntRef,
    fragments: List<String>,
    topicsOnly: Boolean,
    fromBeginning: Boolean,
    hits: MutableList<DictionaryEntrySearchHit>,
    includeDefinition: Boolean,
    maxHits: Int,
    exhausted: Ref.BooleanRef,
): Boolean {
    // The row is counted before the empty-topic check, so skipped rows also add to the total.
    scanned.element++
    val topic = row.stringAt(0)
    val definition = row.stringAt(1)
    if (topic.isEmpty()) return true
    val topicPlain = topic
    val definitionPlain = CommentaryHtmlSearchMatcher.articlePlainText(definition)
    // With no fragments, every row that has a topic matches.
    val matches = if (fragments.isEmpty()) {
        true
    } else if (topicsOnly && fromBeginning) {
        // Fragments are joined with single spaces, so ["ab", "cd"] tests whether the topic starts
        // with "ab cd".
        topicStartsWith(topicPlain, fragments.joinToString(" "), true)
    } else if (topicsOnly) {
        CommentaryHtmlSearchMatcher.matches(topicPlain, fragments, true)
    } else {
        CommentaryHtmlSearchMatcher.matches(topicPlain, fragments, true) ||
            CommentaryHtmlSearchMatcher.matches(definitionPlain, fragments, true)
    }
    if (matches) {
        hits += DictionaryEntrySearchHit(topic, if (includeDefinition) definition else "")
        // With maxHits 1, the first match ends the scan here.
        if (hits.size >= maxHits) {
            exhausted.element = false
            return false
        }
    }
    return true
}
