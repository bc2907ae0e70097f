/*
 * Serializable holder for mail, userPrincipalName and displayName; any key missing from the JSON
 * decodes as null.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

@Serializable
internal data class GraphMeResponse(
    val mail: String? = null,
    val userPrincipalName: String? = null,
    val displayName: String? = null
)
