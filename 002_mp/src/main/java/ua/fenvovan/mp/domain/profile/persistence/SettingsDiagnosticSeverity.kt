/*
 * Ranks settings diagnostics with exactly two levels, WARNING and ERROR.
 */
package ua.fenvovan.mp.domain.profile.persistence

enum class SettingsDiagnosticSeverity {
    WARNING,
    ERROR,
}
