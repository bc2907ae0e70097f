/*
 * Holds the display data for one dashboard section: a title resource, an open icon with its
 * content-description resource, and a flag that defaults to false.
 */
package ua.fenvovan.mp.feature.dashboard

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

internal data class DashboardSectionDefinition(
    val title: StringResource,
    val openIcon: ImageVector,
    val openContentDescription: StringResource,
    val opensAsWholeItem: Boolean = false,
)
