/*
 * Moves a widget place between its serialized form, which uses snake_case keys for the number
 * fields, and the domain WidgetPlace, copying the same seven fields both ways.
 */
package ua.fenvovan.mp.data.profile.widget

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.widget.WidgetPlace

/**
 * Defaults let decoding succeed when keys are absent: a missing comment becomes null and missing
 * numbers become 0.
 */
@Serializable
data class WidgetPlaceDto(
    val reference: String = "",
    val comment: String? = null,
    @SerialName("book_number") val bookNumber: Int = 0,
    @SerialName("start_chapter") val startChapter: Int = 0,
    @SerialName("start_verse") val startVerse: Int = 0,
    @SerialName("end_chapter") val endChapter: Int = 0,
    @SerialName("end_verse") val endVerse: Int = 0,
) {
    /**
     * Arguments are positional, so their order must match WidgetPlace's constructor parameters.
     */
    fun toDomain(): WidgetPlace = WidgetPlace(
        reference, comment, bookNumber, startChapter, startVerse, endChapter, endVerse,
    )

    companion object {
        fun from(domain: WidgetPlace): WidgetPlaceDto = WidgetPlaceDto(
            domain.reference, domain.comment, domain.bookNumber,
            domain.startChapter, domain.startVerse, domain.endChapter, domain.endVerse,
        )
    }
}
