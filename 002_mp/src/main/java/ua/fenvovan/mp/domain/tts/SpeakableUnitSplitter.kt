/*
 * Splits plain text into speakable units for TTS. Line endings are normalized first, and each
 * non-blank line becomes a paragraph. Each paragraph is cut after a phrase terminator and any
 * closing quotes or brackets that follow it, except at dots that guard decimals, initials or
 * abbreviations. Units get trimmed text, an id "$idPrefix:n" numbered across the whole text, and
 * an inclusive character range. parseUnitIndex reads n back out of such an id.
 */
package ua.fenvovan.mp.domain.tts

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Sentence-ish segmentation for ancillary TTS text.
 */
@StabilityInferred(parameters = 1)
object SpeakableUnitSplitter {

    /**
     * A dot ('.' or '。') ends a unit only when isGuardedDot rejects it; every other terminator
     * always ends a unit.
     */
    private val PHRASE_TERMINATORS = charArrayOf('.', ';', '!', '?', '…', '。', '！', '？')

    /** Common lowercase abbreviations whose trailing dot should not terminate a phrase. */
    private val ABBREVIATIONS = setOf(
        "mr", "mrs", "ms", "dr", "prof", "jr", "sr", "st", "vs", "etc", "e.g", "i.e",
        "u.s", "u.k", "gen", "ex", "lev", "num", "deut", "josh", "judg", "ruth",
        "sam", "kgs", "chr", "ezra", "neh", "est", "job", "ps", "prov", "eccl",
        "song", "isa", "jer", "lam", "ezek", "dan", "hos", "joel", "amos", "obad",
        "jonah", "mic", "nah", "hab", "zeph", "hag", "zech", "mal", "matt", "mt",
        "mk", "lk", "jn", "rom", "cor", "gal", "eph", "phil", "col", "thess", "tim",
        "titus", "phlm", "heb", "jas", "pet", "rev", "cf", "approx", "no", "vol", "pp",
        "ch", "v", "vv",
    )

    fun split(plainText: String, idPrefix: String = "ancillary"): List<SpeakableUnit> {
        // Whitespace-only input also yields an empty list, because paragraphRanges trims it to
        // nothing.
        if (plainText.isEmpty()) return emptyList()
        // Ranges index into this normalized string, so each "\r\n" in the input shifts later
        // positions by one.
        val plain = plainText.replace("\r\n", "\n").replace('\r', '\n')
        val paragraphRanges = paragraphRanges(plain)
        val out = ArrayList<SpeakableUnit>()
        for (paragraph in paragraphRanges) {
            // One shared list keeps ids counting across paragraphs: two paragraphs of two
            // sentences each give ids 0 to 3.
            softSplitParagraph(plain, paragraph, idPrefix = idPrefix, out = out)
        }
        return out
    }

    /** Parse the numeric index out of a unit id produced by this splitter (id format `"$idPrefix:$index"`). */
    fun parseUnitIndex(id: String, idPrefix: String = "ancillary"): Int? {
        // For example, "ancillary:3" gives 3, while "other:3" and "ancillary:x" give null.
        val prefix = "$idPrefix:"
        if (!id.startsWith(prefix)) return null
        return id.removePrefix(prefix).toIntOrNull()
    }

    /**
     * A single newline already starts a new paragraph. Only trailing whitespace is trimmed here;
     * softSplitParagraph skips the leading whitespace.
     */
    private fun paragraphRanges(text: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        var index = 0
        while (index < text.length) {
            while (index < text.length && text[index] == '\n') index++
            if (index >= text.length) break
            val start = index
            while (index < text.length && text[index] != '\n') index++
            var end = index
            while (end > start && text[end - 1].isWhitespace()) end--
            if (end > start) out.add(start until end)
        }
        return out
    }

