/*
 * Holds an item's last-modified time as unparsed text, or null when it is absent.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlinx.serialization.Serializable

@Serializable
internal data class GraphFileSystemInfo(val lastModifiedDateTime: String? = null)
