/*
 * Shows one footnote in a balloon anchored to its word in the Bible text, and handles links,
 * resizing and pinch scaling inside it. The anchor geometry is looked up once from the scroll
 * snapshot; Balloon gets lambdas that turn it into viewport positions, so the balloon follows
 * scrolling without a new lookup. Local state tracks three things: whether the balloon fills the
 * host, whether the rendered HTML overflows vertically, and which unsupported link type is being
 * reported. The overflow flag decides whether a maximize control appears. Link clicks are resolved
 * into actions and either go to caller callbacks or open a dialog, and while that dialog is up the
 * overlay's back handling is off.
 */
package ua.fenvovan.mp.feature.bible.footnote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.gesture.studyContentScalePinchLayer
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkType
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.feature.bible.balloon.Balloon
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximize
import ua.fenvovan.mp.feature.bible.balloon.BalloonMaximizeButton
import ua.fenvovan.mp.feature.bible.balloon.BalloonInBodyMaximizeButton
import ua.fenvovan.mp.feature.bible.balloon.BalloonPlacementMode
import ua.fenvovan.mp.feature.bible.balloon.BalloonContentPadding
import ua.fenvovan.mp.feature.bible.balloon.BalloonUnderButtonSize
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseHtmlWithBookTypography
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlBodyContent
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlBodyTextSource
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.balloon_back_cd
import ua.fenvovan.mp.shared.generated.resources.bible_footnote_viewer_missing_text
import ua.fenvovan.mp.shared.generated.resources.common_ok
import ua.fenvovan.mp.shared.generated.resources.module_overlay_unsupported_hyperlink_title

/**
 * Balloon overlay that shows one Bible footnote anchored to its word in the Bible text.
 *
 * The footnote HTML is rendered with [ModuleHtmlBodyContent]; Bible text gets the book typography.
 * Back and maximize/restore buttons are shown either under the balloon or inside its body.
 * Hyperlinks that cannot be opened here show an "unsupported hyperlink" dialog.
 */