    private fun softSplitParagraph(
        plainText: String,
        paragraphRange: IntRange,
        idPrefix: String,
        out: MutableList<SpeakableUnit>,
    ) {
        val endExclusive = paragraphRange.last + 1
        var index = paragraphRange.first
        while (index < endExclusive) {
            while (index < endExclusive && plainText[index].isWhitespace()) index++
            if (index >= endExclusive) break
            val unitStart = index
            // For "Hi there. Ok", the cut comes at 9: the unit is "Hi there." with range 0..8,
            // then "Ok" with range 10..11.
            val unitEndExclusive = nextUnitEndExclusive(plainText, unitStart, endExclusive)
            val raw = plainText.substring(unitStart, unitEndExclusive).trim()
            if (raw.isNotEmpty()) {
                val leading = plainText.substring(unitStart, unitEndExclusive)
                    .indexOfFirst { !it.isWhitespace() }
                    .coerceAtLeast(0)
                val trailing = plainText.substring(unitStart, unitEndExclusive)
                    .indexOfLast { !it.isWhitespace() }
                val textStart = unitStart + leading
                // trailing is an offset within the slice, so textEnd is inclusive, matching the
                // closed range built below.
                val textEnd = unitStart + trailing
                out.add(
                    SpeakableUnit(
                        text = raw,
                        id = "$idPrefix:${out.size}",
                        plainTextRange = textStart..textEnd,
                    ),
                )
            }
            index = unitEndExclusive
        }
    }

    /**
     * Returns endExclusive when no unguarded terminator appears. For `say "Go!" now`, the cut
     * lands after `!"`.
     */
    private fun nextUnitEndExclusive(plainText: String, start: Int, endExclusive: Int): Int {
        var index = start
        while (index < endExclusive) {
            val c = plainText[index]
            if (c in PHRASE_TERMINATORS) {
                if (c == '.' || c == '。') {
                    if (isGuardedDot(plainText, index, start)) {
                        index++
                        continue
                    }
                }
                var cut = index + 1
                while (cut < endExclusive && isTrailingCloser(plainText[cut])) cut++
                return cut
            }
            index++
        }
        return endExclusive
    }

    private fun isTrailingCloser(c: Char): Boolean =
        c == '"' || c == '\'' || c == '”' || c == '’' || c == ')' || c == ']' || c == '»'

    private fun isGuardedDot(plainText: String, dotIndex: Int, unitStart: Int): Boolean {
        // A dot with no character before it is always guarded.
        val before = plainText.getOrNull(dotIndex - 1) ?: return true
        val after = plainText.getOrNull(dotIndex + 1)

        // A dot between digits, as in 3.14, is guarded.
        if (before.isDigit() && after != null && after.isDigit()) return true
        // A single uppercase letter at the unit start or after a non-letter, as in "J. Smith", is
        // an initial.
        if (before.isLetter() && before.isUpperCase() &&
            (dotIndex - 1 == unitStart || !plainText[dotIndex - 2].isLetter())
        ) return true

        // In "e.g.", the first dot has the token "e", which matches the entry "e.g" through the
        // prefix and region check. The second dot has the token "e.g", which is in the set.
        val token = abbreviationTokenBefore(plainText, dotIndex) ?: return false
        return token in ABBREVIATIONS || ABBREVIATIONS.any {
            it.startsWith("$token.") &&
                plainText.regionMatches(dotIndex - token.length, it, 0, it.length, ignoreCase = true)
        }
    }

    private fun abbreviationTokenBefore(plainText: String, dotIndex: Int): String? {
        var start = dotIndex
        // Walks back over letters and dots, not stopping at the unit start. "Dr." gives "dr".
        while (start > 0) {
            val prev = plainText[start - 1]
            if (prev.isLetter() || prev == '.') start-- else break
        }
        // Happens when the character before the dot is neither a letter nor a dot, so the caller
        // treats the dot as a cut.
        if (start >= dotIndex) return null
        return plainText.substring(start, dotIndex).lowercase()
    }
}
