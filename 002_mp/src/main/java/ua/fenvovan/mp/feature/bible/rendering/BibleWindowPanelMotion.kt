package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import kotlin.math.roundToInt

/**
 * Compose state, so reading any inset recomposes its readers when a field changes.
 */
internal class BibleWindowPanelMotion {
    var hiddenPx by mutableFloatStateOf(0f)
    var panelHeightPx by mutableIntStateOf(0)
    var autoHide by mutableStateOf(true)
    var placement by mutableStateOf(ControlPanelPlacement.TOP)

    fun topInsetPx(): Int {
        if (placement != ControlPanelPlacement.TOP) return 0
        return verticalInsetPx()
    }

    fun bottomInsetPx(): Int {
        if (placement != ControlPanelPlacement.BOTTOM) return 0
        return verticalInsetPx()
    }

    // Part of the panel height still on screen; the whole height when auto-hide is off.
    private fun verticalInsetPx(): Int {
        if (panelHeightPx <= 0) return 0
        if (!autoHide) return panelHeightPx
        // Keeps an out-of-range hiddenPx from giving an inset below 0 or above the panel height:
        // panel 80, hidden 30.4 gives 50; hidden -10 gives 80.
        val clampedHiddenPx = hiddenPx.coerceIn(0f, panelHeightPx.toFloat())
        return (panelHeightPx - clampedHiddenPx).roundToInt().coerceAtLeast(0)
    }
}
