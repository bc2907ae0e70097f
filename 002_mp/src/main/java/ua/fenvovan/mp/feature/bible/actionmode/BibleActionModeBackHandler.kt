/*
 * Connects the Bible action mode to the shared overlay back handling, passing both arguments
 * through unchanged.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler

@Composable
fun BibleActionModeBackHandler(enabled: Boolean, onBack: () -> Unit) {
    OverlayBackHandler(enabled = enabled, onBack = onBack)
}
