/*
 * Draws the dialog for picking a Bible position (book, then chapter, then verse) and reports user
 * choices to the caller as BiblePositionSelectionUiEvent values through onEvent. Closing is the
 * exception: it calls onDismiss. BiblePositionSelectionScreen opens a TaskDialog. Its content
 * draws a title row (back arrow, overflow menu, close, apply) above one of two body pages. The
 * first is the book page, shown alone or combined with a numeric keypad when the mode is KEYPAD.
 * The second is a chapter or verse number grid, chosen by state.browseStep. Display options come
 * from profilePrefs.bible.position and change only through events sent from the overflow menu.
 * Grid and keypad sizes are worked out from BoxWithConstraints measurements, and several of these
 * layouts draw nothing while their box has zero width or height.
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

// The book grid is laid out inside BoxWithConstraints so that label and cell sizes can follow
// the available width; a helper picks the background colour for a selected or unselected item.

private val KeypadChapterVerseSeparatorText = ":"

/**
 * Digit buttons per keypad row. This equals the length of each inner list of KeypadDigitRows, so
 * the ten digits fill exactly two rows.
 */
private const val KeypadDigitsPerRow = 5

/**
 * Keypad digits in display order: 1 to 5 on the first row, then 6 to 9 and 0 on the second.
 * keypadNumberEntryContent draws one Row per inner list in this order and passes each listed value
 * unchanged to onDigit, so the label and the reported digit always match.
 */
private val KeypadDigitRows = listOf(
    listOf(1, 2, 3, 4, 5),
    listOf(6, 7, 8, 9, 0),
)

/**
 * Opacity for keypad controls that cannot be used, the common Material value for disabled content.
 * KeypadActionButton applies it when a button is not enabled, and the digit buttons use it while
 * digit input is disabled.
 */
private const val DisabledKeypadAlpha = 0.38f

/**
 * Bible position (book / chapter / verse) selector shown as a size-aware `TaskDialog`.
 */
@Composable
fun BiblePositionSelectionScreen(
    hostSize: IntSize,
    state: BiblePositionSelectionState,
    profilePrefs: ProfilePrefs,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same hostSize goes to the dialog and to the content. In the content it decides between
    // the portrait column and the landscape row of the combined keypad page.
    TaskDialog(
        hostSize = hostSize,
        onDismissRequest = onDismiss,
        tonalElevation = UiDimensions.dialogElevation,
    ) {
        // The content is a ColumnScope extension. This lets its body page use weight(1f) to take
        // the height left under the title row.
        BiblePositionSelectionScreenContent(
            profilePrefs = profilePrefs,
            state = state,
            onEvent = onEvent,
            onDismiss = onDismiss,
            hostSize = hostSize,
        )
    }
}

/**
 * Dialog title row: optional back arrow on the left (step navigation), title,
 * screen-specific header actions, and the Close ✕ + Apply ✓ action buttons.
 */
@Composable
private fun PositionSelectionTitle(
    canNavigateBack: Boolean,
    onNavigateBack: () -> Unit,
    applyEnabled: Boolean,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    headerActions: @Composable () -> Unit,
    title: String,
) {
    // Colours are read once so the back arrow, title, close and confirm icons all share the same
    // foreground colour.
    val style = interfaceStyleColors()
    // With a back arrow the row uses the back-header padding variant, otherwise the title-header
    // variant. Top and bottom padding are zero in both cases, so only the horizontal insets
    // differ.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                if (canNavigateBack) {
                    dialogBackHeaderPadding(top = 0.dp, bottom = 0.dp)
                } else {
                    dialogTitleHeaderPadding(top = 0.dp, bottom = 0.dp)
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back arrow appears only when the state says a previous step exists. Without it the
        // title starts at the row's leading edge.
        if (canNavigateBack) {
            TaskDialogBackIconButton(
                onClick = onNavigateBack,
                modifier = Modifier.padding(end = UiDimensions.spaceMd),
                tint = style.foreground,
            )
        }
        // weight(1f) gives the title all width the buttons leave free, which pushes the header
        // actions, close and confirm to the end of the row. The title padding also changes
        // depending on whether the back arrow is present.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .dialogHeaderTitlePadding(canNavigateBack),
            color = style.foreground,
            style = taskDialogTitleTextStyle(),
        )
        // Screen-specific header chrome (extra icons before the Close).
        headerActions()
        // Close calls onDismiss directly instead of sending an event, so the onEvent handler is
        // not told about a dismissal from this button.
        TaskDialogCloseIconButton(
            onClick = onDismiss,
            tint = style.foreground,
            contentDescription = stringResource(Res.string.bible_position_selection_close_cd),
            tooltip = stringResource(Res.string.dialog_cancel_cd),
        )
        // Apply stays in the row but is disabled while applyEnabled is false. The caller passes
        // state.headerApplyEnabled, the same flag that enables the keypad's go button.
        TaskDialogConfirmIconButton(
            onClick = onApply,
            enabled = applyEnabled,
            tint = style.foreground,
            contentDescription = stringResource(Res.string.bible_position_selection_go_cd),
            tooltip = stringResource(Res.string.bible_position_selection_go),
        )
    }
}

/** The navigation step title: book, book and chapter, or the generic dialog title. */
@Composable
private fun positionSelectionTitleText(state: BiblePositionSelectionState): String {
    // orEmpty turns a missing selected book into an empty string, which fails both isNotEmpty
    // checks below and falls back to the generic dialog title.
    val bookAbbreviation = state.selectedBook?.displayBookAbbreviation().orEmpty()
    // The book step is checked first and always gets the generic title. Example: at VERSES with
    // abbreviation "Gen" and chapter 3 the title is "Gen 3". With no selected chapter it reads
    // "Gen 0".
    return when {
        state.isBookSelection -> stringResource(Res.string.bible_position_selection_dialog_title)
        state.browseStep == BrowseStep.CHAPTERS && bookAbbreviation.isNotEmpty() ->
            bookAbbreviation
        state.browseStep == BrowseStep.VERSES && bookAbbreviation.isNotEmpty() ->
            "$bookAbbreviation ${state.selectedChapterNumber ?: 0}"
        else -> stringResource(Res.string.bible_position_selection_dialog_title)
    }
}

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
    // The flag is kept as a MutableState object and read through a delegate. The object itself is
    // handed to the menu content, where each item sets value to false to close the menu before
    // reporting its change.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState

    // The Box anchors the dropdown to the overflow button so the menu opens next to it.
    Box {
        SquareIconButton(
            onClick = { expanded = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.bible_position_selection_menu_cd),
            tint = interfaceStyleColors().foreground,
        )
        // Dismissal by tapping outside or pressing back only collapses the menu; no setting
        // changes.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            PositionSelectionOverflowMenuContent(
                atBookStep = atBookStep,
                selectionMode = selectionMode,
                onModeChanged = onModeChanged,
                bookLayout = bookLayout,
                onBookLayoutChanged = onBookLayoutChanged,
                newTestamentFromNewLine = newTestamentFromNewLine,
                onNewTestamentFromNewLineChanged = onNewTestamentFromNewLineChanged,
                hasApocryphaBooks = hasApocryphaBooks,
                showApocryphaIfPresent = showApocryphaIfPresent,
                onShowApocryphaIfPresentChanged = onShowApocryphaIfPresentChanged,
                showButtonsBackground = showButtonsBackground,
                onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
                fitAllButtonsWithoutScrolling = fitAllButtonsWithoutScrolling,
                onFitAllButtonsWithoutScrollingChanged = onFitAllButtonsWithoutScrollingChanged,
                atChapterStep = atChapterStep,
                showVerseCountsWhenSelectingChapter = showVerseCountsWhenSelectingChapter,
                onShowVerseCountsWhenSelectingChapterChanged = onShowVerseCountsWhenSelectingChapterChanged,
                expanded = expandedState,
            )
        }
    }
}

@Composable
private fun PositionSelectionCheckableMenuItem(
    checked: Boolean,
    label: String,
    onClick: () -> Unit
) {
    // Adapts a plain label string to the text slot of the shared checkable menu item.
    InterfaceDropdownCheckableMenuItem(
        text = { Text(label) },
        checked = checked,
        onClick = onClick
    )
}

/**
 * Window margin on start, end and bottom, and none on top, so the body begins directly under the
 * title row and its padding.
 */
@Composable
private fun positionSelectionBodyPadding(): PaddingValues = PaddingValues(
    start = windowMarginDp(),
    top = 0.dp,
    end = windowMarginDp(),
    bottom = windowMarginDp()
)

