/*
 * Holds one file or folder metadata entry decoded from Dropbox JSON with kotlinx.serialization.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a key missing from the JSON decodes as null, and timestamps
 * stay as unparsed strings.
 */
@Serializable
data class DropboxMetadataJson(
    @SerialName(".tag") val tag: String? = null,
    val name: String? = null,
    @SerialName("path_display") val pathDisplay: String? = null,
    @SerialName("path_lower") val pathLower: String? = null,
    @SerialName("client_modified") val clientModified: String? = null,
    @SerialName("server_modified") val serverModified: String? = null,
    val size: Long? = null
)
