package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Microsoft Graph list of child drive items. `@odata.nextLink` is present
 * when more pages remain — null otherwise.
 */
@Serializable
internal data class GraphChildrenResponse(
    val value: List<GraphDriveItem> = emptyList(),
    @SerialName("@odata.nextLink") val nextLink: String? = null,
)
