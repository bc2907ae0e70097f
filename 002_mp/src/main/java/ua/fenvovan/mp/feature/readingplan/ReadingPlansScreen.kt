/*
 * Draws the reading plans dialog from a ReadingPlansState and reports every user action as a
 * ReadingPlansUiEvent through onEvent. ReadingPlansScreen chooses the title, body padding and
 * dismiss behaviour from the state. It then hands the body to readingPlansScreenContent, which
 * picks one of several views: a loading indicator, the plan editor, an opened schedule, the
 * direction chooser, or the today, browse or settings step. Local state is limited to scroll
 * positions, list states and interaction sources, so which view, message or dialog appears depends
 * only on the state passed in. Confirmation dialogs are composed after the scaffold, each gated on
 * its own state field, and they change nothing themselves: their buttons only send events.
 * ScheduleDayRow and the two overflow menus are internal, so other files can reuse them; their
 * menu-open flags are owned by the caller.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogOpeningPlaceholder
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_back
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.bookmarks_action_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_apply
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_deactivate
import ua.fenvovan.mp.shared.generated.resources.reading_plans_action_overwrite
import ua.fenvovan.mp.shared.generated.resources.reading_plans_create_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_deactivate_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_edit_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_overwrite_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date_clear_progress_body
import ua.fenvovan.mp.shared.generated.resources.reading_plans_start_date_clear_progress_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_screen_title
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import kotlin.math.round
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.StepperSquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_abbreviation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_chapters
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_forced
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_unsuitable
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_description
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_duration
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_stats
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_blank
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_invalid
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_abbreviation_taken
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_description_blank
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_duration
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_insufficient_verses
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_no_chapters
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_error_save_failed
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import ua.fenvovan.mp.common.ui.style.dataTableRowPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_active_empty
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_empty
import ua.fenvovan.mp.shared.generated.resources.reading_plans_download_more
import ua.fenvovan.mp.shared.generated.resources.reading_plans_show_active_only
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.state.ToggleableState
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_mark_as_skipped
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_unmark_skipped
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_advancing_lagging
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_advancing_lagging_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_auto_next
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_auto_next_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_tracking
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_tracking_explanation
import androidx.compose.foundation.layout.size
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.shared.generated.resources.dialog_actions_menu_cd
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_download_more
import ua.fenvovan.mp.shared.generated.resources.reading_plans_actions_edit
import androidx.compose.foundation.layout.ColumnScope
import ua.fenvovan.mp.shared.generated.resources.*
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_start_label
import ua.fenvovan.mp.shared.generated.resources.reading_plans_day_repetitions
import ua.fenvovan.mp.shared.generated.resources.reading_plans_duration_days
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import ua.fenvovan.mp.shared.generated.resources.download_more
import ua.fenvovan.mp.shared.generated.resources.edit_reading_plan
import ua.fenvovan.mp.shared.generated.resources.remove

// Builds the reading plans dialog: its title, body padding and content, and the
// confirmation dialogs it can overlay.
@Composable
fun ReadingPlansScreen(
    hostSize: IntSize,
    state: ReadingPlansState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // While a schedule restore is pending, only a placeholder with the general title and a close
    // action is drawn. The early return also skips every confirmation dialog below, so none can
    // appear until the flag clears.
    if (state.scheduleRestorePending) {
        TaskDialogOpeningPlaceholder(
            hostSize = hostSize,
            title = stringResource(Res.string.reading_plans_title),
            onClose = onDismiss,
        )
        return
    }
    // Controls the back arrow in the header. It is set when a direction is chosen or the editor is
    // open. An opened schedule alone does not set it.
    val nested = state.direction != null || state.editor != null
    // The branches are checked in order: the editor (edit or create title by isEditing), then an
    // opened schedule, then TODAY, then any other direction, then the default. For example,
    // direction BROWSE with scheduleAbbreviation set shows the general title, not the BROWSE
    // title.
    val screenTitle = when {
        state.editor != null ->
            if (state.editor.isEditing) {
                stringResource(Res.string.reading_plans_editor_edit_title)
            } else {
                stringResource(Res.string.reading_plans_create_title)
            }
        state.scheduleAbbreviation != null -> stringResource(Res.string.reading_plans_title)
        state.direction == ReadingPlansDirection.TODAY -> stringResource(Res.string.reading_plans_today_screen_title)
        state.direction != null -> stringResource(state.direction.titleResource)
        else -> stringResource(Res.string.reading_plans_title)
    }

    // The editor, CREATE and SETTINGS always get content padding. Any other direction also gets
    // it, unless a schedule is open or the direction is BROWSE or TODAY. Those cases, and the case
    // with no direction at all, fall through to the list body padding.
    val bodyPadding = when {
        state.editor != null ||
            state.direction == ReadingPlansDirection.CREATE ||
            state.direction == ReadingPlansDirection.SETTINGS ->
            dialogContentPadding()
        state.direction != null &&
            state.scheduleAbbreviation == null &&
            state.direction != ReadingPlansDirection.BROWSE &&
            state.direction != ReadingPlansDirection.TODAY ->
            dialogContentPadding()
        else -> dialogListBodyPadding()
    }

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = if (state.editor != null) {
            // While the editor is open, dismissing the scaffold sends NavigateBack instead of
            // closing the dialog, so the user returns to the previous step. Keying remember on
            // onEvent keeps the same lambda object across recompositions.
            remember(onEvent) { { onEvent(ReadingPlansUiEvent.NavigateBack) } }
        } else {
            onDismiss
        },
        contentPadding = bodyPadding,
        header = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only for nested views and always sends NavigateBack; how
                // far back that goes is decided by the event handler.
                if (nested) {
                    IconButton(onClick = { onEvent(ReadingPlansUiEvent.NavigateBack) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Res.string.action_back))
                    }
                }
                // weight(1f) gives the title all the remaining width, which pushes the close
                // button to the end of the row.
                Text(text = screenTitle, modifier = Modifier.weight(1f))
                // The close button always calls onDismiss, even while the editor is open. This
                // differs from the scaffold's own dismiss above, which navigates back in that
                // case.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(Res.string.action_cancel))
                }
            }
        },
    ) {
        // The editor takes precedence; otherwise the chosen direction, or the direction choice.
        when {
            // Passing state.editor directly relies on smart casting; this works because the branch
            // has just checked it for null and the property comes from the state parameter.
            state.editor != null -> CreateStep(state.editor, profilePrefs, onEvent)
            else -> readingPlansScreenContent(state, profilePrefs, onEvent)
        }
    }

    // Each confirmation dialog is composed only while its state field is set. The dialogs are
    // independent blocks, so two set fields would compose two dialogs. No dialog hides itself:
    // confirm, cancel and outside dismiss only send events, and the dialog disappears once the
    // state clears its field.
    state.confirmDeactivateAbbreviation?.let {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissDeactivateConfirm) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmDeactivate) }) {
                    // The confirm button of the deactivate dialog sends ConfirmDeactivate with no
                    // argument; which plan to deactivate is taken from the state by the handler,
                    // not from this composable.
                    Text(stringResource(Res.string.reading_plans_action_deactivate))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissDeactivateConfirm) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_deactivate_confirm))
            },
        )
    }
    // In the clear-progress dialog, cancel and outside dismiss send the same
    // DismissClearProgressForStartDate event, so the handler sees no difference between them.
    if (state.confirmClearProgressForStartDate) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissClearProgressForStartDate) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmClearProgressForStartDate) }) {
                    Text(stringResource(Res.string.reading_plans_start_date_clear_progress_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissClearProgressForStartDate) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_start_date_clear_progress_body))
            },
        )
    }
    // This dialog uses a single event type with a flag. Apply sends markCompleted = true, while
    // cancel and outside dismiss both send false. The handler must therefore treat false as a
    // refusal that still clears confirmMarkUntilToday.
    if (state.confirmMarkUntilToday) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(markCompleted = false)) }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(markCompleted = true))
                    },
                ) {
                    Text(stringResource(Res.string.reading_plans_action_apply))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(markCompleted = false))
                    },
                ) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_mark_until_today_confirm))
            },
        )
    }
    // The message names the plan by state.scheduleDescription, falling back to the abbreviation
    // when the description is blank or only whitespace. The confirm button reuses the delete label
    // from the bookmarks strings.
    state.confirmDeleteAbbreviation?.let { abbreviation ->
        val planName = state.scheduleDescription.ifBlank { abbreviation }
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissDeletePlan) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmDeletePlan) }) {
                    Text(stringResource(Res.string.bookmarks_action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissDeletePlan) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_delete_confirm, planName))
            },
        )
    }
    // The overwrite dialog puts the abbreviation itself into the message text. Confirming sends
    // ConfirmOverwriteCustomPlan with no argument.
    state.confirmOverwriteAbbreviation?.let { abbreviation ->
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(ReadingPlansUiEvent.DismissOverwriteCustomPlan) }
            },
            confirmButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.ConfirmOverwriteCustomPlan) }) {
                    Text(stringResource(Res.string.reading_plans_action_overwrite))
                }
            },
            dismissButton = {
                TextButton(onClick = { onEvent(ReadingPlansUiEvent.DismissOverwriteCustomPlan) }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            text = {
                Text(stringResource(Res.string.reading_plans_overwrite_confirm, abbreviation))
            },
        )
    }
    // Called on every composition with the whole state, after the other dialogs. Whether it draws
    // anything is decided inside it.
    ReadingPlansTodayAlignConfirmDialog(
        state = state,
        onEvent = onEvent,
    )
}

// Direction step: lists the reading direction choices in a scrollable column.
@Composable
private fun DirectionStep(
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // The chooser scrolls and pads itself. It leaves an extra spaceMd on top of the section
    // spacing between choices, so the cards stand further apart than form sections.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing + UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every option is enabled and sends DirectionSelected with its own direction. Keying
        // remember on both onEvent and direction gives each option a stable lambda that cannot
        // send another option's direction.
        ReadingPlansDirection.directionChooserOptions.forEach { direction ->
            ReadingPlansChoice(
                title = stringResource(direction.titleResource),
                description = stringResource(direction.explanationResource),
                enabled = true,
                onClick = remember(onEvent, direction) {
                    { onEvent(ReadingPlansUiEvent.DirectionSelected(direction)) }
                },
            )
        }
    }
}

// The reading plan editor form: abbreviation, description, book set, duration and chapter breaking.
@Composable
@Suppress("CyclomaticComplexMethod")
private fun CreateStep(
    editor: ReadingPlansEditorState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlansUiEvent) -> Unit
) {
    // stats can be null. In that case breakEnabled is false, the break-chapters checkbox is
    // disabled, the "unsuitable" explanation is shown, and the statistics line at the bottom is
    // left out.
    val stats = editor.stats
    val breakEnabled = stats?.breakChaptersControlEnabled ?: false
    val textMeasurer = rememberTextMeasurer()
    val durationFieldStyle = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Center)
    // Because this padding uses spaceMd on each side, the width below adds spaceMd twice, plus
    // spaceLg as extra room. For example, if "0000" measures 32dp, spaceMd is 8dp and spaceLg is
    // 16dp, the field is 32 + 16 + 16 = 64dp wide.
    val durationFieldContentPadding = PaddingValues(
        horizontal = UiDimensions.spaceMd,
        vertical = UiDimensions.spaceSm
    )
    // Wide enough for four digits plus the field's padding.
    val durationFieldWidth = with(LocalDensity.current) {
        (textMeasurer.measure("0000", style = durationFieldStyle).size.width.toDp() +
            UiDimensions.spaceMd * 2 +
            UiDimensions.spaceLg)
    }
    // The outer column scrolls the whole form. The inner column spaces the form sections apart,
    // and the spacer and statistics line follow after it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            // The abbreviation field and the validation message split the row width equally. Every
            // validation error, including those about description, duration, chapters or saving,
            // is shown in this one slot beside the abbreviation.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
            ) {
                // Every input in the form uses !editor.isSaving for enabled, so no change events
                // can be sent while a save is in progress.
                InterfaceOutlinedTextField(
                    value = editor.abbreviation,
                    onValueChange = { onEvent(ReadingPlansUiEvent.EditorAbbreviationChanged(it)) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(Res.string.reading_plans_editor_abbreviation)) },
                    enabled = !editor.isSaving,
                    singleLine = true
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = UiDimensions.spaceSm),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // Only one error is shown at a time, because validationError holds a single
                    // value. Its text comes from the stringResource extension at the end of this
                    // file.
                    editor.validationError?.let { error ->
                        ErrorMessage(text = stringResource(error.stringResource))
                    }
                }
            }
            InterfaceOutlinedTextField(
                value = editor.description,
                onValueChange = { onEvent(ReadingPlansUiEvent.EditorDescriptionChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(Res.string.reading_plans_editor_description)) },
                enabled = !editor.isSaving,
                singleLine = true
            )
            // The chip reads the custom book sets from the profile preferences and the books from
            // the editor state. It opens the book-set or individual-book selector only by sending
            // an event.
            BookSetSelectionChip(
                selection = editor.bookSet,
                customBookSets = profilePrefs.bookSets.customBookSets,
                currentBookNumber = editor.currentBookNumber,
                books = editor.bookInfos,
                onOpenSelector = { onEvent(ReadingPlansUiEvent.EditorOpenBookSetSelector) },
                onOpenIndividualBooks = { onEvent(ReadingPlansUiEvent.EditorOpenIndividualBooks) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !editor.isSaving
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs)
            ) {
                Text(
                    text = stringResource(Res.string.reading_plans_editor_duration),
                    modifier = Modifier.weight(1f),
                    color = interfaceStyleColors().foreground,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The minus button is disabled at 2 days or fewer, and coerceAtLeast(2) keeps the
                // value it sends at 2 or more. For example, durationDays 3 sends "2", after which
                // the button disables. The value is sent as text, in the same form as typed input.
                StepperSquareIconButton(
                    imageVector = FenvoVanIcons.remove,
                    contentDescription = null,
                    enabled = !editor.isSaving && editor.durationDays > 2,
                    onClick = {
                        onEvent(
                            ReadingPlansUiEvent.EditorDurationChanged(
                                (editor.durationDays - 1).coerceAtLeast(2).toString()
                            )
                        )
                    }
                )
                // The field shows durationDaysText and sends raw keystrokes unchanged, while both
                // steppers compute from durationDays. These are two separate state fields, and the
                // event handler keeps them related.
                InterfaceOutlinedTextField(
                    value = editor.durationDaysText,
                    onValueChange = { raw -> onEvent(ReadingPlansUiEvent.EditorDurationChanged(raw)) },
                    modifier = Modifier.width(durationFieldWidth),
                    enabled = !editor.isSaving,
                    singleLine = true,
                    textStyle = durationFieldStyle,
                    contentPadding = durationFieldContentPadding,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // The plus button mirrors the minus button with an upper limit of 365. For
                // example, 364 sends "365" and then disables the button; coerceAtMost also caps a
                // larger value at 365.
                StepperSquareIconButton(
                    imageVector = FenvoVanIcons.add,
                    contentDescription = null,
                    enabled = !editor.isSaving && editor.durationDays < 365,
                    onClick = {
                        onEvent(
                            ReadingPlansUiEvent.EditorDurationChanged(
                                (editor.durationDays + 1).coerceAtMost(365).toString()
                            )
                        )
                    }
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The checkbox still shows editor.breakChapters when it is disabled. This way a
                // forced or unsuitable state remains visible even though the user cannot change
                // it.
                SettingsCheckboxRow(
                    checked = editor.breakChapters,
                    label = stringResource(Res.string.reading_plans_editor_break_chapters),
                    onCheckedChange = { onEvent(ReadingPlansUiEvent.EditorBreakChaptersChanged(it)) },
                    enabled = breakEnabled && !editor.isSaving,
                    textStyle = MaterialTheme.typography.bodyMedium
                )
                // The forced message takes priority over the unsuitable one. If stats marks
                // breaking as forced while the control is disabled, the user sees the forced text.
                // With null stats, only the unsuitable text can appear.
                val explanation = when {
                    stats?.breakChaptersForced == true ->
                        stringResource(Res.string.reading_plans_editor_break_forced)

                    !breakEnabled ->
                        stringResource(Res.string.reading_plans_editor_break_unsuitable)

                    else -> null
                }
                explanation?.let {
                    Text(
                        text = it,
                        color = interfaceStyleColors().ancillaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        Spacer(Modifier.height(UiDimensions.space2xl + UiDimensions.spaceLg))
        // Verses per item are rounded to one decimal with kotlin.math.round, which rounds halves
        // to even. For example, 12.345 becomes 123.45, then 123, then 12.3; and 12.25 becomes
        // 122.5, then 122, then 12.2. Whole values print with a trailing ".0", as in "12.0".
        stats?.let { stats ->
            Text(
                text = stringResource(
                    Res.string.reading_plans_editor_stats,
                    stats.chaptersTotal,
                    stats.versesTotal,
                    stats.uniqueItemCount,
                    stats.durationDays,
                    (round(stats.versesPerUniqueItem * 10.0) / 10.0).toString()
                ),
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * A stepper from 1 to 9 repetitions per day. The buttons are disabled at the bounds, and the value
 * sent is value - 1 or value + 1 without clamping, so the range depends on the disabled state. A
 * value already outside the range, such as 12, still allows minus and sends 11.
 */
