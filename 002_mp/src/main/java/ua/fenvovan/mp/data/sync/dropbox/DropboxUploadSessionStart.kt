package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of files/upload_session/start; a missing id decodes as null.
 */
@Serializable
internal data class DropboxUploadSessionStart(
    @SerialName("session_id") val sessionId: String? = null,
)
