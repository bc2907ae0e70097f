/*
 * Builds a floating panel where the user adjusts four scale percentages (Bible, study, notes and
 * interface), each with a stepper, a reset-to-100 button and a slider bounded to 10..500, and a
 * live sample beneath. WorkspaceContentScaleScreen owns the scroll state and a showCopyConfirm
 * flag and passes both down through WorkspaceContentScalePanel and
 * WorkspaceContentScaleScreenContent to the section composables. Every change leaves as a
 * WorkspaceContentScaleUiEvent through onEvent; the screen keeps no percentage of its own and
 * redraws only from the state it is given. The Bible section appears only when
 * state.hasBibleWindow is true, and its copy icon sets the shared flag that opens a confirm dialog
 * sending CopyBibleScaleToOtherWindows.
 */
package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.style.StyleTextStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_decrease_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_increase_cd
import ua.fenvovan.mp.common.ui.style.ProvideUnscaledInterface
import ua.fenvovan.mp.shared.generated.resources.content_scale_interface_section
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.DayNightColor
import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm_primary
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm_secondary
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.shared.generated.resources.content_scale_ancillary_sample
import ua.fenvovan.mp.shared.generated.resources.content_scale_ancillary_section
import ua.fenvovan.mp.shared.generated.resources.content_scale_bible_sample
import ua.fenvovan.mp.shared.generated.resources.content_scale_bible_section
import ua.fenvovan.mp.shared.generated.resources.content_scale_keep
import ua.fenvovan.mp.shared.generated.resources.content_scale_notes_sample
import ua.fenvovan.mp.shared.generated.resources.content_scale_notes_section
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_title
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import ua.fenvovan.mp.common.ui.style.ProvideInterfaceScale
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.shared.generated.resources.content_scale_interface_sample
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderState
import androidx.compose.ui.unit.DpSize

// Pieces of the compact content scale slider: value change, thumb and track.

private val ContentScalePanelWidth = 280.dp

/**
 * Margin on every side of the panel; WorkspaceContentScalePanel subtracts it twice from the
 * available height.
 */
private val ContentScalePanelMargin = 6.dp

/**
 * Start and end padding of the scrolling section list.
 */
private val ContentScalePanelHorizontalPadding = 10.dp

/**
 * Bottom padding under the last section in the scrolling list.
 */
private val ContentScalePanelContentPadding = 8.dp

/**
 * Vertical gap between sections in the scrolling list.
 */
private val ContentScaleGroupSpacing = 20.dp

/**
 * Stepper button size before scaledByInterface is applied.
 */
private val ContentScaleCompactIconButtonSize = 32.dp

/**
 * Fixed width of the entry percentage column, so the stepper keeps its position whatever the
 * number of digits.
 */
private val ContentScaleAncillaryLabelWidth = 40.dp

/**
 * Height of both the Box and the Slider in CompactContentScaleSlider.
 */
private val ContentScaleSliderRowHeight = 20.dp

/**
 * Track height used by CompactContentScaleSliderTrack.
 */
private val ContentScaleSliderTrackHeight = 2.dp

/**
 * Edge of the square thumb drawn by CompactContentScaleSliderThumb.
 */
private val ContentScaleSliderThumbSize = 12.dp

/**
 * Gap between the rows inside one section: title, stepper row, slider and sample.
 */
private val ContentScaleStepperToSliderGap = 2.dp

/**
 * Side margin of each sample line.
 */
private val ContentScaleSampleHorizontalMargin = 20.dp

private const val ContentScaleAdjustmentStep = 1

/**
 * Entry point of the panel. The OverlayBackHandler block and the header cancel both send Cancel,
 * and the header confirm sends Commit. A change of focus scrolls the samples. The copy dialog is
 * composed here, outside the panel, and needs both the flag and a Bible window.
 */