// Shows either the book list alone or, when combined, the book list together with the number input panel.
@Composable
private fun BookOrCombinedSelectionPage(
    modifier: Modifier,
    hostSize: IntSize,
    combined: Boolean,
    moduleAbbreviation: String,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String) -> Unit,
    bookLayout: BiblePositionBookLayout,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit,
    selectedBook: BiblePositionBookDescriptor?,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    // Apocrypha are dropped unless they are to be shown
    val visibleBooks =
        remember(books, showApocryphaIfPresent) {
            // Books whose numbers are not in BookSetMemberships.allCanonical are dropped while
            // apocrypha are hidden, keeping list order. This filtered list feeds the keypad panel
            // only; the book pane gets the raw list and filters it again itself.
            if (showApocryphaIfPresent) books else books.filter { it.bookNumber in BookSetMemberships.allCanonical }
        }
    // Without the keypad, only the book content is drawn, at full width and with no
    // BoxWithConstraints. The early return skips the orientation check and the keypad layout.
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
        return
    }
    // Orientation is judged from the whole host size, not from this page's constraints. A narrow
    // page inside a wide window therefore still counts as landscape.
    val isPortrait = !rememberLandscapeLayout(hostSize)
    // bookGridSpacing separates the book pane from the keypad here and is also the gap between
    // keypad buttons inside KeypadNumberEntryContent.
    val spacing = BiblePositionSelectionDimensions.bookGridSpacing
    // Children are not forced to the box's minimum size. The content reads maxWidth and maxHeight
    // from this box to choose between column and row and to size the keypad panel.
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .padding(positionSelectionBodyPadding()),
        propagateMinConstraints = false,
    ) {
        // Both lists are passed on. books goes to the book pane, which does its own filtering.
        // visibleBooks goes to the keypad, which sizes the abbreviation label from it.
        BookOrCombinedSelectionPageContent(
            isPortrait = isPortrait,
            spacing = spacing,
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
            visibleBooks = visibleBooks,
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

@Composable
private fun CombinedBookPane(
    modifier: Modifier,
    moduleAbbreviation: String,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String) -> Unit,
    bookLayout: BiblePositionBookLayout,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit,
) {
    // The pane always fills the size its parent gives it; the parent column or row controls that
    // size through weight.
    BookSelectionContent(
        modifier = modifier.fillMaxSize(),
        moduleAbbreviation = moduleAbbreviation,
        books = books,
        booksLoading = booksLoading,
        query = bookQuery,
        onQueryChanged = onBookQueryChanged,
        layout = bookLayout,
        fullBookNames = fullBookNames,
        showButtonsBackground = showButtonsBackground,
        newTestamentFromNewLine = newTestamentFromNewLine,
        showApocryphaIfPresent = showApocryphaIfPresent,
        selectedBookNumber = selectedBookNumber,
        onSelectBook = onSelectBook,
        onGoToBook = onGoToBook,
    )
}

// Browse page that lays out the chapter or verse number picker in a column.
@Composable
private fun BrowseNumberSelectionPage(
    modifier: Modifier,
    browseStep: BrowseStep,
    showVerseCountsWhenSelectingChapter: Boolean,
    showButtonsBackground: Boolean,
    fitAllButtonsWithoutScrolling: Boolean,
    selectedChapterNumber: Int?,
    selectedVerseNumber: Int?,
    chapterNumbers: List<Int>,
    chaptersLoading: Boolean,
    verseMaximumsByChapter: Map<Int, Int>,
    verseNumbers: List<Int>,
    versesLoading: Boolean,
    onSelectChapter: (Int) -> Unit,
    onGoToChapter: (Int) -> Unit,
    onSelectVerse: (Int) -> Unit
) {
    // The page holds a single grid, weighted to fill the height left under the title row, inside
    // the standard body padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(positionSelectionBodyPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Verses are shown only past the chapter step and once a chapter is chosen.
        if (browseStep != BrowseStep.CHAPTERS && selectedChapterNumber != null) {
            // In the verse grid a tap and a long press both call onSelectVerse, and no per-number
            // counts are passed, so verse buttons show no count unless the number is 0.
            NumberSelectionContent(
                modifier = Modifier.weight(1f),
                numbers = verseNumbers,
                loading = versesLoading,
                loadingMessage = stringResource(Res.string.bible_position_selection_loading_verses),
                emptyMessage = stringResource(Res.string.bible_position_selection_no_verses),
                selectedNumber = selectedVerseNumber,
                fitAll = fitAllButtonsWithoutScrolling,
                showButtonsBackground = showButtonsBackground,
                onSelectNumber = onSelectVerse,
                onGoToNumber = onSelectVerse
            )
        } else {
            // Chapter buttons get verse counts only when the preference is on. takeIf returns null
            // when it is off, and the elvis then passes an empty map. Space for the count is
            // reserved under the same preference.
            NumberSelectionContent(
                modifier = Modifier.weight(1f),
                numbers = chapterNumbers,
                loading = chaptersLoading,
                loadingMessage = stringResource(Res.string.bible_position_selection_loading_chapters),
                emptyMessage = stringResource(Res.string.bible_position_selection_no_chapters),
                selectedNumber = selectedChapterNumber,
                maximumsByNumber = verseMaximumsByChapter.takeIf { showVerseCountsWhenSelectingChapter } ?: emptyMap(),
                reserveMaximumNumberSpace = showVerseCountsWhenSelectingChapter,
                fitAll = fitAllButtonsWithoutScrolling,
                showButtonsBackground = showButtonsBackground,
                onSelectNumber = onSelectChapter,
                onGoToNumber = onGoToChapter
            )
        }
    }
}

@Composable
private fun KeypadNumberEntryContent(
    modifier: Modifier,
    showButtonsBackground: Boolean,
    books: List<BiblePositionBookDescriptor>,
    selectedBook: BiblePositionBookDescriptor?,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    // The gap between keypad buttons is the same spacing used between the book pane and the
    // keypad.
    val keypadGap =
        BiblePositionSelectionDimensions.bookGridSpacing
    val colonPadding =
        BiblePositionSelectionDimensions.keypadColonHorizontalPadding
    val bookToChapterSpacing =
        BiblePositionSelectionDimensions.keypadBookToChapterSpacing
    // Keypad text uses the same content font family as the book and number buttons, so the keypad
    // matches the grids.
    val contentFontFamily = rememberPositionSelectionContentFontFamily()
    val baseShortNameStyle = rememberPositionSelectionShortNameStyle()
    val baseChildCountStyle = rememberPositionSelectionChildCountStyle()
    val digitTextSizeSp = BiblePositionSelectionDimensions.keypadDigitTextSizeSp
    val entryTextSizeSp = BiblePositionSelectionDimensions.keypadEntryFieldTextSizeSp
    // The count label size for the entry fields is scaled from the entry text size against the
    // default fit size, starting from the base count style's size in sp.
    val entryCountSizeSp = scaledChildCountSizeSp(
        textSizeSp = entryTextSizeSp,
        startSp = BiblePositionSelectionDimensions.defaultFitTextSizeSp,
        baseChildCountSp = baseChildCountStyle.fontSize.value
    )
    // Digit labels are bold, with line height equal to font size, so each line box is exactly one
    // font size tall. Example: 24sp text gets 24sp lines.
    val digitShortNameStyle = baseShortNameStyle.copy(
        fontSize = digitTextSizeSp.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = digitTextSizeSp.sp
    )
    val entryShortNameStyle = baseShortNameStyle.copy(
        fontSize = entryTextSizeSp.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = entryTextSizeSp.sp
    )
    // The entry fields' count label gets the scaled size computed above and the same tight line
    // height.
    val entryChildCountStyle = baseChildCountStyle.copy(
        fontSize = entryCountSizeSp.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = entryCountSizeSp.sp
    )
    // The book abbreviation beside the chapter field uses titleMedium in bold with the content
    // font family. The colon separator reuses this style.
    val bookAbbreviationStyle = MaterialTheme.typography.titleMedium.copy(
        fontWeight = FontWeight.Bold,
        fontFamily = contentFontFamily
    )
    // The label width is computed from the whole book list, not from the selected book. It
    // therefore stays the same when the selection changes, and the chapter and verse fields after
    // it do not shift.
    val bookAbbreviationWidth = rememberKeypadBookAbbreviationWidth(
        books = books,
        textStyle = bookAbbreviationStyle
    )
    // Density is captured here because keypadNumberEntryContent converts between pixels and dp
    // with it.
    val density = LocalDensity.current
    // BoxWithConstraints supplies the measured width that keypadNumberEntryContent splits between
    // digit and action buttons.
    BoxWithConstraints(modifier = modifier) {
        // Lays out the entry fields and the keypad within the measured constraints.
        keypadNumberEntryContent(
            density = density,
            keypadGap = keypadGap,
            onBackspace = onBackspace,
            digitInputEnabled = digitInputEnabled,
            chapterDigits = chapterDigits,
            verseDigits = verseDigits,
            showButtonsBackground = showButtonsBackground,
            selectedBook = selectedBook,
            bookAbbreviationWidth = bookAbbreviationWidth,
            bookAbbreviationStyle = bookAbbreviationStyle,
            bookToChapterSpacing = bookToChapterSpacing,
            numberPart = numberPart,
            maxChapterNumber = maxChapterNumber,
            onSelectPart = onSelectPart,
            entryShortNameStyle = entryShortNameStyle,
            entryChildCountStyle = entryChildCountStyle,
            colonPadding = colonPadding,
            maxVerseNumber = maxVerseNumber,
            onGo = onGo,
            goEnabled = goEnabled,
            onDigit = onDigit,
            digitShortNameStyle = digitShortNameStyle,
        )
    }
}

