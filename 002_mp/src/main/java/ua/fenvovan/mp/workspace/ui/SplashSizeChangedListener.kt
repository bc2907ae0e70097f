/*
 * Sends the splash area's measured size, along with the tile window gap converted to pixels using
 * the supplied density, to the view model's workspace layout.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import ua.fenvovan.mp.workspace.WorkspaceViewModel

class SplashSizeChangedListener(
    private val viewModel: WorkspaceViewModel,
    private val density: Density,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) =
        viewModel.layout.onWorkspaceSizeChanged(size, with(density) { WorkspaceDimensions.tileWindowGap.toPx() })
}