@Composable
fun WorkspaceContentScaleScreen(
    state: WorkspaceContentScaleState,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    TrackUiOverlay(false)
    OverlayBackHandler {
        onEvent(WorkspaceContentScaleUiEvent.Cancel)
    }

    val colors = interfaceStyleColors()
    val panelShape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
    val panelElevation = panelElevationDp()
    // Created here rather than in the content so that the focus effect below and the scrolling
    // column share one ScrollState.
    val scrollState = rememberScrollState()
    // The dialog flag is shared by the copy icon, both dialog buttons and the dismiss handler.
    // Because it lives in remember, it survives recomposition but not leaving the composition.
    val showCopyConfirm = remember { mutableStateOf(false) }

    // Scroll the samples so that the section of the focused content is in view.
    LaunchedEffect(state.focus) {
        // Targets are fractions of the current scroll range. With maxValue 900, BIBLE goes to 0,
        // STUDY to 225, NOTES to 600 (900*2/3 in integer math) and INTERFACE to 900. The effect
        // runs on first composition and again only when state.focus changes, so a manual scroll
        // stays until the focus changes.
        when (state.focus) {
            WorkspaceContentScaleFocus.BIBLE -> scrollState.scrollTo(0)
            WorkspaceContentScaleFocus.STUDY -> scrollState.scrollTo(scrollState.maxValue / 4)
            WorkspaceContentScaleFocus.NOTES -> scrollState.scrollTo(scrollState.maxValue * 2 / 3)
            WorkspaceContentScaleFocus.INTERFACE -> scrollState.scrollTo(scrollState.maxValue)
        }
    }
    // The hasBibleWindow check also hides an open dialog if the Bible window goes away. The flag
    // itself stays true in that case, so the dialog reappears if the window returns.
    if (showCopyConfirm.value && state.hasBibleWindow) {
        // onDismissRequest is remembered without keys because it only writes the same
        // MutableState, so one lambda instance serves every recomposition.
        AppAlertDialog(
            onDismissRequest = remember {
                { showCopyConfirm.value = false }
            },
            confirmButton = { ConfirmPrimaryButton(onEvent, showCopyConfirm) },
            dismissButton = { ConfirmSecondaryButton(showCopyConfirm) },
            text = { CopyConfirmText(state, colors) },
        )
    }

    // BoxWithConstraints supplies maxHeight, which the panel extension reads to cap its height.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        WorkspaceContentScalePanel(
            panelElevation = panelElevation,
            panelShape = panelShape,
            onEvent = onEvent,
            scrollState = scrollState,
            state = state,
            bibleBodyTextStyle = bibleBodyTextStyle,
            studyBodyTextStyle = studyBodyTextStyle,
            notesBodyTextStyle = notesBodyTextStyle,
            showCopyConfirm = showCopyConfirm,
        )
    }
}

/**
 * One content axis: a bold title with an optional trailing slot, a row with the entry percentage,
 * stepper and reset, then the slider and a sample line sized by the current percentage. The
 * stepper, the reset button and the slider all report through the same onPercentageChange, so the
 * caller receives one kind of change whatever control was used.
 */