@Composable
private fun KeypadActionButton(
    onClick: () -> Unit,
    enabled: Boolean,
    showButtonsBackground: Boolean,
    imageVector: ImageVector,
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    // Colours come from the interface style, so the button background, border and icon tint follow
    // the current theme.
    val styleColors = interfaceStyleColors()
    val shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
    // Order matters. Clip comes first so background and border follow the rounded shape. alpha
    // comes after background and border, so it fades the icon while the chrome keeps full opacity.
    // clickable is last, so its ripple is clipped too.
    val buttonModifier = modifier
        .clip(shape)
        .background(
            if (showButtonsBackground) {
                styleColors.panelBackground
            } else {
                Color.Transparent
            }
        )
        .then(
            if (showButtonsBackground) {
                Modifier.border(
                    width = UiDimensions.windowFrameBorderWidth,
                    color = styleColors.separator,
                    shape = shape
                )
            } else {
                Modifier
            }
        )
        .alpha(
            alpha = if (enabled) {
                1f
            } else {
                DisabledKeypadAlpha
            }
        )
        .clickable(
            enabled = enabled,
            onClick = onClick
        )
    // The icon is centred in whatever size the caller's modifier gives the box.
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = styleColors.foreground
        )
    }
}

@Composable
private fun KeypadEntryField(
    digits: String,
    maximumNumber: Int?,
    active: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shortNameStyle: TextStyle,
    childCountStyle: TextStyle,
    showButtonsBackground: Boolean,
) {
    // A single space stands in for an empty field so the button still lays out a line of text. The
    // count label appears only when a maximum is known; a null maximum hides it.
    SelectionGridButton(
        shortName = AnnotatedString(
            // Show a single space while no digits have been entered
            digits.ifEmpty { " " }
        ),
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        showChildCount = maximumNumber != null,
        childCount = maximumNumber,
        selected = active,
        horizontalPadding = BiblePositionSelectionDimensions.keypadEntryFieldPadding,
        verticalPadding = BiblePositionSelectionDimensions.keypadEntryFieldPadding,
        shortNameStyle = shortNameStyle,
        childCountStyle = childCountStyle,
        showButtonChrome = showButtonsBackground,
        selectedBorderWidth = BiblePositionSelectionDimensions.keypadActiveFieldBorderWidth,
    )
}

