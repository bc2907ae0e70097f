/*
 * Outcome of the initial download: the chosen Bible abbreviation, the detected language and an
 * optional error.
 */
package ua.fenvovan.mp.domain.module.initial

data class InitialModuleDownloadResult(
    val primaryBibleModuleAbbreviation: String?,
    val systemLanguage: String?,
    val errorMessage: String? = null,
)
