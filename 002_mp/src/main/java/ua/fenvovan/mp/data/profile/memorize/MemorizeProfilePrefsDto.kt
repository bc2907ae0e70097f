package ua.fenvovan.mp.data.profile.memorize

import java.util.Locale
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType
import ua.fenvovan.mp.domain.profile.memorize.MemorizeProfileContent

/**
 * JSON shape of the memorize profile preferences.
 */
@Serializable
data class MemorizeProfilePrefsDto(
    @SerialName("active_collection_id")
    val activeCollectionId: String = "main",
    @SerialName("hidden_words_type")
    val hiddenWordsType: String = "INVISIBLE".lowercase(Locale.ROOT),
    @SerialName("vibrate_on_correct_first_letter")
    val vibrateOnCorrectFirstLetter: Boolean = true,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("reminder_enabled")
    val reminderEnabled: Boolean? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("reminder_hour")
    val reminderHour: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("reminder_minute")
    val reminderMinute: Int? = null,
) {
    /**
     * Absent reminder fields decode to disabled at 8:00; for example, JSON holding only
     * reminder_hour 21 yields disabled at 21:00 before normalized() runs.
     */
    fun toDomain(): MemorizeProfileContent = MemorizeProfileContent(
        activeCollectionId = activeCollectionId.ifBlank { "main" },
        hiddenWordsType = hiddenWordsTypeFromJson(hiddenWordsType),
        vibrateOnCorrectFirstLetter = vibrateOnCorrectFirstLetter,
        reminderEnabled = reminderEnabled ?: false,
        reminderHour = reminderHour ?: 8,
        reminderMinute = reminderMinute ?: 0,
    ).normalized()

    companion object {
        fun from(domain: MemorizeProfileContent): MemorizeProfilePrefsDto {
            // Normalizes before building the DTO, so the JSON carries normalized values rather
            // than the caller's raw input.
            val n = domain.normalized()
            return MemorizeProfilePrefsDto(
                activeCollectionId = n.activeCollectionId.ifBlank { "main" },
                hiddenWordsType = n.hiddenWordsType.name.lowercase(Locale.ROOT),
                vibrateOnCorrectFirstLetter = n.vibrateOnCorrectFirstLetter,
            )
        }

        // Matching ignores case and surrounding whitespace, so " Blur " and "BLURRED" both give
        // BLURRED; any other text, including blank, falls back to INVISIBLE.
        private fun hiddenWordsTypeFromJson(raw: String): MemorizeHiddenWordsType =
            when (raw.trim().lowercase(Locale.ROOT)) {
                "blurred", "blur" -> MemorizeHiddenWordsType.BLURRED
                else -> MemorizeHiddenWordsType.INVISIBLE
            }
    }
}