// Book selection content: filters the books by canonical set and search query, keeps
// the selected book scrolled into view, and shows either a loading or empty message,
// a list, or a grid of books, with a search field in list layout.
@Composable
private fun BookSelectionContent(
    modifier: Modifier,
    moduleAbbreviation: String,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    query: String,
    onQueryChanged: (String) -> Unit,
    layout: BiblePositionBookLayout,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit,
) {
    // Keyed on books and the apocrypha preference, so the canonical filter reruns only when one of
    // them changes.
    val canonicalBooks = remember(books, showApocryphaIfPresent) {
        if (showApocryphaIfPresent) {
            books
        } else {
            books.filter { it.bookNumber in BookSetMemberships.allCanonical }
        }
    }
    // Keyed on query, layout and fullBookNames as well as the list, because matchesBookQuery
    // receives all three and its result can differ with each.
    val visibleBooks = remember(canonicalBooks, query, layout, fullBookNames) {
        canonicalBooks.filter { it.matchesBookQuery(query, layout, fullBookNames) }
    }
    val listState = rememberLazyListState()
    // The index is -1 when the selected book is filtered out or absent, and the scroll effect then
    // does nothing.
    val selectedBookIndex = visibleBooks.indexOfFirst { it.bookNumber == selectedBookNumber }
    // The effect reruns when the layout, the selected index or the filtered count changes. In list
    // layout it brings the selected book into view. Example: after a query narrows the list, the
    // selected book is scrolled to at its new index.
    LaunchedEffect(layout, selectedBookIndex, visibleBooks.size) {
        if (layout == BiblePositionBookLayout.LIST && selectedBookIndex >= 0) {
            listState.scrollToItem(selectedBookIndex)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        // Loading is checked before emptiness, so an empty list while loading shows the loading
        // message instead of the no-books message.
        when {
            booksLoading -> PositionSelectionMessage(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.bible_position_selection_loading_books),
            )

            visibleBooks.isEmpty() -> PositionSelectionMessage(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.bible_position_selection_no_books),
            )

            // The list sits in a Box so the scroll bar can be drawn over the list's edge using the
            // same list state.
            layout == BiblePositionBookLayout.LIST -> Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
                ) {
                    // Keys are book numbers, and a lazy list requires unique keys, so the book
                    // list must not hold two books with the same number. A tap with a blank query
                    // only selects the book; with a query it goes straight to the book. A long
                    // press always goes.
                    items(items = visibleBooks, key = { it.bookNumber }) { book ->
                        BookListItem(
                            book = book,
                            query = query,
                            selected = book.bookNumber == selectedBookNumber,
                            onClick = {
                                if (query.isBlank()) onSelectBook(book) else onGoToBook(book)
                            },
                            onLongClick = { onGoToBook(book) },
                        )
                    }
                }
                // The scroll bar reads the same state the effect above scrolls, so it reflects
                // programmatic scrolling as well.
                LazyListScrollBar(state = listState)
            }

            else -> BookFitGrid(
                modifier = Modifier.weight(1f),
                books = visibleBooks,
                fullBookNames = fullBookNames,
                showButtonsBackground = showButtonsBackground,
                newTestamentFromNewLine = newTestamentFromNewLine,
                selectedBookNumber = selectedBookNumber,
                query = query,
                onSelectBook = onSelectBook,
                onGoToBook = onGoToBook,
            )
        }
        // The search field exists only in list layout. In grid layout the query stored in state
        // still filters the books and highlights matches, but it cannot be edited here.
        if (layout == BiblePositionBookLayout.LIST) {
            SearchFilterTextField(
                value = query,
                onValueChange = onQueryChanged,
                clearContentDescription = stringResource(Res.string.bible_position_selection_clear_search_cd),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun BookFitGrid(
    modifier: Modifier,
    books: List<BiblePositionBookDescriptor>,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    selectedBookNumber: Int,
    query: String,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit
) {
    // Minimum cell width derived from the books and whether full names are shown; it is passed
    // down as the grid's smallest content width.
    val contentMinWidth = rememberBookGridCellMinWidth(books, fullBookNames)
    val baseStyle = rememberPositionSelectionShortNameStyle()
    // Book numbers in list order, computed once per list, for the grid metrics, which also receive
    // the new-testament line-break preference.
    val bookNumbers = remember(books) { books.map { it.bookNumber } }
    // The label with the longest abbreviation, used to size the grid cells.
    val widestLabel = remember(books) {
        // Length is counted in characters; on a tie maxByOrNull keeps the first such book. An
        // empty list gives an empty string.
        books
            .maxByOrNull { it.displayBookAbbreviation().length }
            ?.let { it.displayBookAbbreviation() }
            .orEmpty()
    }

    // Measurement happens inside BoxWithConstraints so the grid content can read maxWidth,
    // maxHeight and pixel constraints.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        BookSelectionGridContent(books, bookNumbers, widestLabel, baseStyle, newTestamentFromNewLine, contentMinWidth, fullBookNames, query, onSelectBook, selectedBookNumber, showButtonsBackground, onGoToBook)
    }
}

@Composable
private fun positionSelectionItemBackground(selected: Boolean): Color {
    // The selected item gets the selection background and every other item the panel background.
    // List rows and grid buttons both use this helper.
    val interfaceColors = interfaceStyleColors()
    return if (selected) {
        interfaceColors.selectionBackground
    } else {
        interfaceColors.panelBackground
    }
}

// Draws a single selectable book row with its colored swatch,
// abbreviation and full name.
@Composable
internal fun BookListItem(
    book: BiblePositionBookDescriptor,
    query: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Colours come per book. showSwatch decides whether the coloured bar is drawn, and foreground
    // gives its colour.
    val colors = rememberBookSelectionColors(book)
    val itemBackground = positionSelectionItemBackground(selected)
    val abbreviation = book.displayBookAbbreviation()
    val fullName = book.displayShortOrLongBookName()
    // IntrinsicSize.Min fixes the row height from its content so the swatch's fillMaxHeight spans
    // the full row. combinedClickable sits before the padding, so the padded area also takes taps
    // and long presses.
    Row(
        modifier =
            Modifier
                .height(IntrinsicSize.Min)
                .fillMaxWidth()
                .defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize)
                .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                .background(itemBackground)
                .border(
                    width = if (selected) UiDimensions.selectedItemBorderWidth else UiDimensions.windowFrameBorderWidth,
                    color = if (selected) interfaceStyleColors().selectionForeground else interfaceStyleColors().separator,
                    shape = RoundedCornerShape(UiDimensions.cornerRadiusSm),
                ).combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(dataTableRowPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch is a thin bar in the book's foreground colour at the row's leading edge.
        if (colors.showSwatch) {
            Box(
                modifier =
                    Modifier
                        .width(UiDimensions.spaceSm)
                        .fillMaxHeight()
                        .background(colors.foreground),
            )
        }
        // Selected rows use the selection foreground for both texts, matching their selection
        // border colour.
        val labelColor = if (selected) interfaceStyleColors().selectionForeground else interfaceStyleColors().foreground
        // The abbreviation is bounded between the minimum button width and the full-name cell
        // width and clipped with an ellipsis on one line. Search matches are highlighted in it.
        Text(
            text = abbreviation.withHighlightedSearchMatches(query),
            modifier =
                Modifier.widthIn(
                    min = UiDimensions.buttonMinWidth,
                    max = BiblePositionSelectionDimensions.bookGridFullNameCellWidth,
                ),
            style = rememberPositionSelectionShortNameStyle(),
            fontWeight = FontWeight.Bold,
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The full name takes the remaining width and is also highlighted for query matches, so a
        // query can match either text.
        Text(
            text = fullName.withHighlightedSearchMatches(query),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = labelColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun NumberSelectionContent(
    modifier: Modifier,
    numbers: List<Int>,
    loading: Boolean,
    loadingMessage: String,
    emptyMessage: String,
    selectedNumber: Int?,
    maximumsByNumber: Map<Int, Int> = emptyMap(),
    reserveMaximumNumberSpace: Boolean = false,
    fitAll: Boolean,
    showButtonsBackground: Boolean,
    onSelectNumber: (Int) -> Unit,
    onGoToNumber: (Int) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Loading is checked before emptiness, so an empty number list while loading shows the
        // loading message.
        when {
            loading -> {
                PositionSelectionMessage(
                    modifier = Modifier.weight(1f),
                    text = loadingMessage,
                )
            }
            numbers.isEmpty() -> {
                PositionSelectionMessage(
                    modifier = Modifier.weight(1f),
                    text = emptyMessage,
                )
            }
            else -> {
                // The grid gets the weighted slot, so it fills the height left in the column.
                NumberFitGrid(
                    modifier = Modifier.weight(1f),
                    numbers = numbers,
                    selectedNumber = selectedNumber,
                    maximumsByNumber = maximumsByNumber,
                    reserveMaximumNumberSpace = reserveMaximumNumberSpace,
                    fitAll = fitAll,
                    showButtonsBackground = showButtonsBackground,
                    onSelectNumber = onSelectNumber,
                    onGoToNumber = onGoToNumber,
                )
            }
        }
    }
}

@Composable
private fun NumberFitGrid(
    modifier: Modifier,
    numbers: List<Int>,
    selectedNumber: Int?,
    maximumsByNumber: Map<Int, Int>,
    reserveMaximumNumberSpace: Boolean,
    fitAll: Boolean,
    showButtonsBackground: Boolean,
    onSelectNumber: (Int) -> Unit,
    onGoToNumber: (Int) -> Unit,
) {
    // The verse title labels number 0 and feeds the minimum cell width together with the numbers
    // and the count reservation.
    val verseTitle = stringResource(Res.string.bible_position_selection_verse_title)
    val minWidth = rememberNumberGridCellMinWidth(numbers, verseTitle, reserveMaximumNumberSpace, maximumsByNumber)
    val shortStyle = rememberPositionSelectionShortNameStyle()
    val countStyle = rememberPositionSelectionChildCountStyle()
    // The widest label: the verse title when number 0 stands for it, otherwise the largest number
    val shortName = remember(numbers, verseTitle) {
        // With an empty list the largest number is taken as 0.
        val largestNumber = numbers.maxOrNull() ?: 0
        // Example: with numbers 0 to 50 and a verse title longer than two characters, the title is
        // the widest label. Without 0 the largest number, "50", is used.
        if (numbers.contains(0) && verseTitle.length > largestNumber.toString().length) verseTitle else largestNumber.toString()
    }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
    ) {
        // Row height is taken equal to the minimum cell width. Example: 320dp by 400dp with 48dp
        // cells gives 6 columns by width and 8 rows. With fitAll, 50 numbers need (50+7)/8 = 7
        // columns, clamped to 6. 20 numbers give 27/8 = 3 columns. Without fitAll it is always 6.
        val maximumColumnsByWidth = (maxWidth / minWidth).toInt().coerceAtLeast(1)
        val rowHeight = minWidth
        val maximumRows = (maxHeight / rowHeight).toInt().coerceAtLeast(1)
        // The division is a ceiling of size divided by rows. coerceIn keeps at least one column
        // and never more than fit by width, so fitting all can still scroll when the width is too
        // small.
        val columns = if (fitAll) {
            (
                (
                    numbers.size +
                        maximumRows -
                        1
                    ) /
                    maximumRows
                ).coerceIn(1, maximumColumnsByWidth)
        } else {
            maximumColumnsByWidth
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Numbers serve as keys, so each number may appear only once in the list.
            items(numbers, key = { it }) { number ->
                val maximum = maximumsByNumber[number] ?: 0
                // Number 0 gets one added to its count. Example: with counts off the map is empty,
                // so chapter 5 shows no count while number 0 gets count 1 and shows it. With
                // counts on, chapter 5 with a maximum of 31 shows 31.
                val childCount = maximum + if (number == 0) 1 else 0
                SelectionNumberButton(
                    number = number,
                    childCount = childCount,
                    selected = number == selectedNumber,
                    showButtonsBackground = showButtonsBackground,
                    verseTitle = verseTitle,
                    shortName = shortName,
                    shortStyle = shortStyle,
                    childCountStyle = countStyle,
                    onSelectNumber = onSelectNumber,
                    onGoToNumber = onGoToNumber,
                )
            }
        }
    }
}

// Single-line, end-aligned label whose font size and line height are scaled by the count label scale.
/** One number cell: a tap selects the number, a long press goes straight to it. */
@Composable
private fun SelectionNumberButton(
    number: Int,
    childCount: Int,
    selected: Boolean,
    showButtonsBackground: Boolean,
    verseTitle: String,
    shortName: String,
    shortStyle: TextStyle,
    childCountStyle: TextStyle,
    onSelectNumber: (Int) -> Unit,
    onGoToNumber: (Int) -> Unit,
) {
    // Number 0 stands for the title (introduction) and shows the verse title instead of a digit.
    SelectionGridButton(
        shortName = AnnotatedString(if (number == 0) verseTitle else number.toString()),
        onClick = { onSelectNumber(number) },
        modifier = Modifier.fillMaxSize(),
        showChildCount = childCount > 0,
        childCount = childCount,
        selected = selected,
        horizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
        shortNameStyle = shortStyle,
        childCountStyle = childCountStyle,
        showButtonChrome = showButtonsBackground,
        onLongClick = { onGoToNumber(number) },
    )
}

@Composable
private fun SelectionMaximumText(
    text: String,
    modifier: Modifier = Modifier,
) {
    // labelSmall is the base style; only its size and line height are changed.
    val baseStyle = MaterialTheme.typography.labelSmall
    val textScale = BiblePositionSelectionDimensions.countLabelTextScale
    // TextUnit times Float scales the size and the line height by the same factor. The label keeps
    // at least the supporting-label minimum width, with text aligned to its end.
    Text(
        text = text,
        modifier = modifier.widthIn(min = UiDimensions.supportingLabelMinWidth),
        color = interfaceStyleColors().ancillaryText,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
        maxLines = 1,
        style = baseStyle.copy(
            fontSize = baseStyle.fontSize * textScale,
            lineHeight = baseStyle.lineHeight * textScale,
        ),
    )
}

@Composable
internal fun EntryPositionContent(
    modifier: Modifier,
    entryText: String,
    onEntryTextChanged: (String) -> Unit,
    goEnabled: Boolean,
    onGo: () -> Unit,
) {
    // A single requester, remembered across recompositions, so both effects below focus the same
    // field.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The initial value comes from entryText on the first composition only. Later outside changes
    // reach the field through the effect keyed on entryText. The whole text starts selected, so
    // typing replaces it.
    var fieldValue by remember {
        mutableStateOf(
            TextFieldValue(
                text = entryText,
                selection = TextRange(0, entryText.length),
            ),
        )
    }

    // The go button, the Enter key and the IME action all go through this check, so none of them
    // can call onGo while go is disabled.
    fun goIfEnabled() {
        if (goEnabled) onGo()
    }

    // Take over entry text that was changed from outside the field.
    LaunchedEffect(entryText) {
        // The comparison skips updates that came from the field itself, because onValueChange has
        // already set fieldValue to the same text. Without it each keystroke would reset the
        // selection.
        if (entryText != fieldValue.text) {
            fieldValue =
                TextFieldValue(
                    text = entryText,
                    selection = TextRange(0, entryText.length),
                )
            // After an outside change the field is focused again and the keyboard shown, with the
            // new text fully selected.
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // On first show select the whole text and bring up the keyboard.
    LaunchedEffect(Unit) {
        // This runs once per entry into composition. Selecting all, focusing and showing the
        // keyboard let the first keystroke replace the existing text.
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
        // The local value is updated before the caller is told. The effect keyed on entryText then
        // finds both texts equal and leaves the selection alone.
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
                        // Only Enter key-up with go enabled is consumed. Other keys, and Enter
                        // while go is disabled, return false and continue to the field.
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
                        // The clear button appears only while there is text. It empties the field,
                        // puts the cursor at the start and reports an empty string.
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
                                contentDescription = stringResource(Res.string.bible_position_entry_clear_cd),
                            )
                        }
                    }
                } else {
                    null
                },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { goIfEnabled() }),
            colors = plainOutlinedTextFieldColors(),
        )
        // The button is disabled by the same flag goIfEnabled checks, and is held to at least the
        // touch-target height.
        PrimaryActionButton(
            onClick = { goIfEnabled() },
            modifier = Modifier.defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize),
            enabled = goEnabled,
        ) {
            Text(text = "GO")
        }
    }
}

