/*
 * Holds the optional email from a Google ID token, null when the field is absent.
 */
package ua.fenvovan.mp.data.sync.googledrive

import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleIdTokenPayload(
    val email: String? = null,
)
