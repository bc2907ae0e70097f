package ua.fenvovan.mp.domain.modulehtml

import ua.fenvovan.mp.common.text.toFixedDecimals

/**
 * Scales the font sizes of module HTML/CSS content to a given main text size in pixels.
 *
 * Main-text rules (`*`, `html`, `:root`, `body`) get the requested size directly, while
 * other absolute font sizes (px, pt, rem, keywords, ...) are converted to pixels and scaled
 * by the ratio between the requested size and the module's own main text size.
 */
object HtmlContentSizeAdjuster {

    // Default 1rem size of a browser (the "medium" keyword), used when a stylesheet
    // declares no root size of its own.
    private const val BROWSER_DEFAULT_FONT_SIZE_PX = 16f

    private const val PX_DECIMALS = 2

    private data class ModuleSizes(val rootPx: Float, val mainPx: Float)

    private val commentPattern = Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL)
    private val rulePattern = Regex("""([^{}]*)\{([^{}]*)\}""")
    /**
     * The prefix group keeps names such as x-font-size from matching; the last group keeps
     * !important.
     */
    private val fontSizeDeclarationPattern = Regex(
        pattern = """(^|[;\s])(font-size\s*:\s*)([^;!}]+?)(\s*(?:!important)?\s*)(?=;|$)""",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    // The font shorthand mixes the size with style, weight, line-height and family, so the
    // size token is picked out of its value separately.
    private val fontShorthandDeclarationPattern = Regex(
        pattern = """(^|[;\s])(font\s*:\s*)([^;!}]+?)(\s*(?:!important)?\s*)(?=;|$)""",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    /**
     * Only a single plain length matches; calc() and similar values stay unchanged.
     */
    private val lengthPattern = Regex(
        pattern = """^([+-]?(?:\d+\.?\d*|\.\d+))(px|pt|pc|in|cm|mm|q|rem|em|ex|ch|%)$""",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    private val mainTextSelectorPattern = Regex(
        pattern = """^(?:\*|body|html|:root|html\s*>?\s*body)$""",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    // Selectors whose font size sets the root (1rem) size rather than the main text size.
    private val rootSelectorPattern = Regex(
        pattern = """^(?:html|:root)$""",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    // Pixel sizes of the CSS font-size keywords, medium being 16px.
    private val keywordSizesPx = mapOf(
        "xx-small" to 9f,
        "x-small" to 10f,
        "small" to 13f,
        "medium" to 16f,
        "large" to 18f,
        "x-large" to 24f,
        "xx-large" to 32f,
        "xxx-large" to 48f,
        "initial" to 16f,
    )
    /**
     * CSS absolute units at 96px per inch: 12pt is 16px, q is a quarter millimetre.
     */
    private val absoluteUnitPx = mapOf(
        "px" to 1f,
        "pt" to 4f / 3f,
        "pc" to 16f,
        "in" to 96f,
        "cm" to 96f / 2.54f,
        "mm" to 96f / 25.4f,
        "q" to 96f / (2.54f * 4f * 10f),
    )

    private val styleBlockPattern = Regex(
        pattern = """(<style\b[^>]*>)(.*?)(</style\s*>)""",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val openingTagPattern = Regex("""<([a-zA-Z][\w-]*)((?:[^>"']|"[^"]*"|'[^']*')*)>""")
    private val styleAttributePattern = Regex(
        pattern = """(\sstyle\s*=\s*)(?:"([^"]*)"|'([^']*)')""",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    private val fontSizeAttributePattern = Regex(
        pattern = """\ssize\s*=\s*["']?\s*([+-]?)(\d+)""",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    // Pixel sizes of the legacy <font size="1".."7"> values.
    private val fontTagSizesPx = listOf(10f, 13f, 16f, 18f, 24f, 32f, 48f)

    // Size a relative <font size="+n"/"-n"> is counted from.
    private const val FONT_TAG_BASE_SIZE = 3

    fun adjustStyleSheet(css: String, contentFontSizePx: Float): String {
        // A non-positive requested size returns the input unchanged.
        if (css.isBlank() || contentFontSizePx <= 0f) return css
        // Comments are dropped first so braces or semicolons inside them cannot split rules; the
        // output has no comments.
        val plainCss = css.replace(commentPattern, "")
        return adjustRules(plainCss, contentFontSizePx, moduleSizes(plainCss))
    }

    fun adjustMarkup(html: String, contentFontSizePx: Float): String {
        if (html.isBlank() || contentFontSizePx <= 0f) return html
        val embeddedCss = styleBlockPattern.findAll(html).joinToString("\n") { blockMatch ->
            blockMatch.groupValues[2].replace(commentPattern, "")
        }
        val sizes = moduleSizes(embeddedCss)
        // Every size is scaled by requested over module main size: with 20px requested and a 16px
        // body, 12pt (16px) becomes 20px.
        val scale = contentFontSizePx / sizes.mainPx
        // Each style block is rewritten with sizes taken from all blocks together, so a body size
        // declared in one block also scales the others.
        val withAdjustedStyleBlocks = styleBlockPattern.replace(html) { blockMatch ->
            val css = blockMatch.groupValues[2].replace(commentPattern, "")
            blockMatch.groupValues[1] +
                adjustRules(css, contentFontSizePx, sizes) +
                blockMatch.groupValues[3]
        }
        // Runs after the style blocks are rewritten, so only opening tags are touched; their
        // quoted attribute values may contain '>'.
        return openingTagPattern.replace(withAdjustedStyleBlocks) { tagMatch ->
            adjustTag(tagMatch, scale, sizes.rootPx)
        }
    }

    private fun adjustTag(tag: MatchResult, scale: Float, rootPx: Float): String {
        val name = tag.groupValues[1]
        val attributes = tag.groupValues[2]
        val styleAttribute = styleAttributePattern.find(attributes)
        // groups[2] is null only when the single-quoted form matched; an empty double-quoted value
        // gives "", which keeps the double quotes.
        val styleDeclarations = styleAttribute?.let { it.groups[2]?.value ?: it.groupValues[3] }
        // Checked on the declarations before they are rewritten, so a font-size that could not be
        // converted still overrides a legacy size attribute.
        val hasInlineFontSize = styleDeclarations != null &&
            lastFontSizeValue(styleDeclarations) != null
        val scaledAttributes = if (styleAttribute == null || styleDeclarations == null) {
            attributes
        } else {
            val quote = if (styleAttribute.groups[2] != null) "\"" else "'"
            val rewrittenDeclarations = rewriteSizes(styleDeclarations) { value ->
                absolutePx(value, rootPx)?.times(scale)
            }
            attributes.replaceRange(
                styleAttribute.range,
                "${styleAttribute.groupValues[1]}$quote$rewrittenDeclarations$quote",
            )
        }
        // Legacy <font size> only applies when the tag's inline style sets no font size.
        val fontTagPx = if (name.equals("font", ignoreCase = true) && !hasInlineFontSize) {
            fontTagSizePx(scaledAttributes)
        } else {
            null
        }
        val withFontSize = if (fontTagPx == null) {
            scaledAttributes
        } else {
            val declaration = "font-size: ${formatPx(fontTagPx * scale)}"
            // Searched again because the rewritten style attribute may have a different length,
            // which shifts the earlier range.
            val existingStyle = styleAttributePattern.find(scaledAttributes)
            if (existingStyle == null) {
                "$scaledAttributes style=\"$declaration\""
            } else {
                val quote = if (existingStyle.groups[2] != null) "\"" else "'"
                val existingDeclarations = existingStyle.groups[2]?.value ?: existingStyle.groupValues[3]
                // The trailing ';' is dropped so joining never produces ";;".
                val declarations = existingDeclarations.trim().trimEnd(';')
                val joined = if (declarations.isEmpty()) {
                    declaration
                } else {
                    "$declarations; $declaration"
                }
                scaledAttributes.replaceRange(
                    existingStyle.range,
                    "${existingStyle.groupValues[1]}$quote$joined$quote",
                )
            }
        }
        return "<$name$withFontSize>"
    }

    private fun fontTagSizePx(attributes: String): Float? {
        val sizeAttribute = fontSizeAttributePattern.find(attributes) ?: return null
        // A digit run too long for an Int gives null, so no size is applied.
        val digits = sizeAttribute.groupValues[2].toIntOrNull() ?: return null
        // Out-of-range sizes clamp to 1..7: size="9" gives 48px, size="-5" gives 3-5=-2, then 1,
        // so 10px.
        val size = when (sizeAttribute.groupValues[1]) {
            "+" -> FONT_TAG_BASE_SIZE + digits
            "-" -> FONT_TAG_BASE_SIZE - digits
            else -> digits
        }.coerceIn(1, fontTagSizesPx.size)
        return fontTagSizesPx[size - 1]
    }

    private fun adjustRules(css: String, contentFontSizePx: Float, sizes: ModuleSizes): String {
        val scale = contentFontSizePx / sizes.mainPx
        return rulePattern.replace(css) { match ->
            val selectors = match.groupValues[1]
            val declarations = match.groupValues[2]
            val selectorText = selectorTextOf(selectors)
            // At-rules with their own declaration blocks (such as @font-face) are left as they are.
            if (selectorText.startsWith("@")) {
                match.value
            } else {
                val rewritten = when {
                    isMainTextRule(selectorText) -> {
                        // Every font-size in a main-text rule becomes the requested size, even a
                        // relative one such as 62.5% or 1em.
                        rewriteSizes(declarations) { contentFontSizePx }
                    }
                    else -> rewriteSizes(declarations) { value ->
                        absolutePx(value, sizes.rootPx)?.times(scale)
                    }
                }
                "$selectors{$rewritten}"
            }
        }
    }

    // Estimates the root (1rem) size declared on html/:root and the main text size declared
    // on the other main-text rules, falling back to the browser default.
    private fun moduleSizes(css: String): ModuleSizes {
        var rootPx = BROWSER_DEFAULT_FONT_SIZE_PX
        var bodyPx: Float? = null
        rulePattern.findAll(css).forEach { match ->
            val selectorText = selectorTextOf(match.groupValues[1])
            if (selectorText.startsWith("@") || !isMainTextRule(selectorText)) return@forEach
            val value = lastFontSizeValue(match.groupValues[2]) ?: return@forEach
            // A group mixing root and body selectors, such as "html, body", counts as main text,
            // not root.
            val isRoot = selectorList(selectorText).all { it.matches(rootSelectorPattern) }
            if (isRoot) {
                // A root size resolves against the browser default: 62.5% on html gives 10px.
                resolvePx(value, BROWSER_DEFAULT_FONT_SIZE_PX, BROWSER_DEFAULT_FONT_SIZE_PX)
                    ?.let { rootPx = it }
            } else {
                // The last resolvable main-text declaration becomes the main text size.
                resolvePx(value, rootPx, rootPx)?.let { bodyPx = it }
            }
        }
        // Without a main-text size the root size is used, so the scale is requested over 1rem.
        return ModuleSizes(rootPx = rootPx, mainPx = bodyPx ?: rootPx)
    }

    // The selector group may begin with preceding statements ending in ';' (such as @import),
    // so only the text after the last ';' is the selector.
    private fun selectorTextOf(rawSelectors: String): String =
        rawSelectors.substringAfterLast(';').trim()

    // Rules targeting the document as a whole (*, html, :root, body) carry the main text size.
    private fun isMainTextRule(selectorText: String): Boolean {
        val selectors = selectorList(selectorText)
        // One matching selector is enough, so in "body, .x" the .x rule also gets the requested
        // size.
        return selectors.isNotEmpty() && selectors.any { it.matches(mainTextSelectorPattern) }
    }

    private fun selectorList(selectorText: String): List<String> = selectorText
        .split(',')
        .map { it.trim().replace(Regex("\\s+"), " ") }
        .filter { it.isNotEmpty() }

    // CSS lets a later declaration win, so the last one is the effective size.
    private fun lastFontSizeValue(declarations: String): String? {
        val longhand = fontSizeDeclarationPattern.findAll(declarations).lastOrNull()
        val shorthand = fontShorthandDeclarationPattern.findAll(declarations).lastOrNull()
        val shorthandSize = shorthand?.groupValues?.get(3)?.let(::shorthandSizeToken)?.value
        val shorthandIsLater = shorthand != null &&
            (longhand == null || shorthand.range.first > longhand.range.first)
        return if (shorthandIsLater && shorthandSize != null) {
            shorthandSize
        } else {
            longhand?.groupValues?.get(3) ?: shorthandSize
        }
    }

    private fun rewriteSizes(declarations: String, convert: (String) -> Float?): String {
        val withSizes = fontSizeDeclarationPattern.replace(declarations) { match ->
            val px = convert(match.groupValues[3].trim())
            if (px == null) {
                match.value
            } else {
                "${match.groupValues[1]}${match.groupValues[2]}${formatPx(px)}${match.groupValues[4]}"
            }
        }
        // The font-size pattern cannot match a "font:" declaration and this one cannot match
        // "font-size:", so no value is rewritten twice.
        return fontShorthandDeclarationPattern.replace(withSizes) { match ->
            val value = match.groupValues[3]
            val sizeToken = shorthandSizeToken(value)
            if (sizeToken == null) {
                match.value
            } else {
                val px = convert(sizeToken.value)
                if (px == null) {
                    match.value
                } else {
                    // Only the size token is replaced: "bold 12pt/1.5 serif" at scale 1.25 becomes
                    // "bold 20px/1.5 serif".
                    val rewrittenValue = value.replaceRange(sizeToken.range, formatPx(px))
                    "${match.groupValues[1]}${match.groupValues[2]}$rewrittenValue${match.groupValues[4]}"
                }
            }
        }
    }

    // font: [style] [variant] [weight] [stretch] size[/line-height] family
    // The size is the first length or keyword token followed by '/' or whitespace.
    private fun shorthandSizeToken(value: String): MatchResult? =
        Regex("(?<=^|\\s)[^\\s/]+(?=\\s*/|\\s)").findAll(value)
            .firstOrNull { token ->
                lengthPattern.matches(token.value) ||
                    keywordSizesPx.containsKey(token.value.lowercase())
            }

    private fun absolutePx(value: String, rootPx: Float): Float? {
        val normalized = value.trim().lowercase()
        keywordSizesPx[normalized]?.let { return it }
        val match = lengthPattern.matchEntire(normalized) ?: return null
        val amount = match.groupValues[1].toFloatOrNull() ?: return null
        // em, %, ex and ch are not absolute, so outside main-text rules they stay as written and
        // follow their already scaled parent.
        return when (match.groupValues[2]) {
            "rem" -> amount * rootPx
            else -> absoluteUnitPx[match.groupValues[2]]?.times(amount)
        }
    }

    private fun resolvePx(value: String, parentPx: Float, rootPx: Float): Float? {
        absolutePx(value, rootPx)?.let { return it }
        val normalized = value.trim().lowercase()
        return when (normalized) {
            "smaller" -> parentPx / 1.2f
            "larger" -> parentPx * 1.2f
            else -> {
                val match = lengthPattern.matchEntire(normalized) ?: return null
                val amount = match.groupValues[1].toFloatOrNull() ?: return null
                val resolved = when (match.groupValues[2]) {
                    "%" -> amount / 100f * parentPx
                    "em" -> amount * parentPx
                    "ex", "ch" -> amount * parentPx / 2f
                    else -> return null
                }
                // Zero or negative relative sizes are not used.
                resolved.takeIf { it > 0f }
            }
        }
    }

    fun formatPx(px: Float): String {
        // Trimming zeros relies on a decimal point being present: 20.00 becomes 20px, 13.33 stays
        // 13.33px.
        val rendered = px.toFixedDecimals(PX_DECIMALS).trimEnd('0').trimEnd('.')
        return "${rendered}px"
    }
}
