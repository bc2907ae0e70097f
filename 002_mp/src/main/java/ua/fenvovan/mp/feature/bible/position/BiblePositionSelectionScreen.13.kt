package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode

@Composable
fun BiblePositionSelectionScreen(
    state: BiblePositionSelectionUiState,
    onAction: (PositionSelectionAction) -> Unit,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    modifier: Modifier = Modifier,
    onSearchBucketSelected: (Int) -> Unit = {},
) {
    // The fixed content description identifies this screen's root in the semantics tree.
    val contentModifier = modifier
        .fillMaxSize()
        .navigationBarsPadding()
        .semantics { contentDescription = "SCR_BIBLE_POSITION_SELECTION" }
    PositionRoot(
        value = state.positionRootValue,
        onValueChange = { onEvent(BiblePositionSelectionUiEvent.PositionRootChanged(it)) },
        modifier = contentModifier,
    )
}

@Composable
private fun PositionSelectionMessage(modifier: Modifier, text: String) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

// The name line is shown only when the full name differs from the abbreviation beyond case and punctuation.
private fun bookGridDisplaysNameLine(
    fullBookNames: Boolean,
    abbreviation: String,
    bookName: String,
): Boolean =
    fullBookNames &&
        bookName.isNotBlank() &&
        abbreviation.normalizedReferenceText() != bookName.normalizedReferenceText()

/**
 * Case and anything that is not a letter or digit are dropped. For example, "Gen." and "gen" both
 * become "gen", and "1 Kings" becomes "1kings".
 */
private fun String.normalizedReferenceText(): String =
    lowercase().filter { it.isLetterOrDigit() }

@Composable
private fun PositionSelectionOverflowMenu(
    selectedMode: BiblePositionSelectionMode,
    selectedBookLayout: BiblePositionBookLayout,
    showVerseCountsWithChapters: Boolean,
    createMissingModule: Boolean,
    openNewTestamentOnNewLine: Boolean,
    showApocryphaBooks: Boolean,
    translucentButtonLabels: Boolean,
    fitAllButtons: Boolean,
    config: ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionConfig,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
) {
    // Plain remember, so the menu comes back closed after recreation.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.semantics {
                contentDescription = UiStrings.get("BIBLE_POSITION_OPTIONS")
            },
        ) {
            Icon(
                painterResource(R.drawable.ic_more_vert),
                null,
                Modifier.size(UiDimensions.menuIcon),
                tint = interfaceStyleColors().accent,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(UiStrings.get("BIBLE_POSITION_DISPLAY_OPTIONS")) },
                onClick = { expanded = false },
                leadingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_info),
                        null,
                        Modifier.size(UiDimensions.menuIcon),
                        tint = interfaceStyleColors().accent,
                    )
                },
            )
            HorizontalDivider()
            if (config.showsModuleSelectionOptions) {
                // Disabled items with no click action act as section headers in the menu.
                DropdownMenuItem(
                    text = { Text(UiStrings.get("BIBLE_POSITION_SELECTION")) },
                    onClick = {},
                    enabled = false,
                )
                // This toggle and the next both show the same mode from opposite sides. Unchecking
                // either one selects the other mode, so exactly one is always checked.
                PositionSelectionOverflowToggle(
                    checked = selectedMode == BiblePositionSelectionMode.CombinedBooksAndChapters,
                    label = UiStrings.get("BIBLE_POSITION_ALL_BOOKS_AND_CHAPTERS_IN_ONE_VIEW"),
                    onCheckedChange = {
                        onEvent(BiblePositionSelectionUiEvent.ModeChanged(if (it) BiblePositionSelectionMode.CombinedBooksAndChapters else BiblePositionSelectionMode.HierarchicalBooksThenChapters))
                    },
                )
                PositionSelectionOverflowToggle(
                    checked = selectedMode == BiblePositionSelectionMode.HierarchicalBooksThenChapters,
                    label = UiStrings.get("BIBLE_POSITION_FIRST_BOOKS_THEN_CHAPTERS"),
                    onCheckedChange = {
                        onEvent(BiblePositionSelectionUiEvent.ModeChanged(if (it) BiblePositionSelectionMode.HierarchicalBooksThenChapters else BiblePositionSelectionMode.CombinedBooksAndChapters))
                    },
                )
                HorizontalDivider()
            }
            if (config.showsBookLayoutOptions) {
                DropdownMenuItem(
                    text = { Text(UiStrings.get("BIBLE_POSITION_LAYOUT")) },
                    onClick = {},
                    enabled = false,
                )
                // Unchecking Columns selects List. No other layout can be reached from this
                // toggle.
                PositionSelectionOverflowToggle(
                    checked = selectedBookLayout == BiblePositionBookLayout.Columns,
                    label = UiStrings.get("BIBLE_POSITION_LAYOUT_COLUMNS"),
                    onCheckedChange = {
                        onEvent(BiblePositionSelectionUiEvent.BookLayoutChanged(if (it) BiblePositionBookLayout.Columns else BiblePositionBookLayout.List))
                    },
                )
                HorizontalDivider()
            }
            DropdownMenuItem(
                text = { Text(UiStrings.get("BIBLE_POSITION_BIBLE_BOOK")) },
                onClick = {},
                enabled = false,
            )
            if (config.showsModuleSelectionOptions) {
                PositionSelectionOverflowToggle(
                    checked = openNewTestamentOnNewLine,
                    label = UiStrings.get("BIBLE_POSITION_OPEN_NEW_TESTAMENT_ON_NEW_LINE"),
                    onCheckedChange = { onEvent(BiblePositionSelectionUiEvent.NewTestamentFromNewLineChanged(it)) },
                )
            }
            PositionSelectionOverflowToggle(
                checked = showApocryphaBooks,
                label = UiStrings.get("BIBLE_POSITION_SHOW_APOCRYPHA_IF_PRESENT"),
                onCheckedChange = { onEvent(BiblePositionSelectionUiEvent.ShowApocryphaIfPresentChanged(it)) },
            )
            PositionSelectionOverflowToggle(
                checked = showVerseCountsWithChapters,
                label = UiStrings.get("BIBLE_POSITION_SHOW_VERSE_COUNTS_WHEN_SELECTING_CHAPTER"),
                onCheckedChange = { onEvent(BiblePositionSelectionUiEvent.ShowVerseCountsWhenSelectingChapterChanged(it)) },
            )
            if (config.showsModuleSelectionOptions) {
                PositionSelectionOverflowToggle(
                    checked = createMissingModule,
                    label = UiStrings.get("BIBLE_POSITION_CREATE_MODULE_IF_NOT_PRESENT"),
                    onCheckedChange = { onEvent(BiblePositionSelectionUiEvent.CreateMissingModuleChanged(it)) },
                )
            }
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(UiStrings.get("BIBLE_POSITION_BUTTONS_PANEL")) },
                onClick = {},
                enabled = false,
            )
            PositionSelectionOverflowToggle(
                checked = translucentButtonLabels,
                label = UiStrings.get("BIBLE_POSITION_SHOW_BUTTONS_BACKGROUND"),
                onCheckedChange = { onEvent(BiblePositionSelectionUiEvent.ShowButtonsBackgroundChanged(it)) },
            )
            PositionSelectionOverflowToggle(
                checked = fitAllButtons,
                label = UiStrings.get("BIBLE_POSITION_FIT_ALL_BUTTONS_WITHOUT_SCROLLING"),
                onCheckedChange = { onEvent(BiblePositionSelectionUiEvent.FitAllButtonsWithoutScrollingChanged(it)) },
            )
        }
    }
}

