/*
 * Link kinds assigned by parseHtmlContentHyperlink; EXTERNAL also covers targets that fail to
 * parse.
 */
package ua.fenvovan.mp.domain.hyperlink

enum class HtmlContentHyperlinkType {
    BIBLE,
    DICTIONARY,
    COMMENTARY,
    STRONG_NUMBER_USAGE,
    EXTERNAL,
}
