/*
 * Wraps one annotation item as a no-argument click callback that sends its category id to the
 * event sink, and does nothing when the item has no category or that category has no id.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationCategory

private class CategoryClickAction(
    private val item: AnnotationsForVerseItem,
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
) : () -> Unit {

    override fun invoke() {
        item.category?.id?.let { categoryId ->
            onEvent(AnnotationsForVerseUiEvent.CategoryClicked(categoryId))
        }
    }
}
