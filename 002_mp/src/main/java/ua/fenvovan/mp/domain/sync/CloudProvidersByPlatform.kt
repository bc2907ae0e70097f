/*
 * Holds a fixed provider list for each compile target, pairing each provider with its readiness
 * level. Every list includes Google Drive, Dropbox and OneDrive Personal, and iOS alone adds
 * iCloud.
 */
package ua.fenvovan.mp.domain.sync

/**
 * Cloud provider rows per compile target.
 */
object CloudProvidersByPlatform {
    /**
     * Google Drive and Dropbox are READY here, while OneDrive Personal is NOT_IMPLEMENTED, so it
     * shows only as a UI row.
     */
    val android: List<CloudProviderRegistration> = listOf(
        CloudProviderRegistration(CloudProviderType.GOOGLE_DRIVE, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.DROPBOX, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.ONE_DRIVE_PERSONAL, CloudProviderSupport.NOT_IMPLEMENTED),
    )
    /**
     * iCloud comes first here and appears in no other platform's list.
     */
    val ios: List<CloudProviderRegistration> = listOf(
        CloudProviderRegistration(CloudProviderType.I_CLOUD, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.GOOGLE_DRIVE, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.DROPBOX, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.ONE_DRIVE_PERSONAL, CloudProviderSupport.NOT_IMPLEMENTED),
    )
    /**
     * Same entries, order and support levels as the Android list.
     */
    val desktop: List<CloudProviderRegistration> = listOf(
        CloudProviderRegistration(CloudProviderType.GOOGLE_DRIVE, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.DROPBOX, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.ONE_DRIVE_PERSONAL, CloudProviderSupport.NOT_IMPLEMENTED),
    )
    /**
     * Matches the Android and desktop lists entry for entry.
     */
    val wasm: List<CloudProviderRegistration> = listOf(
        CloudProviderRegistration(CloudProviderType.GOOGLE_DRIVE, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.DROPBOX, CloudProviderSupport.READY),
        CloudProviderRegistration(CloudProviderType.ONE_DRIVE_PERSONAL, CloudProviderSupport.NOT_IMPLEMENTED),
    )
}
