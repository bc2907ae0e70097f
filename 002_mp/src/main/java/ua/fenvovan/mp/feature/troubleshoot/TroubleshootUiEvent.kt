/*
 * Inputs to the troubleshoot screen: Open supplies the support email, log size and share support,
 * and the others report field edits, the clear toggle and button clicks.
 */
package ua.fenvovan.mp.feature.troubleshoot

sealed interface TroubleshootUiEvent {

    data class Open(
        val supportEmail: String,
        val logSizeBytes: Long,
        val shareAvailable: Boolean,
        val openReason: String? = null,
    ) : TroubleshootUiEvent

    data object Close : TroubleshootUiEvent

    data class EmailChanged(val text: String) : TroubleshootUiEvent

    data class ProblemDescriptionChanged(val text: String) : TroubleshootUiEvent

    /**
     * Corresponds to the state flag that defaults to true.
     */
    data class ClearLogsAfterSendingChanged(val enabled: Boolean) : TroubleshootUiEvent

    data object SendClicked : TroubleshootUiEvent

    data object CopyLogsClicked : TroubleshootUiEvent
}
