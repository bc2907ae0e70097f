/*
 * Immutable value pairing an abbreviation with an optional description, empty by default, and an
 * optional icon.
 */
package ua.fenvovan.mp.feature.module.search

import androidx.compose.ui.graphics.vector.ImageVector

data class ModuleForSearchOption(
    val abbreviation: String,
    val description: String = "",
    val leadingIcon: ImageVector? = null,
)
