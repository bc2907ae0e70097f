package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.BibleVersesSharingContent

/**
 * On decode, JsonNames also accepts the keys "copying_preset" and "sharing_preset". On encode,
 * only the SerialName keys are written.
 */
@Serializable
data class BibleVersesSharingContentDto(
    @SerialName("copying_set_id")
    @JsonNames("copying_preset")
    val copyingSetId: String = "main",
    @SerialName("sharing_set_id")
    @JsonNames("sharing_preset")
    val sharingSetId: String = "main",
    @SerialName("settings_sets")
    val settingsSets: VersesSharingSettingsSetsDto = VersesSharingSettingsSetsDto(),
    @SerialName("expanded_groups")
    val expandedGroups: List<String> = emptyList(),
) {
    fun toDomain(): BibleVersesSharingContent {
        // The set ids are passed through unchecked against these sets.
        val sets = settingsSets.toDomain().withTextOnlySetIfNoAlternatives()
        // Unknown group names are skipped; with none left, the default expanded groups are used
        val groups = expandedGroups
            .mapNotNull { name -> runCatching { VersesSharingSettingsGroup.valueOf(name) }.getOrNull() }
            .ifEmpty { VersesSharingSettingsGroup.defaultExpanded.toList() }
        return BibleVersesSharingContent(
            copyingSetId = copyingSetId,
            sharingSetId = sharingSetId,
            settingsSets = sets,
            expandedGroups = groups,
        )
    }

    companion object {
        fun from(domain: BibleVersesSharingContent): BibleVersesSharingContentDto = BibleVersesSharingContentDto(
            copyingSetId = domain.copyingSetId,
            sharingSetId = domain.sharingSetId,
            settingsSets = VersesSharingSettingsSetsDto.from(domain.settingsSets),
            expandedGroups = domain.expandedGroups.map { it.name },
        )
    }
}
