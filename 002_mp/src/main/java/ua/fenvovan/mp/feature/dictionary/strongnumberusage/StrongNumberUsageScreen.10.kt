package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_show_single_nearest_to_strong_number_word_only
import ua.fenvovan.mp.shared.generated.resources.item_use_morphology_in_strong_number_usage
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_alphabetically
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_by_morphology
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_in_column
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_show_explanations
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_copy_verses_with_strong_numbers

/**
 * The ColumnScope receiver lets these items go straight into a dropdown menu's column, one below
 * another.
 */
@Composable
private fun ColumnScope.UsageOptionsMenuItems(
    options: StrongNumberUsageOptions,
    contentColor: Color,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Checked state is read only from options and nothing here flips it locally, so a box changes
    // only once new options arrive after the event.
    UsageOptionMenuItem(
        checked = options.singleNearestWordOnly,
        label = stringResource(Res.string.item_show_single_nearest_to_strong_number_word_only),
        contentColor = contentColor,
    ) {
        // Every item closes the menu before sending its event, so choosing an option never leaves
        // the dropdown open.
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleSingleNearestWord)
    }
    UsageOptionMenuItem(
        checked = options.usingMorphology,
        label = stringResource(Res.string.item_use_morphology_in_strong_number_usage),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleUseMorphology)
    }
    UsageOptionMenuItem(
        checked = options.sortingSummaryAlphabetically,
        label = stringResource(Res.string.item_sort_strong_number_usage_summary_alphabetically),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleSortSummaryAlphabetically)
    }
    // This item is left out entirely, not shown disabled, unless options marks it visible.
    if (options.sortingSummaryByMorphologyFirstVisible) {
        UsageOptionMenuItem(
            checked = options.sortingSummaryByMorphologyFirst,
            label = stringResource(Res.string.item_sort_strong_number_usage_summary_by_morphology),
            contentColor = contentColor,
        ) {
            expanded.value = false
            onEvent(StrongNumberUsageUiEvent.ToggleSortSummaryByMorphologyFirst)
        }
    }
    UsageOptionMenuItem(
        checked = options.summaryInColumn,
        label = stringResource(Res.string.item_sort_strong_number_usage_summary_in_column),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleSummaryInColumn)
    }
    UsageOptionMenuItem(
        checked = options.showExplanations,
        label = stringResource(Res.string.item_strong_number_usage_show_explanations),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleShowExplanations)
    }
    UsageOptionMenuItem(
        checked = options.copyWithStrongNumbers,
        label = stringResource(Res.string.item_strong_number_usage_copy_verses_with_strong_numbers),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleCopyWithStrongNumbers)
    }
}

/**
 * One checkable menu row. contentColor is applied to the label text only, not to the checkbox.
 */
@Composable
private fun UsageOptionMenuItem(
    checked: Boolean,
    label: String,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // The checkbox only shows state. With a null onCheckedChange it takes no clicks of its own, so
    // the row's onClick is the single toggle path and one tap can't fire twice.
    DropdownMenuItem(
        leadingIcon = {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
            )
        },
        text = {
            Text(
                text = label,
                color = contentColor,
            )
        },
        onClick = onClick,
    )
}
