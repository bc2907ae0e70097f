/*
 * Keeps track of which paragraphs of an exercise text are selected, and makes the memorizable
 * lexemes match that selection. processParagraphSelection changes the isSelected flags in place on
 * the shared ParagraphState objects. processContentAwareParagraphSelection calls it first and then
 * reads the updated flags to set lexeme visibility, so that order matters.
 */
package ua.fenvovan.mp.domain.memorize.exercise

object MemorizeParagraphSelector {

    fun processParagraphSelection(textState: ExerciseTextState, paragraphState: ParagraphState) {

        val paragraphStates = textState.paragraphStates
        // When every paragraph is selected, a click narrows the selection to the clicked paragraph
        // alone.
        if (paragraphStates.all { it.isSelected })
            paragraphStates.filter { it !== paragraphState }.forEach { it.isSelected = false }
        else {
            val paragraphStateIndex = paragraphStates.indexOf(paragraphState)
            // A paragraph that is not in the list changes nothing, and this return also skips the
            // reselect-all step at the end.
            if (paragraphStateIndex < 0) return
            if (!paragraphState.isSelected) {
                val closestSelectedParagraphIndexBefore =
                    paragraphStates.withIndex().lastOrNull { it.index < paragraphStateIndex && it.value.isSelected }?.index
                val closestSelectedParagraphIndexAfter =
                    paragraphStates.withIndex().firstOrNull { it.index > paragraphStateIndex && it.value.isSelected }?.index
                // Filling the gap to the nearest selected paragraph keeps the selection one run.
                // With only 1 selected, clicking 3 selects 1..3. With only 3 selected, clicking 0
                // selects 0..2, and 3 stays selected.
                if (closestSelectedParagraphIndexBefore != null) {
                    if (closestSelectedParagraphIndexBefore <= paragraphStateIndex)
                        for (i in closestSelectedParagraphIndexBefore..paragraphStateIndex)
                            paragraphStates[i].isSelected = true
                } else if (closestSelectedParagraphIndexAfter != null)
                    for (i in paragraphStateIndex until closestSelectedParagraphIndexAfter)
                        paragraphStates[i].isSelected = true
                paragraphStates[paragraphStateIndex].isSelected = true
            } else
                paragraphStates[paragraphStateIndex].isSelected = false
        }
        // nothing left selected: select everything again
        if (paragraphStates.all { !it.isSelected })
            paragraphStates.forEach { it.isSelected = true }
    }

    fun processContentAwareParagraphSelection(
        textState: ExerciseTextState,
        clickedParagraphState: ParagraphState,
        isMemorizable: (LexemeState) -> Boolean
    ) {
        processParagraphSelection(textState, clickedParagraphState)

        // check paragraphs before the clicked paragraph and disable (visibility = VISIBLE) memorizable input
        val unselectedParagraphs = textState.paragraphStates.filter { !it.isSelected }
        // The loop stops at the clicked paragraph only if it was left unselected. A selected
        // clicked paragraph is not in this list, so then every unselected paragraph is visited.
        for (unselectedParagraph in unselectedParagraphs) {
            if (unselectedParagraph === clickedParagraphState) break
            unselectedParagraph.lexemeStates.filter { isMemorizable(it) }.forEach {
                it.visibility = LexemeVisibility.VISIBLE
                it.mistakeCount = 0
            }
        }

        val clickedParagraphMemorizableLexemes =
            clickedParagraphState.lexemeStates.filter { isMemorizable(it) }
        // A selected clicked paragraph hides its memorizable lexemes, and an unselected one shows
        // them. Mistake counts restart either way.
        if (clickedParagraphState.isSelected)
            clickedParagraphMemorizableLexemes.forEach {
                it.visibility = LexemeVisibility.HIDDEN
                it.mistakeCount = 0
            }
        else
            clickedParagraphMemorizableLexemes.forEach {
                it.visibility = LexemeVisibility.VISIBLE
                it.mistakeCount = 0
            }
    }
}
