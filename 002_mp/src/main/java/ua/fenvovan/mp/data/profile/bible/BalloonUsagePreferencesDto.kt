package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BalloonUsagePreferences

/**
 * When a key is missing from decoded input, its default applies: the four opening flags and
 * limitedToWindow start true, and showControlButtonsUnderBalloon starts false.
 */
@Serializable
data class BalloonUsagePreferencesDto(
    @SerialName("opening_in_balloon_footnote") val openingInBalloonFootnote: Boolean = true,
    @SerialName("opening_in_balloon_commentary") val openingInBalloonCommentary: Boolean = true,
    @SerialName("opening_in_balloon_dictionary_topic") val openingInBalloonDictionaryTopic: Boolean = true,
    @SerialName("opening_in_balloon_strong_topic") val openingInBalloonStrongTopic: Boolean = true,
    @SerialName("show_control_buttons_under_balloon") val showControlButtonsUnderBalloon: Boolean = false,
    @SerialName("limited_to_window") val limitedToWindow: Boolean = true,
) {
    /**
     * Copies each flag by name, unchanged.
     */
    fun toDomain(): BalloonUsagePreferences = BalloonUsagePreferences(
        openingInBalloonFootnote = openingInBalloonFootnote,
        openingInBalloonCommentary = openingInBalloonCommentary,
        openingInBalloonDictionaryTopic = openingInBalloonDictionaryTopic,
        openingInBalloonStrongTopic = openingInBalloonStrongTopic,
        showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
        limitedToWindow = limitedToWindow,
    )

    companion object {
        fun from(domain: BalloonUsagePreferences): BalloonUsagePreferencesDto =
            BalloonUsagePreferencesDto(
                openingInBalloonFootnote = domain.openingInBalloonFootnote,
                openingInBalloonCommentary = domain.openingInBalloonCommentary,
                openingInBalloonDictionaryTopic = domain.openingInBalloonDictionaryTopic,
                openingInBalloonStrongTopic = domain.openingInBalloonStrongTopic,
                showControlButtonsUnderBalloon = domain.showControlButtonsUnderBalloon,
                limitedToWindow = domain.limitedToWindow,
            )
    }
}
