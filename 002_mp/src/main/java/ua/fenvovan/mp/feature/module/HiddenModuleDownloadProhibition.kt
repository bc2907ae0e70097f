/*
 * Holds the abbreviation, description and license HTML of a hidden module download prohibition.
 */
package ua.fenvovan.mp.feature.module

data class HiddenModuleDownloadProhibition(
    val abbreviation: String,
    val description: String,
    val licenseHtml: String,
) {
    /**
     * True only when licenseHtml holds some non-whitespace text.
     */
    val copyrightProblemKnown: Boolean
        get() = licenseHtml.isNotBlank()
}
