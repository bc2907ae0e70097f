package ua.fenvovan.mp.common.text

/**
 * CSS style declarations extracted from a document's `<style>` blocks. This deliberately supports only simple
 * selectors: tag names and class selectors. Complex CSS (descendant/combinators/at-rule blocks) is ignored
 * rather than partially applied.
 */
class HtmlInlineStyleSheet private constructor(
    private val rules: List<Rule>
) {
    val isEmpty: Boolean
        get() = rules.isEmpty()

    /** @return declarations from every matching rule, ordered from low to high CSS priority. */
    fun declarationsFor(tagName: String, classes: List<String>): List<HtmlInlineStyle.Declarations> {
        if (rules.isEmpty()) {
            return emptyList()
        }
        return rules
            .filter { it.matches(tagName, classes) }
            .sortedWith(compareBy<Rule> { it.specificity }.thenBy { it.order })
            .map { it.declarations }
    }

    override fun equals(other: Any?): Boolean = other is HtmlInlineStyleSheet && other.rules == rules

    override fun hashCode(): Int = rules.hashCode()

    private data class Rule(
        val tagName: String?,
        val className: String?,
        val order: Int,
        val declarations: HtmlInlineStyle.Declarations
    ) {
        // Simplified CSS specificity: a class selector outranks a tag selector; both together rank highest.
        val specificity: Int
            get() {
                // Examples: "p.note" scores 11, ".note" scores 10, "p" scores 1.
                val classPart = if (className != null) 10 else 0
                val tagPart = if (tagName != null) 1 else 0
                return classPart + tagPart
            }

        fun matches(elementTagName: String, classes: List<String>): Boolean {
            // Stored tag names are lowercase, so elementTagName must be lowercase to match; class
            // names are compared ignoring case.
            if (tagName != null && tagName != elementTagName) {
                return false
            }
            if (className != null && classes.none { it.equals(className, ignoreCase = true) }) {
                return false
            }
            return true
        }
    }

    companion object {
        val EMPTY = HtmlInlineStyleSheet(emptyList())

        private val CommentRegex = Regex("""/\*[\s\S]*?\*/""")
        private val SimpleSelectorRegex =
            Regex("""^([A-Za-z][A-Za-z0-9]*)?(?:\.(-?[A-Za-z_][A-Za-z0-9_-]*))?$""")

        fun fromDocument(documentHtml: String): HtmlInlineStyleSheet {
            // This check skips the regex scan when no style element can be present.
            if (!documentHtml.contains("<style", ignoreCase = true)) {
                return EMPTY
            }
            // All style blocks are joined in document order, so rules from later blocks get a
            // later order.
            val styles = StyleElementRegex.findAll(documentHtml).joinToString(separator = "\n") { it.groupValues[1] }
            return parse(styles)
        }

        fun parse(css: String): HtmlInlineStyleSheet {
            // Comments become a space so that braces inside them are not counted and text on
            // either side stays separated.
            val source = css.replace(CommentRegex, " ")
            val rules = mutableListOf<Rule>()
            var index = 0

            while (index < source.length) {
                val open = source.indexOf('{', index)
                if (open < 0) {
                    break
                }
                // A statement at-rule ends at its semicolon and has no block; skip past it.
                val semicolon = source.indexOf(';', index)
                if (semicolon in index until open && source.substring(index, semicolon).trim().startsWith('@')) {
                    index = semicolon + 1
                    continue
                }
                val selectorPart = source.substring(index, open).trim()
                val close = source.indexOfMatchingBrace(open)
                // An unclosed block takes the rest of the text as its declarations and ends the
                // loop.
                val declarationText = source.substring(open + 1, if (close < 0) source.length else close)
                index = if (close < 0) source.length else close + 1

                // The matching-brace scan already consumed the whole at-rule block, so rules
                // nested inside it are dropped rather than applied.
                if (selectorPart.startsWith('@')) {
                    continue
                }
                val declarations = HtmlInlineStyle.Declarations.parse(declarationText)
                if (declarations.isEmpty) {
                    continue
                }

                for (selectorText in selectorPart.split(',')) {
                    // Selectors with combinators, ids or pseudo-classes fail this match and are
                    // skipped on their own, leaving the other selectors in the list.
                    val match = SimpleSelectorRegex.matchEntire(selectorText.trim()) ?: continue
                    val tagName = match.groupValues[1].lowercase().ifEmpty { null }
                    val className = match.groupValues[2].ifEmpty { null }
                    // Skip empty selectors and rules for ignored root tags.
                    if ((tagName == null && className == null) || tagName in IgnoredTagNames) {
                        continue
                    }
                    // Each comma-separated selector becomes its own rule sharing the same
                    // declarations. Order records source position, so when specificity ties, the
                    // later rule sorts later and wins.
                    rules.add(Rule(tagName = tagName, className = className, order = rules.size, declarations = declarations))
                }
            }

            return if (rules.isEmpty()) EMPTY else HtmlInlineStyleSheet(rules)
        }

        /** [open] must index an opening brace; returns the index of its matching closing brace, or -1 if none. */
        private fun String.indexOfMatchingBrace(open: Int): Int {
            var depth = 0
            for (i in open until length) {
                when (this[i]) {
                    '{' -> depth += 1
                    '}' -> {
                        depth -= 1
                        if (depth == 0) {
                            return i
                        }
                    }
                }
            }
            return -1
        }

        private val StyleElementRegex =
            Regex("""(?i)<style\b[^>]*>([\s\S]*?)</style\s*>""")

        /** Tag names whose rules are never indexed. */
        private val IgnoredTagNames = setOf("html", "body")
    }
}
