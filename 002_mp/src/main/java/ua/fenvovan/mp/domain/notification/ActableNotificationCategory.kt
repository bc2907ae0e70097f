package ua.fenvovan.mp.domain.notification

/** Semantic group of a notification. */
enum class ActableNotificationCategory {
    /** Cloud-sync errors/notices. */
    CLOUD_SYNC,

    /** Memorize reminders. */
    MEMORIZE,
}
