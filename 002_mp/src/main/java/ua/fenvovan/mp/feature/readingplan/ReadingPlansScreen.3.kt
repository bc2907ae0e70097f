package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import kotlin.math.round
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.control.StepperSquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_abbreviation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_chapters
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_forced
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_break_unsuitable
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_description
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_duration
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_stats

// The reading plan editor form: abbreviation, description, book set, duration and chapter breaking.
@Composable
@Suppress("CyclomaticComplexMethod")
private fun CreateStep(
    editor: ReadingPlansEditorState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlansUiEvent) -> Unit
) {
    val stats = editor.stats
    // Null stats count as "breaking not allowed", so the checkbox stays disabled until stats
    // arrive.
    val breakEnabled = stats?.breakChaptersControlEnabled ?: false
    val textMeasurer = rememberTextMeasurer()
    val durationFieldStyle = MaterialTheme.typography.bodyMedium.copy(textAlign = TextAlign.Center)
    // The horizontal padding here is the spaceMd * 2 added to durationFieldWidth below, so
    // changing one means changing the other.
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
    // The whole form scrolls, including the stats line at the bottom.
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)
            ) {
                // Every input checks isSaving, so the form is locked while a save is in progress.
                InterfaceOutlinedTextField(
                    value = editor.abbreviation,
                    onValueChange = { onEvent(ReadingPlansUiEvent.EditorAbbreviationChanged(it)) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(Res.string.reading_plans_editor_abbreviation)) },
                    enabled = !editor.isSaving,
                    singleLine = true
                )
                // This half of the row holds the validation message beside the abbreviation. It
                // takes equal weight so the text field keeps half the width whether or not a
                // message is shown.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = UiDimensions.spaceSm),
                    contentAlignment = Alignment.TopCenter
                ) {
                    editor.validationError?.let { error ->
                        ErrorMessage(text = stringResource(getStringResource(error)))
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
            BookSetSelectionChip(
                currentSelection = editor.bookSet,
                customBookSets = profilePrefs.bookSets.customBookSets,
                currentBookNumber = editor.currentBookNumber,
                availableBooks = editor.bookInfos,
                onBookSetClick = { onEvent(ReadingPlansUiEvent.EditorOpenBookSetSelector) },
                onBooksClick = { onEvent(ReadingPlansUiEvent.EditorOpenIndividualBooks) },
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
                // The lower stepper bound is 2 days. The button is disabled at 2, and
                // coerceAtLeast also keeps the value from dropping below 2, so 3 becomes "2".
                StepperSquareIconButton(
                    icon = FenvoVanIcons.remove,
                    enabled = !editor.isSaving && editor.durationDays > 2,
                    onClick = {
                        onEvent(
                            ReadingPlansUiEvent.EditorDurationChanged(
                                (editor.durationDays - 1).coerceAtLeast(2).toString()
                            )
                        )
                    }
                )
                // Typed text is forwarded unchanged. The 2..365 bounds in this function apply only
                // to the stepper buttons.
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
                // The upper stepper bound is 365 days, so 364 becomes "365" and the button is then
                // disabled. The number is sent as a string so it goes through the same event as
                // typed text.
                StepperSquareIconButton(
                    icon = FenvoVanIcons.add,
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
                SettingsCheckboxRow(
                    checked = editor.breakChapters,
                    label = stringResource(Res.string.reading_plans_editor_break_chapters),
                    onCheckedChange = { onEvent(ReadingPlansUiEvent.EditorBreakChaptersChanged(it)) },
                    enabled = breakEnabled && !editor.isSaving,
                    textStyle = MaterialTheme.typography.bodyMedium
                )
                // The forced case is checked first, so its message wins even when the checkbox is
                // disabled. When stats are null, breakEnabled is false and the unsuitable message
                // shows.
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
        // This gap separates the stats summary from the editable fields.
        Spacer(Modifier.height(UiDimensions.space2xl + UiDimensions.spaceLg))
        // Shown only once stats exist. The last argument rounds to one decimal and is passed as
        // text. For example, 12.345 becomes 123.45, rounds to 123.0 and shows as "12.3".
        // kotlin.math.round sends halves to the even neighbour, so 12.25 gives 122.5, then 122.0,
        // then "12.2". A whole number still prints with ".0", such as "12.0".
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
