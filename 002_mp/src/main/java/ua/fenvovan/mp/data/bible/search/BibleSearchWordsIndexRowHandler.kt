/*
 * Per-row callback for the verse scan that strips tags from each verse and reduces it to bare
 * lowercase words, then queues a (book, chapter, verse, words) row for insertion. The batch is
 * flushed once it reaches 1000 rows, and progress is logged every 1000 records. Returning false
 * stops the scan and sets the shared cancelled flag.
 */
package ua.fenvovan.mp.data.bible.search

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchTextNormalizer

internal class BibleSearchWordsIndexRowHandler(
	private val isCancelled: () -> Boolean,
	private val cancelled: Ref.BooleanRef,
	private val insertBatch: MutableList<List<String?>>,
	private val recordCount: Ref.IntRef,
	private val owner: BibleSearchWordsIndex,
	private val moduleAbbreviation: String,
	private val indexDb: WritableSqliteDatabase,
	private val insertSql: String
) : suspend (SqliteRow) -> Boolean {
	override suspend fun invoke(row: SqliteRow): Boolean {
		// Throws if the coroutine itself is cancelled, before the external cancellation check
		// runs.
		currentCoroutineContext().ensureActive()
		if (isCancelled()) {
			cancelled.element = true
			return false
		}

		val verseText = row.stringAt(3).trim()
		val plainText = BibleSearchTextNormalizer.removeTagsForWordsIndex(verseText)
		val words = BibleSearchTextNormalizer.bareLowercaseWords(plainText)

		insertBatch.add(listOf(
			row.stringAt(0),  // book
			row.stringAt(1),  // chapter
			row.stringAt(2),  // verse
			words
		))
		recordCount.element++

		if (insertBatch.size >= 1000) {
			BibleSearchWordsIndex.flushInsertBatch(insertBatch, indexDb, insertSql)
		}

		// The counter keeps growing across flushes, so logs appear at 1000, 2000, 3000 and so on.
		if (recordCount.element % 1000 == 0) {
			owner.logger?.log("Creating search words index for $moduleAbbreviation: ${recordCount.element} records")
		}

		return true
	}
}
