/*
 * Models a settings decode outcome: a value with optional diagnostics, or a failure.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.persistence.SettingsDiagnostic

sealed interface SettingsDecodeResult<out T> {
    data class Decoded<T>(
        val value: T,
        val diagnostics: List<SettingsDiagnostic> = emptyList(),
    ) : SettingsDecodeResult<T>

    /**
     * Typing Invalid as Nothing lets it stand for any SettingsDecodeResult<T>.
     */
    data class Invalid(val diagnostics: List<SettingsDiagnostic>) : SettingsDecodeResult<Nothing>
}
