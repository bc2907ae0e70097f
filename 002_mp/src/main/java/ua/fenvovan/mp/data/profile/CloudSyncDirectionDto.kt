/*
 * Serializes the cloud sync direction setting and converts it to and from the domain
 * SyncDirection, one constant for each value.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.sync.SyncDirection

@Serializable
enum class CloudSyncDirectionDto {
    /**
     * The stored data holds these snake_case strings, so changing one changes which stored values
     * decode to this constant.
     */
    @SerialName("two_way")
    TWO_WAY,
    @SerialName("upload_only")
    UPLOAD_ONLY,
    @SerialName("download_only")
    DOWNLOAD_ONLY,
    ;

    /**
     * This when has no else branch, so adding a constant to either enum stops compilation until
     * the matching mapping is added.
     */
    fun toDomain(): SyncDirection = when (this) {
        TWO_WAY -> SyncDirection.TWO_WAY
        UPLOAD_ONLY -> SyncDirection.UPLOAD_ONLY
        DOWNLOAD_ONLY -> SyncDirection.DOWNLOAD_ONLY
    }

    companion object {
        fun from(domain: SyncDirection): CloudSyncDirectionDto = when (domain) {
            SyncDirection.TWO_WAY -> TWO_WAY
            SyncDirection.UPLOAD_ONLY -> UPLOAD_ONLY
            SyncDirection.DOWNLOAD_ONLY -> DOWNLOAD_ONLY
        }
    }
}
