/*
 * Serializable holder for an upload URL and its expiration string; either key missing from the
 * JSON decodes as null.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

@Serializable
internal data class GraphUploadSession(
    val uploadUrl: String? = null,
    val expirationDateTime: String? = null
)