@Composable
private fun ContentScaleAxisSection(
    title: String,
    percentage: Int,
    entryPercentage: Int,
    sampleText: String,
    bodyTextStyle: StyleTextStyle,
    onPercentageChange: (Int) -> Unit,
    titleTrailing: (@Composable () -> Unit)? = null,
) {
    val scheme = interfaceStyleColors()
    // These bounds match the slider's valueRange of 10..500. At 11 a decrement sends 10 and the
    // button is then disabled; at 500 the increment is disabled. The lambdas below do not clamp,
    // so these flags are what keep the stepper inside the range.
    val canDecrease = percentage > 10
    val canIncrease = percentage < 500
    val ancillaryStyle = MaterialTheme.typography.labelSmall

    Column(verticalArrangement = Arrangement.spacedBy(ContentScaleStepperToSliderGap)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = scheme.foreground,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
            )
            // Only the Bible section passes a trailing slot (the copy icon). Elsewhere it is null
            // and the title takes the whole row through weight(1f).
            titleTrailing?.invoke()
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // entryPercentage is shown in the fixed 40 dp column in the ancillary colour, clipped
            // to one line.
            Text(
                text = entryPercentage.toString(),
                modifier = Modifier.width(ContentScaleAncillaryLabelWidth),
                color = scheme.ancillaryText,
                style = ancillaryStyle,
                textAlign = TextAlign.Start,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )

            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
            ) {
                val centeredPercentTextTypography =
                    MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)

                val percentLabel = "$percentage%"

                // Keyed on percentage so that the lambda captures the current value. If it were
                // keyed only on onPercentageChange, a lambda created at 100 would keep sending 99
                // after the value moved to 120.
                val onDecreasePct = remember(percentage, onPercentageChange) {
                    { onPercentageChange(percentage - 1) }
                }
                val onIncreasePct = remember(percentage, onPercentageChange) {
                    { onPercentageChange(percentage + 1) }
                }

                StepperValueControls(
                    valueText = percentLabel,
                    onDecrement = onDecreasePct,
                    onIncrement = onIncreasePct,
                    canDecrement = canDecrease,
                    canIncrement = canIncrease,
                    valueStyle = centeredPercentTextTypography,
                    valueColor = scheme.foreground,
                    buttonSize = ContentScaleCompactIconButtonSize.scaledByInterface(),
                    spacing = 2.dp,
                    decrementContentDescription = stringResource(Res.string.content_scale_decrease_cd),
                    incrementContentDescription = stringResource(Res.string.content_scale_increase_cd),
                )
            }

            // Resets this axis to 100%.
            val on100Pct = remember(onPercentageChange) { { onPercentageChange(100) } }

            SecondaryActionButton(
                onClick = on100Pct,
                content = {
                    contentScaleAxisSection(ancillaryStyle)
                },
            )
        }

        // The slider and stepper share percentage, so dragging changes the stepper label only once
        // the caller feeds the new state back.
        CompactContentScaleSlider(percentage = percentage, onPercentageChange = onPercentageChange)

        // The sample is drawn in this axis's body style, scaled by the section's current
        // percentage.
        ContentScaleSampleText(
            text = sampleText,
            percentage = percentage,
            bodyTextStyle = bodyTextStyle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ContentScaleSampleHorizontalMargin),
        )
    }
}

// Interface scale section: the entry percentage, the stepper controls with a reset action,
// the compact slider and the unscaled interface block.
@Composable
private fun InterfaceScaleAxisSection(
    percentage: Int,
    entryPercentage: Int,
    onPercentageChange: (Int) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        verticalArrangement = Arrangement.spacedBy(ContentScaleStepperToSliderGap),
    ) {
        // Same 10..500 limits as the content axes and the slider range; the step lambdas below do
        // not clamp either.
        val canDecrease = percentage > 10
        val canIncrease = percentage < 500
        val percentageStyle = MaterialTheme.typography.titleSmall.copy(
            fontWeight = FontWeight.Bold,
        )
        val ancillaryLabelStyle = MaterialTheme.typography.labelSmall
        Text(
            text = stringResource(Res.string.content_scale_interface_section),
            modifier = Modifier.fillMaxWidth(),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Entry percentage in the same fixed-width ancillary column as the content axes.
            Text(
                text = entryPercentage.toString(),
                modifier = Modifier.width(ContentScaleAncillaryLabelWidth),
                color = colors.ancillaryText,
                style = ancillaryLabelStyle,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                textAlign = TextAlign.Start,
            )
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The step lambdas are keyed on percentage for the same reason as in
                // ContentScaleAxisSection: they must capture the current value.
                StepperValueControls(
                    valueText = "$percentage%",
                    onDecrement = remember(percentage, onPercentageChange) {
                        { onPercentageChange(percentage - 1) }
                    },
                    onIncrement = remember(percentage, onPercentageChange) {
                        { onPercentageChange(percentage + 1) }
                    },
                    canDecrement = canDecrease,
                    canIncrement = canIncrease,
                    valueStyle = percentageStyle,
                    valueColor = colors.foreground,
                    buttonSize = ContentScaleCompactIconButtonSize.scaledByInterface(),
                    spacing = 2.dp,
                    decrementContentDescription = stringResource(Res.string.content_scale_decrease_cd),
                    incrementContentDescription = stringResource(Res.string.content_scale_increase_cd),
                )
            }
            // Resets the interface scale to 100%.
            SecondaryActionButton(
                onClick = remember(onPercentageChange) { { onPercentageChange(100) } },
            ) {
                // The reset button's label is the literal "100", matching the value it sends.
                interfaceScaleAxisSection(ancillaryLabelStyle)
            }
        }
        // The slider uses the same 10..500 range as the stepper flags above.
        CompactContentScaleSlider(
            percentage = percentage,
            onPercentageChange = onPercentageChange,
        )
        // The sample is composed inside ProvideUnscaledInterface, and InterfaceScaleSampleText
        // opens ProvideInterfaceScale(percentage) within it. The scaledByInterface call in the
        // sample reads from that inner scope.
        ProvideUnscaledInterface {
            InterfaceScaleSampleText(percentage, colors)
        }
    }
}

