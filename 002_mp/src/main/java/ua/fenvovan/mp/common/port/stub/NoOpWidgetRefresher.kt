/*
 * Satisfies the widget refresh port by returning immediately from both suspend calls.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.WidgetRefresher

object NoOpWidgetRefresher : WidgetRefresher {
    override suspend fun refreshAll() = Unit
    override suspend fun refresh(instanceId: String) = Unit
}
