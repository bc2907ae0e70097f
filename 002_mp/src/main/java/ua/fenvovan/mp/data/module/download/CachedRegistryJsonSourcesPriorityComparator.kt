/*
 * Returns a comparator that sorts registry sources by ascending priority value.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

private fun cachedRegistryJsonSourcesPriorityComparator() = compareBy<ModuleRegistrySource> { source -> source.priority }
