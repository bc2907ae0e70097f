/*
 * Lists where a search hit was found: verse text, a remark or a footnote.
 */
package ua.fenvovan.mp.feature.bible.find

enum class FindInBibleBookMatchSource {
    VERSE_TEXT,
    REMARK,
    FOOTNOTE,
}
