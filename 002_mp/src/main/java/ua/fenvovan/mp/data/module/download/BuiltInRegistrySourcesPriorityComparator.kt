/*
 * Builds a comparator ordering registry sources by priority, lowest first.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

private fun builtInRegistrySourcesPriorityComparator() = compareBy<ModuleRegistrySource> { source -> source.priority }
