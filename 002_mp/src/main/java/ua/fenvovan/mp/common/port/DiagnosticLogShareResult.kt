/*
 * Outcomes of sharing a diagnostic log: opened, cancelled, saved to a file path, or failed with a
 * reason.
 */
package ua.fenvovan.mp.common.port

sealed interface DiagnosticLogShareResult {
    data object Opened : DiagnosticLogShareResult
    data object Cancelled : DiagnosticLogShareResult
    data class SavedToFile(val filePath: String) : DiagnosticLogShareResult
    data class Failed(val reason: String) : DiagnosticLogShareResult
}
