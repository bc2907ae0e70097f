/*
 * Serializable model of a folder facet; childCount is null when the JSON omits it.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

@Serializable
internal data class GraphFolderFacet(val childCount: Int? = null)
