package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_bible_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_commentary_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_dictionary_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_notes_cd
import ua.fenvovan.mp.workspace.model.WorkspaceWindowBounds
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * Computes a window's pixel rectangle from its fractional bounds. Edges lying at fraction 0 or
 * fraction 1 (within [FULL_EDGE_TOLERANCE]) are snapped to the host edge itself; the resulting
 * width and height are at least one pixel.
 */
internal fun workspaceWindowPixelRect(bounds: WorkspaceWindowBounds, hostSize: IntSize): WorkspaceWindowPixelRect {
    fun scale(fraction: Float, size: Int) = (fraction * size).roundToInt()

    val leftPixel = scale(bounds.xFraction, hostSize.width)
    val topPixel = scale(bounds.yFraction, hostSize.height)
    // Rounding can turn a very small fraction into 0 pixels, so width and height are kept to at
    // least one.
    val widthPixel = scale(bounds.widthFraction, hostSize.width).coerceAtLeast(1)
    val heightPixel = scale(bounds.heightFraction, hostSize.height).coerceAtLeast(1)
    // Snap fraction-0 and fraction-1 edges to the host edges so rounding leaves no gap there.
    val left = if (abs(bounds.xFraction) <= FULL_EDGE_TOLERANCE) {
        0
    } else {
        leftPixel
    }
    val top = if (abs(bounds.yFraction) <= FULL_EDGE_TOLERANCE) {
        0
    } else {
        topPixel
    }
    val right =
        if (abs(bounds.rightFraction - 1f) <= FULL_EDGE_TOLERANCE) {
            hostSize.width
        } else {
            (leftPixel + widthPixel).coerceAtMost(hostSize.width)
        }
    val bottom =
        if (abs(bounds.bottomFraction - 1f) <= FULL_EDGE_TOLERANCE) {
            hostSize.height
        } else {
            (topPixel + heightPixel).coerceAtMost(hostSize.height)
        }
    return WorkspaceWindowPixelRect(
        x = left,
        y = top,
        widthPixels = (right - left).coerceAtLeast(1),
        heightPixels = (bottom - top).coerceAtLeast(1),
    )
}

/**
 * The when has no else branch, so every new content type must be mapped here.
 */
private fun WorkspaceWindowContent.icon(): ImageVector =
    when (this) {
        is WorkspaceWindowContent.Bible -> FenvoVanIcons.Bible
        is WorkspaceWindowContent.Notes -> FenvoVanIcons.Edit
        is WorkspaceWindowContent.Dictionary -> FenvoVanIcons.Dictionary
        is WorkspaceWindowContent.Commentary -> FenvoVanIcons.Commentary
    }

/**
 * This is a fraction of the host size. On a 1000 px host it spans one pixel.
 */
private const val FULL_EDGE_TOLERANCE = 0.001f

@Composable
private fun WorkspaceWindowContent.contentDescription(): String =
    when (this) {
        is WorkspaceWindowContent.Bible -> stringResource(Res.string.workspace_window_type_bible_cd)
        is WorkspaceWindowContent.Notes -> stringResource(Res.string.workspace_window_type_notes_cd)
        is WorkspaceWindowContent.Dictionary -> stringResource(Res.string.workspace_window_type_dictionary_cd)
        is WorkspaceWindowContent.Commentary -> stringResource(Res.string.workspace_window_type_commentary_cd)
    }
