/*
 * One decoded folder-listing page. Missing fields mean no entries, no cursor and no further pages.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DropboxListFolderResponse(
    val entries: List<DropboxMetadataJson> = emptyList(),
    val cursor: String? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
)
