/*
 * Renders a dialog for editing how the text-to-speech engine pronounces a word. A title header has
 * an overflow menu, and below it sit a form of place, occurrence, word and pronunciation rows.
 * Under the form is either the list of saved entries with a filter row or, in IPA form, an IPA
 * keyboard panel. Every value shown comes from WordPronunciationEditorState, and every user action
 * goes out through a callback, so the caller updates the state and recomposes the dialog. The only
 * state held here is the IPA keyboard's visibility, mode tab and category, remembered in
 * WordPronunciationDialog and passed down as MutableState. The keyboard's backspace is computed
 * locally by backspaceIpaValue and sent back through onIpaChange, the same path that typing in the
 * IPA field uses.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceMenuProps
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_delete_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_occurrence
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_place
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_pronun
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_word
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_save_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_toggle_list_cd
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.tts.BibleVerseWordOccurrences
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_verse_text_empty
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.withBoldSelectionColorSearchMatches
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_list_empty
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuRows
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_filter_from_beginning_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_filter_label
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_default_to_current_position
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_experimental
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_set_menu
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_title_with_language
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.DpSize
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_open
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_note
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_assign_place_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_clear_place_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_pick_place_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_verse_text_cd
import androidx.compose.foundation.layout.size
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_clear_emphasis
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_clear_occurrence_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_occurrence_decrement_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_occurrence_increment_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_play_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_place_accent_cd
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_stop_cd
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_audio_cue_hint
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_audio_cue_label
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_cancel
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_current_module
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_dialog_title
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_module_empty
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_module_label
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_note_hint
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_note_label
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_pronounce
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_save
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_spelling_label
import ua.fenvovan.mp.shared.generated.resources.word_pronunciation_transcription_label

/**
 * Entry point of the dialog. Text fields and toggles show only what state holds, so an edit
 * appears on screen only after the caller has put the new value into state and recomposed. The
 * optional ttsEngineVoiceMenu defaults to empty props. With both of its show flags off, the header
 * menu has no engine or voice section.
 */
@Composable
fun WordPronunciationDialog(
    hostSize: IntSize,
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
    onMenuAction: (String) -> Unit,
    onFilterTextChanged: (String) -> Unit,
    onFilterFromBeginningChanged: (Boolean) -> Unit,
    onSelectEntry: (String, PronunciationVersePin?) -> Unit,
    onWordChange: (String) -> Unit,
    onRespellingChange: (TextFieldValue) -> Unit,
    onIpaChange: (TextFieldValue) -> Unit,
    onAssignCurrentPlace: () -> Unit,
    onPickPlace: () -> Unit,
    onClearPlace: () -> Unit,
    onShowVerseText: () -> Unit,
    onDismissVerseText: () -> Unit,
    onPreviewInVerse: () -> Unit,
    onOccurrenceChange: (Int?) -> Unit,
    onPlaceAccent: () -> Unit,
    onClearEmphasis: () -> Unit,
    onPreviewWord: () -> Unit,
    onPreviewPronunciation: () -> Unit,
    onInsertIpaCharacter: (String) -> Unit,
    onToggleList: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps = TtsEngineVoiceMenuProps(),
) {
    // Read once here and passed to the body, which uses it for the IPA note row.
    val colors = interfaceStyleColors()
    // Derived again on every recomposition, so a change of state.form switches the field, the IPA
    // note row and the keyboard together.
    val ipaMode = state.form == PronunciationForm.IPA
    // remember has no key, so this survives recompositions but resets once the dialog leaves
    // composition. The starting value of false is overwritten at once by the LaunchedEffect below.
    val ipaKeyboardVisible = remember { mutableStateOf(false) }
    // The starting tab and category ids are only stored and handed to IpaKeyboardPanel, which
    // gives them their meaning. They persist while the dialog stays composed, even if the keyboard
    // is hidden and shown again.
    val ipaKeyboardModeTabId = remember { mutableStateOf("minimal") }
    val ipaKeyboardFullCategoryId = remember { mutableStateOf("vowels") }
    // The IPA keyboard follows the IPA form whenever the form changes.
    LaunchedEffect(ipaMode) {
        // The effect also runs on first composition, so a dialog that opens in IPA form shows the
        // keyboard at once. A manual hide or show holds until the form changes again, which
        // re-keys the effect and overwrites the user's choice.
        ipaKeyboardVisible.value = ipaMode
    }

    // The engine and voice section is offered if either kind of selection is enabled.
    val showTtsEngineVoiceMenu =
        ttsEngineVoiceMenu.showEngineSelection || ttsEngineVoiceMenu.showVoiceSelection

    // Header and body call two overloads of WordPronunciationDialogContent, resolved by their
    // parameter lists. The header overload gets the menu props and menu action callback. The body
    // overload gets the form callbacks and the IPA keyboard state holders.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = dialogListBodyPadding(),
        header = {
            WordPronunciationDialogContent(
                state = state,
                onDismiss = onDismiss,
                onMenuAction = onMenuAction,
                showTtsEngineVoiceMenu = showTtsEngineVoiceMenu,
                ttsEngineVoiceMenu = ttsEngineVoiceMenu,
            )
        },
        content = {
            WordPronunciationDialogContent(
                hostSize = hostSize,
                state = state,
                onFilterTextChanged = onFilterTextChanged,
                onFilterFromBeginningChanged = onFilterFromBeginningChanged,
                onSelectEntry = onSelectEntry,
                onWordChange = onWordChange,
                onRespellingChange = onRespellingChange,
                onIpaChange = onIpaChange,
                onAssignCurrentPlace = onAssignCurrentPlace,
                onPickPlace = onPickPlace,
                onClearPlace = onClearPlace,
                onShowVerseText = onShowVerseText,
                onDismissVerseText = onDismissVerseText,
                onPreviewInVerse = onPreviewInVerse,
                onOccurrenceChange = onOccurrenceChange,
                onPlaceAccent = onPlaceAccent,
                onClearEmphasis = onClearEmphasis,
                onPreviewWord = onPreviewWord,
                onPreviewPronunciation = onPreviewPronunciation,
                onToggleList = onToggleList,
                onSave = onSave,
                onDelete = onDelete,
                ipaMode = ipaMode,
                colors = colors,
                ipaKeyboardVisible = ipaKeyboardVisible,
                onInsertIpaCharacter = onInsertIpaCharacter,
                ipaKeyboardModeTabId = ipaKeyboardModeTabId,
                ipaKeyboardFullCategoryId = ipaKeyboardFullCategoryId,
            )
        },
    )
}

