/*
 * Renders a live sample of an appearance style. Every DayNightColor is resolved to its day or
 * night ARGB for the chosen mode, and every StyleTextStyle becomes a Compose text style at the
 * current density. Each sample element is wrapped in AppearanceStylePreviewHighlightBox together
 * with the editor targets it stands for, so a tapped setting maps to the part drawn with it. The
 * pane has three stacked sections: interface, Bible and study. Each section takes its values from
 * the matching part of previewStyle.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.resolvesToNight
import ua.fenvovan.mp.common.ui.style.toComposeTextStyle
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleTextStyle

/**
 * Sample of [previewStyle] in [previewAppearanceMode]: an interface panel, a Bible passage and a
 * study text. Each part blinks when its setting is tapped in the editor. While the style loads, or
 * when there is none, a progress indicator stands in for it.
 */
@Composable
fun AppearanceStylePreviewPane(
    hostSize: IntSize,
    previewStyle: AppearanceStyle?,
    previewAppearanceMode: AppearanceMode,
    previewStyleLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    // This returns before any colour or text resolution. Past this check, previewStyle is treated
    // as non-null.
    if (previewStyle == null || previewStyleLoading) {
        Box(modifier = modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // The mode is resolved once. Every colour below goes through color(), so switching the mode
    // repaints the whole preview with the other half of each DayNightColor.
    val night = previewAppearanceMode.resolvesToNight()
    // Density is read here because text() below is a plain local function, not a composable, and
    // cannot read LocalDensity itself.
    val density = LocalDensity.current
    val colors = previewStyle.interfaceAppearance.colors
    val bible = previewStyle.bible
    // These local extensions close over night and density, so callers write only x.color() or
    // x.text(). text() colours each style with its own DayNightColor, resolved the same way.
    fun DayNightColor.color(): Color = resolveArgb(night).toComposeColorFromArgb()
    fun StyleTextStyle.text() = toComposeTextStyle(color.color(), density)
    // One 8 dp rounded shape is shared by the three section backgrounds and the action chips, so
    // they all clip alike.
    val shape = RoundedCornerShape(8.dp)

    // The sections are spaced 8 dp apart. Each section fills the width given by the caller's
    // modifier.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Interface: panel with text, a link, a separator and the action colours.
        AppearanceStylePreviewHighlightBox(
            AppearanceStylePreviewTarget.InterfacePanelBackground,
            AppearanceStylePreviewTarget.InterfaceBackground,
            modifier = Modifier.fillMaxWidth().background(colors.panelBackgroundColor.color(), shape),
        ) {
            // The inner padding keeps the sample controls off the rounded panel edge.
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AppearanceStylePreviewHighlightBox(AppearanceStylePreviewTarget.InterfaceForeground) {
                    Text("Aa", color = colors.foregroundColor.color())
                }
                AppearanceStylePreviewHighlightBox(AppearanceStylePreviewTarget.InterfaceAncillaryText) {
                    Text("Aa", color = colors.ancillaryTextColor.color())
                }
                // Empty content with a full-width, 1 dp tall background draws the separator line
                // itself. The highlight box still wraps it, so it has a target like the other
                // parts.
                AppearanceStylePreviewHighlightBox(
                    AppearanceStylePreviewTarget.InterfaceSeparator,
                    modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.separatorColor.color()),
                ) {}
                // Each chip pairs a background target with a foreground target, so one box answers
                // to either setting.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppearanceStylePreviewHighlightBox(
                        AppearanceStylePreviewTarget.InterfacePrimaryActionBackground,
                        AppearanceStylePreviewTarget.InterfacePrimaryActionForeground,
                        modifier = Modifier.background(colors.primaryActionBackgroundColor.color(), shape),
                    ) {
                        // The padding sits inside the background modifier, so the coloured chip
                        // extends 8 dp around the label.
                        Text("OK", color = colors.primaryActionForegroundColor.color(), modifier = Modifier.padding(8.dp))
                    }
                    AppearanceStylePreviewHighlightBox(
                        AppearanceStylePreviewTarget.InterfaceDestructiveActionBackground,
                        AppearanceStylePreviewTarget.InterfaceDestructiveActionForeground,
                        modifier = Modifier.background(colors.destructiveActionBackgroundColor.color(), shape),
                    ) {
                        Text("×", color = colors.destructiveActionForegroundColor.color(), modifier = Modifier.padding(8.dp))
                    }
                    AppearanceStylePreviewHighlightBox(
                        AppearanceStylePreviewTarget.InterfaceSelectionBackground,
                        AppearanceStylePreviewTarget.InterfaceSelectionForeground,
                        modifier = Modifier.background(colors.selectionBackgroundColor.color(), shape),
                    ) {
                        Text("Aa", color = colors.selectionForegroundColor.color(), modifier = Modifier.padding(8.dp))
                    }
                    AppearanceStylePreviewHighlightBox(AppearanceStylePreviewTarget.InterfaceHyperlink) {
                        Text("www", color = colors.hyperlinkColor.color())
                    }
                }
            }
        }

        // Bible: titles and a verse on the Bible background.
        AppearanceStylePreviewHighlightBox(
            AppearanceStylePreviewTarget.BibleBackground,
            AppearanceStylePreviewTarget.BibleBackgroundOverride,
            modifier = Modifier.fillMaxWidth().background(previewStyle.resolvedBibleBackgroundColor().color(), shape),
        ) {
            // The horizontal padding applies to both sides, so the configured indent is halved per
            // side. For example, 24 dp gives 12 dp left and 12 dp right.
            Column(modifier = Modifier.padding(horizontal = bible.horizontalIndentsDp.dp / 2, vertical = 8.dp)) {
                // Each gap gets its own target and stored dp value and is placed before the
                // element it precedes. This keeps the order book title, chapter title, subheading,
                // verse.
                AppearanceStylePreviewVerticalSpacingGap(AppearanceStylePreviewTarget.SpaceBeforeBookTitle, bible.spaceBeforeBookTitleDp)
                AppearanceStylePreviewHighlightBox(AppearanceStylePreviewTarget.BookTitle) {
                    Text("Genesis", style = bible.bookTitleTextStyle.text())
                }
                AppearanceStylePreviewVerticalSpacingGap(AppearanceStylePreviewTarget.SpaceBeforeChapterTitle, bible.spaceBeforeChapterTitleDp)
                AppearanceStylePreviewHighlightBox(AppearanceStylePreviewTarget.ChapterTitle) {
                    Text("1", style = bible.chapterTitleTextStyle.text())
                }
                AppearanceStylePreviewVerticalSpacingGap(AppearanceStylePreviewTarget.SpaceBeforeSubheading, bible.spaceBeforeSubheadingDp)
                AppearanceStylePreviewHighlightBox(AppearanceStylePreviewTarget.Subheading) {
                    Text("The Creation", style = bible.subheadingTextStyle.text())
                }
                AppearanceStylePreviewVerticalSpacingGap(AppearanceStylePreviewTarget.SpaceBeforeVerse, bible.spaceBeforeVerseDp)
                // One box covers five targets because the verse number, the words of Jesus and the
                // inserted words are spans inside a single Text, not separate composables.
                AppearanceStylePreviewHighlightBox(
                    AppearanceStylePreviewTarget.VerseText,
                    AppearanceStylePreviewTarget.VerseNumber,
                    AppearanceStylePreviewTarget.WordsOfJesus,
                    AppearanceStylePreviewTarget.InsertedWord,
                    AppearanceStylePreviewTarget.LineSpacing,
                ) {
                    // The line height is the verse font size times lineHeightEm(). For example, 18
                    // sp with 1.5 gives 27 sp.
                    val verseStyle = bible.verseTextStyle.text()
                    Text(
                        buildAnnotatedString {
                            // toSpanStyle keeps only character attributes and drops paragraph
                            // settings such as line height. Those come from verseStyle on the
                            // whole Text instead.
                            withStyle(bible.verseNumberTextStyle.text().toSpanStyle()) { append("1 ") }
                            append("In the beginning God created the heaven and the earth. ")
                            withStyle(bible.wordsOfJesusTextStyle.text().toSpanStyle()) { append("Let there be light: ") }
                            withStyle(bible.insertedWordTextStyle.text().toSpanStyle()) { append("and there was ") }
                            // The selected-text colour is shown as a span background on the last
                            // word, since the preview has no real selection.
                            withStyle(SpanStyle(background = bible.selectedTextBackgroundColor.color())) { append("light.") }
                        },
                        style = verseStyle.copy(lineHeight = verseStyle.fontSize * bible.lineHeightEm()),
                    )
                }
            }
        }

        // Study: body text on the study window background.
        AppearanceStylePreviewHighlightBox(
            AppearanceStylePreviewTarget.StudyBackground,
            AppearanceStylePreviewTarget.StudyBackgroundOverride,
            modifier = Modifier.fillMaxWidth().background(previewStyle.resolvedStudyBackgroundColor().color(), shape),
        ) {
            // The inner box carries the foreground and typography targets. The outer box keeps the
            // background ones.
            AppearanceStylePreviewHighlightBox(
                AppearanceStylePreviewTarget.StudyForeground,
                AppearanceStylePreviewTarget.StudyContentTypography,
                AppearanceStylePreviewTarget.StudyBodyText,
                modifier = Modifier.padding(12.dp),
            ) {
                // The study body uses the same line height rule as the verse, scaled by
                // study.lineHeightEm() instead of the Bible value.
                val bodyStyle = previewStyle.resolvedStudyBodyTextStyle().text()
                Text(
                    "In the beginning was the Word.",
                    style = bodyStyle.copy(lineHeight = bodyStyle.fontSize * previewStyle.study.lineHeightEm()),
                )
            }
        }
    }
}
