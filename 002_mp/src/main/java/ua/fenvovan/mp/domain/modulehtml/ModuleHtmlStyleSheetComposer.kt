/*
 * Builds the screen-media `<style>` block for module HTML from a Request. It emits an optional
 * `@font-face`, then a body rule from the content font and color settings, then fixed link, list,
 * highlight and sentence-spacing rules. Next comes the module's own style, with theme color codes
 * substituted and, when a font size is given, scaled by HtmlContentSizeAdjuster. Margin resets
 * close the block. Later rules win over earlier ones of equal specificity, so these final resets
 * can override matching selectors in the module style.
 */
package ua.fenvovan.mp.domain.modulehtml

import ua.fenvovan.mp.common.text.toFixedDecimals

object ModuleHtmlStyleSheetComposer {
    /** Fractional digits of the body `line-height` value. */
    private const val LINE_HEIGHT_DECIMALS = 2

    /**
     * Inputs for one compose call. Only htmlStyle and the content fields have defaults, and each
     * content field that is null, blank or non-positive is left out of the output.
     */
    data class Request(
        val themeColors: ModuleHtmlThemeColors,
        val htmlStyle: String = "",
        val hyperlinkColorCss: String,
        val moduleHtmlTextColorCss: String,
        val backgroundColorCss: String,
        val highlightedBackgroundColorCss: String,
        /** When set with [contentFontFaceSrcUrl], emits `@font-face`. */
        val contentFontFamily: String? = null,
        val contentFontFaceSrcUrl: String? = null,
        /** When set, adds a text color to the body style. */
        val contentForegroundColorCss: String? = null,
        /** When positive, sets the body font size and scales the module style sheet. */
        val contentFontSizePx: Float? = null,
        val contentLineHeightEm: Float? = null,
    )

    fun compose(request: Request): String = buildString {
        appendLine("<style media='screen' type='text/css'>")
        val family = request.contentFontFamily
        val faceSrc = request.contentFontFaceSrcUrl
        /**
         * The face is declared only when both family and source are non-blank, while the body
         * font-family below needs only the family.
         */
        if (!family.isNullOrBlank() && !faceSrc.isNullOrBlank()) {
            appendLine("@font-face { font-family: ${moduleHtmlCssFontFamilyValue(family)}; src: $faceSrc }")
        }
        /**
         * A null, zero or negative size becomes null, which drops both the body font-size and the
         * scaling of the module style; for example, 0f yields neither.
         */
        val fontPx = request.contentFontSizePx?.takeIf { it > 0f }
        append("body { margin: 0; padding: 0;")
        /**
         * Trimming makes a whitespace-only color count as absent, so no color declaration is
         * written for it.
         */
        val fg = request.contentForegroundColorCss?.trim().orEmpty()
        if (fg.isNotEmpty()) {
            append(" color: $fg;")
        }
        if (!family.isNullOrBlank()) {
            append(" font-family: ")
            append(moduleHtmlCssFontFamilyValue(family))
            append(";")
        }
        if (fontPx != null) {
            append(" font-size: ")
            append(HtmlContentSizeAdjuster.formatPx(fontPx))
            append(";")
        }
        val lineEm = request.contentLineHeightEm
        if (lineEm != null && lineEm > 0f) {
            append(" line-height: ")
            // The line height is written with two fractional digits through toFixedDecimals.
            append(lineEm.toFixedDecimals(LINE_HEIGHT_DECIMALS))
            append(";")
        }
        appendLine(" }")
        append("a { color: ")
        append(request.hyperlinkColorCss)
        appendLine("; }")

        appendLine(".list { color: ${request.moduleHtmlTextColorCss} }")
        appendLine(
            "a.list { color: ${request.hyperlinkColorCss}; text-decoration: none }",
        )
        appendLine(
            ".highlight {\n" +
                "    background-color: ${request.highlightedBackgroundColorCss};\n" +
                "    border-radius: 3px;\n" +
                "}",
        )

        appendLine(
            ".sentence:after {\n" +
                "     content: ' ';\n" +
                "    background-color: ${request.backgroundColorCss};\n" +
                " }",
        )

        /**
         * Color codes are replaced first, so the size adjuster receives the substituted text
         * rather than the raw module style.
         */
        val htmlStyleSubstituted = ModuleHtmlThemeColorSubstitutor.substituteInHtmlStyle(
            request.htmlStyle,
            request.themeColors,
        )
        appendLine(
            if (fontPx != null) {
                HtmlContentSizeAdjuster.adjustStyleSheet(htmlStyleSubstituted, fontPx)
            } else {
                htmlStyleSubstituted
            },
        )
        appendLine("table { color: inherit; }")
        /**
         * Gives block elements a 0.35em top gap and removes it from first children, except a
         * paragraph with the commentary_header class. Empty paragraphs and divs collapse to
         * nothing.
         */
        appendLine(
            "p,h1,h2,h3,h4,h5,h6,div,dl,dt,dd{margin:0.35em 0 0 0;padding:0;}" +
                "p:first-child:not(.commentary_header),h1:first-child,h2:first-child,h3:first-child," +
                "h4:first-child,h5:first-child,h6:first-child,div:first-child,dl:first-child,dt:first-child," +
                "dd:first-child{margin-top:0;}p:empty,div:empty{margin:0;padding:0;}" +
                "p.strong_morphology{margin-bottom:0.35em;}" +
                ".commentary_popup_header,.footnote_header{margin:0;padding:0;}" +
                ".dictionary_popup_header{margin:0;padding:0 0 0.35em 0;}",
        )
        append(" </style>")
    }
}
