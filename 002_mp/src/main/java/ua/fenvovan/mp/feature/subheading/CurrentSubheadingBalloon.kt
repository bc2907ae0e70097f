/*
 * Shows the current subheading as a scrollable, selectable text balloon over a full-size backdrop,
 * pinned top-left and kept below the visible part of a top control panel. The composable resolves
 * the study body text style, scaled by the content scale, and splits the content into lines of
 * parts. It then builds one AnnotatedString in which link parts become clickable Bible references
 * routed to onBibleHyperlinkActivated. A tap on the backdrop calls onDismiss, and
 * OverlayBackHandler gets onDismiss as well, while taps inside the balloon are consumed. Pinch
 * gestures on the balloon go through studyContentScalePinchLayer with preview and commit
 * callbacks.
 */
package ua.fenvovan.mp.feature.subheading

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.TightTextLinkTouchTarget
import ua.fenvovan.mp.common.ui.gesture.studyContentScalePinchLayer
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.bible.balloon.BalloonBody
import ua.fenvovan.mp.feature.bible.balloon.BalloonContentPadding
import ua.fenvovan.mp.feature.bible.window.bibleWindowControlPanelHiddenPx
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.subheadings_current_heading_empty

private val CurrentSubheadingHorizontalPadding = 12.dp
private val CurrentSubheadingTopInset = 8.dp
/**
 * The balloon may take at most 85% of the box width and 45% of its height.
 */
private const val CurrentSubheadingMaxWidthFraction = 0.85f
private const val CurrentSubheadingMaxHeightFraction = 0.45f

@Composable
fun CurrentSubheadingBalloon(
    content: CurrentSubheadingBalloonContent,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
    controlPanelAutoHide: Boolean,
    onDismiss: () -> Unit,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
    modifier: Modifier = Modifier,
) {
    val appearanceStyle = LocalAppearanceStyle.current
    val isNightModeActive = useAppearanceNightMode()
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    val density = LocalDensity.current
    // The style is rebuilt only when one of these keys changes; density and fontScale are keys
    // because toComposeTextStyle converts the scaled size through the density.
    val bodyTextStyle = remember(
        appearanceStyle.study,
        appearanceStyle.interfaceAppearance,
        isNightModeActive,
        contentScaleMultiplier,
        density.density,
        density.fontScale,
    ) {
        appearanceStyle.study
            .resolvedBodyTextStyle(appearanceStyle.interfaceAppearance)
            .toComposeTextStyle(
                useNightMode = isNightModeActive,
                contentScaleMultiplier = contentScaleMultiplier,
                density = density,
            )
    }
    val hyperlinkColor = ua.fenvovan.mp.common.ui.style.interfaceStyleColors().hyperlink
    // Copies the body font size, weight, style and family so link text matches the surrounding
    // text and differs only by the hyperlink colour and the underline.
    val hyperlinkSpanStyle = remember(bodyTextStyle, hyperlinkColor) {
        SpanStyle(
            color = hyperlinkColor,
            fontSize = bodyTextStyle.fontSize,
            fontWeight = bodyTextStyle.fontWeight,
            fontStyle = bodyTextStyle.fontStyle,
            fontFamily = bodyTextStyle.fontFamily,
            textDecoration = TextDecoration.Underline,
        )
    }
    val emptyLabel = stringResource(Res.string.subheadings_current_heading_empty)
    // Recomputed only when content changes; the result is a list of lines, each a list of text or
    // link parts.
    val displayLines = remember(content) { content.toDisplayParts() }
    // The link lambdas live inside the remembered string, so reading the callback through updated
    // state lets them call the newest callback without rebuilding the string.
    val currentOnBibleHyperlinkActivated by rememberUpdatedState(onBibleHyperlinkActivated)
    val annotatedContent = remember(displayLines, bodyTextStyle, hyperlinkSpanStyle, emptyLabel) {
        buildCurrentSubheadingAnnotatedString(
            displayLines = displayLines,
            emptyLabel = emptyLabel,
            textColor = bodyTextStyle.color,
            hyperlinkSpanStyle = hyperlinkSpanStyle,
            onBibleHyperlinkActivated = { currentOnBibleHyperlinkActivated(it) },
        )
    }
    // With the control panel on top, keep the balloon below its visible part.
    val topInset = when (controlPanelPlacement) {
        ControlPanelPlacement.BOTTOM -> CurrentSubheadingTopInset
        ControlPanelPlacement.TOP -> {
            // The visible height is the panel height minus the hidden pixels, rounded; e.g. a
            // height of 120 with 47.6 hidden gives 120 - 48 = 72 px visible.
            val controlPanelVisiblePx =
                controlPanelHeightPx -
                    bibleWindowControlPanelHiddenPx(
                        controlPanelAutoHide = controlPanelAutoHide,
                        controlPanelHeightPx = controlPanelHeightPx,
                        panelHiddenPx = panelHiddenPx,
                    )
                        .roundToInt()
            // Clamped at zero so a hidden amount larger than the panel never yields a negative
            // inset.
            val controlPanelVisibleDp = with(density) {
                controlPanelVisiblePx.coerceAtLeast(0).toDp()
            }
            controlPanelVisibleDp + CurrentSubheadingTopInset
        }
    }

    // Back handling goes to the same onDismiss as a tap on the backdrop.
    OverlayBackHandler(onBack = onDismiss)

    // Kept across recompositions for the backdrop click; with a null indication the tap shows no
    // ripple.
    val dismissInteractionSource = remember { MutableInteractionSource() }
    // Fills the whole area, and zIndex 5 draws it above siblings with a lower z index, so any tap
    // that the balloon does not consume dismisses it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .zIndex(5f)
            .nonFocusableClickable(
                interactionSource = dismissInteractionSource,
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        val bodyConstraints = this
        // E.g. a 400 dp wide box gives a balloon at most 340 dp wide, and an 800 dp tall box a
        // balloon at most 360 dp tall.
        val maxBalloonWidth = bodyConstraints.maxWidth * CurrentSubheadingMaxWidthFraction
        val maxBalloonHeight = bodyConstraints.maxHeight * CurrentSubheadingMaxHeightFraction
        val balloonInteractionSource = remember { MutableInteractionSource() }
        // Padding comes before the size limits in the chain, so the 85% and 45% caps apply to the
        // balloon inside the padding.
        BalloonBody(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = CurrentSubheadingHorizontalPadding,
                    top = topInset,
                    end = CurrentSubheadingHorizontalPadding,
                )
                .widthIn(max = maxBalloonWidth)
                .heightIn(max = maxBalloonHeight)
                .studyContentScalePinchLayer(
                    pinchChangesContentScale = pinchChangesContentScale,
                    contentScalePercentage = contentScalePercentage,
                    contentScalePreviewPercentage = contentScalePreviewPercentage,
                    onContentScalePreviewChanged = onContentScalePreviewChanged,
                    onContentScaleCommitted = onContentScaleCommitted,
                )
                // Consumes clicks on the balloon so they don't reach the dismissing backdrop.
                .nonFocusableClickable(
                    interactionSource = balloonInteractionSource,
                    indication = null,
                    onClick = {},
                ),
            contentPadding = BalloonContentPadding,
        ) {
            // The vertical scroll inside the capped height lets long content scroll rather than be
            // cut off, and the selection container lets the user select its text.
            SelectionContainer(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                TightTextLinkTouchTarget {
                    BasicText(
                        text = annotatedContent,
                        style = bodyTextStyle,
                    )
                }
            }
        }
    }
}

