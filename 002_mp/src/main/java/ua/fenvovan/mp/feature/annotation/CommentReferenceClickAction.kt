/*
 * Turns the event sink into a callback that takes a recognized reference and passes it on
 * unchanged inside a CommentReferenceClicked event.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

private class CommentReferenceClickAction(
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
) : (RecognizedReference) -> Unit {

    override fun invoke(reference: RecognizedReference) {
        onEvent(AnnotationsForVerseUiEvent.CommentReferenceClicked(reference = reference))
    }
}
