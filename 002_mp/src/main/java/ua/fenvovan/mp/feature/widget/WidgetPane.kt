package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetSnapshot
import ua.fenvovan.mp.domain.widget.WidgetTextAlignment
import ua.fenvovan.mp.domain.widget.WidgetTextAppearance
import ua.fenvovan.mp.domain.widget.WidgetVerseLine
import ua.fenvovan.mp.domain.widget.WidgetVerseLineKind

/**
 * The in-app preview of the widget: a scrollable verse area with a trailing rail of
 * next / previous / settings buttons, painted from a [WidgetSnapshot] and a [WidgetAppearance].
 *
 * Tapping the verse area calls [onTap]; the rail buttons call the supplied handlers.
 */
@Composable
fun WidgetPane(
    snapshot: WidgetSnapshot?,
    useNightColors: Boolean,
    onNext: (() -> Unit)? = null,
    onPrevious: (() -> Unit)? = null,
    onSettings: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Appearance to preview; falls back to the snapshot's [WidgetSnapshot.appearance]. */
    appearance: WidgetAppearance? = null,
) {
    // The explicit appearance wins over the snapshot's own, and defaults apply when both are
    // absent, so a null snapshot still gets a fully styled frame.
    val style = appearance ?: snapshot?.appearance ?: WidgetAppearance()
    val bg = widgetBackgroundColor(style, useNightColors)
    val tint = widgetControlTint(style, useNightColors)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Verse area — start-aligned, scrollable, tappable.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 16.dp)
                .verticalScroll(rememberScrollState())
                .then(
                    if (onTap != null) Modifier.clickable(role = Role.Button, onClick = onTap)
                    else Modifier,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no snapshot the pane shows a single dash at 0.7 alpha of the tint instead of
            // leaving the verse area empty.
            if (snapshot == null) {
                Text(
                    text = "—",
                    color = tint.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                snapshot.lines.forEach { line ->
                    val lineStyle = when (line.kind) {
                        // This `when` has no else branch, so a new line kind fails to compile
                        // until it gets a style here.
                        WidgetVerseLineKind.VERSE -> style.verse
                        WidgetVerseLineKind.REFERENCE -> style.position
                        WidgetVerseLineKind.COMMENT -> style.comment
                    }
                    // Ancillary (non-verse) lines are indented either above or below,
                    // depending on where the ancillary info is placed.
                    val isAnc = line.kind != WidgetVerseLineKind.VERSE
                    // The indent is a gap on one side only. With ancillary info below the verses
                    // it goes above the ancillary line, otherwise below it, so it always separates
                    // that line from the verse text.
                    val indentDp = style.ancillaryInfoIndentDp.dp
                    Text(
                        text = widgetLineAnnotated(
                            line = line,
                            appearance = lineStyle,
                            color = resolvedLineColor(style, lineStyle, isAnc, useNightColors),
                        ),
                        modifier = Modifier.fillMaxWidth().padding(
                            start = 0.dp,
                            top = if (isAnc && style.ancillaryInfoBelow) indentDp else 0.dp,
                            end = 0.dp,
                            bottom = if (isAnc && !style.ancillaryInfoBelow) indentDp else 0.dp,
                        ),
                        textAlign = textAlignOf(lineStyle),
                    )
                }
            }
        }
        // Rail at the trailing edge.
        Column(
            modifier = Modifier
                .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 4.dp)
                .width(28.dp)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Prev/Next are hidden together; settings below stays.
            if (!style.invisibleNextAndPreviousButton) {
                // Next depends only on its handler, so it stays visible even without a snapshot.
                if (onNext != null) {
                    WidgetChromeButton(FenvoVanIcons.chevronRight, tint, "Next", onNext)
                }
                // Previous needs both a handler and a snapshot that allows going back. A null
                // snapshot counts as not allowed.
                if (onPrevious != null && snapshot?.previousEnabled == true) {
                    WidgetChromeButton(FenvoVanIcons.chevronLeft, tint, "Previous", onPrevious)
                }
            }
            // This spacer takes the rest of the rail's height and pushes Settings to the bottom
            // edge.
            Spacer(Modifier.weight(1f))
            // Settings has its own visibility flag, separate from the one that hides Next and
            // Previous.
            if (onSettings != null && !style.invisibleSettingsButton) {
                WidgetChromeButton(FenvoVanIcons.moreVertical, tint, "Settings", onSettings)
            }
        }
    }
}

