/*
 * Result of a profile switch: either the new ActiveProfile, or an Unreadable case carrying only
 * the profile path.
 */
package ua.fenvovan.mp.domain.profile.persistence

sealed interface ProfileSwitchResult {
    data class Switched(
        val activeProfile: ActiveProfile,
    ) : ProfileSwitchResult

    data class Unreadable(
        val profilePath: String,
    ) : ProfileSwitchResult
}
