package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.MemorizeReminderScheduler

/** No-op суяк расписания ежедневного напоминания: ничего не планирует. */
object NoOpMemorizeReminderScheduler : MemorizeReminderScheduler {
    /** Ничего не делает, чтобы суяк не зависел от платформенного планировщика. */
    override fun update(enabled: Boolean, hourOfDay: Int, minute: Int) {
    }
}
