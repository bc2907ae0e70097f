/*
 * Draws the header row of a collapsible group: an expand or collapse icon, the title, and optional
 * content placed after the icon or at the end of the row. Every click target calls onToggle, and
 * the caller flips expanded. If neither optional slot is given, the whole row is one click target.
 * Otherwise only the icon box and the title box respond to clicks. The spacing method also
 * changes: spacedBy is used with no after-icon content, and padding on the two boxes is used when
 * that content is present.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceScaleMultiplier
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
fun CollapsibleGroupHeaderRow(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleSmall,
    titleFontWeight: FontWeight? = FontWeight.SemiBold,
    titleColor: Color? = null,
    iconTextSpacing: Dp = UiDimensions.spaceMd,
    iconSize: Dp = UiDimensions.collapsibleSectionIconSize,
    afterExpandIconContent: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    val interfaceColors = interfaceStyleColors()
    // A null titleColor falls back to the theme foreground, and the icon is tinted with the same
    // color.
    val resolvedTitleColor = titleColor ?: interfaceColors.foreground
    val hasAfterExpandIconContent = afterExpandIconContent != null
    val hasTrailingContent = trailingContent != null
    // Any optional slot moves click handling from the Row onto the icon and title boxes.
    val hasCompositeContent = hasAfterExpandIconContent || hasTrailingContent

    // With extra content the whole row is not clickable; only the icon and title boxes toggle,
    // so the extra content keeps handling its own clicks.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(androidx.compose.foundation.layout.IntrinsicSize.Min)
            .heightIn(min = UiDimensions.collapsibleGroupHeaderMinHeight)
            .let { current ->
                if (hasCompositeContent) current else current.clickable(onClick = onToggle)
            },
        horizontalArrangement = if (hasAfterExpandIconContent) Arrangement.Start else Arrangement.spacedBy(iconTextSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Row measures at its intrinsic minimum height, so fillMaxHeight stretches this box to
        // the full row height and the icon's click target covers the whole header.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .let { current ->
                    if (hasCompositeContent) current.clickable(onClick = onToggle) else current
                }
                .let { current ->
                    if (hasAfterExpandIconContent) current.padding(end = iconTextSpacing) else current
                },
            contentAlignment = Alignment.Center,
        ) {
            // The icon size is scaled by the interface multiplier, so an iconSize of 20.dp with a
            // multiplier of 1.5 draws at 30.dp.
            Icon(
                imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                contentDescription = null,
                modifier = Modifier.size(iconSize * interfaceScaleMultiplier()),
                tint = resolvedTitleColor,
            )
        }

        // With iconTextSpacing of 8.dp the order is icon, 8.dp, this content, 8.dp, title. The
        // gaps come from the end padding on the icon box and the start padding on the title box,
        // because Arrangement.Start adds none.
        afterExpandIconContent?.invoke()

        // weight(1f) makes the title box take the leftover width, so the trailing content is
        // pushed to the row's end.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .let { current ->
                    if (hasCompositeContent) current.clickable(onClick = onToggle) else current
                }
                .let { current ->
                    if (hasAfterExpandIconContent) current.padding(start = iconTextSpacing) else current
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = title,
                style = titleStyle,
                fontWeight = titleFontWeight,
                color = resolvedTitleColor,
            )
        }

        // The content is invoked in the RowScope, so trailing slots can use Row modifiers such as
        // weight or align.
        trailingContent?.invoke(this)
    }
}
