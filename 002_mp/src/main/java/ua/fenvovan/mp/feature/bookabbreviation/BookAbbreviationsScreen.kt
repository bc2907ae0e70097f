/*
 * Renders the book abbreviations task as Compose UI, reading everything from a
 * BookAbbreviationsState snapshot and reporting every user action as a BookAbbreviationsUiEvent
 * through one onEvent callback. BookAbbreviationsScreen picks the title and body from whether an
 * editor draft exists. It then layers the naming, confirmation and prompt dialogs on top, driven
 * by nullable or boolean state fields. The body shows either the editor, a LazyColumn with a
 * fields item followed by one row per book, or the set list with its loading and empty states.
 * Apart from the name dialog's typed text and the list scroll positions, nothing here holds screen
 * data, so changes show only through the next state passed in. Small top-level functions build the
 * event lambdas, which callers wrap in remember keyed on onEvent to reuse them while onEvent is
 * unchanged.
 */
package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_copy_from_module_question
import ua.fenvovan.mp.shared.generated.resources.annotations_discard_changes_question
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_copy_confirm
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_copy_title
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_create_title
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_edit_title
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_book_abbreviations
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.control.SettingsSwitch
import ua.fenvovan.mp.common.ui.dialog.managedListItemGestures
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.feature.module.languageCodeDisplayName
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_action_add
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_action_cancel
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_any_language
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_language_unspecified
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_language_code_and_name
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CircularProgressIndicator
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_apply_order
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_empty
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_delete_confirm_many
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_delete_confirm_one
import androidx.compose.foundation.lazy.LazyItemScope
import ua.fenvovan.mp.common.ui.control.AbbreviationDescriptionLanguageFields
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_active
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_column_abbreviation
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_column_module
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_copy_from_module
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_description
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_language
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_name
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_name_taken
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_editor_no_bible
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle

// Callbacks for the active switch of a set list row and for the editor's fields.