@Composable
internal fun DayRepetitionsStepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    stopClickPropagation: Boolean = false,
) {
    // Range of repetitions per day the stepper allows.
    val minValue = 1
    val maxValue = 9
    val content: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { onValueChange(value - 1) },
                enabled = value > minValue,
            ) {
                Text("-")
            }
            Text(text = value.toString())
            TextButton(
                onClick = { onValueChange(value + 1) },
                enabled = value < maxValue,
            ) {
                Text("+")
            }
        }
    }
    // The click-consuming box below fills the whole width and uses indication = null, so taps
    // anywhere across the row are absorbed without a ripple or other visual feedback.
    if (stopClickPropagation) {
        // A click-consuming box keeps taps from reaching the enclosing clickable item.
        val steppersInteractionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = steppersInteractionSource,
                    indication = null,
                    onClick = {},
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    } else {
        content()
    }
}

// Integer stepper field with minus and plus buttons and an optional explanation below it.
@Composable
private fun EditorIntStepperField(
    label: String,
    value: Int,
    minValue: Int,
    maxValue: Int,
    enabled: Boolean,
    onValueChange: (Int) -> Unit,
    explanation: String? = null,
) {
    // The value text is shown as-is, with no formatting or padding.
    val valueText = value.toString()
    // remember is keyed on value and the limits as well as the callback. Without value in the
    // keys, the lambda would keep the first value it captured, and every tap would send the same
    // result. The lambdas also check enabled and clamp to the range, in addition to the
    // canDecrement and canIncrement flags.
    val onDecrement = remember(enabled, onValueChange, value, minValue) {
        { if (enabled) onValueChange((value - 1).coerceAtLeast(minValue)) }
    }
    val onIncrement = remember(enabled, onValueChange, value, maxValue) {
        { if (enabled) onValueChange((value + 1).coerceAtMost(maxValue)) }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // When disabled, the label colour is ancillaryText. When enabled, it is Color.Unspecified,
        // so it inherits the surrounding text colour.
        SettingStepperRow(
            valueText = valueText,
            onDecrement = onDecrement,
            onIncrement = onIncrement,
            canDecrement = enabled && value > minValue,
            canIncrement = enabled && value < maxValue,
            leadingContent = {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = if (enabled) Color.Unspecified else interfaceStyleColors().ancillaryText,
                )
            },
        )
        // The explanation line is omitted when it is null, empty or only whitespace.
        if (!explanation.isNullOrBlank()) {
            Text(
                text = explanation,
                style = MaterialTheme.typography.bodySmall,
                color = interfaceStyleColors().ancillaryText,
            )
        }
    }
}

