/*
 * Turning reminders on needs notification permission, which is requested when it is absent; a
 * denial stores reminders as off. Turning them off never asks.
 */
package ua.fenvovan.mp.feature.memorize

internal suspend fun MemorizeViewModel.onReminderEnabledChanged(enabled: Boolean) {
    if (enabled && !notificationPermission.hasPermission()) {
        val granted = notificationPermission.requestPermission()
        if (!granted) {
            updateMemorizePrefs { it.copy(reminderEnabled = false) }
            return
        }
    }
    updateMemorizePrefs { it.copy(reminderEnabled = enabled) }
}
