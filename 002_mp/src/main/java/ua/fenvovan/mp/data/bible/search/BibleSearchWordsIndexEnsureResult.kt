/*
 * Outcome of preparing one module's words index: ready, cancelled, or failed with the logged error
 * message.
 */
package ua.fenvovan.mp.data.bible.search

// Результат подготовки words-index для одного модуля.
sealed class BibleSearchWordsIndexEnsureResult {
	data object Ready : BibleSearchWordsIndexEnsureResult()
	data object Cancelled : BibleSearchWordsIndexEnsureResult()
	data class Failed(val message: String) : BibleSearchWordsIndexEnsureResult()
}
