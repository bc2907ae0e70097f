/*
 * File name, MIME type and raw bytes of a diagnostic log attachment.
 */
package ua.fenvovan.mp.common.port

data class DiagnosticLogAttachment(
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
)