// Deletes the selection, or the character before the cursor when nothing is selected.
private fun backspaceIpaValue(value: TextFieldValue): TextFieldValue {
    // Uses min and max instead of start and end, so a selection dragged backwards (start greater
    // than end) is handled the same as a forward one.
    val sel = value.selection
    val text = value.text
    // Clamping keeps removeRange from throwing when the selection points past the text. For
    // example, a selection of 5..7 on a three-character text becomes 3..3 and falls through to the
    // cursor branch.
    val start = sel.min.coerceIn(0, text.length)
    val end = sel.max.coerceIn(0, text.length)
    // A non-empty selection is deleted as a block, and nothing before it is removed.
    if (start != end) {
        val next = text.removeRange(start, end)
        // The cursor collapses to the lower end of the selection, e.g. "tʃə" with 1..3 selected gives
        // "t" with the cursor at 1.
        return TextFieldValue(next, TextRange(start.coerceAtMost(next.length)))
    }
    // With the cursor at 0 there is nothing before it, so the same value is returned and the
    // caller receives an unchanged field.
    if (start <= 0) return value
    // Removes exactly one UTF-16 char before the cursor. For example, "pɪn" with the cursor at 3
    // gives "pɪ" with the cursor at 2. A symbol made of a base letter plus a combining mark
    // therefore takes two presses.
    val deleteFrom = (start - 1).coerceAtLeast(0)
    val next = text.removeRange(deleteFrom, start)
    return TextFieldValue(next, TextRange(deleteFrom))
}

// Lays out the place, occurrence, word and pronunciation rows, followed by the
// list toggle, delete and save buttons.
@Composable
private fun WordPronunciationFormGrid(
    hostSize: IntSize,
    state: WordPronunciationEditorState,
    onWordChange: (String) -> Unit,
    onRespellingChange: (TextFieldValue) -> Unit,
    onIpaChange: (TextFieldValue) -> Unit,
    onAssignCurrentPlace: () -> Unit,
    onPickPlace: () -> Unit,
    onClearPlace: () -> Unit,
    onShowVerseText: () -> Unit,
    onDismissVerseText: () -> Unit,
    onPreviewInVerse: () -> Unit,
    onOccurrenceChange: (Int?) -> Unit,
    onPlaceAccent: () -> Unit,
    onClearEmphasis: () -> Unit,
    onPreviewWord: () -> Unit,
    onPreviewPronunciation: () -> Unit,
    onToggleList: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colors are read here only to pass them to the occurrence stepper.
    val colors = interfaceStyleColors()
    // The selection of whichever pronunciation field state reports as active. It decides whether
    // an accent can be inserted at the cursor.
    val accentSelection = state.activePronunciation.selection
    // An accent can only be placed at a collapsed cursor that is not at the very start.
    val canPlaceAccent = state.form == PronunciationForm.RESPELLING && accentSelection.start == accentSelection.end && accentSelection.start > 0
    // Clearing emphasis needs only some non-blank text, in either form. This lets the accent
    // button stay usable through long press even when an accent cannot be placed.
    val canClearEmphasis = state.activePronunciationText.isNotBlank()
    // Taken from state once, so the enabled flags and click actions in the stepper below all see
    // the same value.
    val occurrence = state.occurrence
    // Upper bound for the stepper: incrementing stops at this number.
    val maxOccurrence = state.maxSelectableOccurrence

    // Four labelled rows, each at least a touch target high, followed by the button row.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_place),
        ) {
            // The place row's content comes from pronunciationFormRow: the place button, the verse
            // text button with its popup, and the assign and clear buttons.
            pronunciationFormRow(onPickPlace, onAssignCurrentPlace, state, onClearPlace, onShowVerseText, hostSize, onDismissVerseText, onPreviewInVerse)
        }

        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_occurrence),
        ) {
            // The stepper's enabled states depend on both the occurrence and state.pinEnabled.
            occurrenceStepper(occurrence, onOccurrenceChange, maxOccurrence, state, colors)
        }

        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_word),
        ) {
            // The word field with its play button and a blank slot, so it lines up with the
            // pronunciation row below.
            wordField(state, onWordChange, onPreviewWord)
        }

        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_pronun),
        ) {
            // canPlaceAccent and canClearEmphasis are computed above from the same state and
            // passed in, so the field and its buttons agree on when the accent action applies.
            pronunciationField(state, onRespellingChange, onIpaChange, onPreviewPronunciation, canPlaceAccent, onPlaceAccent, canClearEmphasis, onClearEmphasis)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows the current listShown state. The toggle itself only asks the caller
            // to flip it.
            SquareIconButton(
                onClick = onToggleList,
                imageVector = if (state.listShown) FenvoVanIcons.chevronUp else FenvoVanIcons.expandMore,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_toggle_list_cd),
            )
            // The weighted spacer pushes delete and save to the end of the row, apart from the
            // list toggle.
            Spacer(modifier = Modifier.weight(1f))
            // Enabled only when state.canDelete is true. The dialog does no checks of its own
            // before calling onDelete.
            SquareIconButton(
                onClick = onDelete,
                imageVector = FenvoVanIcons.delete,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_delete_cd),
                enabled = state.canDelete,
            )
            // Enabled only when state.canSave is true, so the caller decides when the form holds a
            // valid entry.
            SquareIconButton(
                onClick = onSave,
                imageVector = FenvoVanIcons.check,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_save_cd),
                enabled = state.canSave,
            )
        }
    }
}

