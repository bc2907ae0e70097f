/*
 * A click callback that sends a ReferenceClicked event carrying the whole bound item rather than
 * only an id.
 */
package ua.fenvovan.mp.feature.annotation

private class ReferenceClickAction(
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
    private val item: AnnotationsForVerseItem,
) : () -> Unit {

    override fun invoke() {
        onEvent(AnnotationsForVerseUiEvent.ReferenceClicked(item))
    }
}