/**
 * The when expression has no else branch, so the compiler requires every validation error value to
 * be mapped. DURATION_TOO_SHORT uses the general duration error message.
 */
private val ReadingPlansEditorValidationError.stringResource: StringResource
    get() = when (this) {
        ReadingPlansEditorValidationError.ABBREVIATION_BLANK -> Res.string.reading_plans_editor_error_abbreviation_blank
        ReadingPlansEditorValidationError.DESCRIPTION_BLANK -> Res.string.reading_plans_editor_error_description_blank
        ReadingPlansEditorValidationError.ABBREVIATION_INVALID -> Res.string.reading_plans_editor_error_abbreviation_invalid
        ReadingPlansEditorValidationError.ABBREVIATION_TAKEN -> Res.string.reading_plans_editor_error_abbreviation_taken
        ReadingPlansEditorValidationError.DURATION_TOO_SHORT -> Res.string.reading_plans_editor_error_duration
        ReadingPlansEditorValidationError.NO_CHAPTERS -> Res.string.reading_plans_editor_error_no_chapters
        ReadingPlansEditorValidationError.INSUFFICIENT_VERSES -> Res.string.reading_plans_editor_error_insufficient_verses
        ReadingPlansEditorValidationError.SAVE_FAILED -> Res.string.reading_plans_editor_error_save_failed
    }

