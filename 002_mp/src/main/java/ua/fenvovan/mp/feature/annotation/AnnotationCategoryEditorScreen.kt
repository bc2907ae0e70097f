/*
 * Renders the category editor dialog as a scrollable column holding a color selector, a name field
 * and three checkboxes. The screen keeps no state of its own. It reads state.categoryDraft and
 * state.categories, and it sends every edit, save and dismiss back through onEvent, so the form
 * only changes when the caller supplies a new state. The color selector reads its palette from
 * LocalAppearanceStyle and clamps the draft index into range. It labels each option with day and
 * night swatches and a usage count from computeCategoryColorIndexUsageCounts, which counts the
 * draft in place of the stored copy of the category being edited.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_category_background
import ua.fenvovan.mp.shared.generated.resources.annotations_category_color
import ua.fenvovan.mp.shared.generated.resources.annotations_category_color_day
import ua.fenvovan.mp.shared.generated.resources.annotations_category_color_night
import ua.fenvovan.mp.shared.generated.resources.annotations_category_color_usage_count
import ua.fenvovan.mp.shared.generated.resources.annotations_category_editor_title
import ua.fenvovan.mp.shared.generated.resources.annotations_category_name_placeholder
import ua.fenvovan.mp.shared.generated.resources.annotations_category_preceding_default
import ua.fenvovan.mp.shared.generated.resources.annotations_category_quick_add
import ua.fenvovan.mp.shared.generated.resources.dialog_action_save
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd

/**
 * The two-digit width is used once the palette has ten or more entries, so a label such as "#10:"
 * fits in its column.
 */
private val CategoryColorSingleDigitIndexLabelColumnWidth = 28.dp
private val CategoryColorTwoDigitIndexLabelColumnWidth = 36.dp
private val CategoryColorRowSpacing = 6.dp
private val CategoryColorSwatchSize = 18.dp