/**
 * Shared trailing button row for the word and pronunciation rows, so both get the same spacing and
 * vertical centring.
 */
@Composable
private fun PronunciationTrailingActions(content: @Composable RowScope.() -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Dropdown that shows the verse's plain text with the chosen occurrence of the word highlighted,
 * and play and close buttons in its header.
 */
@Composable
private fun WordPronunciationVerseTextPopup(
    expanded: Boolean,
    hostSize: IntSize,
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
) {
    // Returns before any remember is called. While closed, the popup leaves composition and its
    // cached highlighted text is dropped, to be rebuilt on the next open.
    if (!expanded) return
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    // Used both to shrink the width and as the menu's horizontal inset, so the popup keeps the
    // same margin on each side of the host.
    val screenMargin = windowMarginDp()
    // Host width minus the window margin on both sides, never negative
    val popupWidth = with(density) { hostSize.width.toDp() }
        .minus(screenMargin * 2)
        .coerceAtLeast(0.dp)

    val verseText = state.versePlainText
    // Keyed on every input that changes the result. For example, stepping the occurrence from 1 to
    // 2 rebuilds the string so the bold span moves to the second match.
    val annotated = remember(verseText, state.word, state.occurrence, colors.selectionForeground) {
        verseTextWithHighlightedOccurrence(
            verseText = verseText,
            word = state.word,
            occurrence = state.occurrence,
            highlightColor = colors.selectionForeground,
        )
    }
    // Shown only when the verse text is blank.
    val emptyText = stringResource(Res.string.tts_pronunciation_dialog_verse_text_empty)

    // expanded is always true here because the early return above already handled the closed case.
    InterfaceDropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(popupWidth),
        maxHeight = 280.dp,
        horizontalInset = screenMargin,
        header = {
            WordPronunciationVerseTextPopupActions(onPlay = onPlay, state = state, onDismiss = onDismiss)
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(UiDimensions.spaceSm),
        ) {
            // isBlank also treats whitespace-only verse text as empty and shows the dimmed message
            // at 60% alpha instead of an invisible line.
            if (verseText.isBlank()) {
                Text(
                    text = emptyText,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.foreground.copy(alpha = 0.6f),
                    textAlign = TextAlign.Start,
                )
            } else {
                Text(
                    text = annotated,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Start,
                )
            }
        }
    }
}

/**
 * Splits the verse into three parts and styles the middle one bold in the highlight color. The
 * range is treated as inclusive, first..last.
 */
private fun verseTextWithHighlightedOccurrence(
    verseText: String,
    word: String,
    occurrence: Int?,
    highlightColor: Color,
): AnnotatedString {
    // When rangeOfOccurrence returns null, the verse is shown as plain text with no bold span.
    val range = BibleVerseWordOccurrences.rangeOfOccurrence(
        verseText = verseText,
        word = word,
        occurrence = occurrence,
    ) ?: return AnnotatedString(verseText)

    val before = verseText.substring(0, range.first)
    // last + 1 because the range is inclusive while substring takes an exclusive end.
    val highlighted = verseText.substring(range.first, range.last + 1)
    // Guards the case where the match ends the verse. For example, in the 16-character "and God
    // said God" a range of 13..15 gives last + 1 = 16, so after is "".
    val after = if (range.last + 1 < verseText.length) verseText.substring(range.last + 1) else ""

    return buildAnnotatedString {
        append(before)
        withStyle(
            SpanStyle(
                color = highlightColor,
                fontWeight = FontWeight.Bold,
            )
        ) {
            append(highlighted)
        }
        append(after)
    }
}

// Single-line label of a minimum width followed by the row content; the label becomes
// clickable only when onLabelClick is given.
@Composable
private fun PronunciationFormRow(
    label: String,
    onLabelClick: (() -> Unit)? = null,
    labelContentDescription: String? = null,
    content: @Composable RowScope.() -> Unit
) {
    // Named like the function it calls, but it holds the color set that gives the label its
    // foreground color.
    val interfaceStyleColors = interfaceStyleColors()
    // The minimum height keeps rows of different content the same touch-friendly height, so the
    // form lines up as a grid.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
    ) {
        // widthIn gives every label a 64 dp floor, so short labels still leave their row content
        // starting at the same x. A label wider than that grows the column for its own row only.
        Text(
            text = label,
            modifier = Modifier
                .widthIn(min = 64.dp)
                .then(if (onLabelClick != null) {
                    // The extra vertical padding exists only in the clickable case, which enlarges
                    // the label's tap area without changing the plain label's height.
                    Modifier
                        .clickable(
                            onClickLabel = labelContentDescription,
                            onClick = onLabelClick
                        )
                        .padding(vertical = UiDimensions.spaceXs)
                } else {
                    Modifier
                }),
            style = MaterialTheme.typography.bodyMedium,
            color = interfaceStyleColors.foreground,
            softWrap = false,
            maxLines = 1
        )
        content()
    }
}

/**
 * Scrollable list of saved entries, with an empty message when there are no rows.
 */
