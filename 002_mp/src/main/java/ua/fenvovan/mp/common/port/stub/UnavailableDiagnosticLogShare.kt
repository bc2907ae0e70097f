/*
 * Marks log sharing as unavailable. Every share request gets back a Failed result with a fixed
 * message instead of an exception, and the recipient, subject, body and attachment are ignored.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.DiagnosticLogAttachment
import ua.fenvovan.mp.common.port.DiagnosticLogShare
import ua.fenvovan.mp.common.port.DiagnosticLogShareResult

object UnavailableDiagnosticLogShare : DiagnosticLogShare {
    override val available: Boolean = false

    override suspend fun shareDiagnosticLog(
        recipientEmail: String,
        subject: String,
        body: String,
        attachment: DiagnosticLogAttachment?,
    ): DiagnosticLogShareResult =
        DiagnosticLogShareResult.Failed("Sending logs is not available on this platform.")
}
