package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSummary
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_reading_plan_abbr

@Composable
private fun ReadingPlanSettings(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit
) {
    val selectedAbbreviation = state.instance.readingPlanAbbreviation
    val plans = readingPlanOptions(state.readingPlans, selectedAbbreviation)
    val selectedPlan = plans.firstOrNull { it.abbreviation.equals(selectedAbbreviation, ignoreCase = true) }
    // The width is measured over every option, so the selected row and the dropdown rows line up.
    val abbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(plans.map { it.abbreviation })
    val colors = interfaceStyleColors()
    // With no plans and a blank selection, the box is disabled.
    InterfaceComboBox(
        selectedAbbreviation,
        plans,
        { plan -> plan.abbreviation },
        remember(onEvent) {
            { plan: ReadingPlanSummary ->
                onEvent(WidgetSettingsUiEvent.ReadingPlanSelected(plan.abbreviation))
            }
        },
        AnnotatedString(stringResource(Res.string.widget_reading_plan_abbr)),
        Modifier.fillMaxWidth(),
        selectedPlan,
        plans.isNotEmpty(),
        selectedContent = {
            ReadingPlanOptionContent(
                abbreviation = selectedAbbreviation,
                title = selectedPlan?.title.orEmpty(),
                abbreviationColumnWidth = abbreviationColumnWidth,
                colors = colors
            )
        },
        itemContent = { plan, _ ->
            ReadingPlanOptionContent(
                abbreviation = plan.abbreviation,
                title = plan.title,
                abbreviationColumnWidth = abbreviationColumnWidth,
                colors = colors
            )
        }
    )
}

// Keeps a selected plan that is not installed visible as an option, sorted by abbreviation.
private fun readingPlanOptions(
    installed: List<ReadingPlanSummary>,
    selectedAbbreviation: String
): List<ReadingPlanSummary> {
    val selected = selectedAbbreviation.trim()
    // The match ignores case, so an installed plan whose abbreviation differs only in letter case
    // is not added a second time.
    val plans = if (selected.isEmpty() || installed.any { it.abbreviation.equals(selected, ignoreCase = true) }) {
        installed
    } else {
        // The placeholder has an empty title and zero events, so a stored choice stays visible and
        // selectable.
        installed + ReadingPlanSummary(
            abbreviation = selected,
            title = "",
            eventCount = 0,
            hasNextDayLink = false
        )
    }
    // Case-insensitive order puts "A", "b", "C" together rather than all capitals first.
    return plans.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.abbreviation })
}
