/*
 * Shared spacing values, in dp, for the Bible window layout.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.unit.dp

object BibleWindowDimensions {
    val blockSpacing = 16.dp
    val markerLeadingPadding = 1.dp
}
