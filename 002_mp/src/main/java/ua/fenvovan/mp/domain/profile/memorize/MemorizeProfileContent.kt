/*
 * Holds one profile's memorize settings, with normalized repairing blank or out-of-range values
 * and defaults taken from the common profile defaults.
 */
package ua.fenvovan.mp.domain.profile.memorize

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class MemorizeProfileContent(
    val activeCollectionId: String,
    val hiddenWordsType: MemorizeHiddenWordsType,
    val vibrateOnCorrectFirstLetter: Boolean,
    val reminderEnabled: Boolean,
    val reminderHour: Int,
    val reminderMinute: Int,
) {
    /**
     * A blank collection id falls back to "main", and the hour and minute are clamped, so 25:70
     * becomes 23:59 and -1 becomes 0.
     */
    fun normalized(): MemorizeProfileContent =
        copy(
            activeCollectionId = activeCollectionId.ifBlank { DEFAULT_COLLECTION_ID },
            reminderHour = reminderHour.coerceIn(0, 23),
            reminderMinute = reminderMinute.coerceIn(0, 59),
        )

    companion object {
        const val DEFAULT_COLLECTION_ID = "main"
        const val DEFAULT_REMINDER_HOUR = 8
        const val DEFAULT_REMINDER_MINUTE = 0

        val DEFAULT: MemorizeProfileContent
            get() = ProfilePrefsDefaults.common.memorize
    }
}
