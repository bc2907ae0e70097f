/*
 * Decodes HTML character entities, reads single properties from inline CSS style strings, formats
 * colors as hex and escapes text for HTML. The style helpers share one lookup that returns the
 * first matching declaration's value. Callers then parse that value into colors, pixel sizes, font
 * names or alignments. Each parser has a String-receiver twin that forwards to it.
 */
package ua.fenvovan.mp.domain.note.html

import ua.fenvovan.mp.common.text.HtmlCssColor

/**
 * Returns the entity's char and the index after ';', or a literal '&' and startIndex + 1 when
 * nothing decodes.
 */
internal fun String.readHtmlEntity(startIndex: Int): HtmlEntityRead {
    val semicolon = indexOf(';', startIndex)
    if (semicolon < 0) return HtmlEntityRead('&', startIndex + 1)
    // The entity runs to the next ';' at any distance, so "&a b;" is tried as a whole and then
    // rejected.
    val entity = substring(startIndex, semicolon + 1)
    val lower = entity.lowercase()
    // Matching is case-insensitive, so "&AMP;" also decodes.
    val char = when (lower) {
        "&amp;" -> '&'
        "&lt;" -> '<'
        "&gt;" -> '>'
        "&quot;" -> '"'
        "&#39;", "&apos;" -> '\''
        "&nbsp;" -> '\u00A0'
        else -> {
            when {
                !lower.startsWith("&#") -> null
                else -> {
                    // "&#x41;" leaves body "x41" and "&#65;" leaves "65".
                    val body = lower.drop(2).dropLast(1)
                    // "&#x41;" is read as hex and "&#65;" as decimal. Values outside 0..0xFFFF fit
                    // no single Char and decode to '&'.
                    val code = if (body.startsWith("x")) body.drop(1).toIntOrNull(16) else body.toIntOrNull(10)
                    if (code != null && code in 0..0xFFFF) code.toChar() else null
                }
            }
        }
    }
    // An unknown entity consumes only the '&', leaving the rest as text.
    if (char == null) return HtmlEntityRead('&', startIndex + 1)
    return HtmlEntityRead(char, semicolon + 1)
}

internal fun parseHtmlColorArgb(raw: String): Int? = HtmlCssColor.parseArgb(raw)

internal fun parseBackgroundFromStyle(style: String): Int? =
    styleAttributeValue(style, "background-color")?.let(::parseHtmlColorArgb)

internal fun parseColorFromStyle(style: String): Int? =
    styleAttributeValue(style, "color")?.let(::parseHtmlColorArgb)

internal fun parseFontSizePxFromStyle(style: String): Int? {
    val value = styleAttributeValue(style, "font-size") ?: return null
    // "14px" and "14pt" both give 14 with no unit conversion; "0", "-3px" and "1.5px" give null.
    return value.trim().removeSuffix("px").removeSuffix("pt").trim().toIntOrNull()?.takeIf { it > 0 }
}

/**
 * Only outer quotes are stripped, so a list like "Arial, serif" is returned whole.
 */
internal fun parseFontFamilyFromStyle(style: String): String? =
    styleAttributeValue(style, "font-family")?.trim()?.trim('\'', '"')?.takeIf { it.isNotEmpty() }

/**
 * JvmName keeps each receiver twin from clashing on the JVM with the same-named function taking a
 * String.
 */
@JvmName("parseHtmlColorArgbPlain")
internal fun String.parseHtmlColorArgb(): Int? = parseHtmlColorArgb(this)

@JvmName("parseBackgroundFromStylePlain")
internal fun String.parseBackgroundFromStyle(): Int? = parseBackgroundFromStyle(this)

@JvmName("parseColorFromStylePlain")
internal fun String.parseColorFromStyle(): Int? = parseColorFromStyle(this)

@JvmName("parseFontSizePxFromStylePlain")
internal fun String.parseFontSizePxFromStyle(): Int? = parseFontSizePxFromStyle(this)

@JvmName("parseFontFamilyFromStylePlain")
internal fun String.parseFontFamilyFromStyle(): String? = parseFontFamilyFromStyle(this)

internal fun parseTextAlignFromStyle(style: String): NoteTextAlign? =
    when (styleAttributeValue(style, "text-align")?.lowercase()) {
        "center" -> NoteTextAlign.CENTER
        "right", "end" -> NoteTextAlign.RIGHT
        "left", "start" -> NoteTextAlign.LEFT
        else -> null
    }

/**
 * Unlike the style parser, this also accepts "middle" and a null input.
 */
internal fun parseTextAlignAttribute(raw: String?): NoteTextAlign? =
    when (raw?.lowercase()) {
        "center", "middle" -> NoteTextAlign.CENTER
        "right", "end" -> NoteTextAlign.RIGHT
        "left", "start" -> NoteTextAlign.LEFT
        else -> null
    }

@JvmName("parseTextAlignFromStylePlain")
internal fun String.parseTextAlignFromStyle(): NoteTextAlign? = parseTextAlignFromStyle(this)

@JvmName("parseTextAlignAttributePlain")
internal fun String?.parseTextAlignAttribute(): NoteTextAlign? = parseTextAlignAttribute(this)

/**
 * Names are compared after trimming and lowercasing, while values are trimmed but keep their case.
 * A declaration with nothing before ':' is skipped. Only the first match counts, so
 * "color:red;color:blue" gives "red".
 */
private fun styleAttributeValue(style: String, property: String): String? {
    return style.split(';').firstNotNullOfOrNull { declaration ->
        val colon = declaration.indexOf(':')
        if (colon <= 0) return@firstNotNullOfOrNull null
        val name = declaration.substring(0, colon).trim().lowercase()
        if (name == property) declaration.substring(colon + 1).trim() else null
    }
}

/**
 * Masks off alpha and pads to six lowercase hex digits: 0xFF00FF00 becomes "#00ff00".
 */
internal fun Int.toHtmlHexColor(): String = "#" + (this and 0xFFFFFF).toString(16).padStart(6, '0')

internal fun escapeHtmlText(text: String): String = text.escapeHtmlText()

@JvmName("escapeHtmlTextPlain")
internal fun String.escapeHtmlText(): String = buildString(length) {
    for (char in this@escapeHtmlText) {
        when (char) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\u00A0' -> append("&nbsp;")
            else -> append(char)
        }
    }
}