@Composable
private fun PositionSelectionMessage(modifier: Modifier, text: String) {
    // The message fills its weighted slot and is centred with generous padding, so it takes the
    // place of the grid or list it stands in for.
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
 * Lowercases, then keeps only letters and digits. Example: "1 Kgs." becomes "1kgs". "Gen." and
 * "gen" both become "gen", so no name line is shown for that pair, while "Gen" and "Genesis"
 * differ and the name line appears.
 */
private fun String.normalizedReferenceText(): String =
    lowercase().filter { it.isLetterOrDigit() }

// Overflow-menu content: passes the current preferences to the menu and turns each
// menu callback into a UI event, remembering the callbacks per onEvent.
@Composable
private fun PositionSelectionOverflowMenu(
    atBookStep: Boolean,
    state: BiblePositionSelectionState,
    mode: BiblePositionSelectionMode,
    position: BiblePositionPreferences,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
) {
    // The chapter-step flag is true only off the book step while the browse step is CHAPTERS. It
    // decides whether the verse-count toggle appears.
    val chaptersStep = !atBookStep && state.browseStep == BrowseStep.CHAPTERS
    // Each callback is remembered with onEvent as its key, so the menu gets the same lambda
    // instances across recompositions while onEvent stays the same. Each callback wraps the
    // toggled value in the matching event.
    PositionSelectionOverflowMenu(
        atBookStep = atBookStep,
        atChapterStep = chaptersStep,
        selectionMode = mode,
        bookLayout = position.bookLayout,
        showVerseCountsWhenSelectingChapter = position.showVerseCountsWhenSelectingChapter,
        newTestamentFromNewLine = position.newTestamentFromNewLine,
        showApocryphaIfPresent = position.showApocryphaIfPresent,
        showButtonsBackground = position.showButtonsBackground,
        hasApocryphaBooks = state.hasApocryphaBooks,
        fitAllButtonsWithoutScrolling = position.fitAllButtonsWithoutScrolling,
        onModeChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.ModeChanged(it)) } },
        onBookLayoutChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.BookLayoutChanged(it)) } },
        onShowVerseCountsWhenSelectingChapterChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.ShowVerseCountsWhenSelectingChapterChanged(it)) } },
        onNewTestamentFromNewLineChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.NewTestamentFromNewLineChanged(it)) } },
        onShowApocryphaIfPresentChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.ShowApocryphaIfPresentChanged(it)) } },
        onShowButtonsBackgroundChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.ShowButtonsBackgroundChanged(it)) } },
        onFitAllButtonsWithoutScrollingChanged = remember(onEvent) { { onEvent(BiblePositionSelectionUiEvent.FitAllButtonsWithoutScrollingChanged(it)) } },
    )
}

/**
 * This and the helpers below each wrap one value in its matching event and pass it to onEvent. The
 * screen content builds the same events inline.
 */
private fun handleBookQueryChanged(newQuery: String, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.BookQueryChanged(newQuery))
}

private fun handleSelectBook(book: BiblePositionBookDescriptor, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.SelectBook(book))
}

private fun handleGoToBook(book: BiblePositionBookDescriptor, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.GoToBook(book))
}

private fun handleKeypadSelectPart(part: KeypadNumberPart, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.KeypadSelectPart(part))
}

private fun handleKeypadDigit(digit: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.KeypadDigit(digit))
}

private fun handleSelectChapter(chapter: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.SelectChapter(chapter))
}

private fun handleGoToChapter(chapter: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.GoToChapter(chapter))
}

private fun handleSelectVerse(verse: Int, onEvent: (BiblePositionSelectionUiEvent) -> Unit) {
    onEvent(BiblePositionSelectionUiEvent.SelectVerse(verse))
}

// Dialog content: the title row, then either the book (or combined keypad) page or the chapter/verse page.
@Composable
internal fun ColumnScope.BiblePositionSelectionScreenContent(
    profilePrefs: ProfilePrefs,
    state: BiblePositionSelectionState,
    onEvent: (BiblePositionSelectionUiEvent) -> Unit,
    onDismiss: () -> Unit,
    hostSize: IntSize,
) {
    // All display options come from the profile's Bible position preferences; the screen never
    // writes them directly.
    val preferences = profilePrefs.bible.position
    val selectionMode = state.selectionMode
    // The book step decides both the body page and which overflow menu items appear.
    val atBookStep = state.isBookSelection

    // The back arrow and apply both report events, while close calls onDismiss. The title text
    // follows the current step.
    PositionSelectionTitle(
        canNavigateBack = state.canNavigateBack,
        onNavigateBack = { onEvent(BiblePositionSelectionUiEvent.NavigateBack) },
        applyEnabled = state.headerApplyEnabled,
        onApply = { onEvent(BiblePositionSelectionUiEvent.ApplySelectedReference) },
        onDismiss = onDismiss,
        headerActions = {
            PositionSelectionOverflowMenu(
                atBookStep = atBookStep,
                state = state,
                mode = selectionMode,
                position = preferences,
                onEvent = onEvent,
            )
        },
        title = positionSelectionTitleText(state),
    )

    // At the book step the keypad is combined with the book list only in KEYPAD mode. Otherwise
    // the browse page shows chapters or verses.
    if (atBookStep) {
        // Go on the keypad sends the same event as the header apply, and goEnabled uses the same
        // headerApplyEnabled flag, so both stay in step.
        BookOrCombinedSelectionPage(
            modifier = Modifier.weight(1f),
            hostSize = hostSize,
            combined = selectionMode == BiblePositionSelectionMode.KEYPAD,
            moduleAbbreviation = state.moduleAbbreviation,
            books = state.books,
            booksLoading = state.booksLoading,
            bookQuery = state.bookQuery,
            onBookQueryChanged = { onEvent(BiblePositionSelectionUiEvent.BookQueryChanged(it)) },
            bookLayout = preferences.bookLayout,
            fullBookNames = preferences.fullBookNames,
            showButtonsBackground = preferences.showButtonsBackground,
            newTestamentFromNewLine = preferences.newTestamentFromNewLine,
            showApocryphaIfPresent = preferences.showApocryphaIfPresent,
            selectedBookNumber = state.selectedBookNumber,
            onSelectBook = { onEvent(BiblePositionSelectionUiEvent.SelectBook(it)) },
            onGoToBook = { onEvent(BiblePositionSelectionUiEvent.GoToBook(it)) },
            selectedBook = state.selectedBook,
            chapterDigits = state.keypadChapterDigits,
            verseDigits = state.keypadVerseDigits,
            numberPart = state.keypadPhase,
            maxChapterNumber = state.maxChapterNumber,
            maxVerseNumber = state.maxVerseNumber,
            digitInputEnabled = state.digitInputEnabled,
            goEnabled = state.headerApplyEnabled,
            onSelectPart = { onEvent(BiblePositionSelectionUiEvent.KeypadSelectPart(it)) },
            onDigit = { onEvent(BiblePositionSelectionUiEvent.KeypadDigit(it)) },
            onBackspace = { onEvent(BiblePositionSelectionUiEvent.KeypadBackspace) },
            onGo = { onEvent(BiblePositionSelectionUiEvent.ApplySelectedReference) },
        )
    } else {
        // The browse page gets both chapter and verse data. BrowseNumberSelectionPage picks which
        // grid to show from browseStep and the selected chapter.
        BrowseNumberSelectionPage(
            modifier = Modifier.weight(1f),
            browseStep = state.browseStep,
            showVerseCountsWhenSelectingChapter = preferences.showVerseCountsWhenSelectingChapter,
            showButtonsBackground = preferences.showButtonsBackground,
            fitAllButtonsWithoutScrolling = preferences.fitAllButtonsWithoutScrolling,
            selectedChapterNumber = state.selectedChapterNumber,
            selectedVerseNumber = state.selectedVerseNumber,
            chapterNumbers = state.chapterNumbers,
            chaptersLoading = state.chaptersLoading,
            verseMaximumsByChapter = state.verseMaximumsByChapter,
            verseNumbers = state.verseNumbers,
            versesLoading = state.versesLoading,
            onSelectChapter = { onEvent(BiblePositionSelectionUiEvent.SelectChapter(it)) },
            onGoToChapter = { onEvent(BiblePositionSelectionUiEvent.GoToChapter(it)) },
            onSelectVerse = { onEvent(BiblePositionSelectionUiEvent.SelectVerse(it)) },
        )
    }
}

