/*
 * Compose UI for choosing a place in the Bible: a book, then a chapter or verse number, along with
 * the display options that control how that choice is laid out. The dialog screen reads a state
 * object and profile preferences. It shows a title bar, a translation row and the selection body,
 * and it reports every user gesture as a BiblePositionSelectionUiEvent. Two overflow menus turn
 * checkbox taps into option changes: the first sends events and the second calls per-option
 * callbacks. A digits-only entry form, a builder for the footer action list and a page that places
 * the book list beside or above a number keypad make up the rest. The only state held here is
 * local: whether a menu is open and what is typed in the entry field.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogBackHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_close_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_dialog_title
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.translation_unknown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuDivider
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLayout
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionSelectionMode
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_apocrypha_separate_row
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_fit_all_without_scrolling
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_new_testament_newline
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_select_book_one_column
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_select_directly
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_show_buttons_background
import ua.fenvovan.mp.shared.generated.resources.bible_position_setting_show_chapter_verse_counts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout
import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor
import ua.fenvovan.mp.domain.bookset.BookSetMemberships
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_loading_chapters
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_loading_verses
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_no_chapters
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_no_verses
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import ua.fenvovan.mp.common.ui.control.SelectionGridButton
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_loading_books
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_no_books
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_verse_title
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.KeyboardType
import ua.fenvovan.mp.domain.profile.bible.BiblePositionPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_apocrypha
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_combined
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_fit_all
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_nt_new_line
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_scrollable_list
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_show_buttons_background
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_menu_show_verse_counts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Check
import ua.fenvovan.mp.shared.generated.resources.*
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_keypad_backspace_cd
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_keypad_chapter
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_keypad_verse
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import ua.fenvovan.mp.shared.generated.resources.bible_position_entry_clear_cd

/**
 * Hosts the selection flow in a TaskDialog. Every user action leaves as an event through onEvent,
 * except dismissal, which goes straight to onDismiss.
 */