@Composable
private fun EntryPositionContent(
    type: BiblePositionSelectionType,
    error: String?,
    onGo: () -> Unit,
    onCancel: () -> Unit,
    aboveVirtualKeyboard: Boolean,
) {
    // TextFieldValue.Saver keeps the text and the cursor through recreation. A plain remember
    // would reset the entry to empty.
    var fieldValue by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    val focusRequester = remember { FocusRequester() }
    // With Unit as the key this runs once when the content enters composition. It moves focus to
    // the field so typing or Enter lands there at once.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Go is allowed only when the text parses as an Int. Empty text, or digits past the Int range
    // such as "99999999999", keep every Go path disabled.
    val goEnabled = fieldValue.text.toIntOrNull() != null
    // Enter, the keyboard Go action and the button all call this, so they share the same goEnabled
    // check.
    fun goIfEnabled() {
        if (goEnabled) onGo()
    }
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp).widthIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = fieldValue,
                onValueChange = { newValue ->
                    val digitsOnly = BibleReference.filterPassageNumberInput(newValue.text)
                    fieldValue = if (digitsOnly == newValue.text) {
                        // When nothing was filtered out, the new value is kept whole so the
                        // cursor, selection and composition stay as the user left them.
                        newValue
                    } else {
                        // When characters were removed, the old cursor offsets no longer match the
                        // text, so the cursor goes to the end. For example, "12a" becomes "12"
                        // with the cursor at 2.
                        newValue.copy(
                            digitsOnly,
                            TextRange(digitsOnly.length)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).focusRequester(focusRequester).onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown gets this far, so a key press fires once rather than again on
                    // key up. Returning true consumes the key so the field does not act on it as
                    // well.
                    when (event.key) {
                        Key.Enter -> {
                            goIfEnabled()
                            true
                        }

                        // Escape cancels even while the field has focus, because preview events
                        // reach this handler before the field.
                        Key.Escape -> {
                            onCancel()
                            true
                        }

                        else -> false
                    }
                },
                placeholder = { androidx.compose.material3.Text(text = type.entryPlaceholder, color = interfaceStyleColors().ancillaryText) },
                textStyle = MaterialTheme.typography.bodyMedium.copy(fontStyle = if (fieldValue.text.isEmpty()) FontStyle.Italic else FontStyle.Normal),
                singleLine = true,
                isError = error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { goIfEnabled() })
            )
            // The message sits under the field, and isError outlines the field itself.
            if (error != null) {
                Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button is aligned inside the outer Box, not the column, so it stays at the bottom
        // whatever the column's height.
        Button(
            onClick = { goIfEnabled() },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp).semantics { role = Role.Button },
            enabled = goEnabled
        ) {
            Text(BibleReferenceFormatting.rememberBuiltInString("CTRL_GO"))
        }
    }
}

