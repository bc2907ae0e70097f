package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.TextFieldUndoState
import ua.fenvovan.mp.common.ui.control.interfaceTextFieldColors
import ua.fenvovan.mp.common.ui.focus.caretArrowKeysStayInField
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.layout.rememberContentWidthText
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase

// Appends the "edit remark" entry to the selection context menu; choosing it closes the menu first.
private fun TextContextMenuBuilderScope.addRemarkEditMenuItems(
    editMenuLabel: State<String>,
    latestOnEditRequested: State<() -> Unit>,
) {
    separator()
    RemarkSelectionEditMenu.addEditItem(this, editMenuLabel.value) {
        close()
        // The callback is read from State when the item is clicked, so the current lambda runs,
        // not the one captured when the menu was built.
        latestOnEditRequested.value()
    }
}

@Composable
private fun BibleRemarkEditingField(
    undoState: TextFieldUndoState,
    focusRequester: FocusRequester,
    editingVisualTransformation: RemarkReferenceVisualTransformation?,
    capitalizeSentences: Boolean,
    onDraftTextChanged: (String) -> Unit,
    remarkTextStyle: TextStyle,
) {
    val onPreviewKeyEvent =
        remember(undoState) {
            undoState::handleKeyEvent
        }

    OutlinedTextField(
        value = undoState.value,
        onValueChange = { updatedValue: TextFieldValue ->
            if (undoState.onValueChange(updatedValue)) {
                onDraftTextChanged(updatedValue.text)
            }
        },
        modifier = Modifier
            .trackSoftwareKeyboardFocus()
            .focusRequester(focusRequester)
            .caretArrowKeysStayInField()
            .onPreviewKeyEvent(onPreviewKeyEvent)
            .padding(horizontal = 2.dp),
        textStyle = remarkTextStyle,
        visualTransformation = editingVisualTransformation ?: VisualTransformation.None,
        keyboardOptions =
            KeyboardOptions(
                capitalization =
                    if (capitalizeSentences) {
                        KeyboardCapitalization.Sentences
                    } else {
                        KeyboardCapitalization.None
                    },
            ),
        colors = interfaceTextFieldColors(),
    )
}

@Composable
private fun BibleRemarkDraftText(
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    editorState: BibleRemarkEditorState,
    remarkTextStyle: TextStyle,
    moduleLanguage: String,
    moduleAbbreviation: String,
    recognizeModuleAbbreviationsInReferences: Boolean,
    onReferenceActivated: (String) -> Unit,
    fillMaxWidth: Boolean,
) {
    // With a recognizer, references become tappable links and the plain Text below is skipped.
    if (recognizeBibleReferences != null) {
        BibleRemarkHyperlinkedText(
            text = editorState.draftText,
            style = remarkTextStyle,
            moduleLanguage = moduleLanguage,
            moduleAbbreviation = moduleAbbreviation,
            recognizeModuleAbbreviations = recognizeModuleAbbreviationsInReferences,
            recognizeBibleReferences = recognizeBibleReferences,
            linkifyBibleReferences = true,
            onReferenceActivated = onReferenceActivated,
            shrinkToContent = !fillMaxWidth,
        )
        return
    }

    val contentWidthText = rememberContentWidthText()
    Text(
        // A blank draft still takes up one line.
        text = editorState.draftText.ifBlank { " " },
        modifier = if (fillMaxWidth) Modifier else contentWidthText.modifier,
        style = remarkTextStyle,
        color = interfaceStyleColors().foreground,
        onTextLayout = contentWidthText.onTextLayout,
    )
}

@Composable
private fun DeleteConfirmationButton(
    onDeleteConfirmed: () -> Unit,
    content: @Composable () -> Unit,
) {
    DestructiveActionButton(onClick = onDeleteConfirmed) {
        content()
    }
}
