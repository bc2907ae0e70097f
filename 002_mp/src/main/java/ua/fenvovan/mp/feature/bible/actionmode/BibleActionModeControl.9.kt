package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.windowControlButtonVerticalFling
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode

// The submode dropdown: its anchor row with the finger count and the
// current submode icon, and the items shown when it is expanded.

private val SubmodeDropdownShape = RoundedCornerShape(8.dp)
private val SubmodeDropdownPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
private val SubmodeFingerCountMinWidth = 10.dp
private val SubmodeFingerCountPadding = PaddingValues(start = 4.dp, end = 2.dp)

/**
 * Anchor row of the submode dropdown: optional finger count, current submode icon and a dropdown
 * arrow.
 */
@Composable
private fun ActionSubmodeDropdownBody(
    controlColors: InterfaceStyleColors,
    expanded: MutableState<Boolean>,
    entryFingerCount: Int?,
    currentSubmode: BibleActionModeSubmode,
    label: String,
) {
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .clip(SubmodeDropdownShape)
            .background(controlColors.windowControlChromeBackground)
            .windowControlButtonVerticalFling(remember { { setSubmodeDropdownExpanded(expanded, true) } })
            .nonFocusableClickable(onClick = remember { { setSubmodeDropdownExpanded(expanded, true) } })
            .padding(SubmodeDropdownPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null count hides the number entirely, leaving no placeholder, so the icon shifts left.
        if (entryFingerCount != null) {
            Text(
                text = entryFingerCount.toString(),
                modifier = Modifier
                    .widthIn(min = SubmodeFingerCountMinWidth)
                    .padding(SubmodeFingerCountPadding),
                color = controlColors.primaryActionForeground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Icon(
            imageVector = bibleActionModeSubmodeIcon(currentSubmode),
            contentDescription = label,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = controlColors.primaryActionForeground,
        )
        Icon(
            imageVector = FenvoVanIcons.dropdown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = controlColors.primaryActionForeground,
        )
    }
}

/**
 * Closes the dropdown, then reports the chosen submode.
 */
private fun onSubmodeDropdownItemClick(
    onSubmodeSelected: (BibleActionModeSubmode) -> Unit,
    submode: BibleActionModeSubmode,
    expanded: MutableState<Boolean>,
) {
    // The menu is collapsed before the callback runs, so it closes even if onSubmodeSelected
    // throws.
    setSubmodeDropdownExpanded(expanded, false)
    onSubmodeSelected(submode)
}

@Composable
private fun ActionSubmodeDropdownItemIcon(submode: BibleActionModeSubmode, menuColors: InterfaceStyleColors) {
    Icon(
        imageVector = bibleActionModeSubmodeIcon(submode),
        contentDescription = null,
        modifier = Modifier.size(scaledByInterface(UiDimensions.smallIconSize)),
        tint = menuColors.foreground,
    )
}

@Composable
private fun ActionSubmodeDropdownItemLabel(menuColors: InterfaceStyleColors, itemLabel: String) {
    Text(
        text = itemLabel,
        color = menuColors.foreground,
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.labelLarge,
    )
}
