/*
 * Turns module font names into CSS font-family text: generic keywords become CSS generics, and
 * other names are quoted.
 */
@file:JvmName("ModuleHtmlFontResolverKt")

package ua.fenvovan.mp.domain.modulehtml

/** Maps FenvoVan module font names to valid CSS font-family values. */
fun moduleHtmlCssFontFamilyName(fontName: String): String =
    when (fontName.trim().lowercase()) {
        "serif" -> "serif"
        "sans" -> "sans-serif"
        "monospace" -> "monospace"
        else -> fontName.trim()
    }

fun moduleHtmlCssFontFamilyValue(fontName: String): String {
    val name = moduleHtmlCssFontFamilyName(fontName)
    // Generic names stay bare. Any other name is quoted with its apostrophes dropped, so "Bob's
    // Font" becomes "'Bobs Font'".
    return when (name) {
        "serif", "sans-serif", "monospace" -> name
        else -> "'${name.replace("'", "")}'"
    }
}
