/*
 * Pairs a language code string with the name displayed for it.
 */
package ua.fenvovan.mp.workspace.settings

data class AppUiLanguageOption(
    val code: String,
    val displayName: String,
)