// Lays out the screen's dialogs: the main task dialog with its title, the copy-name dialog, the
// delete confirmation, the copy-from-module and discard confirmations, and the abbreviation prompt.
@Composable
fun BookAbbreviationsScreen(
    hostSize: IntSize,
    state: BookAbbreviationsState,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    displayLanguageCode: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    // The draft decides both the title and the body: null means the set list is shown, non-null
    // means the editor.
    val editor = state.editor
    // The order of the branches matters: isCreate is tested before the plain non-null check,
    // otherwise a new draft would get the edit title.
    val title =
        when {
            editor != null && editor.isCreate -> stringResource(Res.string.book_abbreviations_editor_create_title)
            editor != null -> stringResource(Res.string.book_abbreviations_editor_edit_title)
            else -> stringResource(Res.string.workspace_menu_book_abbreviations)
        }
    // Dismissal only sends RequestDismiss and does not close anything itself, so whether the
    // dialog goes away depends on the next state.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestDismiss) } },
        contentPadding = dialogListBodyPadding(),
        header = {
            BookAbbreviationsDialogContent(
                editorDraft = editor,
                title = title,
                onEvent = onEvent,
                state = state,
            )
        },
        content = {
            BookAbbreviationsScreen_content(
                editor = editor,
                state = state,
                languageDisplayNameProvider = languageDisplayNameProvider,
                displayLanguageCode = displayLanguageCode,
                onEvent = onEvent,
            )
        },
    )
    // The dialog is composed whenever copySourceName is non-null; its initial text comes from
    // copyDraftName, not from the source name.
    state.copySourceName?.let {
        // Copy-name dialog, shown while a copy source is pending.
        val editLabel = stringResource(Res.string.book_abbreviations_copy_title)
        // The name dialog keys its local text on initialName, so a new copyDraftName value
        // replaces whatever text the field holds.
        val draftName = state.copyDraftName
        val confirmLabel = stringResource(Res.string.book_abbreviations_copy_confirm)
        BookAbbreviationNameDialog(
            title = editLabel,
            initialName = draftName,
            confirmLabel = confirmLabel,
            existingNames = state.existingNames,
            onNameChanged = remember(onEvent) { { name: String -> copyNameChanged(onEvent, name) } },
            onConfirm = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.ConfirmCopy) } },
            onDismiss = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelCopy) } },
        )
    }
    // singleOrNull yields a name only for exactly one entry: ["A"] gives the single-name text,
    // while ["A", "B"] gives the count text with 2 and an empty list gives it with 0.
    state.deleteConfirmNames?.let { names ->
        val singleName = names.singleOrNull()
        AppAlertDialog(
            onDismissRequest = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelDelete) } },
            confirmButton = { DeleteConfirmButton(onEvent) },
            dismissButton = { CancelDeleteButton(onEvent) },
            text = { DeleteConfirmText(singleName, names) },
        )
    }
    // Each dialog condition is checked on its own, so several of these dialogs can be composed in
    // the same pass.
    if (state.copyFromModuleConfirm) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelCopyFromModule) } },
            confirmButton = { CopyFromModuleConfirmButton(onEvent) },
            dismissButton = { CopyFromModuleCancelButton(onEvent) },
            text = { CopyFromModuleMessage() },
        )
    }
    if (state.discardConfirm) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelDiscard) } },
            confirmButton = { DiscardConfirmButton(onEvent) },
            dismissButton = { DiscardCancelButton(onEvent) },
            text = { DiscardMessage() },
        )
    }
    // bookRow is null when there is no editor draft or no book in it has this number; it is passed
    // on as nullable.
    state.abbreviationPromptBookNumber?.let { bookNumber ->
        val bookRow = state.editor?.books?.firstOrNull { it.bookNumber == bookNumber }
        // Colors are read here once and handed to the prompt content.
        val promptColors = interfaceStyleColors()
        StandardDialog(
            onDismissRequest = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.CancelAbbreviationPrompt) } },
            content = { BookAbbreviationsScreenContent(state, promptColors, bookRow, onEvent) },
        )
    }
}

// One row of the abbreviation set list: name, optional description and language line,
// selection gestures and the active switch.
@Composable
internal fun BookAbbreviationSetListRow(
    item: BookAbbreviationSetListItem,
    languageLine: String,
    selectionMode: Boolean,
    selectedInActionMode: Boolean,
    onEvent: (BookAbbreviationsUiEvent) -> Unit
) {
    // Colors are read once per composition and shared by the background and all texts.
    val colors = interfaceStyleColors()
    // A blank or whitespace-only description becomes null, so no empty second line is drawn; "  "
    // gives null, " Notes " gives "Notes".
    val description = item.description.trim().ifEmpty { null }
    // All three gesture callbacks identify the set by item.name, so the name acts as the set's key
    // in these events.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .managedListItemGestures(
                selectionMode = selectionMode,
                onSelectForApply = { onEvent(BookAbbreviationsUiEvent.OpenEditor(item.name)) },
                onToggleInSelection = { onEvent(BookAbbreviationsUiEvent.ToggleInSelection(item.name)) },
                onEnterSelection = { onEvent(BookAbbreviationsUiEvent.EnterSelection(item.name)) }
            )
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .then(
                if (selectedInActionMode) {
                    // The selection background is added only for rows marked in action mode.
                    Modifier.background(colors.selectionBackground)
                } else {
                    // The empty Modifier leaves the chain unchanged for unselected rows.
                    Modifier
                }
            )
            .padding(dialogListItemPadding()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the texts all width left after the switch, so long names are cut off
        // with an ellipsis instead of pushing the switch out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (description != null) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.ancillaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = languageLine,
                style = MaterialTheme.typography.bodySmall,
                color = colors.ancillaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Toggling sends SetActive with the new value straight away; the switch shows
        // item.isActive, so it changes only once the state does.
        SettingsSwitch(
            checked = item.isActive,
            onCheckedChange = { onEvent(BookAbbreviationsUiEvent.SetActive(item.name, it)) }
        )
    }
}

