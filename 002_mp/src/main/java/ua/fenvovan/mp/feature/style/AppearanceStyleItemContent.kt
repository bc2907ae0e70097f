/*
 * Draws the catalog row at a lazy-list index and flags it active or selected when its name equals
 * the given strings. Tapping the row reports that row's name, while the confirm and edit callbacks
 * are passed through unchanged.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry

class AppearanceStyleItemContent(
    private val items: List<AppearanceStyleCatalogEntry>,
    private val activeStyleName: String,
    private val selectedStyleName: String,
    private val onSelectedStyleNameChange: (String) -> Unit,
    private val onConfirmSelection: () -> Unit,
    private val onOpenEdit: () -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, and entries that share a name are all marked alike
        // because matching is by name.
        val item = items[index]
        AppearanceStyleCatalogRow(
            entry = item,
            isActive = item.name == activeStyleName,
            isSelected = item.name == selectedStyleName,
            onSelect = { onSelectedStyleNameChange(item.name) },
            onConfirmSelect = onConfirmSelection,
            onOpenEdit = onOpenEdit
        )
    }
}
