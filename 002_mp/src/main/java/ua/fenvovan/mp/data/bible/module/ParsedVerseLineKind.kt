/*
 * Line kinds a verse parser assigns to each output line.
 */
package ua.fenvovan.mp.data.bible.module

enum class ParsedVerseLineKind {
    TEXT,
    INDENTED_TEXT,
    PARAGRAPH_TEXT,
    EMBEDDED_SUBHEADING,
}