@Composable
fun BiblePositionSelectionScreen(
    hostSize: IntSize,
    state: BiblePositionSelectionState,
    profilePrefs: ProfilePrefs,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismiss requests from the dialog itself, such as a tap outside it, go to the same onDismiss
    // as the close button.
    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = onDismiss,
        elevation = UiDimensions.dialogElevation,
    ) {
        // The back and apply buttons take their enabled flags from state and only emit
        // BackRequested or ApplyRequested; the headerActions slot is left empty.
        PositionSelectionTitle(
            canNavigateBack = state.canNavigateBack,
            onNavigateBack = { onEvent(BiblePositionSelectionUiEvent.BackRequested) },
            applyEnabled = state.isApplyEnabled,
            onApply = { onEvent(BiblePositionSelectionUiEvent.ApplyRequested) },
            onDismiss = onDismiss,
            headerActions = {},
            title = positionSelectionTitleText(state),
        )
        // Whether parallel translations are included comes from the profile preferences and feeds
        // the translation row's enabled check below.
        val includeParallel = profilePrefs.positionIncludeParallel
        val translationModules = state.translationModules
        // Finds the name to show. It uses the module stored in the preferences, or else the short
        // name of the first module flagged isDefault. For example, with no stored module and
        // modules A (not default) and B (default), B's short name is passed in. If the resolver's
        // result is null or blank, the localized "unknown translation" text is used instead.
        val moduleName = resolveDefaultTranslationName(
            translationModules = translationModules,
            selectedModuleShortName = profilePrefs.biblePositionModule
                ?: translationModules.firstOrNull { it.isDefault }?.shortName,
        )?.takeIf { it.isNotBlank() }
            ?: stringResource(Res.string.translation_unknown)
        // Keyed on all three inputs, so the enabled check runs again only when the parallel flag,
        // the module list or the shown name changes.
        val isTranslationEnabled = remember(
            includeParallel,
            translationModules,
            moduleName,
        ) {
            isTranslationEnabled(
                includeParallel = includeParallel,
                translationModules = translationModules,
                moduleName = moduleName,
            )
        }
        // The translation row sits above the browse area, directly below the title.
        PositionTranslationRow(
            moduleName = moduleName,
            enabled = isTranslationEnabled,
            onCycleModule = {
                if (isTranslationEnabled) {
                    // The event carries the name exactly as shown, which is the localized fallback
                    // text when no module name was resolved. The surrounding enabled check drops
                    // clicks while the row is disabled, even if the row still delivers them.
                    onEvent(BiblePositionSelectionUiEvent.TranslationCycleRequested(moduleName))
                }
            },
        )
        // The body receives the whole state and the event sink, so its own steps (books, chapters,
        // verses) report through the same channel as the title bar.
        RowsSelectionBody(
            state = state,
            onEvent = onEvent,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Full-screen variant that renders only the position root. Each edit to it is sent back as a
 * PositionRootChanged event, and the value shown is always the one in state.
 */
@Composable
fun BiblePositionSelectionScreen(
    state: BiblePositionSelectionUiState,
    onAction: (PositionSelectionAction) -> Unit,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    modifier: Modifier = Modifier,
    onSearchBucketSelected: (Int) -> Unit = {},
) {
    // The navigation bar padding keeps the content clear of the system navigation bar. The fixed
    // content description gives the screen a constant tag in the semantics tree that tools can
    // match.
    val contentModifier = modifier
        .fillMaxSize()
        .navigationBarsPadding()
        .semantics { contentDescription = "SCR_BIBLE_POSITION_SELECTION" }
    // Controlled input: the root shows state.positionRootValue and only reports changes; it keeps
    // none of its own.
    PositionRoot(
        value = state.positionRootValue,
        onValueChange = { onEvent(BiblePositionSelectionUiEvent.PositionRootChanged(it)) },
        modifier = contentModifier,
    )
}


/**
 * Overflow menu driven by a config object and an event sink. Sections appear according to the
 * config's flags, and each checkbox sends the matching change event carrying its new value. Unlike
 * the callback-based menu further down, toggling here leaves the menu open, because the toggle
 * item never clears expanded.
 */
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
    // Open or closed is local and uses plain remember, so the menu starts closed whenever this
    // composable enters composition again.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.semantics {
                // The button's accessible label comes from a UiStrings lookup because the icon
                // inside has no description of its own.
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
        // Tapping outside the menu or pressing back closes it by clearing the local flag.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Informational first row: tapping it only closes the menu.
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
            // Dividers split the menu into sections: selection mode, layout, Bible book and
            // buttons panel.
            HorizontalDivider()
            // The two mode toggles act as a pair of radio buttons. Checking one sends its own
            // mode, and unchecking it sends the other. For example, in the combined mode, tapping
            // the checked first row sends onCheckedChange(false), which maps to the hierarchical
            // mode. Tapping the unchecked second row sends true, which also maps to the
            // hierarchical mode.
            if (config.showsModuleSelectionOptions) {
                // Disabled item with an empty click handler, used as a non-interactive section
                // heading.
                DropdownMenuItem(
                    text = { Text(UiStrings.get("BIBLE_POSITION_SELECTION")) },
                    onClick = {},
                    enabled = false,
                )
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
            // Single layout toggle: checked means Columns, and unchecking sends List.
            if (config.showsBookLayoutOptions) {
                // Disabled section heading for the layout options.
                DropdownMenuItem(
                    text = { Text(UiStrings.get("BIBLE_POSITION_LAYOUT")) },
                    onClick = {},
                    enabled = false,
                )
                PositionSelectionOverflowToggle(
                    checked = selectedBookLayout == BiblePositionBookLayout.Columns,
                    label = UiStrings.get("BIBLE_POSITION_LAYOUT_COLUMNS"),
                    onCheckedChange = {
                        onEvent(BiblePositionSelectionUiEvent.BookLayoutChanged(if (it) BiblePositionBookLayout.Columns else BiblePositionBookLayout.List))
                    },
                )
                HorizontalDivider()
            }
            // The Bible book heading is always shown. Under it, the New Testament line toggle and
            // the create-module toggle need showsModuleSelectionOptions, while the apocrypha and
            // verse count toggles always appear.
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
            // The buttons panel section has no config gate, so its two toggles are always present.
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(UiStrings.get("BIBLE_POSITION_BUTTONS_PANEL")) },
                onClick = {},
                enabled = false,
            )
            // The checkbox state comes from translucentButtonLabels, and a tap emits
            // ShowButtonsBackgroundChanged with the inverted value.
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

/**
 * Single-number entry form. The field accepts only what BibleReference.filterPassageNumberInput
 * lets through. Enter, the keyboard Go action and the Go button submit the number. Escape calls
 * onCancel. A non-null error marks the field and is shown below it.
 */
@Composable
private fun EntryPositionContent(
    type: BiblePositionSelectionType,
    error: String?,
    onGo: (Int) -> Unit,
    onCancel: () -> Unit,
    aboveVirtualKeyboard: Boolean,
) {
    // The Saver keeps both the text and the cursor or selection across activity recreation, not
    // just the digits.
    var fieldValue by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so the field is focused once when the form first appears and typing can start
    // at once.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Go is enabled only when the text parses as an Int. An empty field gives null, and so does a
    // digit run past Int.MAX_VALUE, such as 3000000000, so both leave Go disabled.
    val goEnabled = fieldValue.text.toIntOrNull() != null
    // Enter, the keyboard Go action and the button all call this, so they share the same goEnabled
    // check and all pass on the entered number.
    fun goIfEnabled() {
        if (goEnabled) onGo(fieldValue.text.toInt())
    }
    // The number column is centered and capped at 480dp wide, while the Go button is pinned to the
    // bottom edge, independent of the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp).widthIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Text field driven by fieldValue. Every edit first passes through the digit filter
            // before it is stored.
            OutlinedTextField(
                value = fieldValue,
                onValueChange = { newValue ->
                    val digitsOnly = BibleReference.filterPassageNumberInput(newValue.text)
                    fieldValue = if (digitsOnly == newValue.text) {
                        // If the filter returned the text unchanged, the edit is kept as-is, with
                        // its selection and IME composition intact.
                        newValue
                    } else {
                        // If the filter removed characters, the filtered text replaces the field's
                        // content and the cursor moves to its end. This is because the old
                        // selection offsets may no longer fit the shorter text.
                        newValue.copy(
                            digitsOnly,
                            TextRange(digitsOnly.length)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).focusRequester(focusRequester).onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown events act, so one press does not fire again on release.
                    // Returning true consumes Enter and Escape so the text field never receives
                    // them, even when Go is disabled.
                    when (event.key) {
                        Key.Enter -> {
                            goIfEnabled()
                            true
                        }

                        // Escape leaves through the same onCancel path as the caller's cancel
                        // action.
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
            // The same error != null condition also sets isError on the field, so the red outline
            // and the message appear and disappear together.
            if (error != null) {
                Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button is gated by the same goEnabled as the keys, and the explicit Button role
        // keeps it announced as a button.
        Button(
            onClick = { goIfEnabled() },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp).semantics { role = Role.Button },
            enabled = goEnabled
        ) {
            // The label comes from BibleReferenceFormatting's built-in string for the "CTRL_GO"
            // key.
            Text(BibleReferenceFormatting.rememberBuiltInString("CTRL_GO"))
        }
    }
}

/**
 * Checkbox row for a dropdown. The checkbox has a null onCheckedChange, so it takes no clicks of
 * its own and only shows the state passed in. A tap anywhere on the row reports !checked, and the
 * box changes only once the caller passes back the new value.
 */
@Composable
private fun PositionSelectionOverflowToggle(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
) {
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

/**
 * Builds the footer action list in a fixed order: the mode toggle, then an optional search, then
 * previous chapter, next chapter, random chapter and details. That gives five or six entries,
 * depending on showSearch. In the hierarchical mode the toggle shows "⇨" with the
 * spring-to-chapters label; in any other mode it shows "↯" with the hierarchical label.
 */
@Composable
fun rememberBiblePositionFooterActions(
    modeToggle: BiblePositionModeToggleUiState,
): List<BiblePositionSelectionAction> = buildList {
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
    // The search entry is added only when showSearch is set, and it is enabled only if the current
    // module has a search index.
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
    // The random chapter entry shares the search-index condition. The details entry is enabled
    // only while a current chapter value exists.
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

/**
 * Message-only dialog. Both the cancel and confirm actions call onCancel, so OK simply closes it.
 */
@Composable
private fun LegacyUnavailable(
    message: String,
    onCancel: () -> Unit,
    aboveVirtualKeyboard: Boolean,
) {
    // The dialog container is placed according to aboveVirtualKeyboard.
    DialogContainer(aboveVirtualKeyboard = aboveVirtualKeyboard) {
        // Fixed title label and symbol, since the dialog shows only a message.
        PassageDialogTitle(label = "attention reserved", title = "§")
        Text(message)
        PassageDialogActions(onCancel = onCancel, onConfirm = onCancel, confirmLabel = UiStrings.get("BTN_OK"))
    }
}

/**
 * Pairs a book list with the language it belongs to. As a data class, two states are equal only
 * when both the language and the list match, so the same books under another language count as a
 * change.
 */
private data class BooksWithShortNamesState(
    val language: String?,
    val values: List<BibleBookWithShortName>,
)

/**
 * Maps the six footer events to their PositionSelectionAction. Any other event throws
 * IllegalStateException through error(), so callers must pass only those six.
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

/**
 * Callback-based overflow menu. Items appear according to the current step and selection mode, and
 * every item closes the menu before calling its callback with the inverted or toggled value.
 */
@Composable
private fun PositionSelectionOverflowMenu(
    atBookStep: Boolean,
    atChapterStep: Boolean,
    selectionMode: BiblePositionSelectionMode,
    bookLayout: BiblePositionBookLayout,
    showVerseCountsWhenSelectingChapter: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    showButtonsBackground: Boolean,
    hasApocryphaBooks: Boolean,
    fitAllButtonsWithoutScrolling: Boolean,
    onModeChanged: (BiblePositionSelectionMode) -> Unit,
    onBookLayoutChanged: (BiblePositionBookLayout) -> Unit,
    onShowVerseCountsWhenSelectingChapterChanged: (Boolean) -> Unit,
    onNewTestamentFromNewLineChanged: (Boolean) -> Unit,
    onShowApocryphaIfPresentChanged: (Boolean) -> Unit,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    onFitAllButtonsWithoutScrollingChanged: (Boolean) -> Unit
) {
    // Local open state that starts closed, as in the event-based menu.
    var expanded by remember { mutableStateOf(false) }

    Box {
        // Square three-dot button. Its accessible label is the localized menu description, and
        // tapping it opens the menu.
        SquareIconButton(
            onClick = { expanded = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.bible_position_selection_menu_cd),
            tint = interfaceStyleColors().foreground,
        )
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Direct-selection toggle. Any mode other than ONE_STEP switches to ONE_STEP, and
            // ONE_STEP always returns to BOOK_TO_CHAPTER_TO_VERSE. For example, starting in
            // BOOK_TO_CHAPTER_TO_VERSE, the first tap sends ONE_STEP and the second sends
            // BOOK_TO_CHAPTER_TO_VERSE.
            PositionSelectionCheckableMenuItem(
                checked = selectionMode == BiblePositionSelectionMode.ONE_STEP,
                label = stringResource(Res.string.bible_position_setting_select_directly),
                onClick = {
                    expanded = false
                    onModeChanged(
                        if (selectionMode == BiblePositionSelectionMode.ONE_STEP) {
                            BiblePositionSelectionMode.BOOK_TO_CHAPTER_TO_VERSE
                        } else {
                            BiblePositionSelectionMode.ONE_STEP
                        },
                    )
                },
            )
            // Divider between the mode choice and the book display options.
            InterfaceDropdownMenuDivider()
            // Sends the inverted New Testament line flag after closing the menu.
            PositionSelectionCheckableMenuItem(
                checked = newTestamentFromNewLine,
                label = stringResource(Res.string.bible_position_setting_new_testament_newline),
                onClick = {
                    expanded = false

                    onNewTestamentFromNewLineChanged(!newTestamentFromNewLine)
                },
            )
            // offered only when the module actually has apocryphal books
            if (hasApocryphaBooks) {
                PositionSelectionCheckableMenuItem(
                    checked = showApocryphaIfPresent,
                    label = stringResource(Res.string.bible_position_setting_apocrypha_separate_row),
                    onClick = {
                        expanded = false

                        onShowApocryphaIfPresentChanged(!showApocryphaIfPresent)
                    },
                )
            }
            InterfaceDropdownMenuDivider()
            // The next two items set the button panel look: a background behind the buttons, and
            // fitting all buttons without scrolling.
            PositionSelectionCheckableMenuItem(
                checked = showButtonsBackground,
                label = stringResource(Res.string.bible_position_setting_show_buttons_background),
                onClick = {
                    expanded = false

                    onShowButtonsBackgroundChanged(!showButtonsBackground)
                },
            )
            PositionSelectionCheckableMenuItem(
                checked = fitAllButtonsWithoutScrolling,
                label = stringResource(Res.string.bible_position_setting_fit_all_without_scrolling),
                onClick = {
                    expanded = false

                    onFitAllButtonsWithoutScrollingChanged(!fitAllButtonsWithoutScrolling)
                },
            )
            // has no effect outside of chapter selection, so it is shown only there
            if (atChapterStep && selectionMode.showsChapterStep) {
                PositionSelectionCheckableMenuItem(
                    checked = showVerseCountsWhenSelectingChapter,
                    label = stringResource(Res.string.bible_position_setting_show_chapter_verse_counts),
                    onClick = {
                        expanded = false

                        onShowVerseCountsWhenSelectingChapterChanged(!showVerseCountsWhenSelectingChapter)
                    },
                )
            }
            // Shown only on the book step and in modes that have one. It is checked when the
            // layout is one column. Unchecking sends Columns.DETECTED, and checking sends
            // Columns.ONE.
            if (atBookStep && selectionMode.showsBookStep) {
                PositionSelectionCheckableMenuItem(
                    checked = bookLayout.isOneColumn,
                    label = stringResource(Res.string.bible_position_setting_select_book_one_column),
                    onClick = {
                        expanded = false
                        onBookLayoutChanged(
                            if (bookLayout.isOneColumn) {
                                BiblePositionBookLayout.Columns.DETECTED
                            } else {
                                BiblePositionBookLayout.Columns.ONE
                            }
                        )
                    }
                )
            }
        }
    }
}

/**
 * Book selection page. When combined is false, it shows only BookSelectionContent. When combined
 * is true, it shows a book pane plus a chapter and verse keypad: stacked in portrait, side by side
 * in landscape. The keypad gets the already filtered visibleBooks, while the book views get the
 * full list along with the showApocryphaIfPresent flag.
 */
@Composable
private fun BookOrCombinedSelectionPage(
    modifier: Modifier,
    hostSize: IntSize,
    combined: Boolean,
    moduleAbbreviation: String?,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String?) -> Unit,
    bookLayout: BiblePositionBookLayout?,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor?) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor?) -> Unit,
    selectedBook: BiblePositionBookDescriptor?,
    chapterDigits: String?,
    verseDigits: String?,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart?) -> Unit,
    onDigit: (Int?) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    // Apocrypha are dropped unless they are to be shown
    val visibleBooks =
        remember(books, showApocryphaIfPresent) {
            // With the flag off, only books whose number is in BookSetMemberships.AllCanonical are
            // kept. The result is cached until the list or the flag changes.
            if (showApocryphaIfPresent) books else books.filter { it.bookNumber in BookSetMemberships.AllCanonical }
        }
    // The arguments are passed by position, so their order must match BookSelectionContent's
    // parameter list. Reordering those parameters means updating this call.
    if (!combined) {
        BookSelectionContent(
            modifier
                .fillMaxWidth()
                .padding(
                    positionSelectionBodyPadding(),
                ),
            moduleAbbreviation,
            books,
            booksLoading,
            bookQuery,
            onBookQueryChanged,
            bookLayout,
            fullBookNames,
            showButtonsBackground,
            newTestamentFromNewLine,
            showApocryphaIfPresent,
            selectedBookNumber,
            onSelectBook,
            onGoToBook,
        )
        // The early return stops the combined layout below from also being composed.
        return
    }
    // Orientation is derived from the host size through rememberLandscapeLayout, not read directly
    // from the device.
    val isPortrait = !rememberLandscapeLayout(hostSize)
    val spacing = BiblePositionSelectionDimensions.bookGridSpacing
    // With propagateMinConstraints false, the column or row inside is not forced up to the box's
    // minimum size.
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .padding(positionSelectionBodyPadding()),
        propagateMinConstraints = false,
    ) {
        // Portrait: two boxes with equal weight split the height, after spacing, between the book
        // pane and the keypad.
        if (isPortrait) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(spacing),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // The book pane fills its half's height but only COMBINED_PORTRAIT_BOOK_FRACTION
                // of its width.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    CombinedBookPane(
                        modifier = Modifier.fillMaxHeight().fillMaxWidth(COMBINED_PORTRAIT_BOOK_FRACTION),
                        moduleAbbreviation = moduleAbbreviation,
                        books = books,
                        booksLoading = booksLoading,
                        bookQuery = bookQuery,
                        onBookQueryChanged = onBookQueryChanged,
                        bookLayout = bookLayout,
                        fullBookNames = fullBookNames,
                        showButtonsBackground = showButtonsBackground,
                        newTestamentFromNewLine = newTestamentFromNewLine,
                        showApocryphaIfPresent = showApocryphaIfPresent,
                        selectedBookNumber = selectedBookNumber,
                        onSelectBook = onSelectBook,
                        onGoToBook = onGoToBook,
                    )
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The keypad uses the horizontal portrait arrangement and receives the same
                    // digit, limit and callback values as in landscape.
                    CombinedNumberInputPanel(
                        layout = CombinedNumberLayout.PortraitHorizontal,
                        books = visibleBooks,
                        selectedBook = selectedBook,
                        chapterDigits = chapterDigits,
                        verseDigits = verseDigits,
                        numberPart = numberPart,
                        maxChapterNumber = maxChapterNumber,
                        maxVerseNumber = maxVerseNumber,
                        digitInputEnabled = digitInputEnabled,
                        goEnabled = goEnabled,
                        onSelectPart = onSelectPart,
                        onDigit = onDigit,
                        onBackspace = onBackspace,
                        onGo = onGo,
                    )
                }
            }
        } else {
            // Landscape: the row divides its width, after spacing, in the ratio
            // LANDSCAPE_BOOK_WEIGHT to LANDSCAPE_NUMBER_WEIGHT, and both panes fill the full
            // height.
            Row(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(spacing),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                CombinedBookPane(
                    modifier = Modifier.weight(LANDSCAPE_BOOK_WEIGHT).fillMaxHeight(),
                    moduleAbbreviation = moduleAbbreviation,
                    books = books,
                    booksLoading = booksLoading,
                    bookQuery = bookQuery,
                    onBookQueryChanged = onBookQueryChanged,
                    bookLayout = bookLayout,
                    fullBookNames = fullBookNames,
                    showButtonsBackground = showButtonsBackground,
                    newTestamentFromNewLine = newTestamentFromNewLine,
                    showApocryphaIfPresent = showApocryphaIfPresent,
                    selectedBookNumber = selectedBookNumber,
                    onSelectBook = onSelectBook,
                    onGoToBook = onGoToBook,
                )
                // The keypad stacks vertically here to fit its narrower side column.
                CombinedNumberInputPanel(
                    layout = CombinedNumberLayout.LandscapeVertical,
                    modifier = Modifier.weight(LANDSCAPE_NUMBER_WEIGHT).fillMaxHeight(),
                    books = visibleBooks,
                    selectedBook = selectedBook,
                    chapterDigits = chapterDigits,
                    verseDigits = verseDigits,
                    numberPart = numberPart,
                    maxChapterNumber = maxChapterNumber,
                    maxVerseNumber = maxVerseNumber,
                    digitInputEnabled = digitInputEnabled,
                    goEnabled = goEnabled,
                    onSelectPart = onSelectPart,
                    onDigit = onDigit,
                    onBackspace = onBackspace,
                    onGo = onGo,
                )
            }
        }
    }
}
