package ua.fenvovan.mp.data.sync.googledrive

import kotlinx.serialization.Serializable

/**
 * One Drive file resource; only id is required. Drive sends size as a decimal string.
 */
@Serializable
internal data class DriveFileJson(
    val id: String,
    val name: String? = null,
    val modifiedTime: String? = null,
    val size: String? = null,
    val mimeType: String? = null,
)
