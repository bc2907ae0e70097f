/*
 * Serializable storage form of named verse-sharing presets. It converts to and from the domain
 * type by mapping each settings value through its own DTO converter, keeping the preset keys
 * unchanged.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsSets

@Serializable
data class VersesSharingSettingsSetsDto(
    val presets: Map<String, VersesSharingSettingsDto> = mapOf("main" to VersesSharingSettingsDto()),
) {
    fun toDomain(): VersesSharingSettingsSets = VersesSharingSettingsSets(
        presets.mapValues { (_, settings) -> settings.toDomain() },
    )

    companion object {
        fun from(domain: VersesSharingSettingsSets): VersesSharingSettingsSetsDto = VersesSharingSettingsSetsDto(
            domain.sets.mapValues { (_, settings) -> VersesSharingSettingsDto.from(settings) },
        )
    }
}
