package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun DayRepetitionsStepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    stopClickPropagation: Boolean = false,
) {
    // Range of repetitions per day the stepper allows.
    val minValue = 1
    val maxValue = 9
    // Shared so both branches draw the same row.
    val content: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabling each button at its bound keeps every emitted value within 1..9 when the
            // incoming value is. The caller holds the state and must pass the new value back.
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
    if (stopClickPropagation) {
        // A click-consuming box keeps taps from reaching the enclosing clickable item.
        val steppersInteractionSource = remember { MutableInteractionSource() }
        // The full-width box, with an empty onClick and no indication, absorbs taps anywhere
        // around the stepper without showing a ripple.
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
