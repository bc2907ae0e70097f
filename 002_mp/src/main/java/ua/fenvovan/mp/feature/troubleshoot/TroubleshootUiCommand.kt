/*
 * One-shot requests to the host: close the screen, or send the log with the entered details.
 */
package ua.fenvovan.mp.feature.troubleshoot

sealed interface TroubleshootUiCommand {

    data object Dismiss : TroubleshootUiCommand

    data class SendLog(
        val recipientEmail: String,
        val clearLogsAfterSending: Boolean,
        val problemDescription: String,
    ) : TroubleshootUiCommand
}
