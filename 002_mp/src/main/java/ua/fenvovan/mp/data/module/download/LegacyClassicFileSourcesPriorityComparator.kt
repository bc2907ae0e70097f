/*
 * Creates a comparator putting registry sources with smaller priority values first.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.domain.module.registry.ModuleRegistrySource

private fun legacyClassicFileSourcesPriorityComparator() = compareBy<ModuleRegistrySource> { source -> source.priority }