/**
 * Builds the list row's language text. A blank language gives the "any language" label. Otherwise
 * it gives the derived code alone when the looked-up name equals it, ignoring case, or else the
 * code-and-name resource. For example, code "de" with name "German" uses the combined resource,
 * while a lookup that yields "DE" shows just "de".
 */
@Composable
internal fun bookAbbreviationSetLanguageLine(
    language: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    displayLanguageCode: String,
): String {
    // Trimming first means surrounding spaces neither count as a language nor reach the lookups.
    val trimmed = language.trim()
    if (trimmed.isEmpty()) {
        return stringResource(Res.string.book_abbreviations_any_language)
    }
    // Fall back to the raw language text when no primary code can be derived from it.
    val code = LanguageCodes.primary(LanguageCodes.parseModuleLanguageCode(trimmed).languageCode)
        .ifBlank { trimmed }
    // The name is looked up from the trimmed raw text, not from the derived primary code.
    val name = localizedLanguageName(trimmed, displayLanguageCode, languageDisplayNameProvider)
    // The case-insensitive match avoids showing the same text twice when no distinct name was
    // found.
    return if (name.equals(code, ignoreCase = true)) {
        code
    } else {
        stringResource(Res.string.book_abbreviations_language_code_and_name, code, name)
    }
}

/**
 * Editor body: resolves the language label once per composition and lays the scrollbar over the
 * list in a Box, both sharing one list state.
 */
@Composable
private fun BookAbbreviationsEditorContent(
    editor: BookAbbreviationsEditorDraft,
    bibleModuleAvailable: Boolean,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    displayLanguageCode: String,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    // The scroll position survives recomposition but is lost when this composable leaves the
    // composition, for example when the draft becomes null.
    val listState = rememberLazyListState()
    // A blank editor language is shown with the "unspecified" label instead of an empty string.
    val languageResolved = languageCodeDisplayName(
        languageCode = editor.language,
        displayLanguageCode = displayLanguageCode,
        provider = languageDisplayNameProvider,
        blankLabel = stringResource(Res.string.book_abbreviations_editor_language_unspecified),
    )

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            editorHeaderAndRows(editor, onEvent, languageResolved, bibleModuleAvailable)
        }
        // Placed after the list in the Box so it is drawn over it, reading the same listState.
        LazyListScrollBar(listState)
    }
}

/**
 * Text-entry dialog whose confirm button is enabled only for a trimmed, non-empty name that is not
 * already in existingNames. The check is exact and case-sensitive: with existing {"Std"}, "Std "
 * trims to "Std" and stays disabled, while "std" is allowed. Each edit updates the local text and
 * also reports the untrimmed text through onNameChanged.
 */
@Composable
private fun BookAbbreviationNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    existingNames: Set<String>,
    onNameChanged: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Local text is recreated whenever initialName changes, so the field resets to the new initial
    // value.
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    val trimmed = nameState.value.trim()
    // Recomputed on every recomposition from the current local text, so the button follows each
    // keystroke.
    val confirmEnabled = trimmed.isNotEmpty() && trimmed !in existingNames

    // The first positional argument is the dismiss callback, so tapping outside behaves like the
    // cancel button.
    AppAlertDialog(
        onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.book_abbreviations_action_cancel))
            }
        },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = nameState.value,
                onValueChange = {
                    nameState.value = it
                    onNameChanged(it)
                },
                singleLine = true,
            )
        },
    )
}

/**
 * Body of the book abbreviations dialog: the editor when a draft exists, otherwise a hint
 * followed by a loading indicator, an empty message, or the scrollable list.
 */
