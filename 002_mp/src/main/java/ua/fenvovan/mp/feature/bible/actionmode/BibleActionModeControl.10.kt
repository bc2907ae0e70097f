package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps

// One menu item per available submode; the current one is shown as selected.
@Composable
private fun ColumnScope.actionSubmodeDropdownItems(
    availableSubmodes: List<BibleActionModeSubmode>,
    currentSubmode: BibleActionModeSubmode,
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    expanded: MutableState<Boolean>,
    menuColors: InterfaceStyleColors
) {
    // Items appear in list order; an empty list yields an empty menu.
    for (availableSubmode in availableSubmodes) {
        val itemLabel = stringResource(bibleActionModeSubmodeLabel(availableSubmode))
        InterfaceComboBoxMenuItem(
            selected = availableSubmode == currentSubmode,
            onClick = { actionSubmodeDropdownItemClick(onSubmodeSelected, availableSubmode, expanded) },
            expanded = actionSubmodeDropdownExpanded(expanded),
            leadingIcon = { actionSubmodeDropdownItemIcon(availableSubmode, menuColors) },
            label = { actionSubmodeDropdownItemLabel(menuColors, itemLabel) }
        )
    }
}

// Accepts a string and does nothing.
private fun ignoreSelectionSummary(text: String) = Unit

// Clickable summary of the selection; a dash is shown when the summary is blank.
@Composable
private fun selectionSummaryContent(selectionSummary: String, onSelectionSummaryClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .nonFocusableClickable(enabled = selectionSummary.isNotBlank(), onClick = onSelectionSummaryClick)
            .padding(start = 4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = selectionSummary.ifBlank { "—" },
            color = windowControlStyleColors().primaryActionForeground,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun ttsPlayButtonBoundsChanged(playButtonBoundsInWindow: MutableState<Rect>, bounds: Rect) {
    // Writing the state recomposes any reader, such as the long-press menu anchored to the play
    // button.
    playButtonBoundsInWindow.value = bounds
}

private fun ttsPlayMenuEditLanguage(
    playLongPressMenu: BibleTtsPlayLongPressMenuProps,
    playMenuExpanded: MutableState<Boolean>
) {
    // Collapse the menu before invoking the callback, so it is already closed when the language
    // editor opens and stays closed even if the callback throws.
    playMenuExpanded.value = false
    playLongPressMenu.onEditLanguage.invoke()
}

// Single-line label of the current TTS position, limited in width.
@Composable
private fun ttsCurrentPositionLabelContent(modifier: Modifier, label: String) {
    Text(
        text = label,
        modifier = modifier.widthIn(max = TtsPositionLabelMaxWidth),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = windowControlStyleColors().primaryActionForeground,
        style = MaterialTheme.typography.labelMedium
    )
}

private fun actionModeHeaderIconButtonBoundsChanged(
    onBoundsInWindowChanged: (Rect) -> Unit,
    coordinates: LayoutCoordinates
) {
    // Bounds are reported in window coordinates, not relative to the parent, so callers can anchor
    // popups against the whole window.
    onBoundsInWindowChanged(coordinates.boundsInWindow())
}
