package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

// Pieces of the compact content scale slider: value change, thumb and track.

private val ContentScaleSliderTrackHeight = 8.dp

/**
 * The thumb is 14 dp against an 8 dp track, overhanging it by 3 dp on each side.
 */
private val ContentScaleSliderThumbSize = 14.dp

// Slider values are passed on as whole percentages.
private fun contentScaleSliderValueChange(onPercentageChange: (Int) -> Unit): (Float) -> Unit = {
    onPercentageChange(it.toInt())
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactContentScaleSliderThumb(interactionSource: MutableInteractionSource, sliderColors: SliderColors) {
    // Enabled is fixed to true, so enabled colors are used regardless of the parent slider's
    // state.
    SliderDefaults.Thumb(
        interactionSource = interactionSource,
        colors = sliderColors,
        enabled = true,
        thumbSize = DpSize(ContentScaleSliderThumbSize, ContentScaleSliderThumbSize),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactContentScaleSliderTrack(sliderColors: SliderColors, sliderState: SliderState) {
    // No stop dot is drawn at the track end, and a zero thumb gap lets the track run unbroken
    // under the thumb.
    SliderDefaults.Track(
        sliderState = sliderState,
        modifier = Modifier.height(ContentScaleSliderTrackHeight),
        enabled = true,
        colors = sliderColors,
        drawStopIndicator = null,
        thumbTrackGapSize = 0.dp,
    )
}
