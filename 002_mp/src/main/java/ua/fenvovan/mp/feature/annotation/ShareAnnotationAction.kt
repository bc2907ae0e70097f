/*
 * A click callback bound to one item; each call sends a ShareAnnotation event with that item's
 * annotation id.
 */
package ua.fenvovan.mp.feature.annotation

private class ShareAnnotationAction(
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
    private val item: AnnotationsForVerseItem,
) : () -> Unit {

    override fun invoke() {
        onEvent(AnnotationsForVerseUiEvent.ShareAnnotation(item.annotation.id))
    }
}