@Composable
private fun ColumnScope.BookAbbreviationsScreen_content(
 state: BookAbbreviationsState,
 editor: BookAbbreviationsEditorDraft?,
 languageDisplayNameProvider: LanguageDisplayNameProvider?,
 displayLanguageCode: String,
 onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
 // The editor branch wins over everything else: while a draft exists, loading and list states are
 // not shown at all.
 when {
 editor != null -> BookAbbreviationsEditorContent(
 editor = editor,
 bibleModuleAvailable = state.bibleModuleAvailable,
 languageDisplayNameProvider = languageDisplayNameProvider,
 displayLanguageCode = displayLanguageCode,
 onEvent = onEvent,
 )
 else -> {
 // The apply-order hint stays at the top in each of the three list states.
 Column(modifier = Modifier.fillMaxSize()) {
 Text(
 text = stringResource(Res.string.book_abbreviations_apply_order),
 modifier = Modifier
 .fillMaxWidth()
 .padding(horizontal = dialogHorizontalPadding())
 .padding(bottom = UiDimensions.spaceSm),
 color = interfaceStyleColors().ancillaryText,
 style = MaterialTheme.typography.bodySmall,
 )
 // Loading is checked before emptiness, so an empty list that is still loading shows the spinner,
 // not the empty message.
 if (state.isLoading) {
 // weight(1f) fills the height left under the hint, so the spinner is centered in that area.
 Box(
 modifier = Modifier.weight(1f).fillMaxWidth(),
 contentAlignment = Alignment.Center,
 ) {
 CircularProgressIndicator()
 }
 } else if (state.sortedItems.isEmpty()) {
 // The empty message is not weighted; it sits just below the hint rather than centered.
 EmptyListMessage(
 stringResource(Res.string.book_abbreviations_empty),
 Modifier
 .fillMaxWidth()
 .padding(horizontal = dialogHorizontalPadding())
 .padding(top = UiDimensions.spaceMd),
 )
 } else {
 // This list state exists only in this branch, so switching to loading or empty and back starts
 // the list at the top.
 val listState = rememberLazyListState()
 // The weighted Box limits the LazyColumn to the space under the hint, and the scrollbar is
 // overlaid on the list.
 Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
 LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
 // The list rows are emitted by bookAbbreviationSetItems from the same state and language inputs.
 bookAbbreviationSetItems(state, languageDisplayNameProvider, displayLanguageCode, onEvent)
 }
 LazyListScrollBar(listState)
 }
 }
 }
 }
 }
}

/**
 * Forwards the raw text, untrimmed; trimming only affects the name dialog's enabled check.
 */
private fun copyNameChanged(onEvent: (BookAbbreviationsUiEvent) -> Unit, it: String) {
    onEvent(BookAbbreviationsUiEvent.CopyNameChanged(it))
}

@Composable
private fun DeleteConfirmButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // ConfirmDelete carries no names; the names shown come only from deleteConfirmNames in the
    // state.
    DestructiveActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.ConfirmDelete) },
        content = { Text("Delete") },
    )
}

@Composable
private fun CancelDeleteButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // Sends the same event as dismissing the dialog, so both ways of leaving behave alike.
    SecondaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.CancelDelete) },
        content = { Text("Cancel") },
    )
}

@Composable
private fun DeleteConfirmText(singleName: String?, pending: List<String>) {
    // A non-null singleName means the pending list held exactly one entry.
    val text = if (singleName != null) {
        stringResource(Res.string.book_abbreviations_delete_confirm_one, singleName)
    } else {
        // The count is pending.size, which is also used when the list is empty.
        stringResource(Res.string.book_abbreviations_delete_confirm_many, pending.size)
    }
    Text(text)
}

@Composable
private fun CopyFromModuleConfirmButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // Confirming the replacement sends ConfirmCopyFromModule; the message text comes from
    // CopyFromModuleMessage.
    PrimaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.ConfirmCopyFromModule) },
        content = { Text("Replace") },
    )
}

@Composable
private fun CopyFromModuleCancelButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // Same event as the dialog's dismiss request.
    SecondaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.CancelCopyFromModule) },
        content = { Text("Cancel") },
    )
}

