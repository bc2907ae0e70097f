/*
 * A click callback bound to one item; each call sends an EditAnnotation event with that item's
 * annotation id.
 */
package ua.fenvovan.mp.feature.annotation

private class EditAnnotationAction(
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
    private val item: AnnotationsForVerseItem,
) : () -> Unit {

    override fun invoke() {
        onEvent(AnnotationsForVerseUiEvent.EditAnnotation(item.annotation.id))
    }
}
