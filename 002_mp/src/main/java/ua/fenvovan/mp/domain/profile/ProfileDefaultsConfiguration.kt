/*
 * Enumerates two named profile-default configurations: a standard one and one for desktop and web.
 */
package ua.fenvovan.mp.domain.profile

enum class ProfileDefaultsConfiguration {
    STANDARD,

    DESKTOP_AND_WEB,
}
