package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.balloon_maximize_cd
import ua.fenvovan.mp.shared.generated.resources.balloon_restore_cd

/**
 * Collapse/expand toggle for a balloon host. Shows [FenvoVanIcons.collapseAll] when expanded (tap to
 * restore) and [FenvoVanIcons.expandAll] when not expanded. Sized via [BalloonUnderButtonSize].
 *
 * Decoupled from any specific host implementation — the host provides [onExpandToHost] /
 * [onRestoreFromHost] callbacks and tracks the [expandedToHost] state itself.
 */
@Composable
fun BalloonMaximizeButton(
    expandedToHost: Boolean,
    onExpandToHost: () -> Unit,
    onRestoreFromHost: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One flag picks the callback, icon and description together, so they always match. The host
    // must flip expandedToHost after the callback, or the button keeps offering the same action.
    SquareIconButton(
        onClick = if (expandedToHost) onRestoreFromHost else onExpandToHost,
        imageVector = if (expandedToHost) FenvoVanIcons.collapseAll else FenvoVanIcons.expandAll,
        contentDescription = stringResource(
            if (expandedToHost) Res.string.balloon_restore_cd else Res.string.balloon_maximize_cd
        ),
        buttonSize = BalloonUnderButtonSize,
        iconSize = UiDimensions.smallIconSize,
        modifier = modifier,
    )
}

/**
 * Places [BalloonMaximizeButton] at the bottom end of the enclosing box, offset by
 * [BalloonContentPadding] on both axes.
 */
@Composable
fun BoxScope.BalloonInBodyMaximizeButton(
    expandedToHost: Boolean,
    onExpandToHost: () -> Unit,
    onRestoreFromHost: () -> Unit,
) {
    // Positive offset moves the button outward past the bottom-end corner by
    // BalloonContentPadding. In right-to-left layouts offset mirrors x, so it stays on the end
    // side.
    BalloonMaximizeButton(
        expandedToHost = expandedToHost,
        onExpandToHost = onExpandToHost,
        onRestoreFromHost = onRestoreFromHost,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .offset(BalloonContentPadding, BalloonContentPadding),
    )
}
