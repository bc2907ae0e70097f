/*
 * Registers one words-processing rule with DictionaryWordNormalizer for the given language, built
 * from the row's first three string columns, and always returns true.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

internal fun loadWordsProcessingRulesRow(
    row: SqliteRow,
    language: String
): Boolean {
    DictionaryWordNormalizer.addWordsProcessing(
        language,
        row.stringAt(0),
        row.stringAt(1),
        row.stringAt(2)
    )
    return true
}
