package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

/**
 * Ascending by priority, so the smallest priority value comes first.
 */
private fun ResolveSourcesPriorityComparator1() = compareBy<ModuleRegistrySource> { source -> source.priority }