/**
 * Builds the items of the overflow menu; the book step and the later steps offer different settings.
 * Each item closes the menu before reporting the toggled value.
 */
@Composable
private fun ColumnScope.PositionSelectionOverflowMenuContent(
    atBookStep: Boolean,
    selectionMode: BiblePositionSelectionMode,
    onModeChanged: (BiblePositionSelectionMode) -> Unit,
    bookLayout: BiblePositionBookLayout,
    onBookLayoutChanged: (BiblePositionBookLayout) -> Unit,
    newTestamentFromNewLine: Boolean,
    onNewTestamentFromNewLineChanged: (Boolean) -> Unit,
    hasApocryphaBooks: Boolean,
    showApocryphaIfPresent: Boolean,
    onShowApocryphaIfPresentChanged: (Boolean) -> Unit,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    fitAllButtonsWithoutScrolling: Boolean,
    onFitAllButtonsWithoutScrollingChanged: (Boolean) -> Unit,
    atChapterStep: Boolean,
    showVerseCountsWhenSelectingChapter: Boolean,
    onShowVerseCountsWhenSelectingChapterChanged: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The book step offers mode, layout, new testament line, apocrypha and button background. The
    // later steps offer fit-all, verse counts at the chapter step only, and button background.
    if (atBookStep) {
        // The combined item toggles between KEYPAD and BROWSE and shows as checked in KEYPAD mode.
        PositionSelectionCheckableMenuItem(
            checked = selectionMode == BiblePositionSelectionMode.KEYPAD,
            label = stringResource(Res.string.bible_position_selection_menu_combined),
            onClick = {
                expanded.value = false
                onModeChanged(
                    if (selectionMode == BiblePositionSelectionMode.KEYPAD) {
                        BiblePositionSelectionMode.BROWSE
                    } else {
                        BiblePositionSelectionMode.KEYPAD
                    },
                )
            },
        )
        // The list item toggles between LIST and GRID and shows as checked in LIST mode.
        PositionSelectionCheckableMenuItem(
            checked = bookLayout == BiblePositionBookLayout.LIST,
            label = stringResource(Res.string.bible_position_selection_menu_scrollable_list),
            onClick = {
                expanded.value = false
                onBookLayoutChanged(
                    if (bookLayout == BiblePositionBookLayout.LIST) {
                        BiblePositionBookLayout.GRID
                    } else {
                        BiblePositionBookLayout.LIST
                    },
                )
            },
        )
        PositionSelectionCheckableMenuItem(
            checked = newTestamentFromNewLine,
            label = stringResource(Res.string.bible_position_selection_menu_nt_new_line),
            onClick = {
                expanded.value = false
                onNewTestamentFromNewLineChanged(!newTestamentFromNewLine)
            },
        )
        // The apocrypha toggle is offered only when the module has apocrypha books.
        if (hasApocryphaBooks) {
            PositionSelectionCheckableMenuItem(
                checked = showApocryphaIfPresent,
                label = stringResource(Res.string.bible_position_selection_menu_apocrypha),
                onClick = {
                    expanded.value = false
                    onShowApocryphaIfPresentChanged(!showApocryphaIfPresent)
                },
            )
        }
        PositionSelectionCheckableMenuItem(
            checked = showButtonsBackground,
            label = stringResource(Res.string.bible_position_selection_menu_show_buttons_background),
            onClick = {
                expanded.value = false
                onShowButtonsBackgroundChanged(!showButtonsBackground)
            },
        )
    } else {
        // Fit-all affects only the chapter and verse grids. The book grid always asks its metrics
        // to fit every book.
        PositionSelectionCheckableMenuItem(
            checked = fitAllButtonsWithoutScrolling,
            label = stringResource(Res.string.bible_position_selection_menu_fit_all),
            onClick = {
                expanded.value = false
                onFitAllButtonsWithoutScrollingChanged(!fitAllButtonsWithoutScrolling)
            },
        )
        // The verse-count toggle appears only at the chapter step, where the counts are drawn on
        // chapter buttons.
        if (atChapterStep) {
            PositionSelectionCheckableMenuItem(
                checked = showVerseCountsWhenSelectingChapter,
                label = stringResource(Res.string.bible_position_selection_menu_show_verse_counts),
                onClick = {
                    expanded.value = false
                    onShowVerseCountsWhenSelectingChapterChanged(!showVerseCountsWhenSelectingChapter)
                },
            )
        }
        PositionSelectionCheckableMenuItem(
            checked = showButtonsBackground,
            label = stringResource(Res.string.bible_position_selection_menu_show_buttons_background),
            onClick = {
                expanded.value = false
                onShowButtonsBackgroundChanged(!showButtonsBackground)
            },
        )
    }
}

// Lays out the book and keypad panels of the selection page, choosing a portrait column
// or a landscape row from the space that the box offers.
@Composable
private fun BoxWithConstraintsScope.BookOrCombinedSelectionPageContent(
    isPortrait: Boolean,
    spacing: Dp,
    moduleAbbreviation: String,
    books: List<BiblePositionBookDescriptor>,
    booksLoading: Boolean,
    bookQuery: String,
    onBookQueryChanged: (String) -> Unit,
    bookLayout: BiblePositionBookLayout,
    fullBookNames: Boolean,
    showButtonsBackground: Boolean,
    newTestamentFromNewLine: Boolean,
    showApocryphaIfPresent: Boolean,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit,
    visibleBooks: List<BiblePositionBookDescriptor>,
    selectedBook: BiblePositionBookDescriptor?,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    digitInputEnabled: Boolean,
    goEnabled: Boolean,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
) {
    // Nothing is laid out until the box has a non-zero size.
    if (maxWidth > 0.dp && maxHeight > 0.dp) {
        // Portrait stacks the book pane above a full-width keypad. The book pane takes the
        // weighted height and the keypad keeps its own height.
        if (isPortrait) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                CombinedBookPane(
                    modifier = Modifier.weight(1f),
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
                KeypadNumberEntryContent(
                    Modifier.fillMaxWidth(),
                    showButtonsBackground,
                    visibleBooks,
                    selectedBook,
                    chapterDigits,
                    verseDigits,
                    numberPart,
                    maxChapterNumber,
                    maxVerseNumber,
                    digitInputEnabled,
                    goEnabled,
                    onSelectPart,
                    onDigit,
                    onBackspace,
                    onGo,
                )
            }
        } else {
            // In landscape the keypad gets a fixed width derived from the measured width and
            // spacing. The book pane takes the rest of the row at full height, and both are
            // centred vertically.
            val keypadPanelWidth = combinedLandscapeKeypadPanelWidth(maxWidth, spacing)
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CombinedBookPane(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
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
                KeypadNumberEntryContent(
                    Modifier.width(keypadPanelWidth),
                    showButtonsBackground,
                    visibleBooks,
                    selectedBook,
                    chapterDigits,
                    verseDigits,
                    numberPart,
                    maxChapterNumber,
                    maxVerseNumber,
                    digitInputEnabled,
                    goEnabled,
                    onSelectPart,
                    onDigit,
                    onBackspace,
                    onGo,
                )
            }
        }
    }
}

