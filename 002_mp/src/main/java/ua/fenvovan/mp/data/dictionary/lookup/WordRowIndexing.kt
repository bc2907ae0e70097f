/*
 * Turns one row of a words query into index rows, one for each usable variation listed in its
 * first column. Column 1 holds the standard form and column 2 the book number. Chapter and verse
 * come from columns 3 and 4. Each row added to the shared batch has nine string columns. The two
 * hashes in every row come from the standard form, not from the variation. The batch is flushed
 * through `DictionaryLookupIndexBuilder.flushInsertBatch` at 1000 rows. Cancellation clears the
 * batch and throws.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import ua.fenvovan.mp.domain.dictionary.lookup.LookupHashComputer

/** Indexes the variations of one words row into the insert batch. Always returns `true` to continue iterating. */
internal suspend fun indexWordRow(
    sqlRow: SqliteRow,
    isCancelled: () -> Boolean,
    insertBatch: ArrayList<List<String>>,
    normalizer: DictionaryWordNormalizer,
    language: String,
    catalogRow: DictionaryLookupCatalogRow,
    sourceDictionaryId: String,
    targetDictionaryId: String,
    lookupDb: WritableSqliteDatabase,
    insertSql: String,
): Boolean {
    if (isCancelled()) {
        insertBatch.clear()
        throw DictionaryLookupIndexingCancelled()
    }
    val allVariations = sqlRow.stringAt(0)
    val standardForm = sqlRow.stringAt(1)
    val bookNumber = sqlRow.intAt(2)
    val chapterNumber: Int
    val verseNumber: Int
    // Chapter and verse are read only for a positive book number. Otherwise columns 3 and 4 are
    // never read and both values are 0.
    if (bookNumber > 0) {
        chapterNumber = sqlRow.intAt(3)
        verseNumber = sqlRow.intAt(4)
    } else {
        chapterNumber = 0
        verseNumber = 0
    }

    for (variation in DictionaryLookupIndexBuilder.VARIATION_SEPARATOR.split(allVariations)) {
        if (isCancelled()) {
            insertBatch.clear()
            throw DictionaryLookupIndexingCancelled()
        }
        normalizer.setWord(variation, language)
        val normalizedForm1 = normalizer.nf1()
        // Skips variations whose first form is empty. Without a book, it also skips the variation
        // equal to the standard form: with standard "x", variations "x" and "y" and book 0, only
        // "y" is indexed.
        if (normalizedForm1.isEmpty() || (variation == standardForm && bookNumber == 0)) continue

        val normalizedForm2 = normalizer.nf2()
        val secondForm = if (normalizedForm1 == normalizedForm2) "" else normalizedForm2

        // Re-normalizing the standard form replaces the variation's state, so the variation's
        // forms must be read first, as they are above.
        normalizer.setWord(standardForm, language)
        val standardNormalizedForm1 = normalizer.nf1()
        val standardNormalizedForm2 = normalizer.nf2()

        // These hashes depend only on the standard form, so every variation of this row gets the
        // same pair.
        val (hashLevel1, hashLevel2) = LookupHashComputer.topicHashesForWordsStandardForm(
            standardForm = standardForm,
            nf1 = standardNormalizedForm1,
            nf2 = standardNormalizedForm2,
            matchingType = catalogRow.matchingType,
            dictionaryRows = catalogRow.dictionaryRows,
        )

        insertBatch.add(
            listOf(
                normalizedForm1,
                secondForm,
                hashLevel1.toString(),
                hashLevel2.toString(),
                bookNumber.toString(),
                chapterNumber.toString(),
                verseNumber.toString(),
                sourceDictionaryId,
                targetDictionaryId,
            ),
        )

        if (insertBatch.size >= 1000) {
            DictionaryLookupIndexBuilder.flushInsertBatch(insertBatch, isCancelled, lookupDb, insertSql)
        }
    }
    // Returns `true` on every path that does not throw.
    return true
}