@Composable
private fun PositionSelectionOverflowToggle(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row takes the click, and the Checkbox passes null so it only shows state. A second
    // handler would toggle twice or create a separate touch target.
    DropdownMenuItem(
        text = { Text(label) },
        leadingIcon = {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
            )
        },
        onClick = { onCheckedChange(!checked) },
    )
}

@Composable
fun rememberBiblePositionFooterActions(
    modeToggle: BiblePositionModeToggleUiState,
): List<BiblePositionSelectionAction> = buildList {
    // The mode toggle is always the first action. Its glyph and description depend on the current
    // mode: the spring-to-chapters label in hierarchical mode, the hierarchical label otherwise.
    add(
        BiblePositionSelectionAction(
            action = PositionSelectionAction.ToggleMode,
            glyph = if (modeToggle.currentMode == BiblePositionSelectionMode.HierarchicalBooksThenChapters) "⇨" else "↯",
            contentDescription = if (modeToggle.currentMode == BiblePositionSelectionMode.HierarchicalBooksThenChapters) {
                modeToggle.springToChaptersLabel
            } else {
                modeToggle.hierarchicalSelectionLabel
            },
        ),
    )
    // Search is added only when showSearch is set. Even then it is disabled when the current
    // module has no search index.
    if (modeToggle.showSearch) {
        add(
            BiblePositionSelectionAction(
                action = PositionSelectionAction.Search,
                glyph = "🔍",
                contentDescription = UiStrings.get("BTN_SEARCH_BIBLE"),
                isEnabled = modeToggle.currentModuleHasSearchIndex,
            ),
        )
    }
    // These actions are always present and keep this order. Random chapter is gated on the search
    // index just like search. More details needs a current chapter value.
    addAll(
        listOf(
            BiblePositionSelectionAction(
                action = PositionSelectionAction.PreviousChapter,
                glyph = "◀",
                contentDescription = UiStrings.get("BTN_GO_TO_PREVIOUS_CHAPTER"),
            ),
            BiblePositionSelectionAction(
                action = PositionSelectionAction.NextChapter,
                glyph = "▶",
                contentDescription = UiStrings.get("BTN_GO_TO_NEXT_CHAPTER"),
            ),
            BiblePositionSelectionAction(
                action = PositionSelectionAction.RandomChapter,
                glyph = "🎲",
                contentDescription = UiStrings.get("MENU_BIBLE_ACTION_SHOW_RANDOM_PASSAGE"),
                isEnabled = modeToggle.currentModuleHasSearchIndex,
            ),
            BiblePositionSelectionAction(
                action = PositionSelectionAction.MoreDetails,
                glyph = "ℹ",
                contentDescription = UiStrings.get("BTN_MORE_DETAILS"),
                isEnabled = modeToggle.currentChapterValue != null,
            ),
        ),
    )
}

@Composable
private fun LegacyUnavailable(
    message: String,
    onCancel: () -> Unit,
    aboveVirtualKeyboard: Boolean,
) {
    DialogContainer(aboveVirtualKeyboard = aboveVirtualKeyboard) {
        PassageDialogTitle(label = "attention reserved", title = "§")
        Text(message)
        // Confirm and cancel both call onCancel, so either button only dismisses the message.
        PassageDialogActions(onCancel = onCancel, onConfirm = onCancel, confirmLabel = UiStrings.get("BTN_OK"))
    }
}

/**
 * Being a data class, two states are equal when both the language and the list match.
 */
private data class BooksWithShortNamesState(
    val language: String?,
    val values: List<BibleBookWithShortName>,
)

/**
 * Only the six footer events map to actions. Any other event throws IllegalStateException, so
 * callers must pass only footer events.
 */
private fun BiblePositionSelectionUiEvent.toPositionSelectionAction(): PositionSelectionAction = when (this) {
    BiblePositionSelectionUiEvent.ToggleMode -> PositionSelectionAction.ToggleMode
    BiblePositionSelectionUiEvent.Search -> PositionSelectionAction.Search
    BiblePositionSelectionUiEvent.PreviousChapter -> PositionSelectionAction.PreviousChapter
    BiblePositionSelectionUiEvent.NextChapter -> PositionSelectionAction.NextChapter
    BiblePositionSelectionUiEvent.RandomChapter -> PositionSelectionAction.RandomChapter
    BiblePositionSelectionUiEvent.MoreDetails -> PositionSelectionAction.MoreDetails
    else -> error("Event is not a footer action")
}
