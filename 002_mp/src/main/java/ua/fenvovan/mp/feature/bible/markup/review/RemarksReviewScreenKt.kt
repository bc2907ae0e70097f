package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.remarks_review_overflow_cd

/**
 * The caller owns the open state. The button only asks for true, dismissal only asks for false,
 * and nothing changes until the caller passes the new expanded value back.
 */
@Composable
private fun RemarksReviewOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    iconTint: Color = selectionModeAwareContentColor(),
    content: @Composable ColumnScope.() -> Unit,
) {
    Box {
        SquareIconButton(
            onClick = { onExpandedChange(true) },
            icon = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.remarks_review_overflow_cd),
            tint = iconTint,
        )
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            content = content,
        )
    }
}

/**
 * The header never toggles expanded itself; the caller must do that in onClick.
 */
@Composable
private fun RemarksReviewGroupHeader(
    title: String,
    count: Int,
    expanded: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // combinedClickable comes before padding, so taps and long presses on the padded edges of the
    // row also count.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(dialogListItemPadding(UiDimensions.spaceMd)),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and only reflects expanded; the clickable row carries the action.
        Icon(
            imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
            tint = interfaceStyleColors().foreground,
        )
        // weight(1f) gives the title all width left over, so a long title is cut to one ellipsized
        // line and the count stays visible at the end.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = interfaceStyleColors().foreground,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        // The count is printed as given, with no formatting.
        Text(
            text = count.toString(),
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
