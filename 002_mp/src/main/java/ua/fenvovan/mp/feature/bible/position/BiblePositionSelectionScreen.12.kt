package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.plainOutlinedTextFieldColors
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding

@Composable
internal fun EntryPositionContent(
    modifier: Modifier,
    entryText: String,
    onEntryTextChanged: (String) -> Unit,
    goEnabled: Boolean,
    onGo: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Held locally because entryText carries only the text; the selection and cursor live here.
    // The whole text starts selected, so the first typed character replaces it.
    var fieldValue by remember {
        mutableStateOf(
            TextFieldValue(
                text = entryText,
                selection = TextRange(0, entryText.length),
            ),
        )
    }

    // Shared by the Enter key, the keyboard Go action and the button, so none of them submits
    // while goEnabled is false.
    fun goIfEnabled() {
        if (goEnabled) onGo()
    }

    // Take over entry text that was changed from outside the field.
    LaunchedEffect(entryText) {
        // Only a text that differs from the field's own means an outside change; each keystroke
        // comes back through onEntryTextChanged with equal text, and without this check typing
        // would keep reselecting the whole text.
        if (entryText != fieldValue.text) {
            fieldValue =
                TextFieldValue(
                    text = entryText,
                    selection = TextRange(0, entryText.length),
                )
            focusRequester.requestFocus()
            // With no software keyboard controller the field still takes focus, but no keyboard is
            // shown.
            keyboardController?.show()
        }
    }

    // On first show select the whole text and bring up the keyboard.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. The selection is reset even when the text came
        // from the initial state.
        fieldValue = fieldValue.copy(selection = TextRange(0, fieldValue.text.length))
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(dialogContentPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = fieldValue,
            onValueChange = { nextValue ->
                fieldValue = nextValue
                onEntryTextChanged(nextValue.text)
            },
            modifier =
                Modifier
                    .weight(1f)
                    .trackSoftwareKeyboardFocus()
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { keyEvent ->
                        val shouldSubmit =
                            keyEvent.type == KeyEventType.KeyUp &&
                                keyEvent.key == Key.Enter &&
                                goEnabled
                        // Only Enter key-up submits, and true consumes it; otherwise the event
                        // goes on to the field. Keyboard Go reaches onGo through keyboardActions
                        // instead.
                        if (shouldSubmit) {
                            goIfEnabled()
                            true
                        } else {
                            false
                        }
                    },
            singleLine = true,
            trailingIcon =
                if (fieldValue.text.isNotEmpty()) {
                    {
                        // Clears the local value and the caller's text together so they cannot
                        // differ; the cursor goes to 0.
                        IconButton(
                            onClick = {
                                fieldValue =
                                    TextFieldValue(
                                        text = "",
                                        selection = TextRange.Zero,
                                    )
                                onEntryTextChanged("")
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Backspace,
                                contentDescription = BibleLocalization.clearActionLabel(LocalLocale.current),
                            )
                        }
                    }
                } else {
                    // With empty text there is nothing to clear, so no trailing icon is shown.
                    null
                },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { goIfEnabled() }),
            colors = plainOutlinedTextFieldColors(),
        )
        PrimaryActionButton(
            onClick = { goIfEnabled() },
            modifier = Modifier.defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize),
            enabled = goEnabled,
        ) {
            Text(text = "GO")
        }
    }
}