/**
 * M3 Slider з тією самою фізикою (drag/touch), але з візуалом у chrome-style.
 */
@Composable
private fun CompactContentScaleSlider(
    percentage: Int,
    onPercentageChange: (Int) -> Unit,
) {
    // Colours come from the interface palette: foreground for the thumb and the active track,
    // separator for the inactive track.
    val chromeColors = interfaceStyleColors()
    val interactionSource = remember { MutableInteractionSource() }
    val sliderColors = SliderDefaults.colors(
        thumbColor = chromeColors.foreground,
        activeTrackColor = chromeColors.foreground,
        inactiveTrackColor = chromeColors.separator,
    )
    // The 20 dp row height also fixes the slider's own height, keeping each section compact.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ContentScaleSliderRowHeight),
        contentAlignment = Alignment.Center,
    ) {
        // Float values are rounded, not truncated: a drag landing at 123.6 sends 124, and 123.4
        // sends 123. Small moves can send the same integer several times in a row. The thumb is a
        // custom 12 by 26 dp bar with 3 dp corners that takes only its colour from sliderColors,
        // so interactionSource does not change its look. The track is 3 dp high, with no thumb
        // gap, square inner corners, no stop indicator and an empty tick painter.
        Slider(
            modifier = Modifier
                .fillMaxWidth()
                .height(ContentScaleSliderRowHeight),
            value = percentage.toFloat(),
            onValueChange = { onPercentageChange(it.roundToInt()) },
            valueRange = 10f..500f,
            interactionSource = interactionSource,
            colors = sliderColors,
            thumb = {
                Box(
                modifier = Modifier
                    .size(width = 12.dp, height = 26.dp)
                    .background(
                        color = sliderColors.thumbColor,
                        shape = RoundedCornerShape(3.dp),
                    ),
                )
            },
            track = { sliderState ->
                SliderDefaults.Track(
                    sliderState = sliderState,
                    colors = sliderColors,
                    modifier = Modifier.height(3.dp),
                    thumbTrackGapSize = 0.dp,
                    trackInsideCornerSize = 0.dp,
                    drawStopIndicator = null,
                    drawTick = { _, _ -> },
                )
            },
        )
    }
}

/**
 * One line of sample text in the axis's body style. Its size is multiplied by
 * WorkspaceContentScale.multiplier(percentage), its family is forced to SansSerif, and bold and
 * italic carry over from the style.
 */
