package ua.fenvovan.mp.data.profile.tts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent

/**
 * Because lexiconSetName has EncodeDefault NEVER, a null name is left out of the output instead of
 * being written as null. Whether the other defaults are written depends on the encodeDefaults
 * setting of the format used.
 */
@Serializable
data class TtsProfilePrefsDto(
	@SerialName("rate")
	val rate: Float = 1.0f,
	@SerialName("bible_pitch")
	val biblePitch: Float = 1.0f,
	@SerialName("ancillary_pitch")
	val ancillaryPitch: Float = 1.5f,
	@SerialName("pause_between_units_ms")
	val pauseBetweenUnitsMs: Int = 0,
	@EncodeDefault(EncodeDefault.Mode.NEVER)
	@SerialName("lexicon_set_name")
	val lexiconSetName: String? = null,
	@SerialName("pronunciation_form")
	val pronunciationForm: String = TtsProfileContent.DEFAULT_PRONUNCIATION_FORM.storageKey,
	@SerialName("pin_to_current_position_by_default")
	val pinToCurrentPositionByDefault: Boolean = true,
	@SerialName("auto_off_num_chapters")
	val autoOffNumChapters: Int = 3,
	@SerialName("auto_off_num_chapters_always")
	val autoOffNumChaptersAlways: Boolean = false,
	@SerialName("auto_off_in_minutes")
	val autoOffInMinutes: Boolean = false,
	@SerialName("auto_off_minutes")
	val autoOffMinutes: Int = 20,
	@SerialName("commentary_links")
	val commentaryLinks: Boolean = false,
	@SerialName("phrases_across_verses")
	val phrasesAcrossVerses: Boolean = true
) {
	/**
	 * The pronunciation key is parsed through PronunciationForm.fromStorageKey. normalized() then
	 * runs on the whole result, so whatever it enforces also holds for data read from storage.
	 */
	fun toDomain(): TtsProfileContent =
		TtsProfileContent(
			rate = rate,
			biblePitch = biblePitch,
			ancillaryPitch = ancillaryPitch,
			pauseBetweenUnitsMs = pauseBetweenUnitsMs,
			lexiconSetName = lexiconSetName,
			pronunciationForm = PronunciationForm.fromStorageKey(pronunciationForm),
			pinToCurrentPositionByDefault = pinToCurrentPositionByDefault,
			autoOffNumChapters = autoOffNumChapters,
			autoOffNumChaptersAlways = autoOffNumChaptersAlways,
			autoOffInMinutes = autoOffInMinutes,
			autoOffMinutes = autoOffMinutes,
			commentaryLinks = commentaryLinks,
			phrasesAcrossVerses = phrasesAcrossVerses
		).normalized()

	companion object {
		fun from(domain: TtsProfileContent): TtsProfilePrefsDto {
			val normalized = domain.normalized()
			return TtsProfilePrefsDto(
				rate = normalized.rate,
				biblePitch = normalized.biblePitch,
				ancillaryPitch = normalized.ancillaryPitch,
				pauseBetweenUnitsMs = normalized.pauseBetweenUnitsMs,
				lexiconSetName = normalized.lexiconSetName,
				pronunciationForm = normalized.pronunciationForm.storageKey,
				pinToCurrentPositionByDefault = normalized.pinToCurrentPositionByDefault,
				autoOffNumChapters = normalized.autoOffNumChapters,
				autoOffNumChaptersAlways = normalized.autoOffNumChaptersAlways,
				autoOffInMinutes = normalized.autoOffInMinutes,
				autoOffMinutes = normalized.autoOffMinutes,
				commentaryLinks = normalized.commentaryLinks,
				phrasesAcrossVerses = normalized.phrasesAcrossVerses
			)
		}
	}
}
