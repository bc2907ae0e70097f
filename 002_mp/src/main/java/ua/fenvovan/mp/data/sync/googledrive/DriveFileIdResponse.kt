/*
 * Model with one id string that kotlinx.serialization can encode and decode.
 */
package ua.fenvovan.mp.data.sync.googledrive

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFileIdResponse(val id: String)
