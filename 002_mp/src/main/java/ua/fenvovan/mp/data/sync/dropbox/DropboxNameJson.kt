/*
 * Holds the display_name field of a Dropbox name object, which stays null when the key is absent.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DropboxNameJson(
    @SerialName("display_name")
    val displayName: String? = null,
)
