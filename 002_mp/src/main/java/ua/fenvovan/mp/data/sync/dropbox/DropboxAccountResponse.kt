/*
 * Holds a serializable account reply; a missing email or name field decodes as null.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.Serializable

@Serializable
data class DropboxAccountResponse(
    val email: String? = null,
    val name: DropboxNameJson? = null,
)
