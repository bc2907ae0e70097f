/*
 * Wraps a download fraction in a Downloading refresh event and sends it through the producer
 * channel.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.coroutines.channels.ProducerScope

import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRefresh

private suspend fun ProducerScope<ModuleRegistryRefresh>.sendDownloadProgress(fraction: Float) {
    send(ModuleRegistryRefresh.Downloading(fraction))
}
