package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.gesture.studyContentScalePinchLayer
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.feature.bible.balloon.BalloonInBodyMaximizeButton
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Hosts the remark body inside a balloon. It shares expandedToHost and contentOverflows with the
 * caller through MutableState.
 */
@Composable
private fun BibleRemarkBalloonOverlayContent(
    editorState: BibleRemarkEditorState,
    pinchChangesContentScale: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onContentScalePreviewChanged: (Int) -> Unit,
    onContentScaleCommitted: (Int) -> Unit,
    expandedToHost: MutableState<Boolean>,
    showTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String?,
    moduleAbbreviation: String?,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    maxContentHeightPx: Int,
    contentOverflows: MutableState<Boolean>,
    onEvent: (BibleWindowUiEvent) -> Unit,
    maximizeInBody: Boolean
) {
    // The body fills the balloon while editing or when expanded to the host.
    val fillPlacedBody = editorState.isEditing || expandedToHost.value
    // Without fillPlacedBody the Box keeps its unmodified size rather than filling the balloon.
    // The pinch layer wraps both the content and the maximize button.
    Box(
        Modifier
            .let { if (fillPlacedBody) it.fillMaxSize() else it }
            .studyContentScalePinchLayer(
                pinchChangesContentScale,
                contentScalePercentage,
                contentScalePreviewPercentage,
                onContentScalePreviewChanged,
                onContentScaleCommitted
            )
    ) {
        // fillParentWidth reuses fillPlacedBody so the content's width follows the Box's size
        // mode. Overflow is written into contentOverflows for the caller to read. Every editor
        // action is forwarded to onEvent as a BibleWindowUiEvent rather than changing editorState
        // here.
        BibleRemarkBalloonContent(
            editorState = editorState,
            showTimestamps = showTimestamps,
            remarkEditingStartMode = remarkEditingStartMode,
            capitalizeSentences = capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = moduleAbbreviation,
            recognizeBibleReferences = recognizeBibleReferences,
            contentScalePercentage = contentScalePercentage,
            maxContentHeightPx = maxContentHeightPx,
            fillParentWidth = fillPlacedBody,
            onContentOverflowChanged = { overflows -> contentOverflows.value = overflows },
            onContentTextChanged = { text -> onEvent(BibleWindowUiEvent.RemarkEditorTextChanged(text)) },
            onEditRequested = { onEvent(BibleWindowUiEvent.RemarkEditorEditRequested) },
            onSaveRequested = { onEvent(BibleWindowUiEvent.RemarkEditorSaveRequested) },
            onCancelRequested = { onEvent(BibleWindowUiEvent.RemarkEditorCancelRequested) },
            onDeleteRequested = { onEvent(BibleWindowUiEvent.RemarkEditorDeleteRequested) },
            onReferenceClicked = { reference: RecognizedReference ->
                onEvent(BibleWindowUiEvent.ParsedOpenReference(reference))
            }
        )
        // Maximize/restore button overlaid on the body.
        if (maximizeInBody) {
            // Declared after the content so the Box draws it on top. Tapping it only flips
            // expandedToHost, which in turn sets fillPlacedBody on the next composition.
            BalloonInBodyMaximizeButton(
                expandedToHost.value,
                { expandedToHost.value = true },
                { expandedToHost.value = false }
            )
        }
    }
}
