/*
 * Provides two search controls, a bold "More" text button and a small hit counter, that share one
 * continuation-settings dropdown. Each control keeps its own remembered visibility flag: a long
 * touch, or the matching accessibility action, sets the flag, and dismissing the popup clears it.
 * The popup only reads the settings it is given and reports each edit as a new
 * SearchContinuationSettings through onSettingsChange. The caller must store that value and pass
 * it back for the change to appear. Each popup is composed beside its control inside an outer Box
 * and is shown only while its flag is true.
 */
package ua.fenvovan.mp.feature.module.search

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.LocalTipOnLongTouch
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.StepperIntField
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.common.ui.control.tipAwareLongClick
import ua.fenvovan.mp.common.ui.control.tipOnLongTouchAccessibilityAction
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.asStyleColor
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.profile.SearchContinuationSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.search_continuation_count_cd
import ua.fenvovan.mp.shared.generated.resources.search_continuation_count_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.search_continuation_count_increase_cd
import ua.fenvovan.mp.shared.generated.resources.search_continuation_stop_after
import ua.fenvovan.mp.shared.generated.resources.search_continuation_to_the_end
import ua.fenvovan.mp.shared.generated.resources.search_more_button
import ua.fenvovan.mp.shared.generated.resources.search_more_cd
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_search_continuation

/**
 * "...More" button for continuing the search. Long-touch opens the same
 * [SearchContinuationPopup] the status-bar hits counter opens, so the
 * continuation settings are reachable from both entry points.
 */
