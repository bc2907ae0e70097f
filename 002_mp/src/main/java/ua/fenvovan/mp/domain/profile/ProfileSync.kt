/*
 * Holds a profile's sync provider, which stays null unless one is set.
 */
package ua.fenvovan.mp.domain.profile

data class ProfileSync(
    val provider: String? = null
)
