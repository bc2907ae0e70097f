/*
 * Renders a Bible window's status control: a narrow button that draws a glyph of the window's
 * state, plus a dropdown of checkable options. The current-window flag comes from the session
 * state flow. All other flags and callbacks come from the props, so this code keeps no state of
 * its own and only reports toggles through callbacks. Every button gesture calls onOpen first and
 * then sets the menu's expanded flag, which leaves the caller to decide whether the menu shows.
 * Drawing is done in a separate Canvas composable, and menu rows go through a thin wrapper over
 * the shared checkable item.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.common.ui.control.tipAwareLongClick
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition
import ua.fenvovan.mp.feature.bible.session.LocalBibleSession
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_references_here_off
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_references_here_on
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_open_bible_references_here
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_synchronize_this_window
import ua.fenvovan.mp.shared.generated.resources.workspace_window_menu_synchronize_windows
import ua.fenvovan.mp.shared.generated.resources.workspace_window_status_cd

/**
 * Base width before interface scaling; the button fills the full height, so only the width is
 * fixed here.
 */
private val StatusButtonWidth = 28.dp

@Composable
fun BibleWindowStatusMenuButton(
    props: BibleWindowStatusMenuProps,
    controlPanelPlacement: ControlPanelPlacement,
) {
    val session = LocalBibleSession.current
    // collectAsState subscribes to the session flow, so the glyph recomposes when the current
    // window changes; currentBibleWindow turns props.windowId into the flag that picks the glyph's
    // stroke width.
    val sessionState by session.state.collectAsState()
    val currentWindow = sessionState.currentBibleWindow(props.windowId)
    val statusCd = stringResource(Res.string.workspace_window_status_cd)
    // These are snapshots from this composition, so every toggle below sends the negation of the
    // value seen when the lambda was built.
    val onSynchronizeBibleWindowsChanged = props.onSynchronizeBibleWindowsChanged
    val onSynchronizeThisWindowChanged = props.onSynchronizeThisWindowChanged
    val onBibleReferenceTargetChanged = props.onBibleReferenceTargetChanged
    val onOpen = props.onOpen
    val onExpandedChange = props.onExpandedChange
    val expanded = props.expanded
    val windowSynchronized = props.windowSynchronized
    val synchronizeBibleWindows = props.synchronizeBibleWindows
    val synchronizeThisWindow = props.synchronizeThisWindow
    val bibleReferenceTarget = props.bibleReferenceTarget

    Box(Modifier.fillMaxHeight(), contentAlignment = Alignment.TopStart) {
        // The long-press tip is chosen from the current reference-target flag, giving one of two
        // strings for the on and off states.
        WindowControlTooltipBox(
            text = statusCd,
            longPressText = longTouchTipText(
                if (bibleReferenceTarget) {
                    Res.string.tip_long_touch_references_here_on
                } else {
                    Res.string.tip_long_touch_references_here_off
                }
            ),
        ) {
        // Click opens the menu, double click toggles window synchronization,
        // long click toggles the Bible reference target.
        Box(
            modifier = Modifier
                .width(StatusButtonWidth.scaledByInterface())
                .fillMaxHeight()
                .nonFocusableCombinedClickable(
                    onLongClick = tipAwareLongClick {
                        // The long-click and double-click paths pass false to onExpandedChange, so
                        // a menu that is already open is closed before the flag is flipped.
                        onOpen()
                        onExpandedChange(false)
                        onBibleReferenceTargetChanged(!bibleReferenceTarget)
                    },
                    onDoubleClick = {
                        onOpen()
                        onExpandedChange(false)
                        onSynchronizeBibleWindowsChanged(!synchronizeBibleWindows)
                    },
                    onClick = {
                        onOpen()
                        onExpandedChange(true)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph takes its three flags as plain booleans and draws from them alone; it has
            // no click handling.
            BibleWindowStatusGlyph(
                currentWindow = currentWindow,
                windowSynchronized = windowSynchronized,
                bibleReferenceTarget = bibleReferenceTarget,
            )
        }
        }

        // Dismissal only clears expanded; the anchor comes from the control panel placement, so
        // the menu opens on the side that placement selects.
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
        ) {
            // Each menu item closes the menu before it reports its toggle, in the same order the
            // button gestures use.
            BibleWindowStatusCheckedDropdownMenuItem(
                text = stringResource(Res.string.workspace_window_menu_synchronize_windows),
                checked = synchronizeBibleWindows,
                onClick = {
                    onExpandedChange(false)
                    onSynchronizeBibleWindowsChanged(!synchronizeBibleWindows)
                },
            )
            // The per-window sync row is shown only while global sync is off; while global sync is
            // on, this window's own sync setting cannot be changed from this menu.
            if (!synchronizeBibleWindows) {
                BibleWindowStatusCheckedDropdownMenuItem(
                    text = stringResource(Res.string.workspace_window_menu_synchronize_this_window),
                    checked = synchronizeThisWindow,
                    onClick = {
                        onExpandedChange(false)
                        onSynchronizeThisWindowChanged(!synchronizeThisWindow)
                    },
                )
            }
            BibleWindowStatusCheckedDropdownMenuItem(
                text = stringResource(Res.string.workspace_window_menu_open_bible_references_here),
                checked = bibleReferenceTarget,
                onClick = {
                    onExpandedChange(false)
                    onBibleReferenceTargetChanged(!bibleReferenceTarget)
                },
            )
        }
    }
}

@Composable
private fun BibleWindowStatusGlyph(
    currentWindow: Boolean,
    windowSynchronized: Boolean,
    bibleReferenceTarget: Boolean,
) {
    val density = LocalDensity.current
    val controlColors = windowControlStyleColors()
    // The current window gets a 4dp stroke and any other window gets 2dp; this stroke width is the
    // only visual mark of the current window.
    val borderWidth = if (currentWindow) 4.dp else 2.dp
    val lineColor = controlColors.primaryActionForeground
    val targetLineColor = controlColors.primaryActionForeground

    // Vertical line (broken in the middle when the window isn't synchronized),
    // underlined when the window is the Bible reference target.
    Canvas(
        modifier = Modifier.size(18.dp.scaledByInterface(), 26.dp.scaledByInterface()),
    ) {
        // Dp values are converted with the captured density inside the draw scope; the canvas size
        // is already in pixels.
        val lineWidth = with(density) { borderWidth.toPx() }
        val bracketWidth = with(density) { 1.25.dp.toPx() }
        // The two 3dp terms cancel, so centerY is half the canvas height: at interface scale 1 the
        // 26dp canvas gives centerY 13dp, top 5.5dp, bottom 20.5dp and targetLineY 22.5dp.
        val centerY = size.height / 2f - with(density) { 3.dp.toPx() } + with(density) { 3.dp.toPx() }
        val top = centerY - with(density) { 7.5.dp.toPx() }
        val bottom = centerY + with(density) { 7.5.dp.toPx() }
        val targetLineY = bottom + with(density) { 2.dp.toPx() }
        if (windowSynchronized) {
            drawLine(
                color = lineColor,
                start = Offset(size.width / 2f, top),
                end = Offset(size.width / 2f, bottom),
                strokeWidth = lineWidth,
                cap = StrokeCap.Butt,
            )
        } else {
            // The gap is 40% of the line length: 0.4 × 15dp = 6dp centred on 13dp, leaving
            // segments from 5.5dp to 10dp and from 16dp to 20.5dp; Butt caps keep the ends exact,
            // so the gap is not narrowed.
            val gapHeight = (bottom - top) * 0.4f
            val centerGap = (top + bottom) / 2f
            drawLine(
                color = lineColor,
                start = Offset(size.width / 2f, top),
                end = Offset(size.width / 2f, centerGap - gapHeight / 2f),
                strokeWidth = lineWidth,
                cap = StrokeCap.Butt,
            )
            drawLine(
                color = lineColor,
                start = Offset(size.width / 2f, centerGap + gapHeight / 2f),
                end = Offset(size.width / 2f, bottom),
                strokeWidth = lineWidth,
                cap = StrokeCap.Butt,
            )
        }
        // The underline is 2 × 5.4dp = 10.8dp long and sits 2dp below the vertical line; Round
        // caps add half the 1.25dp stroke at each end.
        if (bibleReferenceTarget) {
            val lineHalfWidth = with(density) { 5.4.dp.toPx() }
            drawLine(
                color = targetLineColor,
                start = Offset(size.width / 2f - lineHalfWidth, targetLineY),
                end = Offset(size.width / 2f + lineHalfWidth, targetLineY),
                strokeWidth = bracketWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Wraps the shared checkable item so each row passes plain text; enabled defaults to true, and the
 * calls above rely on that default.
 */
@Composable
private fun BibleWindowStatusCheckedDropdownMenuItem(
    text: String,
    checked: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The string is wrapped in a Text composable because the shared item takes a composable slot
    // for its label.
    InterfaceDropdownCheckableMenuItem(
        text = { Text(text) },
        checked = checked,
        onClick = onClick,
        enabled = enabled,
    )
}
