/*
 * Classifies each piece of Bible content by its role, such as headings, verse text, inline markup,
 * links, annotations and interlinear rows. Two predicates group the kinds into subsets.
 */
package ua.fenvovan.mp.domain.bible.content

enum class BibleContentWordKind {
    BOOK_NAME,
    CHAPTER_TITLE,
    SUBHEADING,
    VERSE_NUMBER,
    VERSE_TEXT,
    INSERTED_WORD,
    INSERTED_WORDS_OF_JESUS,
    EMPHASIS,
    EMPHASIZED_WORDS_OF_JESUS,
    NOTE,
    WORDS_OF_JESUS,
    STRONG_NUMBER,
    MORPHOLOGY,
    FOOTNOTE_MARKER,
    CROSS_REFERENCE,
    COMMENTARY_HYPERLINK,
    REMARK_MARKER,
    ANNOTATION_CATEGORY,
    ANNOTATION_COMMENT,
    ANNOTATION_COMMENT_LINK,
    INTERLINEAR_LEXEME,
    INTERLINEAR_TRANSLITERATION,
    INTERLINEAR_PRONUNCIATION,
    INTERLINEAR_SHORT_DEFINITION,
    INTERLINEAR_STRONG_NUMBER,
    INTERLINEAR_MORPHOLOGY,
    INTERLINEAR_EXPLANATION,
    ;

    /**
     * True only for the four lexicon rows; INTERLINEAR_STRONG_NUMBER, INTERLINEAR_MORPHOLOGY and
     * INTERLINEAR_EXPLANATION return false.
     */
    fun isInterlinearLexiconRow(): Boolean = when (this) {
        INTERLINEAR_LEXEME,
        INTERLINEAR_TRANSLITERATION,
        INTERLINEAR_PRONUNCIATION,
        INTERLINEAR_SHORT_DEFINITION -> true
        else -> false
    }

    /**
     * False only for CROSS_REFERENCE, COMMENTARY_HYPERLINK and REMARK_MARKER; every other kind,
     * including any added later, falls to true.
     */
    fun isIndividualWordSelectionTarget(): Boolean = when (this) {
        CROSS_REFERENCE,
        COMMENTARY_HYPERLINK,
        REMARK_MARKER -> false
        else -> true
    }
}
