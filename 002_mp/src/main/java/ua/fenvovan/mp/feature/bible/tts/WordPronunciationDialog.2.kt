/*
 * Shows a bottom-sheet form for editing how one word is pronounced, built from a
 * WordPronunciationDialogState. The form has a module picker, fields for spelling, transcription,
 * audio cue and note, error and status lines, and pronounce, cancel and save buttons. Data flows
 * one way: the composables only read the state and send every edit or tap to a caller callback.
 * The caller must supply a new state before any typed text or busy flag shows up. The host draws
 * nothing while the state is null.
 */
package ua.fenvovan.mp.feature.bible.tts

// Other version of the word pronunciation dialog (bottom sheet over a WordPronunciationDialogState);
// nothing calls it, and its names are declared nowhere.

@Composable
internal fun WordPronunciationDialogHost(
    state: WordPronunciationDialogState?,
    onDismiss: () -> Unit,
    onPronounce: () -> Unit,
    onSave: () -> Unit,
    onModuleSelected: (String) -> Unit,
    onSpellingChanged: (String) -> Unit,
    onTranscriptionChanged: (String) -> Unit,
    onAudioCueChanged: (String) -> Unit,
    onNoteChanged: (String) -> Unit
) {
    // A null state means the dialog is closed, so nothing is composed and no sheet or scroll state
    // is created.
    if (state == null) {
        return
    }
    WordPronunciationDialog(
        state = state,
        onDismiss = onDismiss,
        onPronounce = onPronounce,
        onSave = onSave,
        onModuleSelected = onModuleSelected,
        onSpellingChanged = onSpellingChanged,
        onTranscriptionChanged = onTranscriptionChanged,
        onAudioCueChanged = onAudioCueChanged,
        onNoteChanged = onNoteChanged
    )
}

/**
 * Renders the whole sheet from one state snapshot. Each field's value comes from state.draft, so a
 * change reaches the screen only after the caller applies the callback's string and recomposes
 * with the new draft.
 */