@Composable
internal fun SearchMoreButton(
    onClick: () -> Unit,
    settings: SearchContinuationSettings,
    onSettingsChange: (SearchContinuationSettings) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this composable instance and not hoisted, so this button and the hit counter open
    // their popups independently, and the flag starts false again whenever the button re-enters
    // composition.
    var showOptions by remember { mutableStateOf(false) }
    val tipOnLongTouch = LocalTipOnLongTouch.current
    // The same text serves as the tooltip's long-touch description, the long-click label and the
    // accessibility action label, so all three describe the same gesture.
    val longTouchText = longTouchTipText(Res.string.tip_long_touch_search_continuation)
    // Both the long-click path and the accessibility action call this lambda, so either one only
    // flips the flag and the popup below reacts to it.
    val openPopup = { showOptions = true }
    // Remembered so that the press indication keeps the same interaction source across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val contentColor = LocalAppearanceStyle.current.interfaceAppearance.colors
        .secondaryActionForegroundColor.asStyleColor()
    // The popup is a sibling of the tooltip box rather than its child, so it is not wrapped by the
    // tooltip.
    Box(modifier) {
        WindowControlTooltipBox(
            text = stringResource(Res.string.search_more_cd),
            longPressText = longTouchText,
        ) {
            // Modifier order matters: clip comes before the clickable, so the press indication
            // stays inside the text-button shape, and padding comes after it, so the padded area
            // also reacts to touch.
            Box(
                modifier = Modifier
                    .heightIn(min = ButtonDefaults.MinHeight)
                    .clip(ButtonDefaults.textShape)
                    .tipOnLongTouchAccessibilityAction(tipOnLongTouch, longTouchText, openPopup)
                    .nonFocusableCombinedClickable(
                        interactionSource = interactionSource,
                        indication = LocalIndication.current,
                        onLongClickLabel = longTouchText,
                        onLongClick = tipAwareLongClick(openPopup),
                        onClick = onClick,
                    )
                    .padding(ButtonDefaults.TextButtonContentPadding),
                contentAlignment = Alignment.Center,
            ) {
                // Bold labelLarge in the secondary-action foreground color, taken from the current
                // appearance style rather than from the Material color scheme.
                Text(
                    text = stringResource(Res.string.search_more_button),
                    color = contentColor,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        // Always composed, with visibility driven only by the flag; settings and onSettingsChange
        // pass straight through, so the caller stays the owner of the settings.
        SearchContinuationPopup(
            expanded = showOptions,
            onDismissRequest = { showOptions = false },
            settings = settings,
            onSettingsChange = onSettingsChange,
        )
    }
}

/**
 * Small, quiet status-bar text showing the hit counter, colored with the
 * interface's ancillary text color. Click calls [onClick] when one is given;
 * long-touch opens [SearchContinuationPopup] for the continuation settings.
 */
@Composable
internal fun SearchFoundCount(
    text: String,
    settings: SearchContinuationSettings,
    onSettingsChange: (SearchContinuationSettings) -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onBoundsChanged: ((IntRect) -> Unit)? = null,
) {
    // Same popup-flag pattern as the More button, with a separate flag per counter instance.
    var showOptions by remember { mutableStateOf(false) }
    val tipOnLongTouch = LocalTipOnLongTouch.current
    val longTouchText = longTouchTipText(Res.string.tip_long_touch_search_continuation)
    val openPopup = { showOptions = true }
    Box(modifier, contentAlignment = Alignment.Center) {
        WindowControlTooltipBox(
            text = stringResource(Res.string.search_continuation_count_cd),
            longPressText = longTouchText,
        ) {
            // The minimum width and height both use the scaled icon-button size, so a short count
            // such as "3" still gets a square touch target.
            Box(
                modifier = Modifier
                    .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface())
                    .widthIn(min = UiDimensions.iconButtonSize.scaledByInterface())
                    .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
                    .then(
                        if (onBoundsChanged != null) {
                            // Reports the counter's window-relative bounds, rounded to whole
                            // pixels, each time the layout is positioned; the modifier is attached
                            // only when a callback is supplied.
                            Modifier.onGloballyPositioned { coordinates ->
                                onBoundsChanged(coordinates.boundsInWindow().roundToIntRect())
                            }
                        } else {
                            // Identity modifier, which leaves the chain unchanged when nobody
                            // needs the bounds.
                            Modifier
                        },
                    )
                    .tipOnLongTouchAccessibilityAction(tipOnLongTouch, longTouchText, openPopup)
                    .nonFocusableCombinedClickable(
                        onLongClickLabel = longTouchText,
                        onLongClick = tipAwareLongClick(openPopup),
                        onClick = onClick ?: {},
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The caller formats the count text; this composable only centers it and applies
                // the small ancillary-text styling.
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodySmall,
                    color = interfaceStyleColors().ancillaryText,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Opened only by a long touch or the accessibility action, because a plain tap goes to
        // onClick, or to a no-op lambda when onClick is null.
        SearchContinuationPopup(
            expanded = showOptions,
            onDismissRequest = { showOptions = false },
            settings = settings,
            onSettingsChange = onSettingsChange,
        )
    }
}

/** Options popup shared by [SearchMoreButton] and [SearchFoundCount]'s long-touch. */
@Composable
internal fun SearchContinuationPopup(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    settings: SearchContinuationSettings,
    onSettingsChange: (SearchContinuationSettings) -> Unit,
) {
    // The menu content is rebuilt from the settings passed in, so after each onSettingsChange it
    // shows whatever value the caller supplies next.
    InterfaceDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
    ) {
        // Shared by both radio rows so their radio buttons and labels line up under each other.
        val rowPadding = PaddingValues(horizontal = UiDimensions.spaceLg)
        // "Stop after" radio row with its hit-count stepper beside it.
        Row(
            modifier = Modifier.padding(end = UiDimensions.spaceLg),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses copy, so choosing this mode keeps the existing stopAfterCount.
            SettingsRadioRow(
                selected = settings.mode == SearchContinuationSettings.Mode.STOP_AFTER,
                onClick = { onSettingsChange(settings.copy(mode = SearchContinuationSettings.Mode.STOP_AFTER)) },
                contentPadding = rowPadding,
                expandHorizontally = false,
            ) {
                // The label is supplied as content, unlike the second row, because this row must
                // not fill the width and has to leave room for the stepper.
                Text(stringResource(Res.string.search_continuation_stop_after))
            }
            // Any count change builds new settings with STOP_AFTER mode. For example, with mode
            // TO_THE_END and the count edited to 50, the result is STOP_AFTER with 50, so
            // adjusting the number also selects this option. The values stay within 1..9999, and
            // the step sizes come from SearchContinuationSettings.stepUp and stepDown.
            StepperIntField(
                value = settings.stopAfterCount,
                onValueChange = { newCount ->
                    onSettingsChange(
                        SearchContinuationSettings(
                            mode = SearchContinuationSettings.Mode.STOP_AFTER,
                            stopAfterCount = newCount,
                        ),
                    )
                },
                range = 1..9999,
                incrementValue = SearchContinuationSettings::stepUp,
                decrementValue = SearchContinuationSettings::stepDown,
                valueDescription = stringResource(Res.string.search_continuation_count_cd),
                decreaseDescription = stringResource(Res.string.search_continuation_count_decrease_cd),
                increaseDescription = stringResource(Res.string.search_continuation_count_increase_cd),
            )
        }
        // Uses copy, so stopAfterCount survives. For example, with a count of 200, choosing "to
        // the end" and then "stop after" again brings back 200.
        SettingsRadioRow(
            selected = settings.mode == SearchContinuationSettings.Mode.TO_THE_END,
            label = stringResource(Res.string.search_continuation_to_the_end),
            onClick = { onSettingsChange(settings.copy(mode = SearchContinuationSettings.Mode.TO_THE_END)) },
            contentPadding = rowPadding,
        )
    }
}
