/*
 * Finds dictionary topics that match a word through two normalized forms of it. The forms come
 * from DictionaryWordNormalizer. The SQL is put together from an optional language clause, an
 * optional exact-verse clause and a choice of position columns. The SELECTs run over
 * topics_by_word1 and topics_by_word2 and are joined with UNION. Each result row becomes a
 * LookupQueryRow, read by column position.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.dictionary.DictionaryStandardFormMatchingType
import ua.fenvovan.mp.domain.dictionary.DictionaryType
import ua.fenvovan.mp.domain.dictionary.lookup.buildLookupLanguageFilter
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace
import ua.fenvovan.mp.domain.dictionary.lookup.LookupQueryRow

/**
 * Looks up dictionary topics for a word by its normalized forms, optionally filtered
 * by language and by the exact Bible position.
 */
internal suspend fun DictionaryLookupRepositorySqlite.queryWordsInternal(
    db: SqliteDatabase,
    word: String,
    bibleLanguage: String,
    bibleHyperlinkLanguages: List<String>,
    dictionaryLanguages: List<String>,
    tapPlace: LookupBiblePlace?,
    withLanguageFilter: Boolean,
    withBiblePositionFilter: Boolean,
    useNormalizedForm1: Boolean,
): List<LookupQueryRow> {
    val normalizer = DictionaryWordNormalizer()
    normalizer.setWord(word, bibleLanguage)
    val nf1 = normalizer.nf1()
    val nf2 = normalizer.nf2()
    // If the normalizer gives an empty form, no rows are returned and the database is not queried.
    if (nf1.isEmpty() || nf2.isEmpty()) return emptyList()

    val languageClause = if (withLanguageFilter) {
        val langs = buildLookupLanguageFilter(word, bibleLanguage, bibleHyperlinkLanguages, dictionaryLanguages)
        // An empty language list adds no condition, so every language matches, rather than none.
        if (langs.isEmpty()) {
            ""
        } else {
            // Each code becomes a quoted SQL literal with its single quotes doubled, so en'x
            // becomes 'en''x'.
            val inList = langs.joinToString(",") { code -> "'${code.replace("'", "''")}'" }
            " AND language IN ($inList)"
        }
    } else {
        ""
    }

    // Without a tap place, all three numbers are 0. If the position filter is still on, it then
    // asks for book 0, chapter 0, verse 0.
    val b = tapPlace?.bookNumber ?: 0
    val c = tapPlace?.chapterNumber ?: 0
    val v = tapPlace?.verseNumber ?: 0
    val positionClause = if (withBiblePositionFilter) {
        // Exact (book, chapter, verse) match.
        " AND book_number = $b AND chapter_number = $c AND verse_number = $v"
    } else {
        ""
    }
    // With no place, literal zeros fill columns 5 to 7, so the mapping below can still read those
    // indices.
    val positionSelect = if (tapPlace != null) {
        "book_number, chapter_number, verse_number"
    } else {
        "0, 0, 0"
    }
    val nf2Code = DictionaryStandardFormMatchingType.NORMALIZED_FORM_2.lookupCode

    // With form 1 turned on, the match depends on each row's matching type. Rows with the
    // NORMALIZED_FORM_2 code match on nf2, and all other rows match on nf1. UNION removes rows
    // that appear in more than one of the four SELECTs.
    val sql = if (useNormalizedForm1) {
        val nf1q = sqlQuote(nf1)
        val nf2q = sqlQuote(nf2)
        """
                SELECT topic, language, dictionary_name, dictionary_type, dictionary_matching_type, $positionSelect
                FROM topics_by_word1
                WHERE word_nf = $nf1q$languageClause$positionClause
                  AND dictionary_matching_type <> $nf2Code
                UNION
                SELECT topic, language, dictionary_name, dictionary_type, dictionary_matching_type, $positionSelect
                FROM topics_by_word2
                WHERE word_nf = $nf1q$languageClause$positionClause
                  AND dictionary_matching_type <> $nf2Code
                UNION
                SELECT topic, language, dictionary_name, dictionary_type, dictionary_matching_type, $positionSelect
                FROM topics_by_word1
                WHERE word_nf = $nf2q$languageClause$positionClause
                  AND dictionary_matching_type = $nf2Code
                UNION
                SELECT topic, language, dictionary_name, dictionary_type, dictionary_matching_type, $positionSelect
                FROM topics_by_word2
                WHERE word_nf = $nf2q$languageClause$positionClause
                  AND dictionary_matching_type = $nf2Code
                """.trimIndent()
    } else {
        // Without form 1, both sources match on nf2 alone, whatever the row's matching type.
        val nf2q = sqlQuote(nf2)
        """
                SELECT topic, language, dictionary_name, dictionary_type, dictionary_matching_type, $positionSelect
                FROM topics_by_word1
                WHERE word_nf = $nf2q$languageClause$positionClause
                UNION
                SELECT topic, language, dictionary_name, dictionary_type, dictionary_matching_type, $positionSelect
                FROM topics_by_word2
                WHERE word_nf = $nf2q$languageClause$positionClause
                """.trimIndent()
    }

    val rows = db.query(sql)
    // The column order must follow the SELECT list: topic, language, name, type, matching type,
    // then book, chapter, verse.
    return rows.map { row ->
        LookupQueryRow(
            topic = row.stringAt(0),
            language = row.stringAt(1),
            dictionaryName = row.stringAt(2),
            dictionaryType = DictionaryType.fromInfoValue(row.stringAt(3))
                ?: DictionaryType.EXPLANATORY,
            dictionaryMatchingType = DictionaryStandardFormMatchingType.fromLookupCode(row.intAt(4)),
            bookNumber = row.intAt(5),
            chapterNumber = row.intAt(6),
            verseNumber = row.intAt(7),
        )
    }
}
