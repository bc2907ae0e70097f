package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.ProvideInterfaceScale
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_interface_sample

private val ContentScalePanelWidth = 340.dp

private val ContentScalePanelMargin = 24.dp

private val ContentScaleSampleHorizontalMargin = UiDimensions.spaceMd

// Floating panel limited to the available height minus the margins on both sides.
@Composable
private fun BoxWithConstraintsScope.WorkspaceContentScalePanel(
    panelElevation: Dp,
    panelShape: RoundedCornerShape,
    onEvent: (WorkspaceContentScaleEvent) -> Unit,
    scrollState: ScrollState,
    state: WorkspaceContentScaleState,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    showCopyConfirm: MutableState<Boolean>,
) {
    // Subtracting both margins can go negative when the box is shorter than 48dp, and the clamp
    // keeps the height limit at zero or above. For example, maxHeight 600dp gives 552dp, while
    // 40dp gives 0dp instead of -8dp.
    val panelMaxHeight = (maxHeight - ContentScalePanelMargin * 2).coerceAtLeast(0.dp)
    // The padding comes first, so the margin sits outside the 340dp width and the height cap. The
    // panel plus its margins then never exceeds maxHeight: 24 + 552 + 24 = 600dp.
    Surface(
        modifier = Modifier
            .padding(ContentScalePanelMargin)
            .width(ContentScalePanelWidth)
            .heightIn(max = panelMaxHeight)
            .interfacePopupElevation(panelElevation)
            .clip(panelShape),
        shape = panelShape,
        color = interfaceStyleColors().panelBackground,
        tonalElevation = 0.dp,
    ) {
        // The same height limit is passed down so the content can size its scrolling area against
        // the panel's cap.
        WorkspaceContentScalePanelContent(
            panelMaxHeight,
            onEvent,
            scrollState,
            state,
            bibleBodyTextStyle,
            studyBodyTextStyle,
            notesBodyTextStyle,
            showCopyConfirm,
        )
    }
}

@Composable
private fun RowScope.contentScaleAxisSection(ancillaryLabelStyle: TextStyle) {
    Text(text = "100", style = ancillaryLabelStyle)
}

@Composable
private fun RowScope.interfaceScaleAxisSection(ancillaryLabelStyle: TextStyle) {
    Text(text = "100", style = ancillaryLabelStyle)
}

@Composable
private fun InterfaceScaleSampleText(
    percentage: Int,
    colors: InterfaceStyleColors,
) {
    ProvideInterfaceScale(percentage) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ContentScaleSampleHorizontalMargin),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description marks the icon as decorative, so accessibility services skip it.
            Icon(
                imageVector = FenvoVanIcons.Beenhere,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                tint = colors.foreground,
            )
            // The sample stays on one unwrapped line and is clipped at the row edge. At large
            // percentages the row therefore keeps a single-line height instead of growing.
            Text(
                text = stringResource(Res.string.content_scale_interface_sample),
                color = colors.foreground,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
