/*
 * Walks verse text left to right, splitting it into plain-text runs and angle-bracket tags. Both
 * are fed, in source order, to a ParseState built from the context, and finish() turns that state
 * into the parsed lines.
 */
package ua.fenvovan.mp.data.bible.module

class BibleVerseTagParser {
    internal fun parse(
        text: String,
        context: BibleVerseParsingContext,
    ): List<ParsedVerseLine> {
        val state = ParseState(context)
        var index = 0

        while (index < text.length) {
            // Text after the last tag is appended as-is, or the whole string when it has no tags.
            val tagStart = text.indexOf('<', index)
            if (tagStart < 0) {
                state.appendText(text.substring(index))
                break
            }

            if (tagStart > index) {
                state.appendText(text.substring(index, tagStart))
            }

            val tagEnd = text.indexOf('>', startIndex = tagStart + 1)
            // An unclosed tag ends parsing; the rest of the text is dropped.
            if (tagEnd < 0) {
                break
            }

            // Brackets are stripped before the tag is handed over, and scanning resumes just past
            // the closing '>'.
            state.handleTag(rawTag = text.substring(tagStart + 1, tagEnd))
            index = tagEnd + 1
        }

        return state.finish()
    }
}
