/*
 * Replaces module color codes with the current theme's CSS colors, either in `<font color=...>`
 * tags of content or in `color:` declarations of a style sheet. Each marker pairs a numeric code
 * and a percent placeholder with the theme field it stands for. Both functions walk every marker
 * and code in list order, building a case-insensitive regex for each and rewriting the whole
 * string.
 */
package ua.fenvovan.mp.domain.modulehtml

object ModuleHtmlThemeColorSubstitutor {
    /**
     * Entry order sets replacement order. The closing quote in the content pattern and the
     * lookahead in the style pattern keep code 1 from matching code 10.
     */
    private val markers: List<Pair<List<String>, (colors: ModuleHtmlThemeColors) -> String>> = listOf(
        listOf("0", "%COLOR_TEXT%") to { colors: ModuleHtmlThemeColors -> colors.text },
        listOf("1", "%COLOR_RED%") to { colors: ModuleHtmlThemeColors -> colors.red },
        listOf("2", "%COLOR_GREEN%") to { colors: ModuleHtmlThemeColors -> colors.green },
        listOf("3", "%COLOR_BLUE%") to { colors: ModuleHtmlThemeColors -> colors.blue },
        listOf("4", "%COLOR_PURPLE%") to { colors: ModuleHtmlThemeColors -> colors.purple },
        listOf("5", "%COLOR_GREY%") to { colors: ModuleHtmlThemeColors -> colors.grey },
        listOf("10", "%COLOR_FOOTNOTE_MARKER%") to { colors: ModuleHtmlThemeColors -> colors.footnoteMarker },
    )

    fun substituteInContent(html: String, colors: ModuleHtmlThemeColors): String {
        var result = html
        markers.forEach { (codes, colorOf) ->
            val cssColor = colorOf(colors)
            val quotedCssColor = "'$cssColor'"
            // Matches a font tag whose only attribute is color, with any spacing and either quote
            // style around the code; for example, `<FONT color="2">` becomes `<font color='…'>`
            // holding colors.green.
            codes.forEach { code ->
                val pattern = Regex(
                    """<font\s*color\s*=\s*['\"]${Regex.escape(code)}['\"]>""",
                    RegexOption.IGNORE_CASE,
                )
                result = result.replace(pattern, "<font color=$quotedCssColor>")
            }
        }
        return result
    }

    fun substituteInHtmlStyle(htmlStyle: String, colors: ModuleHtmlThemeColors): String {
        var result = htmlStyle
        markers.forEach { (codes, colorOf) ->
            val cssColor = colorOf(colors)
            // The pattern is not anchored, so `background-color: 3` is rewritten too, and each
            // replacement leaves exactly one space after the colon.
            codes.forEach { code ->
                // The lookahead keeps code "1" from matching the start of "10".
                val pattern = Regex(
                    """color\s*:\s*${Regex.escape(code)}(?![0-9])""",
                    RegexOption.IGNORE_CASE,
                )
                result = result.replace(pattern, "color: $cssColor")
            }
        }
        return result
    }
}
