package ua.fenvovan.mp.data.profile.readingplace

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType

/**
 * When a key is absent, its default applies, so a record with no keys decodes to the seed places,
 * UPDATED_AT sorting, an empty filter and no Bible module link.
 */
@Serializable
data class ReadingPlaceProfilePrefsDto(
    @SerialName("places")
    val places: List<ReadingPlaceDto> = ReadingPlaceProfileContent.defaultSeeds().map { ReadingPlaceDto.from(it) },
    @SerialName("sorting_type")
    val sortingType: String = ReadingPlaceSortingType.UPDATED_AT.storageKey,
    @SerialName("filter")
    val filter: String = "",
    @SerialName("connected_to_bible_modules")
    val connectedToBibleModules: Boolean = false,
) {
    fun toDomain(): ReadingPlaceProfileContent {
        return ReadingPlaceProfileContent(
            places = places.mapNotNull { it.toDomain() },
            sortingType = ReadingPlaceSortingType.fromStorageKey(sortingType),
            filter = filter,
            connectedToBibleModules = connectedToBibleModules,
        )
    }

    companion object {
        fun from(domain: ReadingPlaceProfileContent): ReadingPlaceProfilePrefsDto =
            ReadingPlaceProfilePrefsDto(
                places = domain.places.map { ReadingPlaceDto.from(it) },
                sortingType = domain.sortingType.storageKey,
                filter = domain.filter,
                connectedToBibleModules = domain.connectedToBibleModules,
            )
    }
}
