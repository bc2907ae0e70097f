package ua.fenvovan.mp.common.locale

/**
 * Maps deprecated language subtags to their canonical codes. A code without an entry passes
 * through unchanged.
 */
object LanguageCodeRemapping {
    private val primaryCodes: Map<String, String> = mapOf(
        "iw" to "he",
    )

    /**
     * Remaps [languageCode]. Blank input yields an empty string. Between `/` separators each
     * segment is mapped separately. Each segment splits at the first space into its code and a
     * qualifier, which is kept; any `-` subtags are preserved verbatim
     * ("iw-Something-Else" → "he-Something-Else").
     * Matching is case-insensitive on the primary subtag only; case is preserved for everything
     * else.
     */
    fun remap(languageCode: String): String {
        val trimmed = languageCode.trim()
        if (trimmed.isEmpty()) return trimmed
        // Segments are trimmed and remapped one by one, so `iw / en` gives `he/en`; empty segments
        // stay empty.
        if ('/' in trimmed) {
            return trimmed.split('/').joinToString("/") { remap(it) }
        }
        val values = trimmed.substringBefore(' ')
        // Only the qualifier's ends are trimmed, so spaces inside it are kept.
        val analog = trimmed.substringAfter(' ', missingDelimiterValue = "").trim()
        val remapped = remapSingleCode(values)
        if (analog.isEmpty()) return remapped
        return "$remapped $analog"
    }

    private fun remapSingleCode(code: String): String {
        val hyphen = code.indexOf('-')
        val underscore = code.indexOf('_')
        // Splits at whichever of `-` or `_` comes first; -1 when neither occurs.
        val separatorAt = when {
            hyphen < 0 -> underscore
            underscore < 0 -> hyphen
            else -> minOf(hyphen, underscore)
        }
        val primary = if (separatorAt < 0) code else code.substring(0, separatorAt)
        // Unknown primaries return the input untouched, case included.
        val mapped = primaryCodes[primary.lowercase()] ?: return code
        // The original separator and suffix are kept, so `IW_il` gives `he_il`.
        return if (separatorAt < 0) mapped else mapped + code.substring(separatorAt)
    }
}
