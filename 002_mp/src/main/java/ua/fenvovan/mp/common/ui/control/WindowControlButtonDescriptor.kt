/*
 * Describes one window control button as immutable data; only id, title and icon are required, and
 * every other flag or label has a default, with the optional text and titles defaulting to null.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

data class WindowControlButtonDescriptor(
    val id: String,
    val title: StringResource,
    val imageVector: ImageVector,
    val enabled: Boolean = true,
    val highlighted: Boolean = false,
    val insetVertically: Boolean = false,
    val textLabel: String? = null,
    val textLabelMaxStandardButtonWidths: Int? = null,
    val longPressTitle: StringResource? = null,
    val tipTitle: StringResource? = null,
)
