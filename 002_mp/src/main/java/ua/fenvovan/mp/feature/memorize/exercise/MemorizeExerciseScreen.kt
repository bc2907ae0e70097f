/*
 * Draws the memorize exercise dialog from a single MemorizeExerciseUiState and reports every user
 * action back as a MemorizeUiEvent through onEvent. The main screen picks one body: a spinner, a
 * status message, or the Bible text with hidden-word styling. Under that body sit the action
 * controls, each switched on by its own flag in the state. These are option chips, a hidden
 * first-letter field, a microphone bar or a typed recitation bar, and a hide or reset button. Only
 * the typed recitation text and the letter field keep local state, and they are cleared after each
 * send. Everything else shown comes from the state passed in.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.input.trackSoftwareKeyboardFocus
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle
import ua.fenvovan.mp.feature.memorize.MemorizeExerciseUiState
import ua.fenvovan.mp.feature.memorize.MemorizeNestedPageHeader
import ua.fenvovan.mp.feature.memorize.MemorizeUiEvent
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_ok
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_hide_words
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_mic_cd
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_permission_denied
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_recitation_typed_placeholder
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_reset
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_speech_unavailable
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_substitution_add
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_substitution_heard
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_first_letter
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_recitation
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_text_ordering
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_word_hiding
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_unavailable
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_substitutions_title

/**
 * Entry point for one exercise. It is stateless apart from the scroll position, the focus
 * requester and two text buffers, so the caller must feed the updated MemorizeExerciseUiState back
 * in after each event for the screen to change.
 */
