package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.style.ProvideUnscaledInterface
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_increase_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_interface_section

// Interface scale section: the entry percentage, the stepper controls with a reset action,
// the compact slider and the unscaled interface block.
@Composable
private fun InterfaceScaleAxisSection(
    percentage: Int,
    entryPercentage: Int,
    onPercentageChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        verticalArrangement = Arrangement.spacedBy(ContentScaleStepperToSliderGap),
    ) {
        // The stepper is enabled only within 10..500. A step of one from an enabled state
        // therefore never leaves that range.
        val canDecrease = percentage > 10
        val canIncrease = percentage < 500
        val percentageStyle = MaterialTheme.typography.titleSmall.copy(
            fontWeight = FontWeight.Bold,
        )
        // Shared by the entry label and the reset button content so both render alike.
        val ancillaryLabelStyle = MaterialTheme.typography.labelSmall
        Text(
            text = stringResource(Res.string.content_scale_interface_section),
            modifier = Modifier.fillMaxWidth(),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed width, one line and clipping keep the stepper from shifting as the digit count
            // changes.
            Text(
                text = entryPercentage.toString(),
                modifier = Modifier.width(ContentScaleAncillaryLabelWidth),
                color = colors.ancillaryText,
                style = ancillaryLabelStyle,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                textAlign = TextAlign.Start,
            )
            // Weight 1 gives the stepper all the space between the label and the reset button,
            // centred in it.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The lambdas are remembered per percentage so each one captures the current
                // value. A stale capture would step from an old value. Each tap moves by one
                // point, e.g. 150 goes to 151 or 149.
                StepperValueControls(
                    valueText = "$percentage%",
                    onDecrement = remember(percentage, onPercentageChange) {
                        { onPercentageChange(percentage - 1) }
                    },
                    onIncrement = remember(percentage, onPercentageChange) {
                        { onPercentageChange(percentage + 1) }
                    },
                    canDecrement = canDecrease,
                    canIncrement = canIncrease,
                    valueTextStyle = percentageStyle,
                    valueTextColor = colors.foreground,
                    iconButtonOuterSize = ContentScaleCompactIconButtonSize.scaledByInterface(),
                    spacing = 2.dp,
                    decreaseContentDescription = stringResource(Res.string.content_scale_decrease_cd),
                    increaseContentDescription = stringResource(Res.string.content_scale_increase_cd),
                )
            }
            // Resets the interface scale to 100%.
            SecondaryActionButton(
                onClick = remember(onPercentageChange) { { onPercentageChange(100) } },
            ) {
                interfaceScaleAxisSectionActionContent(ancillaryLabelStyle, this)
            }
        }
        // The slider reports through the same callback as the stepper and reset, so all three
        // paths update one value.
        CompactContentScaleSlider(
            percentage = percentage,
            onPercentageChange = onPercentageChange,
        )
        ProvideUnscaledInterface {
            interfaceScaleAxisSectionUnscaledContent(percentage, colors)
        }
    }
}
