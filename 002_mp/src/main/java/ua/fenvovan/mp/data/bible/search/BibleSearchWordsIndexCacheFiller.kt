/*
 * Streams every verse row of the module database through a row handler that turns each verse into
 * normalized words and batches inserts into the index database, then flushes whatever rows remain
 * in the batch. The cancelled flag, the batch and the record counter are shared by reference with
 * the handler, so state it changes during the scan is visible here after forEachRow returns.
 */
package ua.fenvovan.mp.data.bible.search

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

// Заполняет кэш words-index словами стихов модуля через
// [BibleSearchWordsIndexRowHandler].
internal class BibleSearchWordsIndexCacheFiller(
	private val module: SqliteDatabase,
	private val cancelled: Ref.BooleanRef,
	private val isCancelled: () -> Boolean,
	private val insertBatch: MutableList<List<String?>>,
	private val recordCount: Ref.IntRef,
	private val owner: BibleSearchWordsIndex,
	private val moduleAbbreviation: String,
	private val indexDb: WritableSqliteDatabase,
	private val insertSql: String
) {
	suspend operator fun invoke() {
		val handler = BibleSearchWordsIndexRowHandler(
			isCancelled,
			cancelled,
			insertBatch,
			recordCount,
			owner,
			moduleAbbreviation,
			indexDb,
			insertSql
		)
		// Column order matters: the handler reads indices 0 to 3 as book, chapter, verse and text.
		module.forEachRow("SELECT book_number, chapter, verse, text FROM verses", block = handler)

		if (cancelled.element || isCancelled()) {
			cancelled.element = true
			currentCoroutineContext().ensureActive()
		}

		// Дописываем оставшийся хвост батча.
		BibleSearchWordsIndex.flushInsertBatch(insertBatch, indexDb, insertSql)
	}
}