@Composable
private fun ContentScaleSampleText(
    text: String,
    percentage: Int,
    bodyTextStyle: StyleTextStyle,
    modifier: Modifier = Modifier,
) {
    val chromeColors = interfaceStyleColors()
    val isNightMode = useAppearanceNightMode()
    val fontSizeMultiplier = WorkspaceContentScale.multiplier(percentage)
    // The colour is resolved for day or night first, then passed through ensureReadableOn against
    // the panel background, since the sample is drawn on the panel.
    val textColor = bodyTextStyle.color.resolveComposeColor(isNightMode)
        .ensureReadableOn(chromeColors.panelBackground)
    // The size is computed in dp (textSizeDp times the multiplier) and converted to a font size
    // through styleFontSize with the current density.
    val scaledTextSizeSp = styleFontSize(
        density = LocalDensity.current,
        sizeDp = bodyTextStyle.textSizeDp * fontSizeMultiplier,
    )
    // With no wrapping and a clip, a sample too wide for the panel is cut at the edge instead of
    // growing to extra lines.
    Text(
        text = text,
        modifier = modifier,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        softWrap = false,
        style = MaterialTheme.typography.bodyMedium.copy(
            color = textColor,
            fontSize = scaledTextSizeSp,
            fontWeight = if (bodyTextStyle.bold) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (bodyTextStyle.italic) FontStyle.Italic else FontStyle.Normal,
            fontFamily = FontFamily.SansSerif,
        ),
    )
}

/**
 * Picks the day or night ARGB value, then converts it to a Compose Color.
 */
private fun DayNightColor.resolveComposeColor(isNight: Boolean) =
    toComposeColorFromArgb(resolveArgb(isNight))

// Body text of the copy-confirm dialog, showing the current Bible percentage.
@Composable
private fun CopyConfirmText(state: WorkspaceContentScaleState, colors: InterfaceStyleColors) {
    // The Bible percentage is passed as the format argument of the string resource.
    Text(
        text = stringResource(Res.string.content_scale_copy_confirm, state.biblePercentage),
        color = colors.foreground,
    )
}

/**
 * Wraps a raw percentage into SetBiblePercentage with no range check; the value passes as given.
 */
private fun biblePercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetBiblePercentage(value)) }

/**
 * Same wrapping for SetStudyPercentage, with no range check.
 */
private fun studyPercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetStudyPercentage(value)) }

/**
 * Same wrapping for SetNotesPercentage, with no range check.
 */
private fun notesPercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetNotesPercentage(value)) }

/**
 * Same wrapping for SetInterfacePercentage, with no range check.
 */
private fun interfacePercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetInterfacePercentage(value)) }

@Composable
private fun CopyIconButton(showCopyConfirm: MutableState<Boolean>) {
    // Opens the copy dialog by setting the shared flag; the dialog itself is composed by
    // WorkspaceContentScaleScreen.
    SquareIconButton(
        onClick = { setShowCopyConfirm(showCopyConfirm, true) },
        imageVector = FenvoVanIcons.copy,
        contentDescription = stringResource(Res.string.content_scale_copy_cd),
    )
}

@Composable
private fun ConfirmPrimaryButton(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
    showCopyConfirm: MutableState<Boolean>,
) {
    // Sends the copy request and closes the dialog through onPrimaryAction.
    PrimaryActionButton(
        onClick = { onPrimaryAction(onEvent, showCopyConfirm) },
    ) {
        Text(stringResource(Res.string.content_scale_copy_confirm_primary))
    }
}

@Composable
private fun ConfirmSecondaryButton(showCopyConfirm: MutableState<Boolean>) {
    // Closes the dialog without sending any event.
    SecondaryActionButton(
        onClick = { setShowCopyConfirm(showCopyConfirm, false) },
    ) {
        Text(stringResource(Res.string.content_scale_copy_confirm_secondary))
    }
}

