package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Content of a window control icon button: the icon face centered in the button surface,
// optionally inset vertically inside the outer modifier.
@Composable
private fun windowControlIconButtonContent(
    button: WindowControlButtonDescriptor,
    modifier: Modifier,
    buttonSurfaceModifier: Modifier,
    isTextButton: Boolean,
    title: String,
    iconTint: Color
) {
    // With an inset, the vertical padding goes on the outer box, so the surface from
    // buttonSurfaceModifier sits inside the inset and is shorter than the outer area.
    if (button.insetVertically) {
        Box(
            modifier = modifier.padding(vertical = WindowControlButtonVerticalInset),
            contentAlignment = Alignment.Center
        ) {
            // Text buttons keep their content height; icon buttons fill the height left after the
            // inset.
            Box(
                modifier = buttonSurfaceModifier.then(if (isTextButton) Modifier else Modifier.fillMaxHeight()),
                contentAlignment = Alignment.Center
            ) {
                WindowControlButtonFace(
                    button = button,
                    contentDescription = title,
                    iconModifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                    tint = iconTint
                )
            }
        }
    } else {
        // Without an inset, the surface modifier follows the outer modifier, so it covers the full
        // outer height.
        Box(
            modifier = modifier
                .then(buttonSurfaceModifier)
                .then(if (isTextButton) Modifier else Modifier.fillMaxHeight()),
            contentAlignment = Alignment.Center
        ) {
            WindowControlButtonFace(
                button = button,
                contentDescription = title,
                iconModifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = iconTint
            )
        }
    }
}

/**
 * Marks the button node as disabled in semantics, so accessibility services report it as not
 * actionable.
 */
private fun SemanticsPropertyReceiver.windowControlButtonClickableSemantics() {
    disabled()
}
