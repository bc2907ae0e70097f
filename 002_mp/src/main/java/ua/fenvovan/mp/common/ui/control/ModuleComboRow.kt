package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface

/**
 * Both bounds are given before interface scaling and are scaled wherever they are used.
 */
private val ModuleAbbreviationColumnMinWidth = 40.dp
private val ModuleAbbreviationColumnMaxWidth = 120.dp

/** Display shell for the module combo drop-down. Clamps the abbreviation column to the range on MEASURED text so a one-word "BR" isn't artificially widened. [descriptionMaxWidth] lets a host keep the description from ballooning the row's natural width. */
@Composable
fun ModuleComboRow(abbreviation: String, description: String, modifier: Modifier = Modifier, abbreviationColumnWidth: Dp? = null, abbreviationFontWeight: FontWeight? = FontWeight.SemiBold, descriptionMaxLines: Int = 2,
                   descriptionMaxWidth: Dp = Dp.Unspecified, abbreviationColor: Color = Color.Unspecified, descriptionColor: Color = Color.Unspecified, middleColumn: (@Composable () -> Unit)? = null, leadingContent: (@Composable () -> Unit)? = null) =
    ModuleComboRow(AnnotatedString(abbreviation), AnnotatedString(description), modifier, abbreviationColumnWidth, abbreviationFontWeight, descriptionMaxLines, descriptionMaxWidth, abbreviationColor, descriptionColor, middleColumn, leadingContent)

/**
 * @param abbreviationColumnWidth fixed abbreviation width; null reserves a range-clamped natural one, so rows whose measured width fits stay compact instead of reserving the cap.
 * @param abbreviationFontWeight null keeps the abbreviation text style's weight.
 * @param descriptionColor defaults to the ancillary text color.
 * @param middleColumn optional content rendered between the abbreviation and the description.
 * @param leadingContent optional content rendered before the abbreviation.
 */
@Composable
fun ModuleComboRow(abbreviation: AnnotatedString, description: AnnotatedString, modifier: Modifier = Modifier, abbreviationColumnWidth: Dp? = null, abbreviationFontWeight: FontWeight? = FontWeight.SemiBold,
                   descriptionMaxLines: Int = 2, descriptionMaxWidth: Dp = Dp.Unspecified, abbreviationColor: Color = Color.Unspecified, descriptionColor: Color = Color.Unspecified,
                   middleColumn: (@Composable () -> Unit)? = null, leadingContent: (@Composable () -> Unit)? = null) {
    val colors = interfaceStyleColors()
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        leadingContent?.invoke()
        // The end padding is outside the width constraint, so the column occupies its width plus
        // spaceLg.
        val abbreviationModifier = Modifier.padding(end = UiDimensions.spaceLg)
            .then(if (abbreviationColumnWidth != null) Modifier.requiredWidth(abbreviationColumnWidth) else Modifier.widthIn(min = ModuleAbbreviationColumnMinWidth.scaledByInterface(), max = ModuleAbbreviationColumnMaxWidth.scaledByInterface()))
        // A single unwrapped line means an abbreviation wider than its column is ellipsized rather
        // than growing the row's height.
        Text(abbreviation, abbreviationModifier, abbreviationColor.takeOrElse { colors.foreground }, fontWeight = abbreviationFontWeight, overflow = TextOverflow.Ellipsis, softWrap = false,
             maxLines = 1, style = ModuleAbbreviationTextStyle())
        middleColumn?.invoke()
        // With weight(fill = false) the description takes only the space it needs, up to the
        // remainder of the row, and ellipsizes beyond that. The default Dp.Unspecified maximum
        // sets no cap.
        Text(description, Modifier.weight(1f, fill = false).widthIn(max = descriptionMaxWidth), descriptionColor.takeOrElse { colors.ancillaryText }, overflow = TextOverflow.Ellipsis,
             maxLines = descriptionMaxLines, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Abbreviation-column width for a module combo's rows: the widest measured abbreviation, clamped to
 * [[ModuleAbbreviationColumnMinWidth], [maxWidth]] — so short codes ("KJV", "IM") stay compact
 * instead of reserving a fixed cap and pushing the description far right. [maxWidth] defaults to
 * the interface-scaled cap; a host may pass its own cap.
 */
@Composable
fun rememberModuleAbbreviationColumnWidth(abbreviations: List<String>, maxWidth: Dp = ModuleAbbreviationColumnMaxWidth.scaledByInterface()): Dp {
    val minWidth = ModuleAbbreviationColumnMinWidth.scaledByInterface()
    val values = remember(abbreviations) { abbreviations.distinct() } // measure each abbreviation only once
    val density = LocalDensity.current
    val textStyle = ModuleAbbreviationTextStyle()
    val textMeasurer = rememberTextMeasurer()
    // An empty list gives a null maximum, which falls back to minWidth. The remember keys include
    // density and the text style, so a change in font scale or theme measures the values again.
    return remember(values, textStyle, density, minWidth, maxWidth) { val valuesSizesMax = values.maxOfOrNull { textMeasurer.measure(AnnotatedString(it), textStyle, softWrap = false, maxLines = 1).size.width }
        // coerceIn throws when its upper bound is below its lower one, so the cap is raised to at
        // least minWidth. With unscaled bounds, a 30dp measurement becomes 40dp and a 200dp one
        // becomes 120dp.
        with(density) { (valuesSizesMax?.toDp() ?: minWidth).coerceIn(minWidth, maxOf(minWidth, maxWidth)) }
    }
}

/** The abbreviation-column text style, shared by the paint path and its measurement so widths and rendered glyphs can't drift apart. */
@Composable
private fun ModuleAbbreviationTextStyle() = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
