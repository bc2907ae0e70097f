/*
 * Sorts a failure into full local storage, full cloud storage or other by searching its message
 * for known phrases. The local checks run first, so a message that matches both sets is reported
 * as local. A null message becomes empty and yields OTHER.
 */
package ua.fenvovan.mp.domain.sync

import java.util.Locale

object SyncFailureClassifier {
    fun classify(error: Throwable): SyncFailureKind =
        classify(error.message)

    fun classify(message: String?): SyncFailureKind {
        val rawMessage = message.orEmpty()
        val lowerMessage = rawMessage.lowercase(Locale.ROOT)
        return when {
            isLocalStorageFull(lowerMessage, rawMessage) -> SyncFailureKind.INSUFFICIENT_LOCAL_STORAGE
            isCloudStorageFull(lowerMessage, rawMessage) -> SyncFailureKind.INSUFFICIENT_CLOUD_STORAGE
            else -> SyncFailureKind.OTHER
        }
    }

    /**
     * Matching is by substring, so any message containing one of these phrases counts, wherever
     * the phrase appears.
     */
    private fun isLocalStorageFull(lowerMessage: String, originalMessage: String): Boolean {
        if (lowerMessage.contains("enospc")) return true
        if (lowerMessage.contains("no space left")) return true
        // "not enough space" counts as local only if the message names neither cloud nor drive.
        // For example, "Not enough space on Drive" is not treated as local here and goes on to the
        // cloud checks.
        if (lowerMessage.contains("not enough space") &&
            !lowerMessage.contains("cloud") &&
            !lowerMessage.contains("drive")
        ) {
            return true
        }
        if (lowerMessage.contains("disk full")) return true
        if (lowerMessage.contains("disk is full")) return true
        if (lowerMessage.contains("device storage")) return true
        if (lowerMessage.contains("sqlite_full")) return true
        if (originalMessage.contains("ENOSPC")) return true
        if (originalMessage.contains("SQLITE_FULL")) return true
        return false
    }

    private fun isCloudStorageFull(lowerMessage: String, originalMessage: String): Boolean {
        // HTTP 507 Insufficient Storage reported as "(507)".
        if (Regex("""\(\s*507\s*\)""").containsMatchIn(originalMessage)) return true
        if (lowerMessage.contains("storagequotaexceeded")) return true
        if (lowerMessage.contains("insufficient_storage")) return true
        if (lowerMessage.contains("insufficient_space")) return true
        // "quota" alone is not enough; it must appear with exceed, storage or limit. So
        // "quotaExceeded" matches but "quota reset" does not.
        if (lowerMessage.contains("quota") &&
            (
                lowerMessage.contains("exceed") ||
                    lowerMessage.contains("storage") ||
                    lowerMessage.contains("limit")
            )
        ) {
            return true
        }
        // "cloud storage" needs "full" or "space" as well; for example, "Cloud storage is full"
        // matches.
        if (lowerMessage.contains("cloud storage") &&
            (lowerMessage.contains("full") || lowerMessage.contains("space"))
        ) {
            return true
        }
        if (lowerMessage.contains("storage quota")) return true
        return false
    }
}
