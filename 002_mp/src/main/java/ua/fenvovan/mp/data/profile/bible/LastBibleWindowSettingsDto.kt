package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Persisted last state of the Bible window. Fields are defaulted so that
 * missing values decode to their defaults.
 */
@Serializable
data class LastBibleWindowSettingsDto(
    @SerialName("content_scale_percentage")
    val contentScalePercentage: Int = 100,
    @SerialName("bible_shown_features")
    val bibleShownFeatures: BibleShownFeaturesDto = BibleShownFeaturesDto(),
)