@Composable
private fun WordPronunciationDialog(
    state: WordPronunciationDialogState,
    onDismiss: () -> Unit,
    onPronounce: () -> Unit,
    onSave: () -> Unit,
    onModuleSelected: (String) -> Unit,
    onSpellingChanged: (String) -> Unit,
    onTranscriptionChanged: (String) -> Unit,
    onAudioCueChanged: (String) -> Unit,
    onNoteChanged: (String) -> Unit
) {
    // The same ScrollState goes to both the sheet and the Column below. Both therefore work on one
    // scroll position for the form body.
    val scrollState = rememberScrollState()
    AppModalBottomSheet(
        onDismissRequest = onDismiss,
        contentPadding = PaddingValues(
            horizontal = UiDimensions.spaceLg,
            vertical = UiDimensions.spaceMd
        ),
        requestScrollToEndOnOpen = true,
        bodyScrollState = scrollState
    ) {
        // The colors are read once inside the sheet content and shared by every text, field and
        // notice below.
        val interfaceStyleColors = interfaceStyleColors()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
        ) {
            Text(
                text = stringResource(Res.string.word_pronunciation_dialog_title),
                style = MaterialTheme.typography.titleMedium,
                color = interfaceStyleColors.foreground
            )
            // Shows the original word, or the draft spelling when the original is blank. For
            // example, originalWord "  " with spelling "amen" shows "amen", because ifBlank treats
            // whitespace-only text as blank.
            Text(
                text = state.originalWord.ifBlank { state.draft.spelling },
                style = MaterialTheme.typography.bodySmall,
                color = interfaceStyleColors.muted
            )

            // With no modules there is nothing to pick, so a notice replaces both the selector and
            // the current-module line.
            if (state.modules.isEmpty()) {
                PronunciationHighDensityNotice(
                    text = stringResource(Res.string.word_pronunciation_module_empty)
                )
            } else {
                PronunciationFormRow(label = stringResource(Res.string.word_pronunciation_module_label)) {
                    // The options are plain module names, and the selection is matched by name.
                    // The callback therefore gets a name string, not a module object, and two
                    // modules with the same name cannot be told apart.
                    AppExposedDropdownSelector(
                        label = null,
                        optionLabel = { moduleName -> moduleName },
                        selectedOption = state.selectedModuleName,
                        options = state.modules.map { module -> module.moduleName },
                        onOptionSelected = onModuleSelected,
                        modifier = Modifier
                            .widthIn(min = PRONUNCIATION_FORM_FIELD_MIN_WIDTH)
                            .weight(1f)
                    )
                }
                Text(
                    text = stringResource(Res.string.word_pronunciation_current_module),
                    style = MaterialTheme.typography.bodySmall,
                    color = interfaceStyleColors.muted
                )
            }

            // Fields are ordered spelling, transcription, audio cue, note. Each uses
            // ImeAction.Next except the last, so the keyboard steps through them in this order.
            PronunciationFormRow(label = stringResource(Res.string.word_pronunciation_spelling_label)) {
                AppTextField(
                    value = state.draft.spelling,
                    onValueChange = onSpellingChanged,
                    modifier = Modifier
                        .widthIn(min = PRONUNCIATION_FORM_FIELD_MIN_WIDTH)
                        .weight(1f),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    textFieldColors = appTextFieldColors(
                        focusedIndicatorColor = interfaceStyleColors.accent,
                        cursorColor = interfaceStyleColors.accent
                    ),
                    textAlign = TextAlign.Start,
                    singleLine = true,
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text
                )
            }

            // Transcription alone asks for an ASCII keyboard; the other fields use the normal text
            // keyboard.
            PronunciationFormRow(label = stringResource(Res.string.word_pronunciation_transcription_label)) {
                AppTextField(
                    value = state.draft.transcription,
                    onValueChange = onTranscriptionChanged,
                    modifier = Modifier
                        .widthIn(min = PRONUNCIATION_FORM_FIELD_MIN_WIDTH)
                        .weight(1f),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    textFieldColors = appTextFieldColors(
                        focusedIndicatorColor = interfaceStyleColors.accent,
                        cursorColor = interfaceStyleColors.accent
                    ),
                    textAlign = TextAlign.Start,
                    singleLine = true,
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Ascii
                )
            }

            // The audio cue label gets onPronounce as its click handler. Tapping the label reports
            // the same event as the pronounce button, and the content description gives that
            // clickable label a spoken name.
            PronunciationFormRow(
                label = stringResource(Res.string.word_pronunciation_audio_cue_label),
                onLabelClick = onPronounce,
                labelContentDescription = stringResource(Res.string.word_pronunciation_audio_cue_label)
            ) {
                AppTextField(
                    value = state.draft.audioCue,
                    onValueChange = onAudioCueChanged,
                    modifier = Modifier
                        .widthIn(min = PRONUNCIATION_FORM_FIELD_MIN_WIDTH)
                        .weight(1f),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    textFieldColors = appTextFieldColors(
                        focusedIndicatorColor = interfaceStyleColors.accent,
                        cursorColor = interfaceStyleColors.accent
                    ),
                    textAlign = TextAlign.Start,
                    placeholder = stringResource(Res.string.word_pronunciation_audio_cue_hint),
                    placeholderStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = interfaceStyleColors.hint
                    ),
                    singleLine = true,
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text
                )
            }

            // The note is the last field, so it ends with ImeAction.Done instead of Next.
            PronunciationFormRow(label = stringResource(Res.string.word_pronunciation_note_label)) {
                AppTextField(
                    value = state.draft.note,
                    onValueChange = onNoteChanged,
                    modifier = Modifier
                        .widthIn(min = PRONUNCIATION_FORM_FIELD_MIN_WIDTH)
                        .weight(1f),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    textFieldColors = appTextFieldColors(
                        focusedIndicatorColor = interfaceStyleColors.accent,
                        cursorColor = interfaceStyleColors.accent
                    ),
                    textAlign = TextAlign.Start,
                    placeholder = stringResource(Res.string.word_pronunciation_note_hint),
                    placeholderStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = interfaceStyleColors.hint
                    ),
                    singleLine = true,
                    imeAction = ImeAction.Done,
                    keyboardType = KeyboardType.Text
                )
            }

            // An error line appears only when state.error is non-null. It is drawn in the warning
            // color to set it apart from the muted status text.
            state.error?.let { error ->
                Text(
                    text = resolveWordPronunciationErrorMessage(error),
                    style = MaterialTheme.typography.bodySmall,
                    color = interfaceStyleColors.warning
                )
            }

            // A status line needs both a recognition target and a status message. If either is
            // null, nothing is shown.
            state.recognitionTarget?.statusMessage?.let { message ->
                Text(
                    text = resolveWordPronunciationRecognitionStatusMessage(message),
                    style = MaterialTheme.typography.bodySmall,
                    color = interfaceStyleColors.muted
                )
            }

            // The three buttons share the width equally through weight(1f), separated by the small
            // spacing.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
            ) {
                // Pronounce is enabled only when the state is not speaking, downloading or saving.
                // For example, isSpeaking = true disables it, so a second request cannot start
                // while one is playing.
                TextButton(
                    onClick = onPronounce,
                    enabled = !state.isSpeaking && !state.isDownloading && !state.isSaving,
                    modifier = Modifier.weight(1f)
                ) {
                    // While speaking, a small spinner appears before the label. It is drawn inside
                    // a button that is disabled at that moment.
                    if (state.isSpeaking) {
                        AppProgressIndicator(size = 18.dp, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(UiDimensions.spaceXs))
                    }
                    Text(stringResource(Res.string.word_pronunciation_pronounce))
                }
                // Cancel uses the same three busy flags as pronounce, so the sheet's cancel button
                // cannot be used during any busy phase.
                TextButton(
                    onClick = onDismiss,
                    enabled = !state.isSaving && !state.isSpeaking && !state.isDownloading,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(Res.string.word_pronunciation_cancel))
                }
                // Save checks only saving and downloading, not speaking. With isSpeaking = true
                // and the other flags false, pronounce and cancel are disabled but save stays
                // enabled.
                AppPrimaryButton(
                    onClick = onSave,
                    enabled = !state.isSaving && !state.isDownloading,
                    modifier = Modifier.weight(1f)
                ) {
                    // The spinner shows during a save, while the button is already disabled by
                    // isSaving.
                    if (state.isSaving) {
                        AppProgressIndicator(size = 18.dp, strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(UiDimensions.spaceXs))
                    }
                    Text(stringResource(Res.string.word_pronunciation_save))
                }
            }
        }
    }
}

/**
 * A muted, full-width notice used when there are no modules to choose from.
 */
@Composable
private fun PronunciationHighDensityNotice(
    text: String
) {
    val interfaceStyleColors = interfaceStyleColors()
    // The minimum height keeps the notice at least one touch target tall. The background is
    // applied before the padding, so the surfaceAlt fill also covers the padded area.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .background(
                color = interfaceStyleColors.surfaceAlt,
                shape = MaterialTheme.shapes.small
            )
            .padding(
                horizontal = UiDimensions.spaceSm,
                vertical = UiDimensions.spaceXs
            ),
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors.muted
    )
}
