/*
 * Renders a search result as a header row with an optional expand/collapse button, and shows extra
 * content beneath it while expanded. The caller owns the expanded flag, and both buttons only call
 * onToggleExpanded. While expanded, the content's measured pixel height is kept in state and
 * compared with listHeightPx to decide whether a second collapse button appears below the content.
 */
package ua.fenvovan.mp.feature.module.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_collapse_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_expand_cd

/**
 * Shared defaults for both buttons, so the top and bottom controls match in size.
 */
private val DefaultExpandIconSize = 18.dp
private val DefaultExpandButtonSize = 32.dp

/**
 * A listHeightPx of 0 (the default) turns off the bottom collapse button entirely.
 */
@Composable
fun ExpandableSearchResultItem(
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    modifier: Modifier = Modifier,
    showExpandControl: Boolean = true,
    listHeightPx: Int = 0,
    expandIconSize: Dp = DefaultExpandIconSize,
    expandButtonSize: Dp = DefaultExpandButtonSize,
    header: @Composable RowScope.() -> Unit,
    expandedContent: @Composable ColumnScope.() -> Unit
) {
    val colors = interfaceStyleColors()
    // Keyed on expanded, so each toggle resets the height to 0. On the first expanded frame the
    // bottom button stays hidden until a measurement arrives.
    var expandedContentHeightPx by remember(expanded) { mutableIntStateOf(0) }

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            header()
            if (showExpandControl) {
                // The icon and the accessibility text both follow expanded, so the same button
                // reads as expand or collapse.
                SquareIconButton(
                    onClick = onToggleExpanded,
                    imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                    contentDescription = stringResource(
                        if (expanded) Res.string.commentaries_for_verse_collapse_cd else Res.string.commentaries_for_verse_expand_cd
                    ),
                    tint = colors.foreground,
                    iconSize = expandIconSize,
                    buttonSize = expandButtonSize
                )
            }
        }

        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { expandedContentHeightPx = it.height }
            ) {
                expandedContent()
            }

            // Repeat the collapse control below content taking at least half of the list height
            val showBottomCollapse =
                listHeightPx > 0 &&
                    expandedContentHeightPx * 2 >= listHeightPx
            if (showBottomCollapse) {
                // Aligned to End, so it sits under the top button's position.
                SquareIconButton(
                    onClick = onToggleExpanded,
                    imageVector = FenvoVanIcons.expandLess,
                    contentDescription = stringResource(Res.string.commentaries_for_verse_collapse_cd),
                    modifier = Modifier.align(Alignment.End),
                    tint = colors.foreground,
                    iconSize = expandIconSize,
                    buttonSize = expandButtonSize
                )
            }
        }
    }
}
