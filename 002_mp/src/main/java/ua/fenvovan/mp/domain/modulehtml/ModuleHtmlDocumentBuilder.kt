/*
 * Turns a body HTML fragment into a complete HTML page string. prepareBodyHtml runs the fragment
 * through include expansion, nbsp collapsing and theme color substitution, and for the balloon
 * surface it also renames a header class and trims trailing empty blocks. buildDocument calls it
 * first, then wraps the result in an optional head with the composed stylesheet, an optional
 * themed font tag, optional notification formatting and the caller's script. The Request surface
 * defaults to BALLOON, but prepareBodyHtml defaults to WINDOW when it is called directly.
 */
package ua.fenvovan.mp.domain.modulehtml

/**
 * Both collaborators may be null: without includeProcessor, includes stay unexpanded, and without
 * fontResolver, the stylesheet gets a null font-face source.
 */
class ModuleHtmlDocumentBuilder(
    private val includeProcessor: ModuleHtmlContentIncludeProcessor?,
    private val fontResolver: ModuleHtmlFontResolver? = null,
) {

    data class Request(
        val bodyHtml: String,
        val htmlStyle: String = "",
        val themeColors: ModuleHtmlThemeColors,
        val surface: ModuleHtmlDisplaySurface = ModuleHtmlDisplaySurface.BALLOON,
        val hyperlinkColorCss: String,
        val moduleHtmlTextColorCss: String,
        val backgroundColorCss: String,
        val highlightedBackgroundColorCss: String,
        val contentFontFamily: String,
        val contentForegroundColorCss: String,
        val textualIncludesOnly: Boolean = false,
        /**
         * When `false`, emit no `<head>` with CSS and no themed `<font>` wrapper around the body.
         */
        val withColorsAndFonts: Boolean = true,
        val addSpaceAtTheEndForCopying: Boolean = false,
        /**
         * When `true`, the body is rendered small, italic and centered.
         */
        val notificationMessage: Boolean = false,
        /**
         * Script text appended at the end of the body.
         */
        val ancillaryWindowJavaScript: String = "",
        /**
         * When [withColorsAndFonts], optional body font-size (`px`) and line-height (`em`).
         */
        val contentFontSizePx: Float? = null,
        val contentLineHeightEm: Float? = null,
        /**
         * When `false`, skip theme color substitution in the body.
         */
        val substituteThemeColors: Boolean = true,
    )

    fun buildDocument(request: Request): String {
        /**
         * The body is fully prepared before the copy padding is added, so the balloon
         * trailing-block trim can't remove that padding.
         */
        var body = prepareBodyHtml(
            bodyHtml = request.bodyHtml,
            themeColors = request.themeColors,
            textualIncludesOnly = request.textualIncludesOnly,
            surface = request.surface,
            substituteThemeColors = request.substituteThemeColors,
        )
        if (request.addSpaceAtTheEndForCopying) body += "<br>&nbsp;<br>&nbsp;<br>&nbsp;<br>&nbsp;"
        val html = StringBuilder("<html>\n")
        if (request.withColorsAndFonts) {
            // With no resolver, this is null and the composer gets no font-face URL.
            val fontFaceSrc = fontResolver?.contentFontFaceSrcUrl(request.contentFontFamily)
            val style = ModuleHtmlStyleSheetComposer.compose(
                ModuleHtmlStyleSheetComposer.Request(
                    themeColors = request.themeColors,
                    htmlStyle = request.htmlStyle,
                    hyperlinkColorCss = request.hyperlinkColorCss,
                    moduleHtmlTextColorCss = request.moduleHtmlTextColorCss,
                    backgroundColorCss = request.backgroundColorCss,
                    highlightedBackgroundColorCss = request.highlightedBackgroundColorCss,
                    contentFontFamily = request.contentFontFamily,
                    contentFontFaceSrcUrl = fontFaceSrc,
                    contentForegroundColorCss = request.contentForegroundColorCss,
                    contentFontSizePx = request.contentFontSizePx,
                    contentLineHeightEm = request.contentLineHeightEm,
                ),
            )
            // The head, with its charset, viewport and style, exists only when colors and fonts
            // are on; otherwise the page goes straight from html to body.
            html.append("<head>\n")
            html.append("<meta http-equiv='Content-Type' content='text/html; charset=utf-8'>\n")
            html.append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>\n")
            html.append(style)
            html.append("\n </head>\n")
        }
        html.append("<body id='fenvovan-content'>\n")
        if (request.withColorsAndFonts) {
            // The color value is inserted as given, without quotes, while the face name is wrapped
            // in single quotes after passing through moduleHtmlCssFontFamilyName.
            html.append("<font color=")
            html.append(request.contentForegroundColorCss)
            html.append(" face='")
            html.append(moduleHtmlCssFontFamilyName(request.contentFontFamily))
            html.append("'>")
        }
        /**
         * Notification formatting sits inside the font wrapper, so the themed color and face still
         * apply to the small italic centered text.
         */
        if (request.notificationMessage) {
            html.append("<i><center><small>")
            html.append(body)
            html.append("</small></center></i>")
        } else {
            html.append(body)
        }
        if (request.withColorsAndFonts) {
            html.append("</font>")
        }
        html.append("\n")
        /**
         * The script always follows the body on its own line, even when it is empty.
         */
        html.append(request.ancillaryWindowJavaScript)
        html.append("\n</body>\n</html>\n")
        return html.toString()
    }

    fun prepareBodyHtml(
        bodyHtml: String,
        themeColors: ModuleHtmlThemeColors,
        textualIncludesOnly: Boolean = false,
        surface: ModuleHtmlDisplaySurface = ModuleHtmlDisplaySurface.WINDOW,
        substituteThemeColors: Boolean = true,
    ): String {
        var html = bodyHtml
        // Expansion is skipped for an empty body, and textualIncludesOnly is passed through to
        // limit what the processor expands.
        if (includeProcessor != null && html.isNotEmpty()) {
            html = includeProcessor.expand(html, textualIncludesOnly)
        }
        // Collapsing runs after includes are expanded, so included content is collapsed too, and
        // it runs before color substitution.
        html = ModuleHtmlNbspSpaceCollapser.collapse(html)
        if (substituteThemeColors) {
            html = ModuleHtmlThemeColorSubstitutor.substituteInContent(html, themeColors)
        }
        if (surface == ModuleHtmlDisplaySurface.BALLOON) {
            // replaceClass returns a nullable string, and a null result becomes an empty body
            // rather than the unchanged input.
            html = ModuleHtmlCssClassNames.replaceClass(
                html,
                "commentary_header",
                "commentary_popup_header",
            ) ?: ""
            // Trailing empty blocks are trimmed only for balloons, so window bodies keep their
            // trailing spacing.
            html = ModuleHtmlTrailingEmptyBlocks.trim(html)
        }
        return html
    }
}