// Top row: book abbreviation, chapter and verse entry fields and backspace;
// bottom row: the digit grid with the go button beside it.
@Suppress("CyclomaticComplexMethod")
@Composable
private fun BoxWithConstraintsScope.keypadNumberEntryContent(
    density: Density,
    keypadGap: Dp,
    digitInputEnabled: Boolean,
    chapterDigits: String,
    verseDigits: String,
    numberPart: KeypadNumberPart,
    showButtonsBackground: Boolean,
    selectedBook: BiblePositionBookDescriptor?,
    maxChapterNumber: Int?,
    maxVerseNumber: Int?,
    colonPadding: Dp,
    bookAbbreviationWidth: Dp,
    bookAbbreviationStyle: TextStyle,
    bookToChapterSpacing: Dp,
    entryShortNameStyle: TextStyle,
    entryChildCountStyle: TextStyle,
    digitShortNameStyle: TextStyle,
    onSelectPart: (KeypadNumberPart) -> Unit,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onGo: () -> Unit,
    goEnabled: Boolean,
) {
    // Returns before measuring anything when the box has no width, because the button widths are
    // shared out from this width.
    val availableWidthGuard = maxWidth
    if (availableWidthGuard <= 0.dp) return
    // Pixel width of the box, used so the width split works in whole pixels.
    val availableWidthPx = constraints.maxWidth
    val gapPx = with(density) { keypadGap.roundToPx() }
    // The available pixels are shared between digit buttons and the action column with gaps
    // between them, then converted to dp so the two rows below line up.
    val (digitButtonWidthPx, actionButtonWidthPx) =
        distributeKeypadButtonWidthsPx(availablePx = availableWidthPx, spacingPx = gapPx).let { it.digitPx to it.actionPx }
    val digitButtonWidth = with(density) { digitButtonWidthPx.toDp() }
    val actionButtonWidth = with(density) { actionButtonWidthPx.toDp() }
    // Each entry field is one and a half digit buttons wide. Example: 56dp digit buttons give 84dp
    // fields.
    val entryFieldWidth = digitButtonWidth * 1.5f
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(keypadGap),
    ) {
        // Top row: the book label and the two entry fields share the weighted width, and backspace
        // sits at the end, as wide as the go button below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(keypadGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no selected book the label is empty, but it keeps its fixed width so the
                // fields do not move.
                val bookAbbreviation = selectedBook?.let { it.displayBookAbbreviation() } ?: ""
                // The abbreviation is end-aligned against the chapter field and clipped on one
                // line. It uses the book's own colour when a book is selected and the plain
                // foreground otherwise.
                Text(
                    text = bookAbbreviation,
                    modifier = Modifier.width(bookAbbreviationWidth),
                    color = selectedBook?.let { rememberBookSelectionColors(it).foreground } ?: interfaceStyleColors().foreground,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                    style = bookAbbreviationStyle,
                )
                Spacer(modifier = Modifier.width(bookToChapterSpacing))
                val chapterLabel = stringResource(Res.string.bible_position_selection_keypad_chapter)
                // The field for the part being typed is drawn selected. Tapping a field sends
                // KeypadSelectPart so later digits go to it.
                KeypadEntryField(
                    digits = chapterDigits,
                    maximumNumber = maxChapterNumber,
                    active = numberPart == KeypadNumberPart.CHAPTER,
                    contentDescription = chapterLabel,
                    onClick = { onSelectPart(KeypadNumberPart.CHAPTER) },
                    modifier = Modifier.width(entryFieldWidth),
                    shortNameStyle = entryShortNameStyle,
                    childCountStyle = entryChildCountStyle,
                    showButtonsBackground = showButtonsBackground,
                )
                // A literal colon separates chapter and verse, in the bold abbreviation style.
                Text(
                    text = ":",
                    modifier = Modifier.padding(horizontal = colonPadding),
                    color = interfaceStyleColors().foreground,
                    fontWeight = FontWeight.Bold,
                    style = bookAbbreviationStyle,
                )
                val verseLabel = stringResource(Res.string.bible_position_selection_keypad_verse)
                KeypadEntryField(
                    digits = verseDigits,
                    maximumNumber = maxVerseNumber,
                    active = numberPart == KeypadNumberPart.VERSE,
                    contentDescription = verseLabel,
                    onClick = { onSelectPart(KeypadNumberPart.VERSE) },
                    modifier = Modifier.width(entryFieldWidth),
                    shortNameStyle = entryShortNameStyle,
                    childCountStyle = entryChildCountStyle,
                    showButtonsBackground = showButtonsBackground,
                )
            }
            // Backspace is enabled only while digit input is enabled and at least one field holds
            // digits.
            KeypadActionButton(
                onClick = onBackspace,
                enabled = digitInputEnabled && (chapterDigits.isNotEmpty() || verseDigits.isNotEmpty()),
                showButtonsBackground = showButtonsBackground,
                imageVector = FenvoVanIcons.backspaceThin,
                contentDescription = stringResource(Res.string.bible_position_selection_keypad_backspace_cd),
                modifier = Modifier
                    .width(actionButtonWidth)
                    .defaultMinSize(minHeight = UiDimensions.minimumTouchTargetSize),
            )
        }
        // Bottom row: two rows of digits with the go button beside them. IntrinsicSize.Min lets
        // go's fillMaxHeight match the digits' combined height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(keypadGap),
            verticalAlignment = Alignment.Top,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(keypadGap)) {
                KeypadDigitRows.forEach { rowDigits ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(keypadGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each digit button is one digit-button width wide, and its opacity shows
                        // whether digit input is enabled.
                        rowDigits.forEach { digit ->
                            SelectionGridButton(
                                shortName = AnnotatedString(digit.toString()),
                                onClick = { onDigit(digit) },
                                modifier = Modifier
                                    .width(digitButtonWidth)
                                    .alpha(if (digitInputEnabled) 1f else DisabledKeypadAlpha),
                                horizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
                                shortNameStyle = digitShortNameStyle,
                                showButtonChrome = showButtonsBackground,
                            )
                        }
                    }
                }
            }
            // Go uses the confirm icon and the apply description and fills the height of both
            // digit rows.
            KeypadActionButton(
                onClick = onGo,
                enabled = goEnabled,
                showButtonsBackground = showButtonsBackground,
                imageVector = FenvoVanIcons.check,
                contentDescription = stringResource(Res.string.bible_position_selection_go_cd),
                modifier = Modifier
                    .width(actionButtonWidth)
                    .fillMaxHeight(),
            )
        }
    }
}

/**
 * Sets the given description on the semantics receiver it is handed.
 */
private fun keypadEntryFieldSemantics(contentDescription: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = contentDescription
}

/**
 * Lazy list key for a book; the same unique-key rule on book numbers applies.
 */
private fun bookSelectionKey(book: BiblePositionBookDescriptor) = book.bookNumber

