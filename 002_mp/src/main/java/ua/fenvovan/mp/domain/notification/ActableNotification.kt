/*
 * Immutable notification value; the center compares its id and severity to decide whether a post
 * replaces the active one.
 */
package ua.fenvovan.mp.domain.notification

data class ActableNotification(
    val id: String,
    val title: String,
    val body: String,
    val severity: ActableNotificationSeverity = ActableNotificationSeverity.INFO,
    val actions: List<ActableNotificationAction> = emptyList(),
    val category: ActableNotificationCategory? = null,
)