@Composable
private fun WordPronunciationList(
    rows: List<WordPronunciationListRow>,
    selectedWord: String,
    selectedPin: PronunciationVersePin?,
    filterText: String,
    filterFromBeginning: Boolean,
    onSelectEntry: (word: String, pin: PronunciationVersePin?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // The empty case returns before rememberLazyListState is called. If the rows empty out and
    // then return, the list state is created anew and the list starts again at the top.
    if (rows.isEmpty()) {
        EmptyListMessage(
            text = stringResource(Res.string.tts_pronunciation_dialog_list_empty),
            modifier =
                modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceLg),
        )
        return
    }
    val listState = rememberLazyListState()
    // The Box stacks the scroll bar over the LazyColumn, and both share listState so the bar
    // follows the scroll position.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // Rows are emitted through the LazyListScope extension at the end of the file, which
            // keys each item by word and pin.
            WordPronunciationListItems(
                rows = rows,
                selectedWord = selectedWord,
                selectedPin = selectedPin,
                appColors = colors,
                filterText = filterText,
                filterFromBeginning = filterFromBeginning,
                onSelectEntry = onSelectEntry,
            )
        }
        LazyListScrollBar(state = listState)
    }
}

// Bolds and colors the part of the word that matches the trimmed filter text.
internal fun wordWithFilterHighlight(
    word: String,
    filterText: String,
    fromBeginning: Boolean,
    baseColor: Color,
    hitColor: Color,
): AnnotatedString {
    // Whitespace around the filter is ignored. For example, "  ab " matches as "ab".
    val query = filterText.trim()
    // An empty query yields the whole word in the base color, with no bold part.
    if (query.isEmpty()) {
        return AnnotatedString(text = word, spanStyle = SpanStyle(color = baseColor))
    }
    return if (fromBeginning) {
        // The prefix check ignores case, but the bold part is cut from the word itself, so it
        // keeps the word's own casing. For example, "Abraham" with query "ab" gives a bold "Ab"
        // and a plain "raham".
        if (!word.startsWith(prefix = query, ignoreCase = true)) {
            return AnnotatedString(text = word, spanStyle = SpanStyle(color = baseColor))
        }
        buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = hitColor,
                    fontWeight = FontWeight.Bold,
                ),
            ) {
                append(word.substring(0, query.length))
            }
            // When the query covers the whole word, no empty trailing span is appended.
            if (query.length < word.length) {
                withStyle(SpanStyle(color = baseColor)) {
                    append(word.substring(query.length))
                }
            }
        }
    } else {
        // In match-anywhere mode the styling is left to withBoldSelectionColorSearchMatches, with
        // the same trimmed query and the same two colors.
        word.withBoldSelectionColorSearchMatches(
            query = query,
            baseColor = baseColor,
            selectionColor = hitColor,
        )
    }
}

