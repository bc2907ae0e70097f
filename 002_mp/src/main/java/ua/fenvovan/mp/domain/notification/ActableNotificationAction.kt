/*
 * A labelled choice on a notification; its id returns in action events.
 */
package ua.fenvovan.mp.domain.notification

data class ActableNotificationAction(
    val id: String,
    val label: String,
)
