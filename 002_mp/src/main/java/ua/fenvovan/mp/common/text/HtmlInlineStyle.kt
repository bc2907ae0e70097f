package ua.fenvovan.mp.common.text

/**
 * A minimal, immutable inline-style model for HTML markup.
 *
 * [forElement] derives a child style from a parent's style plus a list of declaration sets, the
 * way a browser cascades CSS down the tree. Modeled properties: bold, italic, underline,
 * strikethrough, text and background colour, vertical position, the `<small>` scale hint, font
 * family and font size.
 */
data class HtmlInlineStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strikethrough: Boolean = false,
    /** Text colour as `0xAARRGGBB`, or `null` for the document default. */
    val color: Int? = null,
    /** Background ("highlight") colour as `0xAARRGGBB`, or `null` when the text has no highlight. */
    val background: Int? = null,
    val baseline: Baseline = Baseline.NORMAL,
    /** `<small>`: a typographic scale hint. */
    val smaller: Boolean = false,
    /** The effective `font-family` for this subtree, or `null` for the document default. */
    val fontFamily: String? = null,
    /**
     * An explicit `font-size`, in **em** (relative to the surrounding text), or `null` for the
     * inherited size. Always positive.
     */
    val fontSizeEm: Float? = null,
) {
    /** Vertical placement of glyphs relative to the baseline (CSS `vertical-align: sub|super`). */
    enum class Baseline { NORMAL, SUPERSCRIPT, SUBSCRIPT }

    /**
     * The style declarations of one stylesheet rule (or a whole inline `style=` attribute). Each
     * property is `null` when the rule doesn't mention it — so several rules a single element
     * matches can be merged by later-wins, the way CSS does.
     */
    data class Declarations(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val underline: Boolean? = null,
        val strikethrough: Boolean? = null,
        val color: Int? = null,
        val background: Int? = null,
        val baseline: Baseline? = null,
        val fontFamily: String? = null,
        val fontSizeEm: Float? = null,
    ) {
        /**
         * This relies on data-class equality, so it is true only when every property is null.
         */
        val isEmpty: Boolean get() = this == EMPTY

        /** Overlays these declarations onto [style], inheriting anything left unset. */
        fun applyTo(style: HtmlInlineStyle): HtmlInlineStyle = HtmlInlineStyle(
            bold = bold ?: style.bold,
            italic = italic ?: style.italic,
            underline = underline ?: style.underline,
            strikethrough = strikethrough ?: style.strikethrough,
            color = color ?: style.color,
            background = background ?: style.background,
            baseline = baseline ?: style.baseline,
            // Declarations have no `<small>` counterpart; keep the incoming hint.
            smaller = style.smaller,
            fontFamily = fontFamily ?: style.fontFamily,
            fontSizeEm = fontSizeEm ?: style.fontSizeEm,
        )

        /**
         * Unknown properties and unparseable values return this unchanged, so an earlier value for
         * the property survives. Numeric weights count as bold from 600 up, so "700" is bold and
         * "500" is not. Font size accepts only em: "1.5em" gives 1.5, while "2rem", "12px" and
         * "0em" are ignored. Only the first family in a fallback list is kept.
         */
        private fun withProperty(property: String, value: String): Declarations = when (property) {
            "font-weight" -> when (value.lowercase()) {
                "bold", "bolder" -> copy(bold = true)
                "normal", "lighter" -> copy(bold = false)
                else -> value.lowercase().toIntOrNull()?.let { copy(bold = it >= 600) } ?: this
            }
            "font-family" -> value.substringBefore(',').trim().trim('\'', '"').trim()
                .takeIf { it.isNotEmpty() }?.let { copy(fontFamily = it) } ?: this
            "color" -> HtmlCssColor.parseArgb(value)?.let { copy(color = it) } ?: this
            // The `background` shorthand: take the first space-separated token that parses as a colour.
            "background" -> value.lowercase().split(' ')
                .firstNotNullOfOrNull { HtmlCssColor.parseArgb(it) }
                ?.let { copy(background = it) } ?: this
            "background-color" ->
                HtmlCssColor.parseArgb(value)?.let { copy(background = it) } ?: this
            "vertical-align" -> when (value.lowercase()) {
                "sub" -> copy(baseline = Baseline.SUBSCRIPT)
                "super" -> copy(baseline = Baseline.SUPERSCRIPT)
                "baseline" -> copy(baseline = Baseline.NORMAL)
                else -> this
            }
            "text-decoration", "text-decoration-line" -> {
                // "none" anywhere in the value clears both decorations, even when "underline" or
                // "line-through" also appear.
                val lower = value.lowercase()
                if ("none" in lower) {
                    copy(underline = false, strikethrough = false)
                } else {
                    // Only ever turns a decoration on. A decoration the value doesn't name keeps
                    // what earlier declarations in the same list set, which may still be null and
                    // inherit.
                    copy(
                        underline = if ("underline" in lower) true else underline,
                        strikethrough = if ("line-through" in lower) true else strikethrough,
                    )
                }
            }
            "font-style" -> when (value.lowercase()) {
                "italic", "oblique" -> copy(italic = true)
                "normal" -> copy(italic = false)
                else -> this
            }
            "font-size" -> value.lowercase()
                .takeIf { it.endsWith("em") && !it.endsWith("rem") }
                ?.removeSuffix("em")?.trim()?.toFloatOrNull()
                ?.takeIf { it > 0f }
                ?.let { copy(fontSizeEm = it) } ?: this
            else -> this
        }

        companion object {
            val EMPTY = Declarations()

            /** Parses a `;`-separated `property: value` declaration list (a rule body or a style attr). */
            fun parse(css: String): Declarations {
                var result = EMPTY
                for (part in css.split(';')) {
                    val colon = part.indexOf(':')
                    // This skips parts with no colon or an empty property name, such as the empty
                    // tail after a final `;`.
                    if (colon <= 0) continue
                    // Only the property name is lowercased here. Each branch lowercases the value
                    // itself where needed, so font-family names keep their case.
                    val property = part.substring(0, colon).trim().lowercase()
                    // A trailing `!important` is ignored.
                    val value = part.substring(colon + 1).trim().removeSuffix("!important").trim()
                    // A property repeated within one body resolves later-wins, because each step
                    // builds on the previous result.
                    result = result.withProperty(property, value)
                }
                return result
            }

            /** Just a text colour. */
            fun ofColor(color: Int?): Declarations = Declarations(color = color)
        }
    }

    /** Returns the style a child element `<[tagName]>` renders with, given its [declarations]. */
    fun forElement(tagName: String, declarations: List<Declarations>): HtmlInlineStyle {
        // Applying the tag's built-in effect before the declarations lets them override it. For
        // example, `<b style="font-weight: normal">` renders non-bold.
        var child = when (tagName) {
            "b", "strong", "h1", "h2", "h3", "h4", "h5", "h6", "th" -> copy(bold = true)
            "i", "em", "cite", "var", "dfn" -> copy(italic = true)
            "u", "ins" -> copy(underline = true)
            "s", "strike", "del" -> copy(strikethrough = true)
            "sup" -> copy(baseline = Baseline.SUPERSCRIPT)
            "sub" -> copy(baseline = Baseline.SUBSCRIPT)
            "small" -> copy(smaller = true)
            else -> this
        }
        // Later declarations win.
        for (declaration in declarations) child = declaration.applyTo(child)
        return child
    }

    companion object {
        /**
         * All flags false, colours and font unset, baseline normal.
         */
        val DEFAULT = HtmlInlineStyle()
    }
}
