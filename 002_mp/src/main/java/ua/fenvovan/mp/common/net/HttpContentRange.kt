/*
 * Parses a Content-Range header value such as "bytes 0-499/1234" into start, end and optional
 * total byte counts, returning null for null, malformed or unparseable input.
 */
package ua.fenvovan.mp.common.net

internal data class HttpContentRange(
    val startByte: Long,
    val endByte: Long,
    val totalBytes: Long?,
) {
    companion object {
        private val PATTERN = Regex(
            pattern = "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)",
            option = RegexOption.IGNORE_CASE,
        )

        fun parse(header: String?): HttpContentRange? {
            val raw = header?.trim() ?: return null
            val match = PATTERN.matchEntire(raw) ?: return null
            val start = match.groupValues[1].toLongOrNull() ?: return null
            val end = match.groupValues[2].toLongOrNull() ?: return null
            // A "*" total, or digits too large for a Long, leave totalBytes null.
            val total = match.groupValues[3].toLongOrNull()
            return HttpContentRange(startByte = start, endByte = end, totalBytes = total)
        }
    }
}
