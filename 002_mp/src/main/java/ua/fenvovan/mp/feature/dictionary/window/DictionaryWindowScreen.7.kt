package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface

/**
 * Only the width is fixed; the height follows the header through fillMaxHeight.
 */
private val PreferredDictionaryToggleWidth = 28.dp
private val PreferredDictionaryIdleDotSize = 12.dp

@Composable
private fun DictionaryWindowPreferredToggleContent(
    enabled: Boolean,
    onClick: () -> Unit,
    highlighted: Boolean,
    title: String,
    iconTint: Color,
) {
    // Clipping comes before the clickable modifier so the press indication is drawn within the
    // rounded corners of the header button shape.
    Box(
        modifier = Modifier
            .width(PreferredDictionaryToggleWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A check mark when highlighted, otherwise a small dot carrying the title for accessibility.
        if (highlighted) {
            Icon(
                imageVector = FenvoVanIcons.checkBold,
                contentDescription = title,
                modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = iconTint,
            )
        } else {
            // The dot is a plain Box rather than an Icon, so the title is attached through
            // semantics to keep the same accessibility label in both states.
            Box(
                modifier = Modifier
                    .size(PreferredDictionaryIdleDotSize.scaledByInterface())
                    .background(iconTint, CircleShape)
                    .semantics { contentDescription = title },
            )
        }
    }
}
