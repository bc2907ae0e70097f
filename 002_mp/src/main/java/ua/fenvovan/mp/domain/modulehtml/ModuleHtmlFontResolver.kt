/*
 * Builds CSS @font-face rules for user font files kept in the user/fonts folder under the data
 * root. contentFontFaceCssRule takes its src from contentFontFaceSrcUrl. That method skips blank
 * and preset names, tries each suffix from FontPaths in order, and keeps the first file the
 * injected check reports as present. The default check always returns false, so no rule is
 * produced unless a check is supplied.
 */
package ua.fenvovan.mp.domain.modulehtml

import ua.fenvovan.mp.domain.style.FontPaths
import ua.fenvovan.mp.domain.style.StyleFontPresets

class ModuleHtmlFontResolver(
    private val dataRootPath: String,
    private val fontFileExists: (absolutePath: String) -> Boolean = { false },
) {
    fun fontsDirectoryFileUrl(): String = "file://${fontsDirectoryAbsolutePath().trimEnd('/')}/"

    fun fontsDirectoryAbsolutePath(): String = "${dataRootPath.trimEnd('/')}/user/fonts"

    fun contentFontFaceSrcUrl(fontFamilyName: String): String? {
        if (fontFamilyName.isBlank() || fontFamilyName in StyleFontPresets.ALL) return null

        val fontsDirectory = fontsDirectoryAbsolutePath()
        return FontPaths.USER_FONT_FILE_SUFFIXES.firstNotNullOfOrNull { suffix ->
            val fileName = "$fontFamilyName$suffix"
            val absolutePath = "$fontsDirectory/$fileName"
            // The path sits inside single quotes, so backslashes are doubled and apostrophes are
            // escaped first.
            if (fontFileExists(absolutePath)) "url('file://${cssStringEscape(absolutePath)}')" else null
        }
    }

    fun contentFontFaceCssRule(fontFamilyName: String): String? {
        val srcUrl = contentFontFaceSrcUrl(fontFamilyName) ?: return null
        return "@font-face { font-family: ${moduleHtmlCssFontFamilyValue(fontFamilyName)}; src: $srcUrl }"
    }

    private fun cssStringEscape(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")
}
