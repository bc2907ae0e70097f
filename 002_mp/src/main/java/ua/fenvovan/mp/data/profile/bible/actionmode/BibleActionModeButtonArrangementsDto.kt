/*
 * Converts action-mode button arrangements between their serializable form and the domain object,
 * one field per mode: verse selection, highlight, underline and text-to-speech. Both directions
 * hand each field to BibleWindowControlButtonArrangementDto, so the two stay symmetric.
 */
package ua.fenvovan.mp.data.profile.bible.actionmode

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.BibleWindowControlButtonArrangementDto
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements

/**
 * Each field defaults to a freshly constructed arrangement, so stored data lacking a mode's key
 * still decodes. Only selectVerses is stored under a snake_case key; the others use their property
 * names.
 */
@Serializable
data class BibleActionModeButtonArrangementsDto(
    @SerialName("select_verses")
    val selectVerses: BibleWindowControlButtonArrangementDto = BibleWindowControlButtonArrangementDto(),
    val highlight: BibleWindowControlButtonArrangementDto = BibleWindowControlButtonArrangementDto(),
    val underline: BibleWindowControlButtonArrangementDto = BibleWindowControlButtonArrangementDto(),
    val tts: BibleWindowControlButtonArrangementDto = BibleWindowControlButtonArrangementDto()
) {
    fun toDomain(): BibleActionModeButtonArrangements {
        return BibleActionModeButtonArrangements(
            selectVerses = selectVerses.toDomain(),
            highlight = highlight.toDomain(),
            underline = underline.toDomain(),
            tts = tts.toDomain()
        )
    }

    companion object {
        fun from(domain: BibleActionModeButtonArrangements): BibleActionModeButtonArrangementsDto {
            return BibleActionModeButtonArrangementsDto(
                selectVerses = BibleWindowControlButtonArrangementDto.from(domain.selectVerses),
                highlight = BibleWindowControlButtonArrangementDto.from(domain.highlight),
                underline = BibleWindowControlButtonArrangementDto.from(domain.underline),
                tts = BibleWindowControlButtonArrangementDto.from(domain.tts)
            )
        }
    }
}