// The ReadingPlansChoice composable, a selectable row that
// shows a title and a description in the interface colours.
@Composable
private fun ReadingPlansChoice(
    title: String,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A disabled choice shows its title in ancillaryText and its description at 0.6 alpha, and it
    // gets no click handler. clickable is placed after clip and before padding, so the ripple
    // stays inside the rounded shape and the padded area is also clickable.
    val color = if (enabled) interfaceStyleColors().foreground else interfaceStyleColors().ancillaryText
    val descriptionColor = interfaceStyleColors().ancillaryText.copy(alpha = if (enabled) 1f else 0.6f)
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(UiDimensions.dialogCornerRadius))
            .background(interfaceStyleColors().panelBackground)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(dataTableRowPadding())
    ) {
        Text(title, color = color, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(description, color = descriptionColor, style = MaterialTheme.typography.bodySmall)
    }
}

// Lays out the browse list with its loading, empty and active-only states.
@Composable
private fun BrowseStep(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // The active-only filter is applied here, in the UI, from state.showActiveOnly. The emptiness
    // checks below look at the unfiltered browseRows first.
    val visibleRows = if (state.showActiveOnly) {
        state.browseRows.filter { it.active }
    } else {
        state.browseRows
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The switch only sends ShowActiveOnlyChanged. The filtering above changes only after the
        // state comes back with the new flag.
        SettingsSwitchRow(
            checked = state.showActiveOnly,
            label = stringResource(Res.string.reading_plans_show_active_only),
            onCheckedChange = { checked ->
                browseShowActiveOnlyChanged(onEvent, checked)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogListItemPadding()),
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        when {
            // The spinner is shown only while loading with no rows yet. During a reload, the rows
            // already loaded remain visible.
            state.isLoading && state.browseRows.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(dialogListItemPadding()),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }

            // No plans at all shows the download offer. If plans exist but the filter hides every
            // one, the next branch shows the active-only message instead. For example, with 3
            // inactive plans and the filter on, the user sees the active-empty text, not the
            // download button.
            state.browseRows.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dialogListItemPadding()),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    horizontalAlignment = Alignment.Start,
                ) {
                    EmptyListMessage(text = stringResource(Res.string.reading_plans_browse_empty))
                    TextButton(
                        onClick = { onEvent(ReadingPlansUiEvent.DownloadMorePlans) },
                    ) {
                        Text(stringResource(Res.string.reading_plans_download_more))
                    }
                }
            }

            visibleRows.isEmpty() -> {
                EmptyListMessage(
                    text = stringResource(Res.string.reading_plans_browse_active_empty),
                    modifier = Modifier.padding(dialogListItemPadding()),
                )
            }

            else -> {
                // The list state is remembered inside this branch, so the scroll position is lost
                // whenever another branch replaces the list, such as when the filter leaves no
                // rows.
                val listState = rememberLazyListState()
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        browseRows(visibleRows, onEvent)
                    }
                    // The scroll bar sits on top of the list in the same Box and follows it
                    // through the shared listState.
                    LazyListScrollBar(listState)
                }
            }
        }
    }
}