@Composable
fun BibleFootnoteBalloonOverlay(
    viewerState: BibleFootnoteViewerState,
    snapshot: BibleScrollLinesSnapshot,
    scrollController: BibleScrollController,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    contentWidthPx: Int,
    /** Current study-content scale, in percent. */
    contentScalePercentage: Int,
    /** Pinch preview scale, in percent; null when no preview is active. */
    contentScalePreviewPercentage: Int? = null,
    /** Whether pinching inside the balloon changes the content scale. */
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    /** Base URL for module HTML fonts, or null for the default. */
    htmlFontsBaseUrl: String? = null,
    onBoundsInParentChanged: (Rect) -> Unit,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
    onOpenCommentaryArticle: (moduleAbbreviation: String?, BibleReference) -> Unit = { _, _ -> },
    onOpenDictionaryTopic: (String) -> Unit = {},
    onDismiss: () -> Unit,
    backEnabled: Boolean = false,
    onBack: () -> Unit = {},
    showControlButtonsUnderBalloon: Boolean = false,
    edgeToEdgeHost: Boolean = false,
    wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered per word key, scroll word location and snapshot, so the geometry is recomputed
    // only when the footnote target or the laid-out lines change; it may be null, and the position
    // lambdas below have fallbacks for that.
    val anchorGeometry = remember(
        viewerState.wordKey,
        viewerState.scrollWordLocation,
        snapshot,
    ) {
        snapshot.footnoteAnchorGeometry(
            wordKey = viewerState.wordKey,
            scrollWordLocation = viewerState.scrollWordLocation,
        )
    }
    // Keeps both limits at least 1, so a zero size before layout (for example contentWidthPx = 0)
    // becomes a 1 px limit instead of 0.
    val maxContentWidthPx = contentWidthPx.coerceAtLeast(1)
    val maxContentHeightPx = viewportHeightPx.coerceAtLeast(1)

    val html = viewerState.html

    // An empty or whitespace-only footnote shows the localized missing-text message instead of an
    // empty balloon.
    val displayHtml = if (html.isBlank()) stringResource(Res.string.bible_footnote_viewer_missing_text) else html
    // Not keyed on the word, so this value survives a change of footnote; null means no dialog is
    // shown.
    var unsupportedHyperlinkType by remember { mutableStateOf<HtmlContentHyperlinkType?>(null) }
    // Keyed on wordKey, so opening another footnote goes back to compact placement; the overflow
    // flag below is reset the same way until the new content reports again.
    var isExpandedToHost by remember(viewerState.wordKey) { mutableStateOf(false) }
    var hasContentOverflow by remember(viewerState.wordKey) { mutableStateOf(false) }
    // Whether a maximize or restore control is needed depends on both the expanded state and the
    // last overflow report.
    val showMaximizeButton = BalloonMaximize.shouldShowButton(
        expandedToHost = isExpandedToHost,
        contentOverflows = hasContentOverflow,
    )
    // Exactly one of these two flags is true: buttons go in the slot under the balloon when the
    // caller asks for it, otherwise inside the body.
    val maximizeUnderBalloon = showControlButtonsUnderBalloon
    val maximizeInBody = !showControlButtonsUnderBalloon
    // Back dismisses the whole overlay only while no unsupported-link dialog is open.
    OverlayBackHandler(enabled = unsupportedHyperlinkType == null, onBack = onDismiss)

    // These are lambdas rather than values, so Balloon can evaluate them whenever it needs to.
    val triggerCenterXCalc = remember(anchorGeometry, viewportWidthPx) {
        { anchorCenterXInViewport(anchorGeometry, viewportWidthPx) }
    }
    // The top lambda subtracts the controller's draw offset at call time, so it tracks scrolling.
    // For example, a line top of 1200 in content space with drawOffsetPx 900 gives a viewport y of
    // 300; with no geometry the lambda returns null.
    val triggerTopCalc = remember(anchorGeometry, scrollController) {
        { anchorGeometry?.let { it.lineTopInContentSpace - scrollController.drawOffsetPx } }
    }
    // Without geometry the anchor line height is taken as 0.
    val triggerHeightCalc = remember(anchorGeometry) {
        { anchorGeometry?.lineHeightPx ?: 0 }
    }

    val placementMode = if (isExpandedToHost) BalloonPlacementMode.HOST_FILL else BalloonPlacementMode.COMPACT

    // Remembered per callback, so Balloon gets the same lambda instance across recompositions
    // unless the caller passes a new callback.
    val onBoundsChangedCallback = remember(onBoundsInParentChanged) {
        { bounds: Rect -> onBoundsInParentChanged(bounds) }
    }

    // This slot is null when buttons live in the body, or when neither back nor maximize would
    // show, so Balloon never gets an empty button row.
    val maximizeUnderContent: (@Composable () -> Unit)? = if (maximizeUnderBalloon && (backEnabled || showMaximizeButton)) {
        {
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                if (backEnabled) {
                    SquareIconButton(
                        onClick = onBack,
                        imageVector = FenvoVanIcons.arrowBack,
                        contentDescription = stringResource(Res.string.balloon_back_cd),
                        iconSize = UiDimensions.smallIconSize,
                        buttonSize = BalloonUnderButtonSize,
                    )
                }
                if (showMaximizeButton) {
                    // Both handlers flip the shared isExpandedToHost state. That switches
                    // placementMode to HOST_FILL, and the content then fills the available size.
                    val onMax = { isExpandedToHost = true }
                    val onMin = { isExpandedToHost = false }
                    BalloonMaximizeButton(
                        expandedToHost = isExpandedToHost,
                        onExpandToHost = onMax,
                        onRestoreFromHost = onMin,
                    )
                }
            }
        }
    } else null

    Balloon(
        anchorCenterXViewport = triggerCenterXCalc,
        anchorLineTopViewportY = triggerTopCalc,
        anchorLineHeightPx = triggerHeightCalc,
        anchorGeometry = anchorGeometry,
        scrollController = scrollController,
        viewportWidthPx = viewportWidthPx,
        viewportHeightPx = viewportHeightPx,
        maxContentWidthPx = maxContentWidthPx,
        maxContentHeightPx = maxContentHeightPx,
        placementMode = placementMode,
        editingLatchedPlaceAbove = null,
        edgeToEdgeHost = edgeToEdgeHost,
        onBoundsInParentChanged = onBoundsChangedCallback,
        modifier = modifier,
        buttons = maximizeUnderContent,
    ) {
        // Remembered per the three navigation callbacks. Each href is resolved with a null second
        // argument. Bible, commentary and dictionary actions go to the caller. Strong-number and
        // external actions are not routed anywhere; they only set the dialog type.
        val htmlHyperlinkClicked: (String) -> Unit = remember(
            onBibleHyperlinkActivated,
            onOpenCommentaryArticle,
            onOpenDictionaryTopic,
        ) {
            { href: String ->
                val action = resolveHtmlContentHyperlinkAction(href, null)
                when (action) {
                    is HtmlContentHyperlinkAction.NavigateBible -> onBibleHyperlinkActivated(action.reference)
                    is HtmlContentHyperlinkAction.OpenCommentary -> onOpenCommentaryArticle(
                        action.moduleAbbreviation,
                        action.reference,
                    )
                    is HtmlContentHyperlinkAction.OpenDictionary -> onOpenDictionaryTopic(action.topic)
                    is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> {
                        action.strongNumber
                        unsupportedHyperlinkType = HtmlContentHyperlinkType.STRONG_NUMBER_USAGE
                    }
                    is HtmlContentHyperlinkAction.OpenExternal -> {
                        action.url
                        unsupportedHyperlinkType = HtmlContentHyperlinkType.EXTERNAL
                    }
                    is HtmlContentHyperlinkAction.Unsupported -> {
                        // An unsupported action carries its own link type, which the dialog turns
                        // into a label.
                        unsupportedHyperlinkType = action.info.type
                    }
                }
            }
        }

        // When expanded, the pinch layer fills the host; in compact mode it wraps the content.
        // Pinch gestures only report the preview and the committed scale to the caller, and the
        // scale in effect comes back through contentScalePercentage.
        Box(
            modifier = Modifier.then(if (isExpandedToHost) Modifier.fillMaxSize() else Modifier).studyContentScalePinchLayer(
                pinchChangesContentScale = pinchChangesContentScale,
                contentScalePercentage = contentScalePercentage,
                contentScalePreviewPercentage = contentScalePreviewPercentage,
                onContentScalePreviewChanged = onContentScalePreviewChanged,
                onContentScaleCommitted = onContentScaleCommitted,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The book-typography version is built for every footnote but is used only when
            // viewerState.isBibleText is true. The text source passed below marks the body as
            // Bible or study text to match.
            val bibleVerseHtml = rememberBibleVerseHtmlWithBookTypography(displayHtml, htmlFontsBaseUrl)
            val contentHtml = if (viewerState.isBibleText) bibleVerseHtml else displayHtml
            val highlightPlainTextRange = viewerState.highlightPlainTextRange
            val balloonTextSource = if (viewerState.isBibleText) {
                ModuleHtmlBodyTextSource.BIBLE
            } else {
                ModuleHtmlBodyTextSource.STUDY
            }
            ModuleHtmlBodyContent(
                html = contentHtml,
                highlightPlainTextRange = highlightPlainTextRange,
                modifier = if (isExpandedToHost) Modifier.fillMaxSize() else Modifier,
                contentScalePercentage = contentScalePercentage,
                textSource = balloonTextSource,
                htmlFontsBaseUrl = htmlFontsBaseUrl,
                onHyperlinkClick = htmlHyperlinkClicked,
                onVerticalOverflowChanged = { overflow: Boolean ->
                    if (hasContentOverflow != overflow) hasContentOverflow = overflow
                },
                wordActivationMode = wordActivationMode,
                onWordActivated = onWordActivated,
            )
            if (maximizeInBody) {
                if (backEnabled) {
                    // Pinned to the bottom-start corner and shifted down and left by the content
                    // padding, so it sits at the edge of the balloon padding rather than over the
                    // text.
                    SquareIconButton(
                        onClick = onBack,
                        imageVector = FenvoVanIcons.arrowBack,
                        contentDescription = stringResource(Res.string.balloon_back_cd),
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .offset(y = BalloonContentPadding, x = -BalloonContentPadding),
                        iconSize = UiDimensions.smallIconSize,
                        buttonSize = BalloonUnderButtonSize,
                    )
                }
                if (showMaximizeButton) {
                    val onMax = { isExpandedToHost = true }
                    val onMin = { isExpandedToHost = false }
                    // Same shared state as the under-balloon control, so expanding from either
                    // placement gives the same result.
                    BalloonInBodyMaximizeButton(
                        expandedToHost = isExpandedToHost,
                        onExpandToHost = onMax,
                        onRestoreFromHost = onMin,
                    )
                }
            }
        }
    }

    // Composed outside the balloon. Both the dismiss request and OK clear the state, which hides
    // the dialog and turns the overlay's back handling back on.
    unsupportedHyperlinkType?.let { linkType ->
        AppAlertDialog(
            onDismissRequest = { unsupportedHyperlinkType = null },
            confirmButton = {
                TextButton(onClick = { unsupportedHyperlinkType = null }) {
                    Text(stringResource(Res.string.common_ok))
                }
            },
            title = {
                Text(stringResource(Res.string.module_overlay_unsupported_hyperlink_title))
            },
            text = {
                Text("This ${unsupportedHyperlinkTypeLabel(linkType)} hyperlink is not supported yet.")
            },
        )
    }
}

/**
 * The when has no else branch, so each link type needs its own label here. For example, EXTERNAL
 * produces the message "This external hyperlink is not supported yet."
 */
private fun unsupportedHyperlinkTypeLabel(type: HtmlContentHyperlinkType): String = when (type) {
    HtmlContentHyperlinkType.DICTIONARY -> "dictionary"
    HtmlContentHyperlinkType.COMMENTARY -> "commentary"
    HtmlContentHyperlinkType.STRONG_NUMBER_USAGE -> "Strong number usage"
    HtmlContentHyperlinkType.EXTERNAL -> "external"
    HtmlContentHyperlinkType.BIBLE -> "Bible"
}

/** Horizontal anchor position, or the viewport center when the anchor geometry is unknown. */
private fun anchorCenterXInViewport(geometry: BibleRemarkAnchorGeometry?, viewportWidthPx: Int): Float {
    // Uses the tip's x in content space directly as the viewport x. When there is no geometry it
    // falls back to half the viewport width, for example 540f for a 1080 px viewport.
    return geometry?.tipInContentSpace?.x ?: (viewportWidthPx / 2f)
}
