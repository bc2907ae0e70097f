/*
 * One window menu row: an id and a resource label.
 */
package ua.fenvovan.mp.feature.bible.window

import org.jetbrains.compose.resources.StringResource

/**
 * All three flags default to false.
 */
data class BibleWindowMenuRow(
    val id: String,
    val label: StringResource,
    val nested: Boolean = false,
    val hasSubSettings: Boolean = false,
    val opensSettingsOnClick: Boolean = false,
)
