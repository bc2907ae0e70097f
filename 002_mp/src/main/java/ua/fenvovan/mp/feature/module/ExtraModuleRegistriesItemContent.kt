/*
 * Draws one row of a lazy list of extra module registries: the registry is fetched by index from
 * items, and its selection state and callbacks go to ExtraModuleRegistryRow. Selection is matched
 * by fileName, so registries that share a file name show the same selected state.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistry

class ExtraModuleRegistriesItemContent(
    private val items: List<ExtraModuleRegistry>,
    private val selectionMode: Boolean,
    private val selectedFileNames: Set<String>,
    private val onEnterSelection: (ExtraModuleRegistry) -> Unit,
    private val onToggleSelection: (ExtraModuleRegistry) -> Unit,
    private val onShowModules: (ExtraModuleRegistry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so indices must come from this
        // same list.
        val registry = items[index]
        // A registry counts as selected only while selection mode is on.
        ExtraModuleRegistryRow(
            registry = registry,
            selectionMode = selectionMode,
            selectedInActionMode = selectionMode && registry.fileName in selectedFileNames,
            onEnterSelection = { onEnterSelection(registry) },
            onToggleSelection = { onToggleSelection(registry) },
            onShowModules = { onShowModules(registry) },
        )
    }
}
