/*
 * Immutable settings-screen state whose defaults are invisible hidden words, first-letter
 * vibration on, and a reminder that is off, set to 8:00, with its picker closed.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType

data class MemorizeSettingsUiState(
    val hiddenWordsType: MemorizeHiddenWordsType = MemorizeHiddenWordsType.INVISIBLE,
    val vibrateOnCorrectFirstLetter: Boolean = true,
    val reminderEnabled: Boolean = false,
    val reminderHour: Int = 8,
    val reminderMinute: Int = 0,
    val showReminderTimePicker: Boolean = false,
)