/**
 * Adds one BookListItem per book, keyed by book number. Here a tap always selects and a long press
 * goes to the book, whatever the query.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.bookSelectionItems(
    visibleBooks: List<BiblePositionBookDescriptor>,
    query: String,
    selectedBookNumber: Int,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit
) {
    items(
        items = visibleBooks,
        key = ::bookSelectionKey
    ) { item ->
        BookListItem(
            book = item,
            query = query,
            selected = item.bookNumber == selectedBookNumber,
            onClick = { onSelectBook(item) },
            onLongClick = { onGoToBook(item) }
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.BookSelectionGridContent(
    visibleBooks: List<BiblePositionBookDescriptor>,
    orderedBookNumbers: List<Int>,
    abbreviationTemplate: String,
    buttonTextStyle: TextStyle,
    separateNewTestamentAbbreviations: Boolean,
    miniButtonsWidth: Dp,
    fullBookNames: Boolean,
    query: String,
    onSelectBook: (BiblePositionBookDescriptor) -> Unit,
    selectedBookNumber: Int,
    showBookPickerButtonsBackground: Boolean,
    onGoToBook: (BiblePositionBookDescriptor) -> Unit
) {
    // Nothing to lay out until the box has been given a size.
    if (maxWidth <= 0.dp || maxHeight <= 0.dp) return
    // The book grid always asks to fit every book (fitAll = true) and passes 0 as the count size
    // because book buttons show no counts. Both dp and pixel widths are passed.
    val gridMetrics = rememberBookFitGridMetrics(
        itemCount = visibleBooks.size,
        bookNumbers = orderedBookNumbers,
        widestLabel = abbreviationTemplate,
        baseStyle = buttonTextStyle,
        availableWidth = maxWidth,
        availableHeight = maxHeight,
        fitAll = true,
        newTestamentFromNewLine = separateNewTestamentAbbreviations,
        contentMinWidth = miniButtonsWidth,
        baseChildCountSp = 0f,
        availableWidthPx = constraints.maxWidth
    )
    // Font size and line height follow the fitted text size, so labels shrink together with the
    // cells.
    val adaptiveTextStyle = buttonTextStyle.copy(
        fontSize = gridMetrics.textSizeSp.sp,
        lineHeight = gridMetrics.textSizeSp.sp
    )

    // Only the item is used from the cell lambda; its other four values are ignored.
    PositionFitSelectionGrid(
        visibleBooks,
        gridMetrics,
        Modifier.fillMaxSize(),
        false
    ) { item, _, _, _, _ ->
        val abbreviationText = item.displayBookAbbreviation()
        val longNameText = item.displayShortOrLongBookName()
        // The full name appears under the abbreviation only when full names are on and the two
        // texts differ beyond case and punctuation.
        val placeNameUnderAbbreviation = bookGridDisplaysNameLine(
            fullBookNames = fullBookNames,
            abbreviation = abbreviationText,
            bookName = longNameText
        )
        val colors = rememberBookSelectionColors(item)
        // A tap always selects and a long press goes to the book. Search matches are highlighted
        // in both texts, and the abbreviation uses the book's own colour.
        SelectionGridButton(
            shortName = abbreviationText.withHighlightedSearchMatches(query),
            onClick = { onSelectBook(item) },
            modifier = Modifier.fillMaxSize(),
            showLongName = placeNameUnderAbbreviation,
            longName = if (placeNameUnderAbbreviation) longNameText.withHighlightedSearchMatches(query) else null,
            selected = item.bookNumber == selectedBookNumber,
            background = positionSelectionItemBackground(item.bookNumber == selectedBookNumber),
            shortNameColor = colors.foreground,
            horizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
            shortNameStyle = adaptiveTextStyle,
            showButtonChrome = showBookPickerButtonsBackground,
            onLongClick = { onGoToBook(item) }
        )
    }
}

/** One cell of the number grid; number 0 is shown with the verse title text. */
@Composable
private fun numberFitGridItem(
    number: Int,
    verseTitleText: String,
    onSelectNumber: (Int) -> Unit,
    reserveMaximumNumberSpace: Boolean,
    maximumsByNumber: Map<Int, Int>,
    selectedNumber: Int?,
    shortNameStyle: TextStyle,
    childCountStyle: TextStyle,
    showButtonsBackground: Boolean,
    onGoToNumber: (Int) -> Unit,
) {
    // Number 0 is captioned with the verse title; other numbers use their digits.
    val caption = AnnotatedString(if (number == 0) verseTitleText else number.toString())
    // Remembered per callback and number, so each cell keeps the same click lambda across
    // recompositions.
    val onSelect = remember(onSelectNumber, number) { { onSelectNumber(number) } }
    val contentModifier = Modifier
        .fillMaxSize()
    val maximum = maximumsByNumber[number]
    // A null selection marks no cell as selected.
    val hasSelectedPosition = selectedNumber != null
    val isSelected = hasSelectedPosition && number == selectedNumber
    val onGo = remember(onGoToNumber, number) {
        { onGoToNumber(number) }
    }
    // Count space depends on reserveMaximumNumberSpace, not on whether a maximum exists. A number
    // without a maximum passes a null count. Vertical padding is zero so the fitted text keeps the
    // most height.
    SelectionGridButton(
        caption,
        onSelect,
        contentModifier,
        showChildCount = reserveMaximumNumberSpace,
        childCount = maximum,
        selected = isSelected,
        verticalPadding = 0.dp,
        horizontalPadding = BiblePositionSelectionDimensions.selectionButtonHorizontalPadding,
        shortNameStyle = shortNameStyle,
        childCountStyle = childCountStyle,
        showButtonChrome = showButtonsBackground,
        onLongClick = onGo,
    )
}

@Composable
private fun BoxWithConstraintsScope.numberFitGridContent(
    numbers: List<Int>,
    widestLabel: String,
    baseStyle: TextStyle,
    fitAll: Boolean,
    contentMinWidth: Dp,
    baseChildCountStyle: TextStyle,
    verseTitleText: String,
    onSelectNumber: (Int) -> Unit,
    reserveMaximumNumberSpace: Boolean,
    maximumsByNumber: Map<Int, Int>,
    selectedNumber: Int?,
    showButtonsBackground: Boolean,
    onGoToNumber: (Int) -> Unit,
) {
    // Text sizes are fitted so that every number button fits into the available box.
    // With an empty box nothing is drawn until the next measure pass.
    if (maxWidth <= 0.dp || maxHeight <= 0.dp) {
        return
    }

    // Metrics come from the number count, the widest label, the box size in dp and pixels, the
    // fit-all flag, the minimum content width and the base count size.
    val metrics = rememberNumberFitGridMetrics(
        numbers.size,
        widestLabel,
        baseStyle,
        maxWidth,
        maxHeight,
        fitAll,
        contentMinWidth,
        baseChildCountStyle.fontSize.value,
        constraints.maxWidth,
    )
    // Font size and line height both follow the fitted size.
    val shortNameStyle = baseStyle.copy(
        fontSize = metrics.textSizeSp.sp,
        lineHeight = metrics.textSizeSp.sp,
    )
    // Count labels are sized separately, from the metrics' count size, with matching line height.
    val childCountStyle = baseChildCountStyle.copy(
        fontSize = metrics.childCountSizeSp.sp,
        lineHeight = metrics.childCountSizeSp.sp,
    )

    // Each number becomes one cell built by numberFitGridItem with the shared fitted styles.
    PositionFitSelectionGrid(
        numbers,
        metrics,
        Modifier.fillMaxSize(),
    ) { number, _, _, _, _ ->
        numberFitGridItem(
            number,
            verseTitleText,
            onSelectNumber,
            reserveMaximumNumberSpace,
            maximumsByNumber,
            selectedNumber,
            shortNameStyle,
            childCountStyle,
            showButtonsBackground,
            onGoToNumber,
        )
    }
}

/** The clear (X) button at the right edge of the entry field. */
@Composable
private fun entryPositionClearIcon(
    onEntryTextChanged: (String) -> Unit,
    fieldValue: MutableState<TextFieldValue>,
) {
    // Clearing writes an empty value to the shared field state first and then tells the caller the
    // text is empty.
    val onClearClick = remember(onEntryTextChanged) {
        {
            fieldValue.value = TextFieldValue("")
            onEntryTextChanged("")
        }
    }
    // The clear button itself never takes focus.
    val clearButtonFocusProperties: FocusProperties.() -> Unit = remember { { canFocus = false } }
    // The icon uses the ancillary text colour at the field-clear size, which sets it apart from
    // the main text.
    val uiColors = interfaceStyleColors()
    SquareIconButton(
        onClick = onClearClick,
        imageVector = FenvoVanIcons.clearField,
        contentDescription = stringResource(Res.string.bible_position_entry_clear_cd),
        modifier = Modifier.focusProperties(clearButtonFocusProperties),
        tint = uiColors.ancillaryText,
        iconSize = UiDimensions.fieldClearIconSize,
    )
}

// ===========================================================================
// Entry callbacks.
// ===========================================================================

private fun KeyboardActionScope.onKeyboardGo(goEnabled: Boolean, onGo: () -> Unit) {
    // The keyboard's go action goes through the same enabled check as the button.
    goIfEnabled(goEnabled, onGo)
}

// Go runs only while it is enabled.
private fun goIfEnabled(goEnabled: Boolean, onGo: () -> Unit) {
    if (goEnabled) onGo()
}

private fun onEntryValueChanged(
    onEntryTextChanged: (String) -> Unit,
    fieldValue: androidx.compose.runtime.MutableState<TextFieldValue>,
    fieldValueUpdate: TextFieldValue,
) {
    // The field state is updated before the caller is told, so the caller never sees text the
    // field does not yet show.
    fieldValue.value = fieldValueUpdate
    onEntryTextChanged(fieldValueUpdate.text)
}
