/*
 * Loads or switches the active profile, each taking a current-time string.
 */
package ua.fenvovan.mp.domain.profile.persistence

interface ActiveProfileRepository {
    suspend fun loadActiveProfile(now: String): ActiveProfile

    suspend fun switchActiveProfile(profilePath: String, now: String): ProfileSwitchResult
}
