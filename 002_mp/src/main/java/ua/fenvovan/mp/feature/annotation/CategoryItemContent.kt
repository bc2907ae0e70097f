/*
 * Renders one category row of a lazy list. It looks up the category at the given index and shows
 * it as a dropdown menu row with the current filter text, its color, its usage count and whether
 * it is selected. A click clears the filter, collapses the menu and passes the category id on.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.domain.annotation.AnnotationCategory

private class CategoryItemContent(
    private val items: List<Any?>,
    private val usageCountColumnWidth: Dp,
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
    private val filterText: MutableState<String>,
    private val visibleUsageCounts: MutableState<Map<String, Int>?>,
    private val menuExpanded: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast expects every entry in items to be an AnnotationCategory; any other entry
        // throws ClassCastException.
        val category = items[index] as AnnotationCategory
        // The usage count is null while visibleUsageCounts holds null, and 0 for a category
        // missing from the map; for example, the map {a=3} gives 3 for a and 0 for b.
        CategoryDropdownMenuRow(
            label = category.name,
            filterText = filterText.value,
            colorIndex = category.colorIndex,
            usageCount = visibleUsageCounts.value?.let { usageCounts -> usageCounts[category.id] ?: 0 },
            usageCountColumnWidth = usageCountColumnWidth,
            selected = category.id == selectedCategoryId,
            onClick = { selectCategory(onCategorySelected, filterText, menuExpanded, category.id) }
        )
    }
}

// The menu closes and the filter clears before the caller is told, as in the dropdown itself.
private fun selectCategory(
    onCategorySelected: (String) -> Unit,
    filterText: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    categoryId: String,
) {
    filterText.value = ""
    menuExpanded.value = false
    onCategorySelected(categoryId)
}