/**
 * One day of a reading plan schedule: the day check box, the date label, the skip button and the
 * overflow menu, followed by the day's items. The row of today gets the selection background.
 */
@Composable
internal fun ScheduleDayRow(
    row: ReadingPlansScheduleDayRow,
    isToday: Boolean,
    showingProgress: Boolean,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onItemClick: (ReadingPlanItem) -> Unit,
    onItemCompletedChange: (Int, Boolean) -> Unit,
    onDayCheckClick: () -> Unit,
    onDaySkipToggle: () -> Unit,
    onRemoveMark: () -> Unit,
    onMakeToday: () -> Unit,
) {
    // The day check box state is derived from the day's items; a skipped day shows as unchecked.
    val items = row.items
    val day = row.day
    // dayAllCompleted needs at least one item, so a day with no items is never checked. For
    // example, with items [done, not done] the box shows Indeterminate. A skipped day shows Off
    // even if all its items are done.
    val dayAllCompleted = items.isNotEmpty() && items.all { it.completed }
    val dayAnyCompleted = items.any { it.completed }
    val dayToggleState = when {
        day.skipped -> ToggleableState.Off
        dayAllCompleted -> ToggleableState.On
        dayAnyCompleted -> ToggleableState.Indeterminate
        else -> ToggleableState.Off
    }
    // The remove-mark menu entry is offered only while progress is shown and the day is skipped or
    // has at least one completed item.
    val showRemoveMark = showingProgress && (day.skipped || dayAnyCompleted)
    val checkboxToTextGap = UiDimensions.spaceMd
    val itemIndent = if (showingProgress) readingPlanItemTextIndent else UiDimensions.spaceMd
    val skipContentDescription = if (day.skipped) {
        stringResource(Res.string.reading_plans_day_unmark_skipped)
    } else {
        stringResource(Res.string.reading_plans_day_mark_as_skipped)
    }

    // windowMarginDp() is read once here and passed down as the start and end padding of every
    // item row.
    val windowMarginForScheduleRow = windowMarginDp()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isToday) Modifier.background(interfaceStyleColors().selectionBackground) else Modifier),
    ) {
        // height(IntrinsicSize.Min) sizes the row to its tallest child, and heightIn keeps it at
        // least as tall as a compact menu item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
                .padding(dialogListItemPadding(UiDimensions.spaceXs)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showingProgress) {
                // Providing Dp.Unspecified turns off Material's minimum touch-target size for the
                // checkbox, so it does not add extra height to the header row.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    scheduleDayRowCheckbox(onDayCheckClick, dayToggleState)
                }
            }
            Text(
                text = buildString {
                    append(row.dateLabel)
                    // The plan day number is appended only when it is positive. For example,
                    // planDayIndex 5 gives "<date> · 5", while 0 shows only the date.
                    if (day.planDayIndex > 0) { append(" · "); append(day.planDayIndex) }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (showingProgress) checkboxToTextGap else 0.dp),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = interfaceStyleColors().foreground,
            )
            // The skip toggle appears only while progress is shown. When the day is skipped, it
            // gets the selection background and the foreground tint.
            if (showingProgress) {
                SquareIconButton(
                    onClick = onDaySkipToggle,
                    imageVector = FenvoVanIcons.stepOver,
                    contentDescription = skipContentDescription,
                    modifier = if (day.skipped) Modifier.background(interfaceStyleColors().selectionBackground) else Modifier,
                    tint = if (day.skipped) {
                        interfaceStyleColors().foreground
                    } else {
                        interfaceStyleColors().ancillaryText
                    },
                    buttonSize = UiDimensions.dropdownMenuItemCompactMinHeight,
                )
            }
            // The Box anchors the dropdown menu to the overflow button. Whether the menu is open
            // is owned by the caller and comes in as menuExpanded.
            Box(contentAlignment = Alignment.TopStart) {
                SquareIconButton(
                    onClick = remember(onMenuExpandedChange) { { onMenuExpandedChange(true) } },
                    imageVector = FenvoVanIcons.moreVertical,
                    contentDescription = null,
                    buttonSize = UiDimensions.dropdownMenuItemCompactMinHeight,
                )
                InterfaceDropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = remember(onMenuExpandedChange) { { onMenuExpandedChange(false) } },
                ) {
                    // The menu content receives showRemoveMark and the row, together with the
                    // callbacks for removing the mark and making the day today.
                    scheduleDayRowMenu(showRemoveMark, onMenuExpandedChange, onRemoveMark, row, onMakeToday)
                }
            }
        }
        // The day's items, laid out without the minimum interactive size enforcement.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            // The item rows use their own provider, so their checkboxes also lose the minimum
            // touch-target size.
            ScheduleDayItems(
                row,
                onItemClick,
                windowMarginForScheduleRow,
                itemIndent,
                showingProgress,
                onItemCompletedChange,
                checkboxToTextGap,
            )
        }
    }
}

