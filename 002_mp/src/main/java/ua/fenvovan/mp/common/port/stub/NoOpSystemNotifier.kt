package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.SystemNotifier
import ua.fenvovan.mp.domain.notification.ActableNotification

/** No-op суяк системного уведомления: ничего не показывает. */
object NoOpSystemNotifier : SystemNotifier {
    /** Ничего не делает, чтобы суяк не зависел от платформенных уведомлений. */
    override fun show(notification: ActableNotification) {
    }

    /** Ничего не делает. */
    override fun cancel(id: String) {
    }
}
