/*
 * Holds a single language code as a value; the code may be null.
 */
package ua.fenvovan.mp.workspace.settings

data class PendingLocalizationLanguage(
    val languageCode: String?,
)