@Composable
private fun WordPronunciationListFilterRow(
    filterText: String,
    filterFromBeginning: Boolean,
    filteredCount: Int,
    totalCount: Int,
    onFilterTextChanged: (String) -> Unit,
    onFilterFromBeginningChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = interfaceStyleColors()
    // With a blank filter only the total is shown, for example "42". Otherwise it shows the
    // filtered and total counts, for example "7 / 42".
    val countText = if (filterText.isBlank()) {
        totalCount.toString()
    } else {
        "$filteredCount / $totalCount"
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SearchFilterTextField(
            value = filterText,
            onValueChange = onFilterTextChanged,
            clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
            modifier = Modifier.weight(1f),
            placeholder = stringResource(Res.string.tts_pronunciation_dialog_filter_label)
        )
        // Sends the negated flag and does not flip anything locally. The tint reflects the flag
        // the caller passes back in.
        SquareIconButton(
            onClick = { onFilterFromBeginningChanged(!filterFromBeginning) },
            imageVector = FenvoVanIcons.firstPage,
            contentDescription = stringResource(Res.string.tts_pronunciation_dialog_filter_from_beginning_cd),
            tint = if (filterFromBeginning) colors.selectionForeground else colors.foreground
        )
        // The minimum width limits how much the filter field resizes as the count gains or loses
        // digits.
        Text(
            text = countText,
            modifier = Modifier.widthIn(min = 56.dp),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

// Accessors for the dialog's IPA keyboard state holders.
private fun getWordPronunciationDialogIpaKeyboardVisible(ipaKeyboardVisibleState: MutableState<Boolean>): Boolean =
    ipaKeyboardVisibleState.value

private fun setWordPronunciationDialogIpaKeyboardVisible(ipaKeyboardVisibleState: MutableState<Boolean>, value: Boolean) {
    ipaKeyboardVisibleState.value = value
}

private fun getWordPronunciationDialogIpaKeyboardModeTabId(ipaKeyboardModeTabIdState: MutableState<String>): String =
    ipaKeyboardModeTabIdState.value

private fun setWordPronunciationDialogIpaKeyboardModeTabId(ipaKeyboardModeTabIdState: MutableState<String>, value: String) {
    ipaKeyboardModeTabIdState.value = value
}

private fun getWordPronunciationDialogIpaKeyboardFullCategoryId(ipaKeyboardFullCategoryIdState: MutableState<String>): String =
    ipaKeyboardFullCategoryIdState.value

private fun setWordPronunciationDialogIpaKeyboardFullCategoryId(
    ipaKeyboardFullCategoryIdState: MutableState<String>,
    value: String
) {
    ipaKeyboardFullCategoryIdState.value = value
}

/**
 * Calls onPrepareSubmenuData only when the overflow menu opens and the engine or voice section is
 * shown. Closing the menu does nothing, so submenu data is prepared again on every opening.
 */
private fun wordPronunciationDialogOnExpandedChange(
    showTtsEngineVoiceMenu: Boolean,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps,
    expanded: Boolean
) {
    if (expanded && showTtsEngineVoiceMenu) {
        ttsEngineVoiceMenu.onPrepareSubmenuData()
    }
}

/**
 * Forwards the menu props to TtsEngineVoiceSubmenuRows. The ColumnScope receiver matches the
 * column of the overflow menu it is placed in.
 */
@Composable
private fun ColumnScope.wordPronunciationDialogTtsEngineVoiceMenu(
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps
) {
    TtsEngineVoiceSubmenuRows(
        data = ttsEngineVoiceMenu.submenuData,
        showEngineSelection = ttsEngineVoiceMenu.showEngineSelection,
        showVoiceSelection = ttsEngineVoiceMenu.showVoiceSelection,
        engineName = ttsEngineVoiceMenu.engineName,
        voiceName = ttsEngineVoiceMenu.voiceName,
        onSelectEngine = ttsEngineVoiceMenu.onSelectEngine,
        onSelectVoice = ttsEngineVoiceMenu.onSelectVoice
    )
}

// Title header whose overflow menu toggles the IPA form and default pinning, picks the
// pronunciation set and optionally shows the TTS engine voice menu on top.
@Composable
private fun WordPronunciationDialogContent(
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
    onMenuAction: (String) -> Unit,
    showTtsEngineVoiceMenu: Boolean,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps) {
        // The title fills the format string with the language label and the module abbreviation
        // from state.
        TaskDialogTitleHeader(
            title = stringResource(Res.string.tts_pronunciation_dialog_title_with_language, state.languageLabel, state.moduleAbbreviation),
            onDismiss = onDismiss,
            actions = {
                DialogActionsOverflowMenu(
                    actions = buildList {
                        // Menu ids are passed unchanged to onMenuAction, so the caller has to
                        // recognise "ipa", "default_to_current" and the "set:" prefix followed by
                        // a set id.
                        add(
                            DialogOverflowAction(
                                id = "ipa",
                                label = Res.string.tts_pronunciation_dialog_ipa_experimental,
                                checked = state.form == PronunciationForm.IPA
                            )
                        )
                        // Its check mark shows state.pinToCurrentPositionByDefault. Toggling it is
                        // left to the caller through the same id path.
                        add(
                            DialogOverflowAction(
                                id = "default_to_current",
                                label = Res.string.tts_pronunciation_dialog_default_to_current_position,
                                checked = state.pinToCurrentPositionByDefault
                            )
                        )
                        // With no available set ids, the menu still shows the current set as a
                        // single checked entry, so the active set is always visible.
                        if (state.availableSetIds.isEmpty()) {
                            add(
                                DialogOverflowAction(
                                    id = "set:${state.setId}",
                                    labelText = stringResource(
                                        Res.string.tts_pronunciation_dialog_set_menu,
                                        state.setId
                                    ),
                                    checked = true
                                )
                            )
                        } else {
                            // One entry per available set, with only the one equal to state.setId
                            // checked. For example, sets a and b with setId b give "set:a"
                            // unchecked and "set:b" checked.
                            state.availableSetIds.forEach { setId ->
                                add(
                                    DialogOverflowAction(
                                        id = "set:$setId",
                                        labelText = stringResource(
                                            Res.string.tts_pronunciation_dialog_set_menu,
                                            setId
                                        ),
                                        checked = setId == state.setId
                                    )
                                )
                            }
                        }
                    },
                    onActionClick = onMenuAction,
                    onExpandedChanged = { expanded ->
                        wordPronunciationDialogOnExpandedChange(showTtsEngineVoiceMenu, ttsEngineVoiceMenu, expanded)
                    },
                    trailingMenuContent = if (!showTtsEngineVoiceMenu) null else {
                        {
                            // Composed only when the engine or voice section is enabled. Otherwise
                            // trailingMenuContent is null.
                            wordPronunciationDialogTtsEngineVoiceMenu(ttsEngineVoiceMenu)
                        }
                    }
                )
            }
        )
}

private fun onIpaKeyboardModeTabSelected(ipaKeyboardModeTabIdDelegate: MutableState<String>, id: String) {
    setWordPronunciationDialogIpaKeyboardModeTabId(ipaKeyboardModeTabIdDelegate, id)
}

private fun onIpaKeyboardFullCategorySelected(ipaKeyboardFullCategoryIdDelegate: MutableState<String>, id: String) {
    setWordPronunciationDialogIpaKeyboardFullCategoryId(ipaKeyboardFullCategoryIdDelegate, id)
}

/**
 * Body of the dialog: the form grid on top, then the optional IPA note row, then a weighted area
 * that holds the entry list, an empty spacer or the IPA keyboard.
 */
@Composable
private fun WordPronunciationDialogContent(
    hostSize: IntSize,
    state: WordPronunciationEditorState,
    colors: InterfaceStyleColors,
    ipaMode: Boolean,
    ipaKeyboardVisible: MutableState<Boolean>,
    ipaKeyboardModeTabId: MutableState<String>,
    ipaKeyboardFullCategoryId: MutableState<String>,
    onInsertIpaCharacter: (String) -> Unit,
    onWordChange: (String) -> Unit,
    onRespellingChange: (TextFieldValue) -> Unit,
    onIpaChange: (TextFieldValue) -> Unit,
    onAssignCurrentPlace: () -> Unit,
    onPickPlace: () -> Unit,
    onClearPlace: () -> Unit,
    onShowVerseText: () -> Unit,
    onDismissVerseText: () -> Unit,
    onPreviewInVerse: () -> Unit,
    onOccurrenceChange: (Int?) -> Unit,
    onPlaceAccent: () -> Unit,
    onClearEmphasis: () -> Unit,
    onPreviewWord: () -> Unit,
    onPreviewPronunciation: () -> Unit,
    onToggleList: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onSelectEntry: (String, PronunciationVersePin?) -> Unit,
    onFilterTextChanged: (String) -> Unit,
    onFilterFromBeginningChanged: (Boolean) -> Unit,
) {
    // fillMaxSize lets the weighted Box below take all the height left after the form and note
    // rows.
    Column(modifier = Modifier.fillMaxSize()) {
        // Form grid.
        WordPronunciationFormGrid(
            hostSize = hostSize,
            state = state,
            onWordChange = onWordChange,
            onRespellingChange = onRespellingChange,
            onIpaChange = onIpaChange,
            onAssignCurrentPlace = onAssignCurrentPlace,
            onPickPlace = onPickPlace,
            onClearPlace = onClearPlace,
            onShowVerseText = onShowVerseText,
            onDismissVerseText = onDismissVerseText,
            onPreviewInVerse = onPreviewInVerse,
            onOccurrenceChange = onOccurrenceChange,
            onPlaceAccent = onPlaceAccent,
            onClearEmphasis = onClearEmphasis,
            onPreviewWord = onPreviewWord,
            onPreviewPronunciation = onPreviewPronunciation,
            onToggleList = onToggleList,
            onSave = onSave,
            onDelete = onDelete,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding()),
        )

        // The note row and the keyboard toggle exist only in IPA form. In respelling form the
        // keyboard cannot be shown, whatever ipaKeyboardVisible holds.
        if (ipaMode) {
            // `ua.fenvovan.mp.shared.generated.resources.Res` is the Compose Resources accessor object that
            // this file reads UI strings from via `stringResource(Res.string.x)`.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted note takes the spare width and wraps, which keeps the toggle at its
                // natural size at the end.
                Text(
                    text = stringResource(Res.string.tts_pronunciation_dialog_ipa_note),
                    modifier = Modifier.weight(1f),
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A clickable text acts as the keyboard toggle. Its border and text switch to the
                // selection color while the keyboard is visible.
                Text(
                    text = stringResource(Res.string.tts_pronunciation_dialog_ipa_keyboard_open),
                    modifier = Modifier
                        .border(
                            width = 1.dp,
                            color = if (ipaKeyboardVisible.value) colors.selectionForeground else colors.separator,
                            shape = RoundedCornerShape(UiDimensions.iconButtonCornerRadius),
                        )
                        .clickable { ipaKeyboardVisible.value = !ipaKeyboardVisible.value }
                        .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
                    color = if (ipaKeyboardVisible.value) colors.selectionForeground else colors.foreground,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // weight(1f) gives this area all height left below the form, so the list or keyboard fills
        // the rest of the dialog.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.dialogSectionSpacing),
        ) {
            // While the IPA keyboard is shown it takes the place of the entry list.
            if (state.listShown && !(ipaMode && ipaKeyboardVisible.value)) {
                // The list takes the weighted height and the filter row sits under it at its
                // natural height.
                Column(modifier = Modifier.fillMaxSize()) {
                    WordPronunciationList(
                        rows = state.rows,
                        selectedWord = state.word,
                        selectedPin = state.effectivePin,
                        filterText = state.filterText,
                        filterFromBeginning = state.filterFromBeginning,
                        onSelectEntry = onSelectEntry,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    // filteredCount is the number of rows shown, while totalCount comes separately
                    // from state.totalEntryCount, so the count reads, for example, "3 / 20".
                    WordPronunciationListFilterRow(
                        filterText = state.filterText,
                        filterFromBeginning = state.filterFromBeginning,
                        filteredCount = state.rows.size,
                        totalCount = state.totalEntryCount,
                        onFilterTextChanged = onFilterTextChanged,
                        onFilterFromBeginningChanged = onFilterFromBeginningChanged,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(top = UiDimensions.spaceSm, bottom = UiDimensions.spaceSm),
                    )
                }
            } else if (!(ipaMode && ipaKeyboardVisible.value)) {
                // With the list hidden and no keyboard, an empty spacer still fills the area, so
                // the dialog's layout height stays the same.
                Spacer(Modifier.fillMaxSize())
            }

            // The keyboard shows whenever IPA form and visibility are both on, whether or not the
            // list is set to be shown.
            if (ipaMode && ipaKeyboardVisible.value) {
                // Arguments in order: mode tab id, category id, their two setters, character
                // insert, backspace and close. Backspace works on state.ipa with its current
                // selection and sends the result through onIpaChange, the same path as typing.
                // Close only clears visibility, which stays off until the user reopens it or the
                // form changes.
                IpaKeyboardPanel(
                    ipaKeyboardModeTabId.value,
                    ipaKeyboardFullCategoryId.value,
                    { ipaKeyboardModeTabId.value = it },
                    { ipaKeyboardFullCategoryId.value = it },
                    onInsertIpaCharacter,
                    { onIpaChange(backspaceIpaValue(state.ipa)) },
                    { ipaKeyboardVisible.value = false },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = dialogHorizontalPadding()),
                )
            }
        }
    }
}

/**
 * Gives the pick-place button a fixed accessibility description instead of leaving only the
 * changing place text.
 */
private fun pickPlaceSemantics(pickPlaceCd: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = pickPlaceCd
}

// Shows the chosen place on a single line, or a dash when no place is set.
@Composable
private fun RowScope.placeTextContent(state: WordPronunciationEditorState) {
    // ifBlank also replaces a whitespace-only place text with the dash, so the button never looks
    // empty.
    Text(
        text = state.placeDisplayText.ifBlank { "\u2014" },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Sets the fixed accessibility description for the verse text button.
 */
private fun verseTextSemantics(verseTextCd: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = verseTextCd
}

/**
 * Content of the place row: a weighted button showing the place, the verse text button with its
 * popup, and buttons to assign the current position and to clear the place.
 */
@Composable
private fun RowScope.pronunciationFormRow(
    onPickPlace: () -> Unit,
    onAssignCurrentPlace: () -> Unit,
    state: WordPronunciationEditorState,
    onClearPlace: () -> Unit,
    onShowVerseText: () -> Unit,
    hostSize: IntSize,
    onDismissVerseText: () -> Unit,
    onPreviewInVerse: () -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val pickPlaceCd = stringResource(Res.string.tts_pronunciation_dialog_pick_place_cd)
    SecondaryActionButton(
        onClick = onPickPlace,
        modifier = Modifier
            .weight(1f)
            .padding(end = UiDimensions.spaceXs)
            .semantics { pickPlaceSemantics(pickPlaceCd, this) },
    ) {
        placeTextContent(state)
    }
    val verseTextCd = stringResource(Res.string.tts_pronunciation_dialog_verse_text_cd)
    // The popup is composed in the same Box as the button that opens it. It is visible only while
    // state.verseTextDialogVisible is true and closes through onDismissVerseText.
    Box(contentAlignment = Alignment.TopStart) {
        // Enabled by state.canShowVerseText. The click only asks the caller to open the popup.
        SecondaryActionButton(
            onClick = onShowVerseText,
            enabled = state.canShowVerseText,
            modifier = Modifier.semantics { verseTextSemantics(verseTextCd, this) },
            content = wordPronunciationVerseTextContent,
        )
        WordPronunciationVerseTextPopup(
            expanded = state.verseTextDialogVisible,
            hostSize = hostSize,
            state = state,
            onDismiss = onDismissVerseText,
            onPlay = onPreviewInVerse,
        )
    }
    // Enabled only when state.contextPin is not null, meaning there is a current position to
    // assign.
    SquareIconButton(
        onClick = onAssignCurrentPlace,
        imageVector = FenvoVanIcons.locationOn,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_assign_place_cd),
        enabled = state.contextPin != null,
    )
    // Enabled by state.pinEnabled, the same flag that gates the occurrence stepper.
    SquareIconButton(
        onClick = onClearPlace,
        imageVector = FenvoVanIcons.clearField,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_clear_place_cd),
        enabled = state.pinEnabled,
    )
}

/**
 * Shows one text field, chosen by state.form, and each field writes back through its own callback.
 * The respelling and IPA values are held apart in state, so switching form shows the other stored
 * value instead of converting one into the other.
 */
@Composable
private fun RowScope.pronunciationField(
    state: WordPronunciationEditorState,
    onRespellingChange: (TextFieldValue) -> Unit,
    onIpaChange: (TextFieldValue) -> Unit,
    onPreviewPronunciation: () -> Unit,
    canPlaceAccent: Boolean,
    onPlaceAccent: () -> Unit,
    canClearEmphasis: Boolean,
    onClearEmphasis: () -> Unit,
) {
    when (state.form) {
        PronunciationForm.RESPELLING -> InterfaceOutlinedTextField(
            value = state.respelling,
            onValueChange = onRespellingChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
        )

        PronunciationForm.IPA -> InterfaceOutlinedTextField(
            value = state.ipa,
            onValueChange = onIpaChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
    }
    // The play and accent buttons follow the field, with the same spacing as the word row's
    // trailing buttons.
    PronunciationTrailingActions {
        pronunciationActions(
            state = state,
            onPreviewPronunciation = onPreviewPronunciation,
            canPlaceAccent = canPlaceAccent,
            onPlaceAccent = onPlaceAccent,
            canClearEmphasis = canClearEmphasis,
            onClearEmphasis = onClearEmphasis,
        )
    }
}

/**
 * The occurrence stepper: shows the word's occurrence number; incrementing raises it up to
 * [maxOccurrence], decrementing lowers it and clears it when it would drop below 1. The clear
 * button erases the value. The controls are enabled only while pinning is enabled.
 */
@Composable
private fun RowScope.occurrenceStepper(
    occurrence: Int?,
    onOccurrenceChange: (Int?) -> Unit,
    maxOccurrence: Int,
    state: WordPronunciationEditorState,
    colors: InterfaceStyleColors,
) {
    // The weighted spacer pushes the stepper and clear button to the end of the row.
    Spacer(modifier = Modifier.weight(1f))
    // Keyed on occurrence so the lambda never acts on a stale value. For example, 3 sends 2, 1
    // sends null, and null does nothing.
    val onDecrementOccurrence = remember(occurrence, onOccurrenceChange) {
        {
            if (occurrence != null) {
                if (occurrence == 1) {
                    onOccurrenceChange(null)
                } else {
                    onOccurrenceChange(occurrence - 1)
                }
            }
            Unit
        }
    }
    // Starting from null, the first increment sends 1. With a max of 3 and an occurrence of 3,
    // next would be 4, so nothing is sent.
    val onIncrementOccurrence = remember(occurrence, maxOccurrence, onOccurrenceChange) {
        {
            val next = (occurrence ?: 0) + 1
            if (next <= maxOccurrence) {
                onOccurrenceChange(next)
            }
            Unit
        }
    }
    // A null occurrence shows as empty text, not as 0.
    StepperValueControls(
        valueText = occurrence?.toString().orEmpty(),
        onDecrement = onDecrementOccurrence,
        onIncrement = onIncrementOccurrence,
        canDecrement = state.pinEnabled && occurrence != null,
        canIncrement = state.pinEnabled && (occurrence ?: 0) < maxOccurrence,
        valueColor = if (state.pinEnabled && occurrence != null) {
            colors.foreground
        } else {
            colors.ancillaryText
        },
        modifier = Modifier.widthIn(min = 28.dp),
        decrementContentDescription = stringResource(
            Res.string.tts_pronunciation_dialog_occurrence_decrement_cd,
        ),
        incrementContentDescription = stringResource(
            Res.string.tts_pronunciation_dialog_occurrence_increment_cd,
        ),
    )
    // Keyed only on the callback, because clearing always sends null without reading the current
    // occurrence.
    val onClearOccurrenceAction = remember(onOccurrenceChange) {
        { onOccurrenceChange(null); Unit }
    }
    SquareIconButton(
        imageVector = FenvoVanIcons.clearField,
        contentDescription = stringResource(
            Res.string.tts_pronunciation_dialog_clear_occurrence_cd,
        ),
        onClick = onClearOccurrenceAction,
        enabled = state.pinEnabled && occurrence != null,
    )
}

/**
 * The word field writes plain strings, unlike the pronunciation fields, which pass a
 * TextFieldValue carrying the selection.
 */
@Composable
private fun RowScope.wordField(
    state: WordPronunciationEditorState,
    onWordChange: (String) -> Unit,
    onPreviewWord: () -> Unit,
) {
    InterfaceOutlinedTextField(
        value = state.word,
        onValueChange = onWordChange,
        modifier = Modifier.weight(1f),
        singleLine = true,
    )
    PronunciationTrailingActions {
        wordPlayAction(state = state, onPreviewWord = onPreviewWord)
    }
}

/**
 * Trailing actions of the word row: the play button, followed by an empty slot of one icon
 * button's size where the pronunciation row has its accent button.
 */
@Composable
private fun RowScope.wordPlayAction(
    state: WordPronunciationEditorState,
    onPreviewWord: () -> Unit,
) {
    // Enabled only for a non-blank word, which prevents previewing empty text.
    SquareIconButton(
        imageVector = FenvoVanIcons.play,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_play_cd),
        onClick = onPreviewWord,
        enabled = state.word.isNotBlank(),
    )
    Spacer(Modifier.size(UiDimensions.iconButtonSize))
}

/**
 * Play and accent buttons of the pronunciation row. The accent button has a tap action and an
 * optional long-press action.
 */
@Composable
private fun RowScope.pronunciationActions(
    state: WordPronunciationEditorState,
    onPreviewPronunciation: () -> Unit,
    canPlaceAccent: Boolean,
    onPlaceAccent: () -> Unit,
    canClearEmphasis: Boolean,
    onClearEmphasis: () -> Unit,
) {
    // Previews whichever pronunciation is active, and is enabled only when its text is not blank.
    SquareIconButton(
        imageVector = FenvoVanIcons.play,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_play_cd),
        onClick = onPreviewPronunciation,
        enabled = state.activePronunciationText.isNotBlank(),
    )
    // The button is enabled when either action applies, so the tap is guarded again. For example,
    // with the cursor at 0 in non-blank respelling, the button is enabled, a tap does nothing, and
    // a long press clears emphasis.
    val onPlaceAccentAction = remember(canPlaceAccent, onPlaceAccent) {
        { if (canPlaceAccent) onPlaceAccent(); Unit }
    }
    // Long press is attached only when emphasis can be cleared, and its hint text is built the
    // same way.
    SquareIconButton(
        imageVector = FenvoVanIcons.southWest,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_place_accent_cd),
        onClick = onPlaceAccentAction,
        enabled = canPlaceAccent || canClearEmphasis,
        onLongClick = if (canClearEmphasis) onClearEmphasis else null,
        longPressText = if (canClearEmphasis) {
            stringResource(
                Res.string.tip_long_touch_action,
                stringResource(Res.string.tip_long_touch_clear_emphasis),
            )
        } else {
            null
        },
    )
}

/**
 * Header row of the verse popup: play on the left and close on the right, spread by SpaceBetween.
 */
@Composable
private fun WordPronunciationVerseTextPopupActions(
    onPlay: () -> Unit,
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same onPlay is used for both icons, so the caller decides whether a tap
                // starts or stops the preview. Play needs both verse text and a word.
                SquareIconButton(
                    onClick = onPlay,
                    imageVector = if (state.versePreviewSpeaking) FenvoVanIcons.stop else FenvoVanIcons.play,
                    contentDescription = stringResource(
                        if (state.versePreviewSpeaking) Res.string.tts_pronunciation_dialog_stop_cd else Res.string.tts_pronunciation_dialog_play_cd,
                    ),
                    enabled = state.versePlainText.isNotBlank() && state.word.isNotBlank(),
                )
                // Close is always enabled and goes through the popup's dismiss callback.
                SquareIconButton(
                    onClick = onDismiss,
                    imageVector = FenvoVanIcons.close,
                    contentDescription = stringResource(Res.string.dialog_close),
                )
            }
}

@Composable
private fun ColumnScope.WordPronunciationVerseTextPopupText(
    state: WordPronunciationEditorState,
    emptyVerseText: String,
    verseAnnotated: AnnotatedString,
    appColors: InterfaceStyleColors,
) {
            val verseTextDisplay = if (state.versePlainText.isBlank()) {
                AnnotatedString(emptyVerseText)
            } else {
                verseAnnotated
            }
            Text(
                text = verseTextDisplay,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiDimensions.spaceLg),
                color = appColors.foreground,
                style = MaterialTheme.typography.bodyLarge,
            )
}

