package ua.fenvovan.mp.domain.bible.sharing

/**
 * Describes the types of Bible text paragraphs.
 */
enum class BibleParagraphType {
    /**
     * Fallback for paragraphs that match none of the other types.
     */
    UNDEFINED,
    BOOK_TITLE,
    CHAPTER_HEADING,
    SUBHEADING,
    VERSE,
    CROSS_REFERENCES,
    ANNOTATION_CATEGORY,
    ANNOTATION_COMMENT
}
