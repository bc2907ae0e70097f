/*
 * Maps a module's shown Bible features and its engaged flag between serialized and domain forms;
 * missing fields decode to their defaults, so engaged falls back to false.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.ModuleBibleShownFeatures

@Serializable
data class ModuleBibleShownFeaturesDto(
    @SerialName("shown_features")
    val shownFeatures: BibleShownFeaturesDto = BibleShownFeaturesDto(),
    @SerialName("engaged")
    val engaged: Boolean = false,
) {
    fun toDomain(): ModuleBibleShownFeatures = ModuleBibleShownFeatures(
        shownFeatures = shownFeatures.toDomain(),
        engaged = engaged,
    )

    companion object {
        fun from(domain: ModuleBibleShownFeatures): ModuleBibleShownFeaturesDto = ModuleBibleShownFeaturesDto(
            shownFeatures = BibleShownFeaturesDto.from(domain.shownFeatures),
            engaged = domain.engaged,
        )
    }
}
