/*
 * Names the known cloud providers and maps each one to and from a fixed lowercase storage id
 * string.
 */
package ua.fenvovan.mp.domain.sync

enum class CloudProviderType {
    GOOGLE_DRIVE,
    I_CLOUD,
    ONE_DRIVE_PERSONAL,
    DROPBOX;

    fun toStorageId(): String =
        when (this) {
            GOOGLE_DRIVE -> STORAGE_ID_GOOGLE_DRIVE
            I_CLOUD -> STORAGE_ID_I_CLOUD
            ONE_DRIVE_PERSONAL -> STORAGE_ID_ONE_DRIVE_PERSONAL
            DROPBOX -> STORAGE_ID_DROPBOX
        }

    companion object {
        const val STORAGE_ID_GOOGLE_DRIVE = "google_drive"
        const val STORAGE_ID_I_CLOUD = "icloud"
        const val STORAGE_ID_ONE_DRIVE_PERSONAL = "onedrive_personal"
        const val STORAGE_ID_DROPBOX = "dropbox"

        fun fromStorageId(id: String?): CloudProviderType? {
            // Input is trimmed and lowercased first, so " Dropbox " matches "dropbox"; null or
            // blank input returns null, and an id that matches no entry falls through firstOrNull
            // to null.
            val normalized = id?.trim()?.lowercase().orEmpty()
            if (normalized.isEmpty()) return null
            return entries.firstOrNull { it.toStorageId() == normalized }
        }
    }
}
