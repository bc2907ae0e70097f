/*
 * Bundles full-screen HTML with its style and hyperlink handler.
 */
package ua.fenvovan.mp.feature.modulehtml

data class ModuleHtmlFullScreenRequest(
    val moduleAbbreviation: String,
    val htmlStyle: String = "",
    val bodyHtmlWithIncludes: String,
    val onHyperlinkClick: (String) -> Unit = {}
)