/**
 * The full rail width and the 40dp minimum height give a tap target larger than the 18dp icon.
 */
@Composable
private fun WidgetChromeButton(
    imageVector: ImageVector,
    tint: Color,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // Rail button: the icon centred in a full-width area at least 40dp high.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The content description is the only accessible label, because the button has no text.
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}

/**
 * The per-kind text color: under the dark/light background preset fixed colors apply
 * (dimmer for ancillary lines); otherwise the kind's own day/night color, using the night
 * half only when night colors are active and kept separate.
 */
private fun resolvedLineColor(
    appearance: WidgetAppearance,
    style: WidgetTextAppearance,
    isAncillaryLine: Boolean,
    useNightColors: Boolean,
): Color = when (appearance.darkBackground) {
    // A non-null darkBackground is a preset that ignores per-kind colors and night mode. Only null
    // uses the configured colors.
    true -> if (!isAncillaryLine) Color.White else Color(0xFFCCCCCCL)
    false -> if (!isAncillaryLine) Color.Black else Color(0xFF333333L)
    null -> {
        // The night half is used only when night colors are active and also kept separate.
        // Otherwise the day half applies even at night.
        val day = style.color.resolve(useNightColors && appearance.separateNightColors)
        Color(DayNightColor.parseColorArgb(day))
    }
}

// Maps the widget's per-kind alignment to the preview's TextAlign.
private fun textAlignOf(style: WidgetTextAppearance): TextAlign = when (style.alignment) {
    WidgetTextAlignment.START -> TextAlign.Start
    WidgetTextAlignment.END -> TextAlign.End
    WidgetTextAlignment.CENTER -> TextAlign.Center
}

/**
 * The pane background: fixed translucent black/white under the background preset,
 * otherwise the configured day/night color with the opacity percentage as alpha.
 */
private fun widgetBackgroundColor(appearance: WidgetAppearance, useNightColors: Boolean): Color =
    when (appearance.darkBackground) {
        // The preset backgrounds are half-transparent black or 62% white, whatever opacity
        // percentage is set.
        true -> Color(0xFF000000L).copy(alpha = 0.5f)
        false -> Color(0xFFFFFFFFL).copy(alpha = 0.62f)
        null -> {
            val day = appearance.backgroundColor.resolve(useNightColors && appearance.separateNightColors)
            // The percentage is clamped before scaling: 62 gives 0.62, 150 gives 1.0 and -5 gives
            // 0.0. The alpha from the parsed color is replaced, not multiplied.
            val alpha = appearance.backgroundOpacityPercentage.coerceIn(0, 100) / 100f
            Color(DayNightColor.parseColorArgb(day)).copy(alpha = alpha)
        }
    }

/** The rail-button tint: the verse color, or white/black under the background preset. */
private fun widgetControlTint(appearance: WidgetAppearance, useNightColors: Boolean): Color =
    when (appearance.darkBackground) {
        true -> Color.White
        false -> Color.Black
        // The rail tint follows the verse color, resolved by the same day/night rule as the line
        // colors.
        null -> Color(DayNightColor.parseColorArgb(
            appearance.verse.color.resolve(useNightColors && appearance.separateNightColors)))
    }

/** Removes simple html tags from a widget line text. */
private fun stripSimpleHtml(text: String): String = text.replace(Regex("<[^>]+>"), "")

/**
 * Builds one widget line with its kind's text appearance; a leading number is drawn bold
 * at 0.83 of the text size.
 */
private fun widgetLineAnnotated(line: WidgetVerseLine, appearance: WidgetTextAppearance, color: Color): AnnotatedString =
    buildAnnotatedString {
        val body = SpanStyle(
            color = color,
            fontSize = appearance.fontSizeSp.sp,
            fontWeight = if (appearance.bold) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (appearance.italic) FontStyle.Italic else FontStyle.Normal,
        )
        // A blank leading number is treated as absent, so no bold prefix and no separating space
        // are drawn.
        val number = line.leadingNumber?.takeIf { it.isNotBlank() }
        if (number != null) {
            // With an 18sp font the number is drawn at 14.94sp.
            withStyle(body.copy(fontWeight = FontWeight.Bold, fontSize = (appearance.fontSizeSp * 0.83f).sp)) { append(number) }
            // The separating space uses the body style, so its width follows the text size, not
            // the smaller number size.
            withStyle(body) { append(' ') }
        }
        withStyle(body) { append(stripSimpleHtml(line.text)) }
    }
