package ua.fenvovan.mp.data.sync.googledrive

import kotlinx.serialization.Serializable

/**
 * One page of files.list; a missing token means the last page.
 */
@Serializable
internal data class DriveFileListResponse(
    val files: List<DriveFileJson> = emptyList(),
    val nextPageToken: String? = null,
)
