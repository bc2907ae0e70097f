/*
 * Finds the word around a character offset in plain text and returns its start, exclusive end and
 * text, where a word is a maximal run of characters accepted by isWordChar.
 */
package ua.fenvovan.mp.feature.modulehtml

/**
 * Word boundaries in ancillary plain text.
 */
object AncillaryPlainTextWord {
    data class WordRange(
        val start: Int,
        val endExclusive: Int,
        val word: String,
    )

    private val STRONG_TOKEN = Regex("^[GH]\\d+$", RegexOption.IGNORE_CASE)

    /**
     * Besides letters and digits, accepts one extra symbol and several fixed code-point ranges, so
     * those characters join a word even where isLetterOrDigit rejects them.
     */
    fun isWordChar(ch: Char): Boolean = ch.isLetterOrDigit() ||
        ch == '\u2042' ||
        ch.code in 0x00C0..0x024F ||
        ch.code in 0x0370..0x03FF ||
        ch.code in 0x0400..0x04FF ||
        ch.code in 0x0590..0x05FF ||
        ch.code in 0x0600..0x06FF ||
        ch.code in 0x0900..0x097F ||
        ch.code in 0x1F00..0x1FFF ||
        ch.code in 0x4E00..0x9FFF ||
        ch.code in 0x3040..0x30FF

    fun expandAt(
        text: CharSequence,
        offset: Int,
    ): WordRange? {
        if (text.isEmpty()) return null
        val clamped = offset.coerceIn(0, text.length)
        // An offset just past a word anchors on the previous character: in "ab cd", offset 2 (the
        // space) gives "ab" at 0..2 and offset 5 gives "cd" at 3..5, while offset 0 in " ab"
        // anchors on the space and returns null.
        val anchor =
            when {
                clamped in 1..text.length &&
                    (clamped == text.length || !isWordChar(text[clamped])) &&
                    isWordChar(text[clamped - 1]) -> clamped - 1

                clamped < text.length -> clamped
                else -> text.length - 1
            }
        if (anchor !in text.indices || !isWordChar(text[anchor])) return null
        var start = anchor
        var end = anchor + 1
        while (start > 0 && isWordChar(text[start - 1])) start--
        while (end < text.length && isWordChar(text[end])) end++
        val raw = text.subSequence(start, end).toString()
        if (raw.isEmpty()) return null
        val strongMatch = STRONG_TOKEN.matchEntire(raw)
        return WordRange(start, end, strongMatch?.value ?: raw)
    }
}