// Panel body: the commit/cancel header above the scrollable group of scale sections.
@Composable
private fun WorkspaceContentScaleScreenContent(
    state: WorkspaceContentScaleState,
    panelMaxHeight: Dp,
    scrollState: ScrollState,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    showCopyConfirm: MutableState<Boolean>,
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
) {
    // The column is capped at panelMaxHeight, the same limit as the surface, so the header and the
    // scrolling list together never exceed it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = panelMaxHeight),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Remembered on onEvent so the header receives the same lambdas across recompositions.
        val commitAction = remember(onEvent) {
            { onEvent(WorkspaceContentScaleUiEvent.Commit) }
        }
        val cancelAction = remember(onEvent) {
            { onEvent(WorkspaceContentScaleUiEvent.Cancel) }
        }
        TaskDialogConfirmCancelHeader(
            title = stringResource(Res.string.content_scale_title),
            onConfirm = commitAction,
            onCancel = cancelAction,
            cancelContentDescription = stringResource(Res.string.dialog_cancel_cd),
            confirmContentDescription = stringResource(Res.string.content_scale_keep),
        )
        // weight(1f, fill = false) gives the list only the height left below the header when the
        // content is taller than that, and lets it shrink to its content when it is shorter.
        // verticalScroll comes before padding, so the padding belongs to the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f, fill = false)
                .verticalScroll(state = scrollState)
                .padding(
                    start = ContentScalePanelHorizontalPadding,
                    end = ContentScalePanelHorizontalPadding,
                    bottom = ContentScalePanelContentPadding,
                ),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(ContentScaleGroupSpacing),
        ) {
            // Without a Bible window, the Bible section and its copy icon are left out. The dialog
            // condition in WorkspaceContentScaleScreen mirrors this check.
            if (state.hasBibleWindow) {
                ContentScaleAxisSection(
                    title = stringResource(Res.string.content_scale_bible_section),
                    percentage = state.biblePercentage,
                    entryPercentage = state.entryBiblePercentage,
                    sampleText = stringResource(Res.string.content_scale_bible_sample),
                    bodyTextStyle = bibleBodyTextStyle,
                    onPercentageChange = remember(onEvent) {
                        { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetBiblePercentage(value)) }
                    },
                    titleTrailing = {
                        IconButton(onClick = { showCopyConfirm.value = true }) {
                            Icon(Icons.Filled.ContentCopy, contentDescription = null)
                        }
                    },
                )
            }
            // The study axis has no trailing slot, and its handler is remembered on onEvent like
            // the others.
            ContentScaleAxisSection(
                title = stringResource(Res.string.content_scale_ancillary_section),
                percentage = state.studyPercentage,
                entryPercentage = state.entryStudyPercentage,
                sampleText = stringResource(Res.string.content_scale_ancillary_sample),
                bodyTextStyle = studyBodyTextStyle,
                onPercentageChange = remember(onEvent) {
                    { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetStudyPercentage(value)) }
                },
            )
            // The notes axis is built the same way as the study axis, with its own sample text and
            // body style.
            ContentScaleAxisSection(
                title = stringResource(Res.string.content_scale_notes_section),
                percentage = state.notesPercentage,
                entryPercentage = state.entryNotesPercentage,
                sampleText = stringResource(Res.string.content_scale_notes_sample),
                bodyTextStyle = notesBodyTextStyle,
                onPercentageChange = remember(onEvent) {
                    { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetNotesPercentage(value)) }
                },
            )
            // The interface axis takes no body style; its sample follows the interface scale
            // instead of a text style.
            InterfaceScaleAxisSection(
                percentage = state.interfacePercentage,
                entryPercentage = state.entryInterfacePercentage,
                onPercentageChange = remember(onEvent) {
                    { value: Int -> onEvent(WorkspaceContentScaleUiEvent.SetInterfacePercentage(value)) }
                },
            )
        }
    }
}

