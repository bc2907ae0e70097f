package ua.fenvovan.mp.common.port

/** User-visible repetition reminders for Memorize. */
interface MemorizeReminderScheduler {
    /** Schedules the daily reminder, or cancels it when reminders are disabled. */
    fun update(enabled: Boolean, hourOfDay: Int, minute: Int)
}