/**
 * Joins the word and the pin's string form with a NUL character, and a null pin becomes "null".
 * LazyColumn rejects duplicate keys, so no two rows may share both word and pin.
 */
private fun WordPronunciationListKey(row: WordPronunciationListRow): Any =
    "${row.word}\u0000${row.pin}"

private fun LazyListScope.WordPronunciationListItems(
    rows: List<WordPronunciationListRow>,
    selectedWord: String,
    selectedPin: PronunciationVersePin?,
    appColors: InterfaceStyleColors,
    filterText: String,
    filterFromBeginning: Boolean,
    onSelectEntry: (String, PronunciationVersePin?) -> Unit,
) {
                // Keys keep each row's identity stable when filtering changes the list, instead of
                // relying on position.
                items(
                    items = rows,
                    key = { WordPronunciationListKey(it) },
                ) { row ->
                    val isSelected = row.word == selectedWord && row.pin == selectedPin
                    // The matching part uses the theme's primary color while the rest uses the
                    // interface foreground. The selected entry is bold throughout, and tapping
                    // sends that row's word and pin to onSelectEntry.
                    Text(
                        text = wordWithFilterHighlight(
                            row.word,
                            filterText,
                            filterFromBeginning,
                            appColors.foreground,
                            MaterialTheme.colorScheme.primary,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectEntry(row.word, row.pin) }
                            .padding(horizontal = UiDimensions.spaceSm),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
}
