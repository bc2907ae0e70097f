/*
 * Serializable form of a random-verse history, holding places plus a cursor stored under
 * cursor_index. Missing keys decode to an empty list and cursor 0.
 */
package ua.fenvovan.mp.data.profile.widget

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.widget.RandomVerseHistory

@Serializable
data class RandomVerseHistoryDto(
    val places: List<WidgetPlaceDto> = emptyList(),
    @SerialName("cursor_index") val cursorIndex: Int = 0,
) {
    fun toDomain(): RandomVerseHistory = RandomVerseHistory(
        places = places.map { it.toDomain() },
        cursorIndex = cursorIndex,
    ).normalized()

    companion object {
        // Normalizes the domain value first, so the stored places and cursor are taken from its
        // normalized form rather than the raw input.
        fun from(domain: RandomVerseHistory): RandomVerseHistoryDto = domain.normalized().let {
            RandomVerseHistoryDto(
                places = it.places.map(WidgetPlaceDto::from),
                cursorIndex = it.cursorIndex,
            )
        }
    }
}
