package ua.fenvovan.mp.domain.bible.content

private const val EN_DASH = '–'

private const val EM_DASH = '—'

/**
 * Splits clean verse text into words with end-of-line flags.
 * A `<` in the text is processed as a tag start.
 */
object BibleVerseWordTokenizer {
    /**
     * Returns the next word (possibly followed by its trailing space) from [text], skipping tags and separating
     * words at spaces, tags and dashes.
     */
    fun nextWord(text: String, spaceSeparated: Boolean): String {
        if (text.isEmpty()) return text

        var nextSpacePlace = 0
        // A tag token runs through `>` plus one following space. With no `>`, the rest of the text
        // is one token.
        if (text[0] == '<') { // Bible formatting (Strong's numbers, etc.)
            nextSpacePlace = text.indexOf('>', 0)
            // include the space after the tag in the tag token
            if (nextSpacePlace in 0..(text.length - 2)) {
                if (text[nextSpacePlace + 1] == ' ') {
                    nextSpacePlace++
                }
            }
        } else {
            // Without space separation every word is a single character, because the end index
            // stays 0.
            nextSpacePlace = if (spaceSeparated) text.indexOf(' ', 0) else 0

            // exclude Strong's number if any
            var tabCharPlace = text.indexOf('<', 0)
            // The word ends one character before `<`, so the tag starts the next token. A `<` at
            // index 0 is handled by the tag branch above.
            if (tabCharPlace > 0) {
                --tabCharPlace
                nextSpacePlace = if (nextSpacePlace < 0) tabCharPlace else minOf(nextSpacePlace, tabCharPlace)
            }
            // exclude en-dash
            tabCharPlace = text.indexOf(EN_DASH, 0)
            // A dash stays attached to the word before it: "word–next" yields "word–" first. A
            // dash at index 0 does not split the word.
            if (tabCharPlace > 0) {
                nextSpacePlace = if (nextSpacePlace < 0) tabCharPlace else minOf(nextSpacePlace, tabCharPlace)
            }
            // exclude em-dash
            tabCharPlace = text.indexOf(EM_DASH, 0)
            if (tabCharPlace > 0) {
                nextSpacePlace = if (nextSpacePlace < 0) tabCharPlace else minOf(nextSpacePlace, tabCharPlace)
            }
        }

        return if (nextSpacePlace < 0) text else text.substring(0, nextSpacePlace + 1)
    }

    /**
     * Tokenizes the whole verse into words with end-of-line flags, skipping tags.
     */
    fun tokenize(text: String, spaceSeparated: Boolean): List<BibleVerseToken> {
        val tokens = mutableListOf<BibleVerseToken>()
        var current = text
        while (current.isNotEmpty()) {
            val word = nextWord(current, spaceSeparated)
            if (word.isEmpty()) break
            val trimmed = word.trim()
            // Tag tokens and bare spaces produce no entry. endsWithSpace is read from the
            // untrimmed word.
            if (trimmed.isNotEmpty() && trimmed[0] != '<') {
                tokens.add(BibleVerseToken(text = trimmed, endsWithSpace = word.endsWith(' ')))
            }
            // Advancing by the full word length, trailing space included, always moves forward,
            // since non-empty text never yields an empty word.
            current = current.substring(word.length)
        }
        return tokens
    }
}