/**
 * Joins the display lines with newlines, styles plain parts with the body colour and wraps link
 * parts in clickable annotations.
 */
private fun buildCurrentSubheadingAnnotatedString(
    displayLines: List<List<CurrentSubheadingDisplayPart>>,
    emptyLabel: String,
    textColor: Color,
    hyperlinkSpanStyle: SpanStyle,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // all() is also true for an empty list, so no lines at all and lines with no parts both show
    // only the empty label.
    val allLinesAreEmpty = displayLines.all { lineParts -> lineParts.isEmpty() }
    if (allLinesAreEmpty) {
        withStyle(SpanStyle(color = textColor)) {
            append(emptyLabel)
        }
        return@buildAnnotatedString
    }
    displayLines.forEachIndexed { lineIndex, lineParts ->
        if (lineIndex > 0) {
            append('\n')
        }
        if (lineParts.isEmpty()) {
            // An empty line between non-empty ones becomes a single space, so the line stays in
            // the text.
            append(' ')
        } else {
            lineParts.forEach { part ->
                when (part) {
                    is CurrentSubheadingDisplayPart.Text -> {
                        withStyle(SpanStyle(color = textColor)) {
                            append(part.value)
                        }
                    }

                    is CurrentSubheadingDisplayPart.Link -> {
                        // The tag encodes book, chapter and verse, e.g. book 43, chapter 3, verse
                        // 16 gives "subheading:43:3:16"; a click calls the callback with the
                        // part's own reference.
                        val linkAnnotation = LinkAnnotation.Clickable(
                            tag = "subheading:${part.reference.bookNumber}:${part.reference.chapterNumber}:${part.reference.verseNumber}",
                            styles = TextLinkStyles(style = hyperlinkSpanStyle),
                        ) {
                            onBibleHyperlinkActivated(part.reference)
                        }
                        // Only the label is visible; the reference stays in the annotation.
                        withLink(linkAnnotation) {
                            append(part.label)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scales the stored size by the content multiplier before converting it, e.g. 18 dp at multiplier
 * 1.25 passes 22.5 to styleFontSize, and resolves the colour for day or night mode.
 */
private fun ua.fenvovan.mp.domain.style.StyleTextStyle.toComposeTextStyle(
    useNightMode: Boolean,
    contentScaleMultiplier: Float,
    density: Density,
): TextStyle = TextStyle(
    color = color.resolveArgb(useNightMode).toComposeColorFromArgb(),
    fontSize = density.styleFontSize(textSizeDp * contentScaleMultiplier),
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
    fontFamily = fontFamilyForPreset(fontName),
)

/**
 * Only the three preset names map to a family; any other name gives null, so the text uses the
 * default font family.
 */
private fun fontFamilyForPreset(fontName: String): FontFamily? = when (fontName) {
    "serif" -> FontFamily.Serif
    "sans" -> FontFamily.SansSerif
    "monospace" -> FontFamily.Monospace
    else -> null
}
