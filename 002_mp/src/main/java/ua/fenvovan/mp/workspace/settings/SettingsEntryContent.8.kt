package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_scroll_by_screen_quarters_tap

// Lays out the four screen-quarter tap action cells as a 2x2 grid under a highlighted label.
@Composable
internal fun SettingsScreenQuartersTapContent(
    profilePrefs: ProfilePrefs,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    enabled: Boolean = true,
) {
    val colors = interfaceStyleColors()
    val tapActions = profilePrefs.bible.interaction.screenQuartersTapActions

    // When disabled, the label is drawn in the ancillary text colour to match the disabled cells.
    Text(
        text = entryContext.highlightedLabel(stringResource(Res.string.label_scroll_by_screen_quarters_tap)),
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        color = if (enabled) colors.foreground else colors.ancillaryText,
        style = MaterialTheme.typography.bodyLarge,
    )

    // Padding is applied before the border, so the frame lines up with the label's horizontal
    // inset. Border is applied before background, so the border draws over the background and
    // stays visible.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = UiDimensions.spaceSm)
            .padding(horizontal = dialogHorizontalPadding())
                .border(
                width = 1.dp,
                color = colors.separator,
            )
                .background(colors.background),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Alignment.Top keeps cells of unequal height lined up at their top edge. For example, a
        // cell whose text wraps to two lines won't shift its neighbour down.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each cell must send the event for its own quarter. Swapping the events would save
            // the choice to the wrong corner.
            ScreenQuarterActionCell(
                action = tapActions.leftTop,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenLeftTopQuarterTapActionChanged(it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
            ScreenQuarterActionCell(
                action = tapActions.rightTop,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenRightTopQuarterTapActionChanged(it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ScreenQuarterActionCell(
                action = tapActions.leftBottom,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenLeftBottomQuarterTapActionChanged(it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
            ScreenQuarterActionCell(
                action = tapActions.rightBottom,
                onActionSelected = { onEvent(WorkspaceSettingsUiEvent.ScreenRightBottomQuarterTapActionChanged(it)) },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            )
        }
    }
}
