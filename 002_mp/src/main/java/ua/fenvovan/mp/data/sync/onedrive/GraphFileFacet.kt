/*
 * Serializable model of a file facet; its MIME type is null when the JSON omits it.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

@Serializable
internal data class GraphFileFacet(val mimeType: String? = null)
