package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

/**
 * Null means childCount was absent, which differs from an empty folder's zero.
 */
@Serializable
private data class GraphFolderFacet(val childCount: Int? = null)
