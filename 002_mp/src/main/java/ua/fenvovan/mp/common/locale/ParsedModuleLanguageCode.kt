/*
 * Holds a normalized language code and its optional qualifier, which is null when absent.
 */
package ua.fenvovan.mp.common.locale

data class ParsedModuleLanguageCode(
    val languageCode: String,
    val qualifier: String?,
)
