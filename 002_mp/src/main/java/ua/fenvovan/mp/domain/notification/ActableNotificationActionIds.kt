/*
 * Fixed action ids; DISMISS is handled by the center without emitting any action event.
 */
package ua.fenvovan.mp.domain.notification

object ActableNotificationActionIds {
    const val OPEN_CLOUD_SYNC: String = "open_cloud_sync"
    const val OPEN_MEMORIZE: String = "open_memorize"
    const val DISMISS: String = "dismiss"
}
