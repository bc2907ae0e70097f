/*
 * Reads HTML attribute values from a raw tag string by regex, preferring a quoted value over an
 * unquoted one, and checks class tokens case-insensitively using that reader.
 */
@file:JvmName("HtmlAtlasMarkerKt")

package ua.fenvovan.mp.common.text

internal fun String.readAttribute(name: String): String? {
    val namePattern = Regex.escape(name)
    // Requiring start or whitespace before the name keeps "id" from matching inside "data-id", and
    // the \1 backreference ends the value at the same quote kind that opened it.
    val quotedValue = Regex("(?i)(?:^|\\s)$namePattern\\s*=\\s*(['\"])(.*?)\\1")
        .find(this)
        ?.groupValues
    if (quotedValue != null) {
        return quotedValue.last().trim().takeIf { it.isNotEmpty() }
    }
    val unquotedValue = Regex("(?i)(?:^|\\s)$namePattern\\s*=\\s*([^\\s>'\"]+)")
        .find(this)
        ?.groupValues
        ?: return null
    return unquotedValue.last().trim().takeIf { it.isNotEmpty() }
}

internal fun String.hasClassToken(className: String): Boolean =
    readAttribute("class")
        ?.split(Regex("\\s+"))
        ?.any { it.equals(className, ignoreCase = true) }
        ?: false
