/*
 * Holds the troubleshoot form's drafts and log facts; the getters recompute whether logs can be
 * copied or sent from these fields on every read.
 */
package ua.fenvovan.mp.feature.troubleshoot

data class TroubleshootState(
    val emailDraft: String = "",
    val problemDescriptionDraft: String = "",
    val clearLogsAfterSending: Boolean = true,
    val logSizeBytes: Long = 0L,
    val shareAvailable: Boolean = false,
    val openReason: String? = null,
) {

    val hasLog: Boolean
        get() = logSizeBytes > 0L

    val canCopyLogs: Boolean
        get() = hasLog

    /**
     * A whitespace-only email keeps sending disabled.
     */
    val canSend: Boolean
        get() = shareAvailable && hasLog && emailDraft.isNotBlank()
}
