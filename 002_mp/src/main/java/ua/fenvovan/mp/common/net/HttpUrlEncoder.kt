/*
 * Percent-encodes the characters of a URL's path, query and fragment that fall outside an allowed
 * set, and leaves scheme and authority untouched. encodeIllegalCharacters splits the trimmed
 * string at the first '/', '?' or '#' after "://". It then separates off the fragment and the
 * query and passes each piece through encodeComponent. encodeComponent keeps existing %XX escapes
 * and allowed characters and UTF-8 encodes everything else.
 */
package ua.fenvovan.mp.common.net

internal object HttpUrlEncoder {
    fun encodeIllegalCharacters(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return trimmed

        val schemeSeparator = trimmed.indexOf("://")
        // Without "://" the input comes back trimmed but otherwise unchanged.
        if (schemeSeparator < 0) return trimmed

        val authorityStart = schemeSeparator + 3
        if (authorityStart >= trimmed.length) return trimmed

        var authorityEnd = authorityStart
        while (authorityEnd < trimmed.length) {
            val c = trimmed[authorityEnd]
            if (c == '/' || c == '?' || c == '#') break
            authorityEnd++
        }

        val prefix = trimmed.substring(0, authorityEnd)
        val remainder = trimmed.substring(authorityEnd)
        if (remainder.isEmpty()) return prefix

        val fragmentIndex = remainder.indexOf('#')
        val remainderWithoutFragment = if (fragmentIndex >= 0) remainder.substring(0, fragmentIndex) else remainder
        val fragment = if (fragmentIndex >= 0) remainder.substring(fragmentIndex + 1) else null
        val queryIndex = remainderWithoutFragment.indexOf('?')
        val pathAndQuery = if (queryIndex >= 0) remainderWithoutFragment.substring(0, queryIndex) else remainderWithoutFragment
        val query = if (queryIndex >= 0) remainderWithoutFragment.substring(queryIndex + 1) else null

        return buildString(trimmed.length + 8) {
            append(prefix)
            append(encodeComponent(pathAndQuery, allowSlash = true))
            if (query != null) {
                append('?')
                append(encodeComponent(query, allowSlash = true))
            }
            if (fragment != null) {
                append('#')
                append(encodeComponent(fragment, allowSlash = true))
            }
        }
    }

    private fun encodeComponent(value: String, allowSlash: Boolean): String {
        val out = StringBuilder(value.length + 8)
        var index = 0
        while (index < value.length) {
            val c = value[index]
            // A valid "%XX" escape is copied as is so already-encoded input is not double-encoded;
            // a '%' not followed by two hex digits is encoded as "%25".
            if (c == '%' && index + 2 < value.length && value[index + 1].isHexDigit() && value[index + 2].isHexDigit()) {
                out.append(value, index, index + 3)
                index += 3
                continue
            }
            if (c.isAllowed(allowSlash)) {
                out.append(c)
                index += 1
                continue
            }

            // Keep surrogate pairs together so they encode as one UTF-8 sequence.
            val end = if (c.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate()) index + 2 else index + 1
            // Each UTF-8 byte becomes %XX with uppercase hex, e.g. a space gives "%20" and 'é'
            // gives "%C3%A9".
            value.substring(index, end).encodeToByteArray().forEach { byte ->
                val value = byte.toInt() and 0xFF
                out.append('%')
                out.append((value shr 4 and 0xF).toHexDigit())
                out.append((value and 0xF).toHexDigit())
            }
            index = end
        }
        return out.toString()
    }

    /**
     * Letters, digits, "-._~", sub-delimiters, ':', '@' and '?' stay literal; '/' stays literal
     * only with allowSlash, which every caller here sets to true.
     */
    private fun Char.isAllowed(allowSlash: Boolean): Boolean {
        if (allowSlash && this == '/') return true
        return this in 'a'..'z' ||
            this in 'A'..'Z' ||
            this in '0'..'9' ||
            this in "-._~!\$&'()*+,;=:@?"
    }

    private fun Char.isHexDigit(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    /**
     * Maps 0..15 to '0'..'9' and 'A'..'F'; callers pass only nibbles, so the error branch is not
     * reached from here.
     */
    private fun Int.toHexDigit(): Char = when (this) {
        in 0..9 -> '0' + this
        in 10..15 -> 'A' + (this - 10)
        else -> error("Invalid hex digit: $this")
    }
}