@Composable
private fun DiscardConfirmButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // ConfirmDiscard carries no data; the state alone decides what is dropped.
    DestructiveActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.ConfirmDiscard) },
        content = { Text("Discard") },
    )
}

@Composable
private fun DiscardCancelButton(onEvent: (BookAbbreviationsUiEvent) -> Unit) {
    // Same event as the dialog's dismiss request, so tapping outside keeps the changes just like
    // this button.
    SecondaryActionButton(
        onClick = { onEvent(BookAbbreviationsUiEvent.CancelDiscard) },
        content = { Text("Cancel") },
    )
}

@Composable
private fun CopyFromModuleMessage() {
    // Asks before the module's abbreviations are copied over the draft's values.
    Text(stringResource(Res.string.book_abbreviations_copy_from_module_question))
}

@Composable
private fun DiscardMessage() {
    // Reuses the discard-changes question text from the annotations strings.
    Text(stringResource(Res.string.annotations_discard_changes_question))
}

/**
 * Forwards the prompt text unchanged as AbbreviationPromptChanged.
 */
internal fun abbreviationPromptChanged(onEvent: (BookAbbreviationsUiEvent) -> Unit, it: String) {
    onEvent(BookAbbreviationsUiEvent.AbbreviationPromptChanged(it))
}

/**
 * Captures the item's name so the returned lambda reports SetActive for that set with the new
 * checked value.
 */
private fun setActiveChangedHandler(
    item: BookAbbreviationSetListItem,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (Boolean) -> Unit = { checked ->
    onEvent(BookAbbreviationsUiEvent.SetActive(item.name, checked))
}

/**
 * Each call returns a new lambda, which is why callers wrap these factories in remember keyed on
 * onEvent.
 */
private fun editorNameChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (String) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorNameChanged(it))
}

/**
 * Forwards the description text unchanged.
 */
private fun editorDescriptionChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (String) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorDescriptionChanged(it))
}

/**
 * Forwards the raw language text; display resolution happens separately through
 * languageCodeDisplayName.
 */
private fun editorLanguageChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (String) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorLanguageChanged(it))
}

/**
 * Forwards the checkbox value as EditorActiveChanged.
 */
private fun editorActiveChangedHandler(
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
): (Boolean) -> Unit = {
    onEvent(BookAbbreviationsUiEvent.EditorActiveChanged(it))
}

/**
 * First item of the editor list. It holds the name, description and language fields, the active
 * checkbox and the copy-from-module button. Below that comes either a note that no Bible module is
 * available, or the column header when books exist. Nothing is shown there when the module exists
 * but the draft has no books.
 */