@Composable
private fun SettingsStep(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // The settings step scrolls and pads itself, and spaces the three switches by the section
    // spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        // Each switch shows the value from ReadingPlansState and sends its own event. The switch
        // flips only when the state comes back with the new value.
        SettingsOptionWithExplanation(
            checked = state.trackingReadingPlans,
            label = stringResource(Res.string.reading_plans_settings_tracking),
            explanation = stringResource(Res.string.reading_plans_settings_tracking_explanation),
            onCheckedChange = { onEvent(ReadingPlansUiEvent.TrackingChanged(it)) },
        )
        SettingsOptionWithExplanation(
            checked = state.showingAdvancingAndLagging,
            label = stringResource(Res.string.reading_plans_settings_advancing_lagging),
            explanation = stringResource(Res.string.reading_plans_settings_advancing_lagging_explanation),
            onCheckedChange = { onEvent(ReadingPlansUiEvent.ShowingAdvancingAndLaggingChanged(it)) },
        )
        SettingsOptionWithExplanation(
            checked = state.autoSelectNextReadingPlanItem,
            label = stringResource(Res.string.reading_plans_settings_auto_next),
            explanation = stringResource(Res.string.reading_plans_settings_auto_next_explanation),
            onCheckedChange = { onEvent(ReadingPlansUiEvent.AutoSelectNextChanged(it)) },
        )
    }
}

@Composable
private fun SettingsOptionWithExplanation(
    checked: Boolean,
    label: String,
    explanation: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // This wrapper only fixes the text style to bodyMedium for every settings switch.
    SettingsSwitchRow(
        checked = checked,
        label = label,
        explanation = explanation,
        onCheckedChange = onCheckedChange,
        textStyle = MaterialTheme.typography.bodyMedium,
    )
}

// Overflow menu for the Browse tab header — carries the "Download more…" action.
// Kept as its own context so the actions-menu trigger reads the same as the other
// actions menus.
@Composable
internal fun BrowseOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onDownloadMore: () -> Unit,
) {
    // The menu-open state belongs to the caller. The menu item closes the menu first and then runs
    // onDownloadMore.
    Box {
        WindowControlTooltipBox(text = stringResource(Res.string.dialog_actions_menu_cd)) {
            IconButton(onClick = { onExpandedChange(true) }) {
                Icon(
                    FenvoVanIcons.moreVertical,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize),
                )
            }
        }
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.reading_plans_actions_download_more)) },
                onClick = {
                    onExpandedChange(false)
                    onDownloadMore()
                },
                leadingIcon = {
                    Icon(FenvoVanIcons.download, contentDescription = null)
                },
            )
        }
    }
}

// Overflow menu pinned to the right of every schedule row — the per-row
// management home. Edit / Delete live here, not on the row itself. Edit is
// shown only when `showEdit` is set.
@Composable
internal fun ScheduleOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    showEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // As in the browse menu, each item closes the menu before running its action. Delete is always
    // present, and Edit is added above it only when showEdit is set.
    Box {
        WindowControlTooltipBox(text = stringResource(Res.string.dialog_actions_menu_cd)) {
            IconButton(onClick = { onExpandedChange(true) }) {
                Icon(
                    FenvoVanIcons.moreVertical,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize),
                )
            }
        }
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            if (showEdit) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.reading_plans_actions_edit)) },
                    onClick = {
                        onExpandedChange(false)
                        onEdit()
                    },
                    leadingIcon = {
                        Icon(FenvoVanIcons.edit, contentDescription = null)
                    },
                )
            }
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.reading_plans_actions_delete)) },
                onClick = {
                    onExpandedChange(false)
                    onDelete()
                },
                leadingIcon = {
                    Icon(FenvoVanIcons.delete, contentDescription = null)
                },
            )
        }
    }
}

/**
 * Body of the reading plans dialog: a loading indicator, the plan editor, the opened schedule,
 * or the step for the chosen direction.
 */
