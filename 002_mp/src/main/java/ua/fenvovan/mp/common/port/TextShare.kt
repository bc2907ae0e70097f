package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface TextShare {
    fun shareText(text: String, subject: String)

    /**
     * Shares [attachment]. This default falls back to a text-only share: the decoded
     * attachment for text MIME types, otherwise the body (or the file name when the body
     * is blank).
     */
    fun shareWithAttachment(
        subject: String,
        body: String,
        attachment: ShareAttachment,
        chooserTitle: String? = null,
    ) {
        // Degrade gracefully on platforms without native file-share support.
        val text = when {
            // Text attachments are decoded with decodeToString (UTF-8) and shared in place of the
            // body.
            attachment.mimeType.startsWith("text/") ->
                attachment.bytes.decodeToString()

            // Other attachments cannot be shared as text, so the body is used, or the file name
            // when the body is blank.
            body.isNotBlank() -> body

            else -> attachment.fileName
        }

        // chooserTitle is ignored by this fallback.
        shareText(text, subject)
    }

    /**
     * Mirror of [shareWithAttachment] for a file already on disk. This default delegates to
     * [shareText] with the body (or file name as a fallback).
     */
    fun shareLocalFile(
        subject: String,
        body: String,
        absolutePath: String,
        displayFileName: String,
        mimeType: String,
        chooserTitle: String? = null,
    ) {
        // absolutePath, mimeType and chooserTitle are ignored; only text is shared.
        val text = body.ifBlank { displayFileName }

        shareText(text, subject)
    }

    /** True when this platform supports native file sharing for app-external attachment flows. */
    val supportsLocalFileShare: Boolean get() = false

    /** Best-effort cleanup of app-private staging files used by the share-attachment flow. */
    fun clearStagedAttachments() = Unit

    /**
     * Reports each time a share put its text on the clipboard; this default never emits.
     */
    val clipboardCopies: Flow<ClipboardCopy> get() = emptyFlow()

    /** Whether the clipboard copy came with a mail draft or stood in for it. */
    enum class ClipboardCopy {
        ALONGSIDE_MAIL,
        INSTEAD_OF_MAIL,
    }

    companion object {
        const val SHARES_DIR: String = "shares"
    }
}