@Composable
private fun LazyItemScope.BookAbbreviationsEditorItem(
    editor: BookAbbreviationsEditorDraft,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
    languageResolved: String,
    bibleModuleAvailable: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Every change handler is remembered against onEvent, so the fields receive the same
        // lambdas across recompositions.
        AbbreviationDescriptionLanguageFields(
            abbreviation = editor.name,
            onAbbreviationChange = remember(onEvent) { editorNameChangedHandler(onEvent) },
            description = editor.description,
            onDescriptionChange = remember(onEvent) { editorDescriptionChangedHandler(onEvent) },
            language = editor.language,
            onLanguageChange = remember(onEvent) { editorLanguageChangedHandler(onEvent) },
            abbreviationLabel = { Text(stringResource(Res.string.book_abbreviations_editor_name)) },
            descriptionLabel = { Text(stringResource(Res.string.book_abbreviations_editor_description)) },
            languageLabel = { Text(stringResource(Res.string.book_abbreviations_editor_language)) },
            languageDisplayName = languageResolved,
            // Shown under the name field only while the name clashes with another set
            abbreviationSupportingText = if (editor.nameTaken) {
                { Text(stringResource(Res.string.book_abbreviations_editor_name_taken)) }
            } else {
                // null means no supporting text, so the field shows nothing below it.
                null
            },
            abbreviationWidthFraction = 1f,
            descriptionSingleLine = false,
            descriptionMinLines = 2,
        )
        SettingsCheckboxRow(
            checked = editor.active,
            label = stringResource(Res.string.book_abbreviations_editor_active),
            onCheckedChange = remember(onEvent) { editorActiveChangedHandler(onEvent) },
        )
        // Disabled without a Bible module; the note below then says why.
        SecondaryActionButton(
            onClick = remember(onEvent) { { onEvent(BookAbbreviationsUiEvent.RequestCopyFromModule) } },
            enabled = bibleModuleAvailable,
        ) {
            Text(stringResource(Res.string.book_abbreviations_editor_copy_from_module))
        }
        // Without a module the note replaces the header, but editorHeaderAndRows still emits one
        // row per entry in editor.books.
        if (!bibleModuleAvailable) {
            Text(
                text = stringResource(Res.string.book_abbreviations_editor_no_bible),
                color = interfaceStyleColors().ancillaryText,
            )
        } else if (editor.books.isNotEmpty()) {
            // The 2:1 weights match editorBookRow, so the headings line up with the module names
            // and the abbreviations.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(Res.string.book_abbreviations_editor_column_module),
                    modifier = Modifier.weight(2f),
                    color = interfaceStyleColors().ancillaryText,
                )
                Text(
                    text = stringResource(Res.string.book_abbreviations_editor_column_abbreviation),
                    modifier = Modifier.weight(1f),
                    color = interfaceStyleColors().ancillaryText,
                )
            }
        }
    }
}

// Editor list content: the fields block first, then one row per book keyed by its number.
private fun LazyListScope.editorHeaderAndRows(
    editor: BookAbbreviationsEditorDraft,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
    languageResolved: String,
    bibleModuleAvailable: Boolean,
) {
    // Item keys must be unique in a LazyColumn, so the fixed "fields" key must not equal any book
    // number.
    item(key = "fields") {
        BookAbbreviationsEditorItem(editor, onEvent, languageResolved, bibleModuleAvailable)
    }
    // Keying by bookNumber keeps each row's identity when the list changes; duplicate numbers in
    // editor.books would break that uniqueness.
    items(items = editor.books, key = { it.bookNumber }) { book ->
        editorBookRow(book, editor, onEvent)
    }
}

// One book row of the editor: the module names on the left and the draft abbreviation on the right;
// a tap asks to edit that book's abbreviation.
@Composable
private fun editorBookRow(
    row: BookAbbreviationEditorBookRow,
    editor: BookAbbreviationsEditorDraft,
    onEvent: (BookAbbreviationsUiEvent) -> Unit,
) {
    // Colors are read once per row and shared by its texts.
    val colors = interfaceStyleColors()
    // A book without an entry in the draft map shows an empty abbreviation rather than failing.
    val desired = editor.abbreviationByBookNumber[row.bookNumber].orEmpty()
    // The long name is shown only when it differs from the short name, ignoring case.
    val longModuleName = row.moduleLongName.trim().takeIf {
        // Only the long name is trimmed: short "Gen" with long "gen" hides it, long "Genesis"
        // shows it, and a blank long name hides it.
        it.isNotEmpty() && !it.equals(row.moduleShortName, ignoreCase = true)
    }
    // The whole row is the tap target. BookAbbreviationsScreen shows the prompt when
    // abbreviationPromptBookNumber is set and finds this row again by that number.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEvent(BookAbbreviationsUiEvent.PromptAbbreviation(row.bookNumber)) }
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .padding(dialogListItemPadding()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The module names take two thirds of the width, matching the header's weight(2f).
        Column(
            modifier = Modifier.weight(2f),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        ) {
            Text(
                text = row.moduleShortName,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line appears only when the long name survived the filter above.
            longModuleName?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.ancillaryText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The abbreviation column takes the remaining third, matching the header's weight(1f).
        Text(
            text = desired,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
