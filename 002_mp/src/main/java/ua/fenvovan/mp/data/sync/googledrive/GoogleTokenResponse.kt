package ua.fenvovan.mp.data.sync.googledrive

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a Google OAuth token response; the optional fields stay null when omitted.
 */
@Serializable
internal data class GoogleTokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("id_token") val idToken: String? = null,
)
