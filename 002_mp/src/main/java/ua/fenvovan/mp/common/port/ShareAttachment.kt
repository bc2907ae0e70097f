package ua.fenvovan.mp.common.port

/**
 * A file to share, held in memory.
 */
class ShareAttachment(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
