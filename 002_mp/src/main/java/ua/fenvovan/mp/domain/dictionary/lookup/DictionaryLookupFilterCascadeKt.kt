/*
 * Builds lookup hits from query rows and classifies lookup input. Each row becomes a hit tagged
 * with the query's input word. Rows whose hits are equal are merged into the first one, in
 * first-seen order, by adding each row's dictionary name to that hit's abbreviation set.
 */
@file:JvmName("DictionaryLookupFilterCascadeKt")

package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic

fun LookupQueryRow.toLookupHit(inputWord: String): LookupHit =
    LookupHit(
        inputWord = inputWord,
        topic = topic,
        language = language,
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        dictionaryAbbreviations = linkedSetOf(dictionaryName)
    )

fun mergeLookupQueryRows(inputWord: String, rows: List<LookupQueryRow>): List<LookupHit> {
    val merged = LinkedHashMap<LookupHit, LookupHit>()
    for (row in rows) {
        val hit = row.toLookupHit(inputWord)
        val existing = merged[hit]
        if (existing == null)
            merged[hit] = hit
        else
            existing.dictionaryAbbreviations.add(row.dictionaryName)
    }
    return merged.values.toList()
}

fun isStrongLookupInput(word: String): Boolean = word.isStrongShapedDictionaryTopic()

/**
 * A null type gives false.
 */
fun isConcordanceLookup(type: DictionaryType?): Boolean = type == DictionaryType.CONCORDANCE