@Composable
private fun ColumnScope.readingPlansScreenContent(
    state: ReadingPlansState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // The spinner replaces the whole body only while loading with no editor and either no
    // direction or TODAY. Because this check comes first, an opened schedule with no direction
    // also shows the spinner until loading ends. Other directions handle loading themselves, as
    // BrowseStep does.
    if (state.isLoading && state.editor == null &&
        (state.direction == null || state.direction == ReadingPlansDirection.TODAY)
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(dialogHorizontalPadding()),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else if (state.editor != null) {
        CreateStep(state.editor, profilePrefs, onEvent)
    } else if (state.scheduleAbbreviation != null) {
        // An opened schedule takes priority over the chosen direction. For example, BROWSE with a
        // schedule open shows the schedule, not the list.
        ScheduleStep(state, onEvent)
    } else if (state.direction == null) {
            DirectionStep(onEvent)
    } else if (state.direction == ReadingPlansDirection.TODAY) {
        ReadingPlansTodayContent(state, onEvent)
    } else if (state.direction == ReadingPlansDirection.BROWSE) {
        BrowseStep(state, onEvent)
    } else if (state.direction == ReadingPlansDirection.SETTINGS) {
        SettingsStep(state, onEvent)
    } else if (state.direction == ReadingPlansDirection.CREATE) {
        // No separate content for this direction.
    }
}

/**
 * A variant of the deactivate dialog's confirm button drawn as a SecondaryActionButton. It sends
 * the same ConfirmDeactivate event.
 */
@Composable
private fun confirmDeactivateButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.ConfirmDeactivate) },
    ) {
        Text(stringResource(Res.string.reading_plans_deactivate))
    }
}

/**
 * The matching cancel button. It sends DismissDeactivateConfirm, as the dialog's own cancel does.
 */
@Composable
private fun dismissDeactivateButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.DismissDeactivateConfirm) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

/**
 * SecondaryActionButton variants of the clear-progress dialog buttons. They send the same confirm
 * and dismiss events as that dialog.
 */
@Composable
private fun confirmClearProgressButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.ConfirmClearProgressForStartDate) },
    ) {
        Text(stringResource(Res.string.reading_plans_confirm_clear_progress_button))
    }
}

@Composable
private fun dismissClearProgressButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.DismissClearProgressForStartDate) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

/**
 * For example, "1a2" is passed on as "12", and input with no digits is passed on as an empty
 * string.
 */
private fun createStepDurationChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    raw: String,
) {
    // Only the digits of the typed duration are passed on.
    val digits = raw.filter { it.isDigit() }
    onEvent(ReadingPlansUiEvent.EditorDurationChanged(digits))
}

/**
 * Forwards the checkbox value unchanged as EditorBreakChaptersChanged.
 */
private fun createStepBreakChaptersChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    breakChapters: Boolean,
) {
    onEvent(ReadingPlansUiEvent.EditorBreakChaptersChanged(breakChapters))
}

/**
 * This field is always enabled, and the caller supplies the limits instead of the fixed 1 to 9
 * range of DayRepetitionsStepper.
 */
@Composable
private fun dayRepetitionsStepperField(
    value: Int,
    minValue: Int,
    maxValue: Int,
    onValueChange: (Int) -> Unit,
) {
    EditorIntStepperField(
        label = stringResource(Res.string.reading_plans_day_repetitions),
        value = value,
        minValue = minValue,
        maxValue = maxValue,
        enabled = true,
        onValueChange = onValueChange,
    )
}

/**
 * A row label that takes the remaining width and uses the foreground colour when enabled and
 * ancillaryText when not.
 */
@Composable
private fun RowScope.editorIntStepperLabel(
    enabled: Boolean,
    label: String,
) {
    Text(
        text = label,
        style = MaterialTheme.typography.bodyMedium,
        color = if (enabled) interfaceStyleColors().foreground else interfaceStyleColors().ancillaryText,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Sends the new switch position. The list filtering itself is done in BrowseStep.
 */
private fun browseShowActiveOnlyChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    showActiveOnly: Boolean,
) {
    onEvent(ReadingPlansUiEvent.ShowActiveOnlyChanged(showActiveOnly))
}

/**
 * Rows are keyed by abbreviation, so each plan keeps its item state when the filter or the order
 * changes. LazyColumn keys must be unique, so two rows with the same abbreviation would fail.
 */
private fun LazyListScope.browseRows(
    visibleRows: List<ReadingPlansBrowseRow>,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    items(
        visibleRows,
        key = { row -> row.summary.abbreviation },
    ) { row ->
        BrowsePlanRow(
            row = row,
            onClick = { onEvent(ReadingPlansUiEvent.BrowsePlanClicked(row.summary.abbreviation)) },
            onActiveChange = { active ->
                onEvent(
                    ReadingPlansUiEvent.BrowseActiveToggled(
                        row.summary.abbreviation,
                        active,
                    )
                )
            },
            onPortionRepeatDaysChange = { days ->
                onEvent(ReadingPlansUiEvent.BrowsePortionRepeatDaysChanged(row.summary.abbreviation, days))
            },
        )
    }
}

// Duration and start date on a single FlowRow line; the start date drops to a second line only when the duration is long enough to leave them without room.
@Composable
internal fun FlowRowScope.browsePlanRowDetails(
    row: ReadingPlansBrowseRow,
) {
    // The duration string receives two format arguments, the abbreviation and the number of days,
    // in that order.
    val durationLabel = stringResource(
        Res.string.reading_plans_duration_days,
        row.summary.abbreviation,
        row.summary.durationDays,
    )
    // The duration stays on one line with an ellipsis. The start date below may wrap, so a long
    // label pushes only the date onto the next FlowRow line.
    Text(
        text = durationLabel,
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors().ancillaryText,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
    // The start date is printed in bold after the label and a single space.
    Text(
        text = buildAnnotatedString {
            append(stringResource(Res.string.reading_plans_browse_start_label))
            append(' ')
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(row.startDateLabel) }
        },
        style = MaterialTheme.typography.bodySmall,
        color = interfaceStyleColors().ancillaryText,
        softWrap = true,
    )
}

/**
 * Reuses the browse toggle event with the opened schedule's abbreviation. It does nothing when no
 * schedule is open.
 */
private fun scheduleActiveToggled(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
    active: Boolean,
) {
    state.scheduleAbbreviation?.let { abbreviation ->
        onEvent(ReadingPlansUiEvent.BrowseActiveToggled(abbreviation, active))
    }
}

/**
 * Sends the start-date text exactly as typed, with no parsing or filtering.
 */
private fun scheduleStartDateDraftChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    text: String,
) {
    onEvent(ReadingPlansUiEvent.ScheduleStartDateDraftChanged(text))
}

