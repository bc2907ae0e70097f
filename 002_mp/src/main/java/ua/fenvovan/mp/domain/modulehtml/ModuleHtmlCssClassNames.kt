/*
 * Holds CSS class names for module HTML and builds class attributes in one fixed form. Markup made
 * here can later be found and renamed by plain text replacement.
 */
package ua.fenvovan.mp.domain.modulehtml

object ModuleHtmlCssClassNames {
    const val LIST: String = "list"
    const val FOOTNOTE_HEADER: String = "footnote_header"
    const val COMMENTARY_HEADER: String = "commentary_header"
    const val COMMENTARY_POPUP_HEADER: String = "commentary_popup_header"
    const val DICTIONARY_POPUP_HEADER: String = "dictionary_popup_header"
    const val BREAK_BETWEEN_ARTICLES: String = "break_between_articles"
    const val STRONG_MORPHOLOGY: String = "strong_morphology"

    fun classAttribute(className: String): String {
        return " class='$className' "
    }

    fun breakBetweenArticlesMarkup(): String {
        return "<p${classAttribute(BREAK_BETWEEN_ARTICLES)}/>"
    }

    /**
     * This matches only the exact text " class='x' ", with single quotes and spaces around it.
     * Null html stays null.
     */
    fun replaceClass(html: String?, oldClassName: String, newClassName: String): String? {
        return html?.replace(classAttribute(oldClassName), classAttribute(newClassName))
    }
}
