/*
 * Two urgency levels for a settings save, deferred or immediate.
 */
package ua.fenvovan.mp.domain.profile.persistence

enum class SettingsSaveUrgency {
    DEFERRED,
    IMMEDIATE,
}
