/*
 * A click callback bound to one item; each call sends a DeleteAnnotation event with that item's
 * annotation id.
 */
package ua.fenvovan.mp.feature.annotation

private class DeleteAnnotationAction(
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
    private val item: AnnotationsForVerseItem,
) : () -> Unit {

    override fun invoke() {
        onEvent(AnnotationsForVerseUiEvent.DeleteAnnotation(item.annotation.id))
    }
}
