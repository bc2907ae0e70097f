/*
 * Port that shows an actionable notification and cancels one by its string id.
 */
package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.domain.notification.ActableNotification

interface SystemNotifier {
    fun show(notification: ActableNotification)

    fun cancel(id: String)
}
