/*
 * Turns a channel-flow producer into a progress callback that sends each update, suspending while
 * the channel buffer is full.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.channels.ProducerScope
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress

internal fun moduleDownloadProgressForwarder(
    channelFlowScope: ProducerScope<ModuleDownloadProgress>,
): suspend (ModuleDownloadProgress) -> Unit = { progress ->
    channelFlowScope.send(progress)
}
