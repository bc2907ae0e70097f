/*
 * Builds the HTML header strings for a dictionary popup and recognizes the two special hrefs those
 * headers emit. build trims the resolved topic and the module abbreviation. It can link the topic
 * to a U: usage target that keeps morphology from the requested topic, then appends the
 * abbreviation link and a mark chosen by isCurrentModule against the Request. buildMorphology uses
 * the same right-aligned layout for a morphology code and a lexicon abbreviation. The two href
 * predicates let click handling match these links after normalizeHtmlContentHref.
 */
package ua.fenvovan.mp.domain.dictionary

import ua.fenvovan.mp.domain.hyperlink.normalizeHtmlContentHref
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlCssClassNames

/** Dictionary popup header HTML. */
object DictionaryTopicAbbreviationHeaderHtml {
    const val CURRENT_DICTIONARY_SELECTION_HREF = "X:DICTIONARY_SELECTION"
    const val PREFERRED_DICTIONARY_HREF = "X:DICTIONARY_PREFERRED"
    private const val STRONG_USAGE_MORPHOLOGY_SEPARATOR = ','
    const val PREFERRED_DICTIONARY_MARK = "\u2713"
    const val PREFERRED_DICTIONARY_IDLE_MARK = "\u00B7"

    /**
     * Besides the exact constant in any case, this accepts any normalized href that contains
     * DICTIONARY_SELECTION and either contains X: or ends with the marker, e.g.
     * "foo/dictionary_selection".
     */
    fun isCurrentDictionarySelectionHref(href: String): Boolean {
        val normalized = href.normalizeHtmlContentHref().trim()
        if (normalized.equals(CURRENT_DICTIONARY_SELECTION_HREF, ignoreCase = true)) {
            return true
        }
        return normalized.contains("DICTIONARY_SELECTION", ignoreCase = true) &&
            (normalized.contains("X:", ignoreCase = true) ||
                normalized.endsWith("DICTIONARY_SELECTION", ignoreCase = true))
    }

    /**
     * Uses the same matching rules as the selection check, applied to DICTIONARY_PREFERRED.
     */
    fun isPreferredDictionaryHref(href: String): Boolean {
        val normalized = href.normalizeHtmlContentHref().trim()
        if (normalized.equals(PREFERRED_DICTIONARY_HREF, ignoreCase = true)) {
            return true
        }
        return normalized.contains("DICTIONARY_PREFERRED", ignoreCase = true) &&
            (normalized.contains("X:", ignoreCase = true) ||
                normalized.endsWith("DICTIONARY_PREFERRED", ignoreCase = true))
    }

    fun build(
        requestedTopic: String,
        resolvedTopic: String,
        moduleAbbreviation: String,
        moduleType: DictionaryType,
        request: Request,
    ): String {
        val topic = resolvedTopic.trim()
        val abbreviation = moduleAbbreviation.trim()
        // A blank topic or abbreviation yields an empty string, so no header is shown.
        if (topic.isEmpty() || abbreviation.isEmpty()) return ""
        val topicHtml = buildTopicHtml(
            displayTopic = topic,
            topicForStrongUsageLink = topicForStrongUsageLink(requestedTopic, topic),
            linkTopicToStrongNumberUsage = request.linkTopicToStrongNumberUsage,
        )
        val dictionaryLabel = "<a href='$CURRENT_DICTIONARY_SELECTION_HREF'>${escapeHtml(abbreviation)}</a>"
        val isPreferred = isCurrentModule(
            moduleAbbreviation = abbreviation,
            moduleType = moduleType,
            currentDictionaryAbbreviation = request.currentDictionaryAbbreviation,
            currentLexiconAbbreviation = request.currentLexiconAbbreviation,
        )
        // Both variants point at the same href, so a click is recognized either way; only the mark
        // differs.
        val preferredToggle = if (isPreferred) {
            "<a href='$PREFERRED_DICTIONARY_HREF'><b>$PREFERRED_DICTIONARY_MARK</b></a>"
        } else {
            "<a href='$PREFERRED_DICTIONARY_HREF'>&nbsp;$PREFERRED_DICTIONARY_IDLE_MARK&nbsp;</a>"
        }
        val headerClass = ModuleHtmlCssClassNames.classAttribute("dictionary_popup_header")
        // The left float keeps the topic on the left, while the right-aligned div pushes the label
        // and toggle to the right.
        return "<div align='right'$headerClass><b><span style='float:left'>$topicHtml</span> " +
            "$dictionaryLabel $preferredToggle</b></div>"
    }

    fun buildMorphology(
        morphologyCode: String,
        lexiconAbbreviation: String,
    ): String {
        val code = morphologyCode.trim()
        if (code.isEmpty()) return ""
        val headerClass = ModuleHtmlCssClassNames.classAttribute("dictionary_popup_header")
        return "<div align='right'$headerClass><b><span style='float:left'>${escapeHtml(code)}</span> " +
            "${escapeHtml(lexiconAbbreviation.trim())}</b></div>"
    }

    private fun buildTopicHtml(
        displayTopic: String,
        topicForStrongUsageLink: String,
        linkTopicToStrongNumberUsage: Boolean,
    ): String {
        // A link is made only when the request asks for it and isStrongShapedDictionaryTopic
        // accepts the displayed topic; otherwise the text is plain and escaped.
        if (linkTopicToStrongNumberUsage && isStrongShapedDictionaryTopic(displayTopic)) {
            return "<a href='U:${escapeHtmlAttribute(topicForStrongUsageLink)}'>${escapeHtml(displayTopic)}</a>"
        }
        return escapeHtml(displayTopic)
    }

    /**
     * Example: requested "H1234|aas" with resolved "H1234" gives "H1234,aas". Morphology is always
     * rejoined with a comma, whichever separator came in.
     */
    private fun topicForStrongUsageLink(requestedTopic: String, resolvedTopic: String): String {
        val morphology = extractMorphologyCode(requestedTopic)
        return if (morphology.isNotEmpty()) {
            "$resolvedTopic$STRONG_USAGE_MORPHOLOGY_SEPARATOR$morphology"
        } else {
            resolvedTopic
        }
    }

    /** `H1234,aas` or `H1234|aas` -> `aas`; plain `H1234` -> empty. */
    private fun extractMorphologyCode(topic: String): String {
        val trimmed = topic.trim()
        // The first separator of either kind wins, so "H1,a|b" yields "a|b".
        val separatorIndex = trimmed.indexOfFirst { it == '|' || it == ',' }
        if (separatorIndex < 0) return ""
        return trimmed.substring(separatorIndex + 1).trim()
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped twice.
     */
    private fun escapeHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Quotes are escaped as well because the value sits inside a single-quoted href attribute.
     */
    private fun escapeHtmlAttribute(text: String): String =
        escapeHtml(text).replace("\"", "&quot;").replace("'", "&#39;")

    data class Request(
        val linkTopicToStrongNumberUsage: Boolean,
        val currentDictionaryAbbreviation: String,
        val currentLexiconAbbreviation: String,
    )

    fun isCurrentModule(
        moduleAbbreviation: String,
        moduleType: DictionaryType,
        currentDictionaryAbbreviation: String,
        currentLexiconAbbreviation: String,
    ): Boolean {
        // lexiconModule decides which current abbreviation to compare. Both sides are trimmed and
        // compared ignoring case, so " kjv " matches "KJV".
        val current = if (moduleType.lexiconModule) currentLexiconAbbreviation else currentDictionaryAbbreviation
        return current.trim().equals(moduleAbbreviation.trim(), ignoreCase = true)
    }

}
