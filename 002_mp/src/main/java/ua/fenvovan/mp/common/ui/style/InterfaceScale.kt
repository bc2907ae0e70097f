package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale

// Exposes the interface scale to the Compose tree as a single multiplier (1.0 = 100%).
//
// Text sizes follow the scale through the fontScale of the ambient Density; dp-sized
// dimensions keep the unchanged density and can be scaled explicitly with scaledByInterface.
val LocalInterfaceScaleMultiplier = staticCompositionLocalOf { 1.0f }

// The current interface scale multiplier.
@Composable
fun interfaceScaleMultiplier(): Float = LocalInterfaceScaleMultiplier.current

// Scales a dp-valued dimension (size, padding, offset) by the active interface scale.
// Returns the receiver unchanged at multiplier == 1f.
@Composable
fun Dp.scaledByInterface(): Dp {
    val interfaceScaleMultiplier = LocalInterfaceScaleMultiplier.current
    // For example, 16.dp at a multiplier of 1.25 gives 20.dp.
    return if (interfaceScaleMultiplier == 1f) this else this * interfaceScaleMultiplier
}

@Composable
@JvmName("scaledByInterfacePlain")
fun scaledByInterface(value: Dp): Dp = value.scaledByInterface()

// The two Compose locals the interface-scale machinery overrides (LocalDensity and
// LocalInterfaceScaleMultiplier). Callers capture them on the composing side and provide them
// again via ProvideCapturedInterfaceScaleLocals inside a composition that does not inherit them.
data class CapturedInterfaceScaleLocals(
    val density: Density,
    val multiplier: Float,
)

@Composable
fun rememberCapturedInterfaceScaleLocals(): CapturedInterfaceScaleLocals {
    val currentDensity = LocalDensity.current
    val multiplier = LocalInterfaceScaleMultiplier.current
    return CapturedInterfaceScaleLocals(currentDensity, multiplier)
}

@Composable
fun ProvideCapturedInterfaceScaleLocals(
    locals: CapturedInterfaceScaleLocals,
    content: @Composable () -> Unit,
) {
    // Both are provided together, so that text scale and multiplier cannot disagree.
    CompositionLocalProvider(
        LocalDensity provides locals.density,
        LocalInterfaceScaleMultiplier provides locals.multiplier,
        content = content,
    )
}

// Provides content with the density at its unscaled font scale (the inverse of
// ProvideInterfaceScale's scaled density) and a multiplier of 1. When no scale is active,
// content is composed as is.
@Composable
fun ProvideUnscaledInterface(content: @Composable () -> Unit) {
    val scale = LocalInterfaceScaleMultiplier.current
    // No scale is active, so there is nothing to undo and no extra provider is needed.
    if (scale == 1f) {
        content()
        return
    }
    val outerDensity = LocalDensity.current
    // Keyed on the values rather than the Density object, so a fresh Density is built only when
    // one of them changes.
    val baseDensity = remember(outerDensity.density, outerDensity.fontScale, scale) {
        // Dividing by the multiplier undoes ProvideInterfaceScale. For example, a system fontScale
        // of 1.2 at a multiplier of 1.25 arrives here as 1.5, and 1.5 / 1.25 gives back 1.2.
        Density(outerDensity.density, outerDensity.fontScale / scale)
    }
    CompositionLocalProvider(
        LocalDensity provides baseDensity,
        LocalInterfaceScaleMultiplier provides 1f,
        content = content,
    )
}

// Provides the interface scale (a percentage) to the whole tree under content: the percentage is
// converted to a multiplier via WorkspaceContentScale.multiplier, which is provided together with
// a density whose font scale is multiplied by it.
@Composable
fun ProvideInterfaceScale(percentage: Int, content: @Composable () -> Unit) {
    val multiplier = WorkspaceContentScale.multiplier(percentage)
    val baseDensity = LocalDensity.current
    val scaledDensity = remember(baseDensity.density, baseDensity.fontScale, multiplier) {
        // Only fontScale is scaled, so text grows while dp stays put. For example, fontScale 1.2
        // at a multiplier of 1.5 gives 1.8.
        Density(baseDensity.density, baseDensity.fontScale * multiplier)
    }
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalInterfaceScaleMultiplier provides multiplier,
        content = content,
    )
}
