/*
 * Immutable snapshot of the export form: field text, confirm and progress flags, and an optional
 * error.
 */
package ua.fenvovan.mp.feature.module

data class ExportIntoCommentaryModuleState(
    val abbreviation: String = "",
    val description: String = "",
    val additionalInfo: String = "",
    val language: String = "",
    val uiLanguageCode: String = "",
    val showOverwriteConfirm: Boolean = false,
    val exporting: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Language must trim to two or more characters, so " u " fails and "uk" passes.
     */
    val exportEnabled: Boolean
        get() = abbreviation.isNotBlank() &&
            description.isNotBlank() &&
            language.trim().length > 1 &&
            !exporting
}
