package ua.fenvovan.mp.feature.style

import kotlin.math.roundToInt

/**
 * Bounds of a dimension stepper, in displayed units.
 */
data class AppearanceStyleSliderDimensions(
    val minValue: Int,
    val maxValue: Int,
)

/**
 * Dimension values are stored as integers scaled by [scale]; the stepper shows them divided by it.
 * Both directions clamp to the stepper bounds.
 */
object AppearanceStyleValueCodec {
    fun fromScaledInt(value: Int, scale: Int, dimensions: AppearanceStyleSliderDimensions): Float =
        (value.toFloat() / scale).coerceIn(dimensions.minValue.toFloat(), dimensions.maxValue.toFloat())

    fun toScaledInt(value: Float, scale: Int, dimensions: AppearanceStyleSliderDimensions): Int =
        (value.coerceIn(dimensions.minValue.toFloat(), dimensions.maxValue.toFloat()) * scale).roundToInt()
}
