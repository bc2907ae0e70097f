package ua.fenvovan.mp.domain.profile.tts

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Common content for the TTS profile.
 */
data class TtsProfileContent(
    val rate: Float,
    val biblePitch: Float,
    val ancillaryPitch: Float,

    val pauseBetweenUnitsMs: Int,

    // null = none
    val lexiconSetName: String?,

    val pronunciationForm: PronunciationForm,

    val pinToCurrentPositionByDefault: Boolean,
    val autoOffNumChapters: Int,

    val autoOffNumChaptersAlways: Boolean,

    val autoOffInMinutes: Boolean,

    val autoOffMinutes: Int,
    val commentaryLinks: Boolean,
    val phrasesAcrossVerses: Boolean,
) {

    /** Clamps every tunable scalar into its accepted range and turns a blank lexicon-set name into null. */
    fun normalized(): TtsProfileContent = copy(
        rate = rate.coerceIn(MIN_RATE, MAX_RATE),
        biblePitch = biblePitch.coerceIn(MIN_PITCH, MAX_PITCH),
        ancillaryPitch = ancillaryPitch.coerceIn(MIN_PITCH, MAX_PITCH),
        pauseBetweenUnitsMs = pauseBetweenUnitsMs.coerceAtLeast(0),
        lexiconSetName = lexiconSetName?.trim()?.takeIf(String::isNotEmpty),
        autoOffNumChapters = autoOffNumChapters.coerceAtLeast(1),
        autoOffMinutes = autoOffMinutes.coerceAtLeast(1),
    )

    /** Nudges the speech rate by [delta] within bounds, keeping all other options. */
    fun withRateDelta(delta: Float): TtsProfileContent = copy(
        rate = (rate + delta).coerceIn(MIN_RATE, MAX_RATE),
    ).normalized()

    /**
     * Only rate and pitch have upper bounds. normalized() floors the pause at 0 and both auto-off
     * limits at 1, so autoOffMinutes 0 becomes 1.
     */
    companion object {
        /** Speech-rate bounds. */
        const val MIN_RATE: Float = 0.05f
        // withRateDelta clamps the sum here: 3.8 plus RATE_LARGE_INCREMENT gives 4.3, which is
        // stored as 4.
        const val MAX_RATE: Float = 4f

        /** Speech-rate steps. */
        const val RATE_SMALL_INCREMENT: Float = 0.05f
        // A step below MIN_RATE is clamped, so decrementing at 0.05 leaves the rate at 0.05.
        const val RATE_LARGE_INCREMENT: Float = 0.5f

        /** Pitch bounds. */
        const val MIN_PITCH: Float = .5f
        const val MAX_PITCH: Float = 2f

        /** Default speech rate. */
        const val DEFAULT_RATE: Float = 1f

        const val DEFAULT_BIBLE_PITCH: Float = 1f

        // This must stay within MIN_PITCH..MAX_PITCH, or normalized() would alter the default.
        const val DEFAULT_ANCILLARY_PITCH: Float = 1.5f

        /** Default auto-off chapter limit. */
        const val DEFAULT_AUTO_OFF_NUM_CHAPTERS = 3

        /** Default auto-off minute limit. */
        const val DEFAULT_AUTO_OFF_MINUTES = 20

        val DEFAULT_PRONUNCIATION_FORM = PronunciationForm.RESPELLING

        const val DEFAULT_COMMENTARY_LINKS = false

        const val DEFAULT_PHRASES_ACROSS_VERSES = true

        /** Default content, taken from the shared `ProfilePrefsDefaults.common.tts`. */
        val DEFAULT: TtsProfileContent
            get() = ProfilePrefsDefaults.common.tts
    }
}
