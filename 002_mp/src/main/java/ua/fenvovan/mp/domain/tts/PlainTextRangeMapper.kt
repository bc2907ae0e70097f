/*
 * Maps a range in one plain string onto another by exact substring search, returning null on empty
 * input or no match.
 */
package ua.fenvovan.mp.domain.tts

object PlainTextRangeMapper {
    fun mapSlice(
        sourcePlain: String,
        targetPlain: String,
        sourceRange: IntRange,
    ): IntRange? {
        if (sourceRange.isEmpty() || sourcePlain.isEmpty() || targetPlain.isEmpty()) return null
        val start = sourceRange.first.coerceIn(0, sourcePlain.length)
        val endEx = (sourceRange.last + 1).coerceIn(start, sourcePlain.length)
        if (start >= endEx) return null
        val slice = sourcePlain.substring(start, endEx)
        // Takes the first occurrence, so a repeated slice maps to its earliest copy.
        val targetStart = targetPlain.indexOf(slice)
        if (targetStart < 0) return null
        return targetStart until (targetStart + slice.length)
    }
}
