/*
 * Picks the initially connected cloud provider and its account label from string settings fetched
 * through a caller-supplied read function.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.domain.sync.CloudProviderType

object CloudConnectionBootstrap {
    /**
     * Flags are checked in a fixed order, so if several are set the earliest wins, e.g. iCloud
     * over Dropbox; only the exact string "true" counts.
     */
    fun initialConnectedType(read: (String) -> String?): CloudProviderType? =
        when {
            read("icloud.connected") == "true" -> CloudProviderType.I_CLOUD
            read("onedrive.connected") == "true" -> CloudProviderType.ONE_DRIVE_PERSONAL
            read("dropbox.connected") == "true" -> CloudProviderType.DROPBOX
            read("google_drive.connected") == "true" -> CloudProviderType.GOOGLE_DRIVE
            else -> null
        }

    /**
     * A null type, or any type not listed, gives null without calling read.
     */
    fun accountLabel(type: CloudProviderType?, read: (String) -> String?): String? =
        when (type) {
            CloudProviderType.I_CLOUD -> read("icloud.account_label")
            CloudProviderType.ONE_DRIVE_PERSONAL -> read("onedrive.account_label")
            CloudProviderType.DROPBOX -> read("dropbox.account_label")
            CloudProviderType.GOOGLE_DRIVE -> read("google_drive.account_label")
            else -> null
        }
}