// Floating panel limited to the available height minus the margins on both sides.
@Composable
private fun BoxWithConstraintsScope.WorkspaceContentScalePanel(
    panelElevation: Dp,
    panelShape: RoundedCornerShape,
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
    scrollState: ScrollState,
    state: WorkspaceContentScaleState,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    showCopyConfirm: MutableState<Boolean>,
) {
    // Example: a maxHeight of 600 dp gives 588 dp. With only 8 dp available, the result would be
    // -4 dp, and coerceAtLeast turns it into 0 dp.
    val panelMaxHeight = (maxHeight - ContentScalePanelMargin * 2).coerceAtLeast(0.dp)
    // Padding comes first, so the margin lies outside the 280 dp width and the height cap. The
    // clip follows the elevation so the content is cut to the rounded shape. tonalElevation is 0,
    // so the colour stays panelBackground and any elevation effect comes from
    // interfacePopupElevation alone.
    Surface(
        modifier = Modifier
            .padding(ContentScalePanelMargin)
            .width(ContentScalePanelWidth)
            .heightIn(max = panelMaxHeight)
            .interfacePopupElevation(panelElevation)
            .clip(panelShape),
        shape = panelShape,
        color = interfaceStyleColors().panelBackground,
        tonalElevation = 0.dp,
    ) {
        // The same panelMaxHeight is passed in so the inner column can apply the same cap.
        WorkspaceContentScaleScreenContent(
            state = state,
            panelMaxHeight = panelMaxHeight,
            scrollState = scrollState,
            bibleBodyTextStyle = bibleBodyTextStyle,
            studyBodyTextStyle = studyBodyTextStyle,
            notesBodyTextStyle = notesBodyTextStyle,
            showCopyConfirm = showCopyConfirm,
            onEvent = onEvent,
        )
    }
}

/**
 * Label of the reset button for the content axes: the literal "100" in the ancillary style.
 */
@Composable
private fun RowScope.contentScaleAxisSection(ancillaryLabelStyle: TextStyle) {
    Text(text = "100", style = ancillaryLabelStyle)
}

/**
 * Label of the reset button for the interface axis, identical to the content axes' label.
 */
@Composable
private fun RowScope.interfaceScaleAxisSection(ancillaryLabelStyle: TextStyle) {
    Text(text = "100", style = ancillaryLabelStyle)
}

/**
 * An icon and a one-line label composed under ProvideInterfaceScale(percentage). The icon size
 * comes from scaledByInterface inside that scope, and the label is clipped without wrapping.
 */
@Composable
private fun InterfaceScaleSampleText(
    percentage: Int,
    colors: InterfaceStyleColors,
) {
    ProvideInterfaceScale(percentage) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ContentScaleSampleHorizontalMargin),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = FenvoVanIcons.beenhere,
                contentDescription = null,
                modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                tint = colors.foreground,
            )
            Text(
                text = stringResource(Res.string.content_scale_interface_sample),
                color = colors.foreground,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Slider values are passed on as whole percentages.
private fun contentScaleSliderValueChange(onPercentageChange: (Int) -> Unit): (Float) -> Unit = {
    onPercentageChange(it.toInt())
}

/**
 * Stock Material 3 thumb, 12 by 12 dp, with the given colours; always enabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactContentScaleSliderThumb(interactionSource: MutableInteractionSource, sliderColors: SliderColors) {
    SliderDefaults.Thumb(
        interactionSource = interactionSource,
        colors = sliderColors,
        enabled = true,
        thumbSize = DpSize(ContentScaleSliderThumbSize, ContentScaleSliderThumbSize),
    )
}

/**
 * Stock Material 3 track, 2 dp high, with no stop indicator and no gap to the thumb; always
 * enabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactContentScaleSliderTrack(sliderColors: SliderColors, sliderState: SliderState) {
    SliderDefaults.Track(
        sliderState = sliderState,
        modifier = Modifier.height(ContentScaleSliderTrackHeight),
        enabled = true,
        colors = sliderColors,
        drawStopIndicator = null,
        thumbTrackGapSize = 0.dp,
    )
}

/**
 * Single writer of the flag for the copy icon and the dialog's secondary button.
 */
private fun setShowCopyConfirm(showCopyConfirm: MutableState<Boolean>, show: Boolean) {
    showCopyConfirm.value = show
}

// Confirming the copy sends the request and closes the dialog.
private fun onPrimaryAction(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
    showCopyConfirm: MutableState<Boolean>,
) {
    // The event is sent first, then the flag is cleared, which removes the dialog on the next
    // recomposition.
    onEvent(WorkspaceContentScaleUiEvent.CopyBibleScaleToOtherWindows)
    showCopyConfirm.value = false
}
