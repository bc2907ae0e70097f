/*
 * Holds one drive item from a Microsoft Graph JSON response; only id is required, and missing
 * fields decode as null.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

/**
 * The folder and file facets are both nullable, so an item's kind shows by which one is present.
 */
@Serializable
internal data class GraphDriveItem(
    val id: String,
    val name: String? = null,
    val size: Long? = null,
    val lastModifiedDateTime: String? = null,
    val fileSystemInfo: GraphFileSystemInfo? = null,
    val folder: GraphFolderFacet? = null,
    val file: GraphFileFacet? = null,
)
