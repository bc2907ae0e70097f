/*
 * Outcome of a settings load: a value with any diagnostics, no file at a path, or diagnostics with
 * no value.
 */
package ua.fenvovan.mp.domain.profile.persistence

sealed interface SettingsLoadResult<out T> {
    data class Loaded<T>(
        val value: T,
        val diagnostics: List<SettingsDiagnostic> = emptyList(),
    ) : SettingsLoadResult<T>

    /**
     * Typed as Nothing so that, by the covariant out T, it fits any SettingsLoadResult<T>.
     */
    data class NotFound(val path: String) : SettingsLoadResult<Nothing>

    data class Failed(
        val path: String,
        val diagnostics: List<SettingsDiagnostic>,
    ) : SettingsLoadResult<Nothing>
}
