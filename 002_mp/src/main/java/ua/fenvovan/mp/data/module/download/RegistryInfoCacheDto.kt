/*
 * Wraps a single Long version number in a kotlinx-serializable class, so it can be encoded and
 * decoded as one record.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.serialization.Serializable

@Serializable
internal data class RegistryInfoCacheDto(val version: Long)