/** Task dialog for creating/editing a category. */
@Composable
fun AnnotationCategoryEditorScreen(
    hostSize: IntSize,
    state: AnnotationsState,
    onEvent: (AnnotationsUiEvent) -> Unit,
) {
    // Each callback below copies this draft with one field replaced and sends the whole draft in
    // CategoryDraftChanged.
    val draft = state.categoryDraft
    // Tapping outside and the cancel button both send DismissEditor. Confirm sends SaveCategory
    // and is enabled only while state.categoryEditorCanSave is true.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(AnnotationsUiEvent.DismissEditor) },
        contentPadding = dialogContentPadding(),
        header = {
            TaskDialogConfirmCancelHeader(
                title = stringResource(Res.string.annotations_category_editor_title),
                onConfirm = { onEvent(AnnotationsUiEvent.SaveCategory) },
                onCancel = { onEvent(AnnotationsUiEvent.DismissEditor) },
                confirmEnabled = state.categoryEditorCanSave,
                confirmContentDescription = stringResource(Res.string.dialog_ok_cd),
                cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
            )
        },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
            ) {
                // Receives the raw draft index and draft id. The chosen zero-based index goes
                // straight into the draft, without the clamping the selector applies for display.
                CategoryColorSelector(
                    colorIndex = draft.colorIndex,
                    categories = state.categories,
                    editingCategoryId = draft.id,
                    onColorIndexSelected = { index ->
                        onEvent(AnnotationsUiEvent.CategoryDraftChanged(draft.copy(colorIndex = index)))
                    },
                )
                // The field gets focus automatically only when draft.id is null, which is the case
                // computeCategoryColorIndexUsageCounts treats as a new category.
                InterfaceOutlinedTextField(
                    value = draft.name,
                    onValueChange = { onEvent(AnnotationsUiEvent.CategoryDraftChanged(draft.copy(name = it))) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = UiDimensions.spaceMd),
                    placeholder = { Text(stringResource(Res.string.annotations_category_name_placeholder)) },
                    singleLine = true,
                    autoFocus = draft.id == null,
                )
                // Each of the three checkbox rows maps one Boolean of the draft to a checkbox and
                // writes the toggled value back through a draft copy.
                SettingsCheckboxRow(
                    checked = draft.backgroundHighlighting,
                    label = stringResource(Res.string.annotations_category_background),
                    onCheckedChange = {
                        onEvent(AnnotationsUiEvent.CategoryDraftChanged(draft.copy(backgroundHighlighting = it)))
                    },
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                SettingsCheckboxRow(
                    checked = draft.quickAdding,
                    label = stringResource(Res.string.annotations_category_quick_add),
                    onCheckedChange = {
                        onEvent(AnnotationsUiEvent.CategoryDraftChanged(draft.copy(quickAdding = it)))
                    },
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
                SettingsCheckboxRow(
                    checked = draft.commentsPrecedingByDefault,
                    label = stringResource(Res.string.annotations_category_preceding_default),
                    onCheckedChange = {
                        onEvent(AnnotationsUiEvent.CategoryDraftChanged(draft.copy(commentsPrecedingByDefault = it)))
                    },
                    textStyle = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}

/**
 * Combo box for choosing the category color index. Each row shows "#N:" with the
 * day and night swatches of that palette entry and how many categories use it.
 */
@Composable
private fun CategoryColorSelector(
    colorIndex: Int,
    categories: List<AnnotationCategory>,
    editingCategoryId: String?,
    onColorIndexSelected: (Int) -> Unit,
) {
    // Reading the composition local makes this selector recompose when the appearance style
    // changes.
    val appearance = LocalAppearanceStyle.current
    // Recomputed only when the appearance changes. At most 99 entries are kept, so index labels
    // never need more than two digits.
    val colorPreviews = remember(appearance) {
        appearance.bible.annotationCategoryColors.take(99.coerceAtLeast(1))
    }
    // An empty palette draws nothing. Returning here also keeps the coerceIn calls below from
    // getting the range 0..-1, which would throw.
    if (colorPreviews.isEmpty()) return
    // The index is clamped for display only. For example, with 8 entries a draft index of 12 shows
    // "#8" and -1 shows "#1", while the draft keeps its value.
    val selectedColorIndex = colorIndex.coerceIn(0, colorPreviews.lastIndex)
    // Keyed on the raw index and the palette size because the index is clamped the same way before
    // counting. The draft is then counted under the same entry that is shown as selected.
    val usageCounts = remember(categories, editingCategoryId, colorIndex, colorPreviews.lastIndex) {
        computeCategoryColorIndexUsageCounts(
            categories = categories,
            editingCategoryId = editingCategoryId,
            draftColorIndex = colorIndex.coerceIn(0, colorPreviews.lastIndex),
        )
    }
    // The column width depends on the palette size, not on the row's own index, so every row's
    // colon lines up.
    val indexLabelColumnWidth = if (colorPreviews.size >= 10) {
        CategoryColorTwoDigitIndexLabelColumnWidth
    } else {
        CategoryColorSingleDigitIndexLabelColumnWidth
    }
    // Options are the indices 0..lastIndex, displayed 1-based. An index missing from usageCounts
    // is shown with a count of 0.
    InterfaceComboBox(
        selectedText = "#${selectedColorIndex + 1}",
        options = colorPreviews.indices.toList(),
        optionLabel = { "#${it + 1}" },
        onOptionSelected = onColorIndexSelected,
        label = AnnotatedString(stringResource(Res.string.annotations_category_color)),
        modifier = Modifier.fillMaxWidth(),
        selectedOption = selectedColorIndex,
        selectedContent = {
            CategoryColorIndexRow(
                index = selectedColorIndex,
                color = colorPreviews[selectedColorIndex],
                indexLabelColumnWidth = indexLabelColumnWidth,
                usageCount = usageCounts[selectedColorIndex] ?: 0,
            )
        },
        optionContent = { index, _ ->
            CategoryColorIndexRow(
                index = index,
                color = colorPreviews[index],
                indexLabelColumnWidth = indexLabelColumnWidth,
                usageCount = usageCounts[index] ?: 0,
            )
        },
    )
}

/**
 * Draws one selector row: a right-aligned "#N:" label in a fixed-width column, the day label and
 * swatch, the night label and swatch, then usage text when the count is positive.
 */
@Composable
private fun CategoryColorIndexRow(
    index: Int,
    color: DayNightColor,
    indexLabelColumnWidth: Dp,
    usageCount: Int,
    modifier: Modifier = Modifier,
) {
    val s = interfaceStyleColors()
    val rowText = rememberInterfaceSearchTextStyle()
    val dayLabel = stringResource(Res.string.annotations_category_color_day)
    val nightLabel = stringResource(Res.string.annotations_category_color_night)
    // A count of zero yields an empty string, and the check before the last Text then omits the
    // usage text entirely.
    val usageLabel = if (usageCount > 0) {
        stringResource(Res.string.annotations_category_color_usage_count, usageCount)
    } else {
        ""
    }
    // Each color string is parsed into an ARGB Long only when that string changes, not on every
    // recomposition.
    val dayArgb = remember(color.day) { DayNightColor.parseColorArgb(color.day) }
    val nightArgb = remember(color.night) { DayNightColor.parseColorArgb(color.night) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(CategoryColorRowSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label width is fixed and the text is aligned to the end, so the colons of all rows
        // sit at the same position.
        Text(
            text = "#${index + 1}:",
            modifier = Modifier.width(indexLabelColumnWidth),
            color = s.foreground,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = rowText,
        )
        Text(dayLabel, color = s.foreground, maxLines = 1, style = rowText)
        CategoryColorSwatch(argb = dayArgb)
        // Start padding separates the night pair from the day swatch beyond the row's normal
        // spacing.
        Text(
            nightLabel,
            modifier = Modifier.padding(start = UiDimensions.spaceSm),
            color = s.foreground,
            maxLines = 1,
            style = rowText,
        )
        CategoryColorSwatch(argb = nightArgb)
        if (usageLabel.isNotEmpty()) {
            Text(
                usageLabel,
                modifier = Modifier.padding(start = UiDimensions.spaceSm),
                color = s.foreground,
                maxLines = 1,
                style = rowText,
            )
        }
    }
}

/**
 * Draws a square of the interface-scaled swatch size with 2 dp rounded corners, filled with the
 * given ARGB color. It also gets a 1 dp border in the separator color using the same shape.
 */
@Composable
private fun CategoryColorSwatch(argb: Long) {
    val s = interfaceStyleColors()
    val swatchShape = RoundedCornerShape(2.dp)
    Box(
        modifier = Modifier
            .size(CategoryColorSwatchSize.scaledByInterface())
            .clip(swatchShape)
            .background(argb.toComposeColorFromArgb())
            .border(1.dp, s.separator, swatchShape),
    )
}

/**
 * Counts how many categories use each color index. The edited category is counted
 * with the draft's index; a new category (no editing id) adds one for the draft's index.
 */
fun computeCategoryColorIndexUsageCounts(
    categories: List<AnnotationCategory>,
    editingCategoryId: String?,
    draftColorIndex: Int,
): Map<Int, Int> {
    // Only indices that occur get an entry, so callers default missing keys to zero. linkedMapOf
    // keeps the order in which indices were first seen.
    val counts = linkedMapOf<Int, Int>()
    // A new category is not yet in the list, so the draft is counted up front. Example: stored
    // indices [0, 2, 2] with draft 2 give {2: 3, 0: 1}.
    if (editingCategoryId == null) counts[draftColorIndex] = 1
    for (category in categories) {
        // When editing, the stored entry with that id is counted under the draft's index instead
        // of its saved one. Example: A at 0 and B at 2, editing A with draft 2, gives {2: 2}. If
        // no category matches the id, the draft is not counted.
        val colorIndex = if (editingCategoryId != null && category.id == editingCategoryId) {
            draftColorIndex
        } else {
            category.colorIndex
        }
        // Adds one to the existing count, starting at zero for an index seen for the first time.
        counts[colorIndex] = (counts[colorIndex] ?: 0) + 1
    }
    return counts
}
