/*
 * Renders a countdown banner row and formats remaining minutes as a localized duration label.
 * NotesCountdownBanner asks NotesCountdownMath whether minutesLeft is expiring or approaching,
 * picks a text color and an optional highlighted background, then lays out the info text, the
 * formatted time and a close target above a divider. formatCountdownRemaining gets the label parts
 * from NotesCountdownMath, maps their kind to one of three string resources and prepends the sign
 * prefix. Both are composables, so the resource lookups happen during composition.
 */
package ua.fenvovan.mp.feature.note.countdown

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_close
import ua.fenvovan.mp.shared.generated.resources.label_duration_hours
import ua.fenvovan.mp.shared.generated.resources.label_duration_hours_and_minutes
import ua.fenvovan.mp.shared.generated.resources.label_duration_minutes

/**
 * Banner showing the countdown info text, the remaining time (highlighted when approaching or
 * expiring) and a close button.
 */
@Composable
fun NotesCountdownBanner(info: String, minutesLeft: Long, onCloseClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = interfaceStyleColors()

    // The expiring result is computed once and reused for the color and the background, so the two
    // always agree.
    val expiring = NotesCountdownMath.isExpiring(minutesLeft)
    // Branch order decides precedence: a value for which both checks hold gets the destructive
    // color, because the expiring test runs first.
    val remainingColor = when {
        expiring -> colors.destructiveActionForeground
        NotesCountdownMath.isApproaching(minutesLeft) -> colors.selectionForeground
        else -> colors.foreground
    }
    // An expiring countdown additionally gets a highlighted background.
    val remainingModifier = if (expiring) {
        Modifier
            .background(colors.destructiveActionBackground)
            .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs)
    } else {
        Modifier
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = UiDimensions.spaceMd, vertical = UiDimensions.spaceSm),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the info text whatever width the remaining label and close box
            // leave, so it is the element that shrinks on narrow screens.
            Text(
                text = info,
                modifier = Modifier.weight(1f),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = formatCountdownRemaining(minutesLeft),
                modifier = remainingModifier,
                color = remainingColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // The clickable box uses the icon button size while the icon inside is drawn at the
            // smaller icon size, so the tap area is larger than the glyph.
            Box(
                modifier = Modifier
                    .size(UiDimensions.iconButtonSize)
                    .nonFocusableClickable(onClick = onCloseClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = FenvoVanIcons.clearField,
                    contentDescription = stringResource(Res.string.item_close),
                    modifier = Modifier.size(UiDimensions.smallIconSize),
                    tint = colors.foreground
                )
            }
        }
        // The one-dp separator sits under the row, inside the same column, so it spans the full
        // width given by the caller's modifier.
        HorizontalDivider(thickness = 1.dp, color = colors.separator)
    }
}

/**
 * Formats the remaining time as a localized duration label (minutes, hours, or hours and minutes),
 * prefixed with the sign prefix of the duration parts.
 */
@Composable
fun formatCountdownRemaining(minutesLeft: Long, cutMinutesIfZero: Boolean = false): String {
    // cutMinutesIfZero is passed through unchanged; the banner calls this with the default false.
    val parts = NotesCountdownMath.durationLabelParts(minutesLeft, cutMinutesIfZero)
    // With no else branch, this when expression only compiles while it covers every label kind, so
    // a new kind must get its own resource branch here.
    val durationLabel = when (parts.kind) {
        NotesCountdownDurationLabelKind.MINUTES_ONLY ->
            stringResource(Res.string.label_duration_minutes, parts.minutes.toInt())
        NotesCountdownDurationLabelKind.HOURS_ONLY ->
            stringResource(Res.string.label_duration_hours, parts.hours.toInt())
        NotesCountdownDurationLabelKind.HOURS_AND_MINUTES ->
            stringResource(Res.string.label_duration_hours_and_minutes, parts.hours.toInt(), parts.minutes.toInt())
    }
    // The sign prefix is concatenated in front of the localized label rather than passed into the
    // resource, so the prefix is the same in every locale.
    return parts.signPrefix + durationLabel
}
