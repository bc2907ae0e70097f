/*
 * Yields a comparator sorting registry sources in increasing order of priority.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

private fun persistedRegistrySourcesPriorityComparator() = compareBy<ModuleRegistrySource> { source -> source.priority }
