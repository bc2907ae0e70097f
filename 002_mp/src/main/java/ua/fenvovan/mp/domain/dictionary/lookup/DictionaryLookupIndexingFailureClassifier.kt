/*
 * Sorts an indexing error into a failure kind by scanning its message text. Storage-full phrases,
 * error codes or a parenthesized 13 give INSUFFICIENT_LOCAL_STORAGE, and anything else gives
 * OTHER.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

/**
 * Heuristic mapping of indexing failure messages to a [DictionaryLookupIndexingFailureKind].
 */
object DictionaryLookupIndexingFailureClassifier {

    fun classify(error: Throwable?): DictionaryLookupIndexingFailureKind {
        // A null error or null message becomes empty text, which matches no pattern and so is
        // classified as OTHER.
        val message = error?.message.orEmpty()
        return classify(message)
    }

    fun classify(message: String?): DictionaryLookupIndexingFailureKind {
        val raw = message.orEmpty()
        // Phrase checks run on this lowercased copy, so "No Space Left" still matches, while the
        // raw text goes along for the code and regex checks.
        val lower = raw.lowercase()
        if (isInsufficientLocalStorage(lower, raw)) {
            return DictionaryLookupIndexingFailureKind.INSUFFICIENT_LOCAL_STORAGE
        }
        return DictionaryLookupIndexingFailureKind.OTHER
    }

    private fun isInsufficientLocalStorage(lower: String, original: String): Boolean =
        lower.contains("enospc") ||
            lower.contains("no space left") ||
            lower.contains("not enough space") ||
            lower.contains("disk full") ||
            lower.contains("disk is full") ||
            lower.contains("device storage") ||
            lower.contains("sqlite_full") ||
            original.contains("ENOSPC") ||
            original.contains("SQLITE_FULL") ||
            // SQLite result code 13 is SQLITE_FULL.
            Regex("""\(\s*13\s*\)""").containsMatchIn(original)
}