@Composable
private fun scheduleStartDateLabel(
    startDateLabel: String,
) {
    Text(startDateLabel)
}

/**
 * Unlike the browse variant, this event carries no abbreviation; the handler applies it to the
 * plan identified by its own state.
 */
private fun schedulePortionRepeatDaysChanged(
    onEvent: (ReadingPlansUiEvent) -> Unit,
    days: Int,
) {
    onEvent(ReadingPlansUiEvent.SchedulePortionRepeatDaysChanged(days))
}

/**
 * The index keeps keys unique if the same date appears more than once. For example, a date D at
 * index 3 gives the key "D-3".
 */
private fun scheduleDayKey(
    index: Int,
    row: ReadingPlansScheduleDayRow,
) = "${row.day.dateIso}-$index"

// Callbacks of the settings step switches: each forwards the new checked state as a UI event.
private fun settingsStepTrackingLambda(onEvent: (ReadingPlansUiEvent) -> Unit, checked: Boolean) { onEvent(ReadingPlansUiEvent.TrackingChanged(checked)) }

/**
 * Same shape as the tracking callback, sending ShowingAdvancingAndLaggingChanged.
 */
private fun settingsStepAdvancingLambda(onEvent: (ReadingPlansUiEvent) -> Unit, checked: Boolean) { onEvent(ReadingPlansUiEvent.ShowingAdvancingAndLaggingChanged(checked)) }

/**
 * Same shape again, sending AutoSelectNextChanged.
 */
private fun settingsStepAutoSelectLambda(onEvent: (ReadingPlansUiEvent) -> Unit, checked: Boolean) { onEvent(ReadingPlansUiEvent.AutoSelectNextChanged(checked)) }

/**
 * Overflow trigger without the tooltip or the small icon size used by BrowseOverflowMenu.
 */
@Composable
private fun browseOverflowMenuIconLambda(onExpandedChange: (Boolean) -> Unit) {
    IconButton(onClick = { onExpandedChange(true) }) {
        Icon(imageVector = FenvoVanIcons.moreVertical, contentDescription = null)
    }
}

/**
 * A menu item with no icon and its own label string. It closes the menu before running
 * onDownloadMore.
 */
@Composable
private fun ColumnScope.browseOverflowMenuItemLambda(onExpandedChange: (Boolean) -> Unit, onDownloadMore: () -> Unit) {
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(Res.string.download_more)) },
        onClick = { onExpandedChange(false); onDownloadMore() },
    )
}

@Composable
private fun scheduleOverflowMenuIconLambda(onExpandedChange: (Boolean) -> Unit) {
    IconButton(onClick = { onExpandedChange(true) }) {
        Icon(imageVector = FenvoVanIcons.moreVertical, contentDescription = null)
    }
}

/**
 * Edit is added only when showEdit is set, and the remove entry is always added. Both close the
 * menu before running their action.
 */
@Composable
private fun ColumnScope.scheduleOverflowMenuItemLambda(showEdit: Boolean, onExpandedChange: (Boolean) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    if (showEdit) {
        InterfaceDropdownMenuItem(text = { Text(stringResource(Res.string.edit_reading_plan)) }, onClick = { onExpandedChange(false); onEdit() })
    }
    InterfaceDropdownMenuItem(text = { Text(stringResource(Res.string.remove)) }, onClick = { onExpandedChange(false); onDelete() })
}

// Start indent of item text when the day rows show progress check boxes.
private val readingPlanItemTextIndent = UiDimensions.iconButtonSize

// The items of one schedule day: a check box per item while progress is shown, then the reference.
@Composable
private fun ScheduleDayItems(
    row: ReadingPlansScheduleDayRow,
    onItemClick: (ReadingPlanItem) -> Unit,
    windowMargin: Dp,
    itemIndent: Dp,
    showingProgress: Boolean,
    onItemCompletedChange: (Int, Boolean) -> Unit,
    checkboxToTextGap: Dp,
) {
    // Each item row is clickable across its whole width and reports the item through onItemClick.
    // When progress is shown, the checkbox sends the item's itemId() and its new checked state;
    // otherwise a spacer of itemIndent takes its place so the text stays indented.
    row.items.forEach { itemRow ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .nonFocusableClickable(onClick = { onItemClick(itemRow.item) })
                .padding(start = windowMargin, end = windowMargin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showingProgress) {
                Checkbox(
                    checked = itemRow.completed,
                    onCheckedChange = { checked -> onItemCompletedChange(itemRow.item.itemId(), checked) },
                )
                Spacer(Modifier.width(checkboxToTextGap))
            } else {
                Spacer(Modifier.width(itemIndent))
            }
            Text(
                text = itemRow.referenceLabel,
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
