package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_increase_cd

/**
 * One scaling axis: title row, a row with the entry value, the ±1 stepper and a reset to 100%,
 * then a slider and a sample text drawn at the current percentage.
 */
@Composable
private fun ContentScaleAxisSection(
    title: String,
    percentage: Int,
    entryPercentage: Int,
    sampleText: String,
    bodyTextStyle: StyleTextStyle,
    onPercentageChange: (Int) -> Unit,
    titleTrailing: (@Composable () -> Unit)? = null,
) {
    val scheme = interfaceStyleColors()
    // The stepper keeps the value within 10..500: at 10 decrement is disabled, at 500 increment
    // is, so neither step crosses a bound.
    val canDecrease = percentage > 10
    val canIncrease = percentage < 500
    val ancillaryStyle = MaterialTheme.typography.labelSmall

    Column(verticalArrangement = Arrangement.spacedBy(ContentScaleStepperToSliderGap)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = scheme.foreground,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
            )
            // When titleTrailing is null the title takes the whole row.
            titleTrailing?.invoke()
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The entry value sits in a fixed-width slot, single line and clipped, so wide numbers
            // never wrap or shift the stepper.
            Text(
                text = entryPercentage.toString(),
                modifier = Modifier.width(ContentScaleAncillaryLabelWidth),
                color = scheme.ancillaryText,
                style = ancillaryStyle,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )

            // weight(1f) gives the stepper the space left between the entry value and the reset
            // button, and centers it there.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
            ) {
                val centeredPercentTextTypography =
                    MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)

                val percentLabel = "$percentage%"

                // Keyed on percentage so each lambda steps from the current value; without that
                // key a click would keep stepping from the value first remembered.
                val onDecreasePct = remember(percentage, onPercentageChange) {
                    { onPercentageChange(percentage - 1) }
                }
                val onIncreasePct = remember(percentage, onPercentageChange) {
                    { onPercentageChange(percentage + 1) }
                }

                StepperValueControls(
                    valueText = percentLabel,
                    onDecrement = onDecreasePct,
                    onIncrement = onIncreasePct,
                    enableDecrement = canDecrease,
                    enableIncrement = canIncrease,
                    valueLabelStyle = centeredPercentTextTypography,
                    valueLabelColor = scheme.foreground,
                    iconButtonSize = ContentScaleCompactIconButtonSize.scaledByInterface(),
                    adjustIconGapDp = 2.dp,
                    decrementContentDescription = stringResource(Res.string.content_scale_decrease_cd),
                    incrementContentDescription = stringResource(Res.string.content_scale_increase_cd),
                )
            }

            // Resets this axis to 100%.
            val on100Pct = remember(onPercentageChange) { { onPercentageChange(100) } }

            SecondaryActionButton(
                onClick = on100Pct,
                content = {
                    SecondaryButtonLabel(ancillaryStyle, this)
                },
            )
        }

        // The slider and the stepper report through the same onPercentageChange, so both move the
        // same value.
        CompactContentScaleSlider(percentage = percentage, onPercentageChange = onPercentageChange)

        ContentScaleSampleText(
            text = sampleText,
            percentage = percentage,
            bodyTextStyle = bodyTextStyle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ContentScaleSampleHorizontalMargin),
        )
    }
}
