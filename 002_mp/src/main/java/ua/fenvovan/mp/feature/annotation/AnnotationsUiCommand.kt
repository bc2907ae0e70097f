/*
 * Defines the commands the annotations list sends once to its host: closing, moving to a Bible
 * reference, saving profile content, and sharing text or a file. Each variant carries all the data
 * the host needs. ShareAttachment replaces the equals and hashCode that data classes generate,
 * since those compare a ByteArray by identity and would treat two reports with the same bytes as
 * different.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * One-shot commands from the annotations list to its host.
 */
sealed interface AnnotationsUiCommand {
    data object Dismiss : AnnotationsUiCommand

    data class NavigateToAnnotation(val reference: BibleReference) : AnnotationsUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : AnnotationsUiCommand

    data class ShareText(val text: String, val subject: String) : AnnotationsUiCommand

    /** A report shared as a file; the bytes are compared by content. */
    data class ShareAttachment(
        val subject: String,
        val body: String,
        val fileName: String,
        val mimeType: String,
        val data: ByteArray,
        val chooserTitle: String?,
    ) : AnnotationsUiCommand {
        /**
         * Two attachments are equal when every field matches and data holds the same bytes, even
         * in separate arrays.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ShareAttachment) return false
            return subject == other.subject &&
                body == other.body &&
                fileName == other.fileName &&
                mimeType == other.mimeType &&
                data.contentEquals(other.data) &&
                chooserTitle == other.chooserTitle
        }

        /**
         * Uses contentHashCode to match contentEquals, so equal attachments hash equally; fields
         * are combined with factor 31, and a null chooserTitle adds 0.
         */
        override fun hashCode(): Int {
            var result = subject.hashCode()
            result = 31 * result + body.hashCode()
            result = 31 * result + fileName.hashCode()
            result = 31 * result + mimeType.hashCode()
            result = 31 * result + data.contentHashCode()
            result = 31 * result + (chooserTitle?.hashCode() ?: 0)
            return result
        }
    }
}
