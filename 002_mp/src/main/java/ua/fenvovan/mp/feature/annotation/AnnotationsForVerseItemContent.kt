/*
 * Renders one row of the verse-annotation list as an object that acts as a lazy-list item lambda.
 * For each index it takes the matching item and checks whether the row's action menu is open. It
 * builds the row's callbacks from helper functions and passes them, with the display settings held
 * in its fields, to AnnotationsForVerseListItem.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase

/** Content of a single row in the list of annotations for a verse. */
private class AnnotationsForVerseItemContent(
    private val items: List<AnnotationsForVerseItem>,
    private val state: AnnotationsForVerseState,
    private val showTimestamps: Boolean,
    private val request: AnnotationsForVerseRequest,
    private val moduleLanguage: String,
    private val recognizeModuleAbbreviations: Boolean,
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    private val formatTimestamp: (Long) -> String,
    private val onEvent: (AnnotationsForVerseUiEvent) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(receiver: LazyItemScope, index: Int) {
        // The index must lie within items, so the count given to the lazy list has to match
        // items.size; any other index throws.
        val item = items[index]
        val annotation = item.annotation
        // The state holds a single actionsAnnotationId, so at most one row with that id shows its
        // actions at once.
        val isActionsVisible = annotation.id == state.actionsAnnotationId
        // Each callback is remembered with onEvent and item as keys, so it is rebuilt only when
        // one of them changes across recompositions of this row.
        val onAnnotationPress =
            remember(
                item,
                onEvent,
            ) {
                annotationClickAction(item, onEvent)
            }
        val onEdit =
            remember(
                onEvent,
                item,
            ) {
                editAction(onEvent, item)
            }
        val onDelete =
            remember(
                onEvent,
                item,
            ) {
                deleteAction(onEvent, item)
            }
        val onCopy =
            remember(
                onEvent,
                item,
            ) {
                copyAction(onEvent, item)
            }
        val onShare =
            remember(
                onEvent,
                item,
            ) {
                shareAction(onEvent, item)
            }
        val onMove =
            remember(
                onEvent,
                item,
            ) {
                moveAction(onEvent, item)
            }
        // Only onEvent is a key here because referenceAction does not take the item.
        val onReferenceClick =
            remember(onEvent) {
                referenceAction(onEvent)
            }

        // bibleModuleAbbreviation comes from the shared request, so every row gets the same value.
        AnnotationsForVerseListItem(
            annotation = annotation,
            category = item.category,
            referenceLabel = item.referenceLabel,
            isActionsVisible = isActionsVisible,
            showTimestamps = showTimestamps,
            bibleModuleAbbreviation = request.bibleModuleAbbreviation,
            moduleLanguage = moduleLanguage,
            recognizeModuleAbbreviations = recognizeModuleAbbreviations,
            recognizeBibleReferences = recognizeBibleReferences,
            formatTimestamp = formatTimestamp,
            onClick = onAnnotationPress,
            onEdit = onEdit,
            onDelete = onDelete,
            onCopyText = onCopy,
            onShare = onShare,
            onMoveToAnotherVerse = onMove,
            onReferenceClick = onReferenceClick,
        )
    }
}
