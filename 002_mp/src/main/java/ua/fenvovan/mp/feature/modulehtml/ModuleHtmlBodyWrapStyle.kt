/*
 * Groups CSS color, font and optional font-face values for styling a wrapped HTML body.
 */
package ua.fenvovan.mp.feature.modulehtml

data class ModuleHtmlBodyWrapStyle(
    val textColorCss: String,
    val linkColorCss: String,
    val userDefinedLinkColorCss: String,
    val fontSizePx: Float,
    val fontFamilyCss: String,
    val fontFaceCss: String?,
)
