/*
 * Holds search continuation settings in serialized profile form, with the mode kept as a
 * preference string, and converts them to and from the domain model.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.SearchContinuationSettings

@Serializable
data class SearchContinuationSettingsDto(
    val mode: String? = null,
    @SerialName("stop_after_count")
    val stopAfterCount: Int = 50,
) {
    /**
     * When fromPreferenceValue yields null for the stored mode, the default's mode is used; the
     * stored count passes through unchanged before normalized() runs.
     */
    fun toDomain(default: SearchContinuationSettings): SearchContinuationSettings {
        return SearchContinuationSettings(
            mode = SearchContinuationSettings.Mode.fromPreferenceValue(mode) ?: default.mode,
            stopAfterCount = stopAfterCount,
        ).normalized()
    }

    companion object {
        fun from(domain: SearchContinuationSettings): SearchContinuationSettingsDto {
            return SearchContinuationSettingsDto(
                mode = domain.mode.toPreferenceValue(),
                stopAfterCount = domain.stopAfterCount,
            )
        }
    }
}
