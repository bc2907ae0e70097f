/*
 * One settings message with a severity and an optional path that defaults to null.
 */
package ua.fenvovan.mp.domain.profile.persistence

data class SettingsDiagnostic(
    val severity: SettingsDiagnosticSeverity,
    val message: String,
    val path: String? = null,
)