@Composable
internal fun MemorizeExerciseScreen(
    hostSize: IntSize,
    exercise: MemorizeExerciseUiState,
    onEvent: (MemorizeUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // The when covers every ExerciseType with no else branch, so adding a new enum value will not
    // compile until it gets a title here.
    val title =
        when (exercise.exerciseType) {
            ExerciseType.WORD_HIDING -> stringResource(Res.string.memorize_exercise_title_word_hiding)
            ExerciseType.TEXT_ORDERING -> stringResource(Res.string.memorize_exercise_title_text_ordering)
            ExerciseType.FIRST_LETTER -> stringResource(Res.string.memorize_exercise_title_first_letter)
            ExerciseType.RECITATION -> stringResource(Res.string.memorize_exercise_title_recitation)
        }
    val scrollState = rememberScrollState()
    // The same requester is used by the letter box's click handler and by the invisible
    // BasicTextField, so tapping the box moves keyboard focus into that field.
    val focusRequester = remember { FocusRequester() }
    // These buffers survive recomposition but are kept only by this screen. They are not in the
    // exercise state, so the caller never sees partial input, only the values sent through events.
    var letterFieldValue by remember { mutableStateOf("") }
    var typedRecitationValue by remember { mutableStateOf("") }
    // While a substitution prompt is present, the alert is composed on top of the dialog. Cancel
    // and an outside dismiss both send the same DismissSubstitutionPrompt event, and OK sends
    // SaveSubstitution without a payload, so the draft to save must already be in the state.
    exercise.substitutionPrompt?.let { prompt ->
        AppAlertDialog(
            onDismissRequest = { onEvent(MemorizeUiEvent.DismissSubstitutionPrompt) },
            confirmButton = {
                PrimaryActionButton(onClick = { onEvent(MemorizeUiEvent.SaveSubstitution) }) {
                    Text(stringResource(Res.string.action_ok))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = { onEvent(MemorizeUiEvent.DismissSubstitutionPrompt) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            title = { Text(stringResource(Res.string.memorize_exercise_substitution_add)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shows the recognized word that the prompt was opened for, filled into the
                    // localized template.
                    Text(
                        text =
                            stringResource(
                                Res.string.memorize_exercise_substitution_heard,
                                prompt.recognizedWord,
                            ),
                        color = colors.foreground,
                    )
                    // The draft text is controlled by the state, not held locally. Each keystroke
                    // is sent as SubstitutionDraftChanged, and the field shows only what comes
                    // back as prompt.draftSubstitution.
                    OutlinedTextField(
                        value = prompt.draftSubstitution,
                        onValueChange = { onEvent(MemorizeUiEvent.SubstitutionDraftChanged(it)) },
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .trackSoftwareKeyboardFocus(),
                        singleLine = true,
                    )
                }
            },
        )
    }
    // Dismissing the dialog while a substitution prompt is open closes just that prompt. Only when
    // no prompt is present does a dismiss close the whole exercise.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            if (exercise.substitutionPrompt != null) {
                onEvent(MemorizeUiEvent.DismissSubstitutionPrompt)
            } else {
                onEvent(MemorizeUiEvent.Close)
            }
        },
        header = {
            MemorizeNestedPageHeader(
                title = title,
                onBack = { onEvent(MemorizeUiEvent.BackFromExercise) },
                onClose = { onEvent(MemorizeUiEvent.Close) },
                trailingActions = {
                    if (exercise.exerciseType == ExerciseType.RECITATION) {
                        // The substitutions editor button appears only for recitation exercises;
                        // the other three types get no trailing action.
                        SquareIconButton(
                            onClick = { onEvent(MemorizeUiEvent.OpenSpeechSubstitutionsEditor) },
                            imageVector = FenvoVanIcons.edit,
                            contentDescription = stringResource(Res.string.memorize_settings_substitutions_title),
                        )
                    }
                },
            )
        },
        content = {
                when {
                    // The branch order sets priority. For example, if isLoading and
                    // permissionDenied are both true, only the spinner shows. A status message or
                    // the unavailable text shows only when all earlier flags are false.
                    exercise.isLoading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    }

                    exercise.speechUnavailable -> {
                        Text(
                            text = stringResource(Res.string.memorize_exercise_speech_unavailable),
                            color = colors.ancillaryText,
                        )
                    }

                    exercise.permissionDenied -> {
                        Text(
                            text = stringResource(Res.string.memorize_exercise_permission_denied),
                            color = colors.ancillaryText,
                        )
                    }

                    // A non-null error message wins even when textState is present, so the text is
                    // shown only when there is no error and the text exists.
                    exercise.errorMessage != null || exercise.textState == null -> {
                        Text(
                            text = stringResource(Res.string.memorize_exercise_unavailable),
                            color = colors.ancillaryText,
                        )
                    }

                    else -> {
                        // The branch above has already sent a null textState elsewhere, so this
                        // check cannot fail here. It only narrows the type, because a property
                        // read through exercise is not smart-cast.
                        val textState = exercise.textState
                        checkNotNull(textState)
                        // Hidden-word styling applies only to WORD_HIDING and RECITATION. For
                        // TEXT_ORDERING and FIRST_LETTER, both the underline and blur flags below
                        // are false whatever hiddenWordsType says.
                        val concealsWords =
                            exercise.exerciseType == ExerciseType.WORD_HIDING ||
                                exercise.exerciseType == ExerciseType.RECITATION
                        // weight(1f, fill = false) lets the text column take the leftover height
                        // without being forced to fill it, and it scrolls inside that space. This
                        // keeps the action controls below it on screen.
                        Column(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(scrollState),
                            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // One appearance, taken from the module and book, styles both the
                            // reference label and the text body so that the two match.
                            val bibleAppearance = rememberBibleVerseListAppearance(
                                moduleAbbreviation = exercise.bibleModuleAbbreviation,
                                bookNumber = exercise.bookNumber,
                            )
                            Text(
                                text = exercise.referenceLabel,
                                style = rememberBibleVerseListPositionTextStyle(
                                    appearance = bibleAppearance,
                                    color = colors.foreground,
                                ),
                            )
                            // Taps report a paragraph and lexeme index pair, and long presses
                            // report only a paragraph index. With INVISIBLE the hidden words are
                            // underlined, with BLURRED they are blurred, and partial recognition
                            // is dimmed only in recitation.
                            MemorizeExerciseTextContent(
                                textState = textState,
                                appearance = bibleAppearance,
                                bodyColor = colors.foreground,
                                onLexemeClick = { paragraphIndex, lexemeIndex ->
                                    onEvent(MemorizeUiEvent.ExerciseLexemeClick(paragraphIndex, lexemeIndex))
                                },
                                onParagraphLongClick = { paragraphIndex ->
                                    onEvent(MemorizeUiEvent.ExerciseParagraphLongClick(paragraphIndex))
                                },
                                underlineHiddenWordSlots = concealsWords && exercise.hiddenWordsType == MemorizeHiddenWordsType.INVISIBLE,
                                blurHiddenWords = concealsWords && exercise.hiddenWordsType == MemorizeHiddenWordsType.BLURRED,
                                dimPartialRecognition = exercise.exerciseType == ExerciseType.RECITATION,
                            )
                        }
                    }
                }
                // The action buttons sit below the exercise text.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding())
                        .padding(bottom = UiDimensions.spaceMd),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Chips appear only when the flag is set and there is at least one option. Each
                // chip is always drawn unselected and sends its own option object when clicked.
                if (exercise.showOptions && exercise.options.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement =
                            Arrangement.spacedBy(
                                space = UiDimensions.spaceSm,
                                alignment = Alignment.CenterHorizontally,
                            ),
                        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                    ) {
                        exercise.options.forEach { option ->
                            FilterChip(
                                selected = false,
                                onClick = { onEvent(MemorizeUiEvent.ExerciseOptionClick(option)) },
                                label = { Text(option.displayText) },
                            )
                        }
                    }
                }
                // The letter input section appears only while showLetterInput is true, and its two
                // effects below start when it enters composition.
                if (exercise.showLetterInput) {
                    // Keyed on Unit, this requests focus once each time the letter input enters
                    // composition. If showLetterInput goes false and then true again, it requests
                    // focus again.
                    LaunchedEffect(Unit) { focusRequester.requestFocus() }
                    // Reruns whenever the preview changes but acts only when the preview becomes
                    // empty. At that point it also empties the local field, so stale input does
                    // not stay in it.
                    LaunchedEffect(exercise.inputPreview) {
                        if (exercise.inputPreview.isEmpty()) {
                            letterFieldValue = ""
                        }
                    }
                    // The visible box is a minimum 40 by 40 dp tile. Clicking anywhere on it
                    // requests focus again, which is the only way back into the transparent field
                    // once focus has left it.
                    Box(
                        modifier =
                            Modifier
                                .trackSoftwareKeyboardFocus()
                                .defaultMinSize(minWidth = 40.dp, minHeight = 40.dp)
                                .background(colors.selectionBackground)
                                .clickable { focusRequester.requestFocus() }
                                .padding(horizontal = UiDimensions.spaceMd, vertical = UiDimensions.spaceSm),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Transparent field that only captures the typed letter; the preview text below is what is shown
                        BasicTextField(
                            value = letterFieldValue,
                            onValueChange = { newValue ->
                                letterFieldValue = newValue
                                if (newValue.isNotBlank()) {
                                    // Any non-blank value is sent as it is and the field is
                                    // emptied at once. For example, typing "a" sends "a" and
                                    // resets the field to "", so the next key arrives alone. A
                                    // blank value such as a single space stays in the field and is
                                    // not sent.
                                    onEvent(MemorizeUiEvent.ExerciseFirstLetterInput(newValue))
                                    letterFieldValue = ""
                                }
                            },
                            modifier =
                                Modifier
                                    .matchParentSize()
                                    .focusRequester(focusRequester),
                            textStyle =
                                TextStyle(
                                    color = colors.selectionForeground.copy(alpha = 0f),
                                    fontSize = MaterialTheme.typography.titleLarge.fontSize,
                                ),
                            singleLine = true,
                            cursorBrush = SolidColor(colors.selectionForeground.copy(alpha = 0f)),
                        )
                        // The preview is shown in upper case. An empty preview is drawn as one
                        // space so the text keeps its line height.
                        Text(
                            text = exercise.inputPreview.uppercase().ifEmpty { " " },
                            color = colors.selectionForeground,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
                // The mic bar gets the recognition feedback straight from the state. The
                // add-substitution button is offered only when there is a mic error and an error
                // word index.
                if (exercise.showMicControls) {
                    RecitationMicBar(
                        listening = exercise.micListening,
                        error = exercise.micError,
                        rmsProgress = exercise.rmsProgress,
                        recognizedWords = exercise.recognizedWords,
                        errorWordIndex = exercise.recognizedErrorWordIndex,
                        showAddSubstitution = exercise.micError && exercise.recognizedErrorWordIndex != null,
                        onMicToggle = { toggled -> onEvent(MemorizeUiEvent.ExerciseMicToggle(toggled)) },
                        onAddSubstitution = { onEvent(MemorizeUiEvent.OpenSubstitutionPrompt) },
                    )
                }
                // The typed bar uses the same add-substitution condition as the mic bar, including
                // micError. The submit callback sends the current buffer and then empties it, so
                // each submission goes out once.
                if (exercise.showTypedRecitationInput) {
                    RecitationTypedInputBar(
                        value = typedRecitationValue,
                        onValueChange = { typedRecitationValue = it },
                        recognizedWords = exercise.recognizedWords,
                        errorWordIndex = exercise.recognizedErrorWordIndex,
                        showAddSubstitution = exercise.micError && exercise.recognizedErrorWordIndex != null,
                        onSubmit = {
                            onEvent(MemorizeUiEvent.ExerciseRecitationTypedSubmit(typedRecitationValue))
                            typedRecitationValue = ""
                        },
                        onAddSubstitution = { onEvent(MemorizeUiEvent.OpenSubstitutionPrompt) },
                    )
                }
                // The hide button takes precedence: if showHideButton and showResetButton are both
                // true, only the hide button is drawn.
                if (exercise.showHideButton) {
                    PrimaryActionButton(
                        onClick = { onEvent(MemorizeUiEvent.ExerciseHideWords) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(Res.string.memorize_exercise_hide_words))
                    }
                } else if (exercise.showResetButton) {
                    SecondaryActionButton(
                        onClick = { onEvent(MemorizeUiEvent.ExerciseReset) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(Res.string.memorize_exercise_reset))
                    }
                }
            }
            },
        )
}

/**
 * Microphone controls for recitation. They show the recognized transcript with the failing word
 * marked, a level bar while audio is active, the mic toggle, and an optional add-substitution
 * button.
 */
@Composable
private fun RecitationMicBar(
    listening: Boolean,
    error: Boolean,
    rmsProgress: Int,
    recognizedWords: List<String>,
    errorWordIndex: Int?,
    showAddSubstitution: Boolean,
    onMicToggle: (Boolean) -> Unit,
    onAddSubstitution: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // The error state outranks listening, so an error keeps the error tint even while listening.
    // The same tint colors both the level bar and the mic icon.
    val micTint =
        when {
            error -> Color(0xFFE53935)
            listening -> Color(0xFF43A047)
            else -> colors.foreground
        }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no recognized words, no transcript line is composed at all.
        if (recognizedWords.isNotEmpty()) {
            Text(
                text =
                    buildAnnotatedString {
                        // Words are joined with single spaces, and only the word at errorWordIndex
                        // gets the bold error span. For example, words ["in", "the", "begining"]
                        // with index 2 render as "in the begining" with the third word
                        // highlighted. An index outside the list highlights nothing.
                        recognizedWords.forEachIndexed { index, word ->
                            if (index > 0) append(" ")
                            if (errorWordIndex != null && index == errorWordIndex) {
                                withStyle(
                                    SpanStyle(
                                        color = Color(0xFFE53935),
                                        fontWeight = FontWeight.Bold,
                                    ),
                                ) {
                                    append(word)
                                }
                            } else {
                                append(word)
                            }
                        }
                    },
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The level bar shows while listening or after an error, and it maps rmsProgress from a
        // 0–100 scale onto 0–1. For example, 45 becomes 0.45.
        if (listening || error) {
            LinearProgressIndicator(
                progress = { rmsProgress / 100f },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                color = micTint,
                trackColor = colors.ancillaryText.copy(alpha = 0.2f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon sends the opposite of the current listening flag. Tapping while listening
            // sends false, and tapping while idle or in error without listening sends true.
            Icon(
                imageVector = FenvoVanIcons.memorizeRecitation,
                contentDescription = stringResource(Res.string.memorize_exercise_mic_cd),
                modifier =
                    Modifier
                        .size(48.dp)
                        .clickable { onMicToggle(!listening) }
                        .padding(UiDimensions.spaceSm),
                tint = micTint,
            )
        }
        // The button passes onAddSubstitution through unchanged. The caller decides when it shows
        // through showAddSubstitution.
        if (showAddSubstitution) {
            SecondaryActionButton(onClick = onAddSubstitution) {
                Text(stringResource(Res.string.memorize_exercise_substitution_add))
            }
        }
    }
}

/**
 * Typed version of recitation. It shows the same transcript rendering as the mic bar above a
 * single-line text field. The caller owns the text value and is expected to clear it in onSubmit.
 */
@Composable
private fun RecitationTypedInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    recognizedWords: List<String>,
    errorWordIndex: Int?,
    showAddSubstitution: Boolean,
    onSubmit: () -> Unit,
    onAddSubstitution: () -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (recognizedWords.isNotEmpty()) {
            Text(
                text =
                    buildAnnotatedString {
                        // The rendering is the same as in the mic bar: words are joined with
                        // spaces, and only the word at errorWordIndex is bold in the error color.
                        recognizedWords.forEachIndexed { index, word ->
                            if (index > 0) append(" ")
                            if (errorWordIndex != null && index == errorWordIndex) {
                                withStyle(
                                    SpanStyle(
                                        color = Color(0xFFE53935),
                                        fontWeight = FontWeight.Bold,
                                    ),
                                ) {
                                    append(word)
                                }
                            } else {
                                append(word)
                            }
                        }
                    },
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The field is fully controlled: it shows value and reports each change through
        // onValueChange, without keeping any text of its own.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .trackSoftwareKeyboardFocus(),
            placeholder = { Text(stringResource(Res.string.memorize_exercise_recitation_typed_placeholder)) },
            singleLine = true,
        )
        // Submit stays disabled while the value is empty or only whitespace, so a blank recitation
        // can never be submitted from this button.
        PrimaryActionButton(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = value.isNotBlank(),
        ) {
            Text(stringResource(Res.string.action_ok))
        }
        // This is shown under the same condition as in the mic bar and opens the same substitution
        // prompt event in the caller.
        if (showAddSubstitution) {
            SecondaryActionButton(onClick = onAddSubstitution) {
                Text(stringResource(Res.string.memorize_exercise_substitution_add))
            }
        }
    }
}
