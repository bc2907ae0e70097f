/*
 * Sends a diagnostic log to an email recipient, with an optional attachment, and returns the
 * outcome.
 */
package ua.fenvovan.mp.common.port

interface DiagnosticLogShare {
    val available: Boolean

    suspend fun shareDiagnosticLog(
        recipientEmail: String,
        subject: String,
        body: String,
        attachment: DiagnosticLogAttachment?,
    ): DiagnosticLogShareResult
}
