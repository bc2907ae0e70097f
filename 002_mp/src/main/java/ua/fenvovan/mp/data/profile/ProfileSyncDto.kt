package ua.fenvovan.mp.data.profile

import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.profile.ProfileSync

/** Serial form of the profile sync settings; `provider` is optional and defaults to `null`. */
@Serializable
data class ProfileSyncDto(val provider: String? = null) {
    /**
     * Provider is passed through unchanged both ways, so null round-trips as null.
     */
    fun toDomain() = ProfileSync(provider)

    companion object {
        fun from(domain: ProfileSync) = ProfileSyncDto(provider = domain.provider)
    }
}
