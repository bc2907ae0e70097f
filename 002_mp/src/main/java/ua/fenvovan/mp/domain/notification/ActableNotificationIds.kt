package ua.fenvovan.mp.domain.notification

/** Well-known notification ids. */
object ActableNotificationIds {
    /** The in-app memorize reminder card id. */
    const val MEMORIZE_REMINDER: String = "memorize.reminder"
}
