package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_advancing_lagging
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_advancing_lagging_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_auto_next
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_auto_next_explanation
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_tracking
import ua.fenvovan.mp.shared.generated.resources.reading_plans_settings_tracking_explanation

/**
 * This step keeps no state of its own. Each switch shows the value from state and sends the new
 * value as an event, so a switch only changes once the updated state comes back.
 */
@Composable
private fun SettingsStep(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // verticalScroll is applied before padding, so the padding sits inside the scrolled content
    // and moves with it. Reversing the order would leave a fixed inset around the scrolling area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        // The option order here is the order shown on screen.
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
            onCheckedChange = { onEvent(ReadingPlansUiEvent.AdvancingLaggingChanged(it)) },
        )
        SettingsOptionWithExplanation(
            checked = state.autoSelectNextReadingPlanItem,
            label = stringResource(Res.string.reading_plans_settings_auto_next),
            explanation = stringResource(Res.string.reading_plans_settings_auto_next_explanation),
            onCheckedChange = { onEvent(ReadingPlansUiEvent.AutoNextChanged(it)) },
        )
    }
}

/**
 * Wraps SettingsSwitchRow so all three options share the same bodyMedium title style.
 */
@Composable
private fun SettingsOptionWithExplanation(
    checked: Boolean,
    label: String,
    explanation: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    SettingsSwitchRow(
        checked = checked,
        title = label,
        description = explanation,
        onCheckedChange = onCheckedChange,
        titleStyle = MaterialTheme.typography.bodyMedium,
    )
}
