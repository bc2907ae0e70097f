/*
 * Draws the verse copy, share and settings dialog as a modal overlay: a dimmed full-screen scrim
 * holds a sized surface with a title bar, an optional set picker, and either the quick step or the
 * scrollable customize step. The screen keeps no state of its own. Every value it shows comes from
 * VersesSharingState. Each user action goes out as a VersesSharingUiEvent through onEvent, except
 * closing, which calls onDismiss. A delete confirmation dialog is drawn after the overlay while a
 * delete is pending, and the back handler is turned off during that time.
 */
package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.taskDialogTitleTextStyle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_apply_cd
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_cancel_edit_cd
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_close_cd
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_dialog_title_copy
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_dialog_title_share
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_settings_set
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_verse_copying_and_sharing

/**
 * hostSize is in pixels and sets the dialog bounds. moduleAbbreviationOptions is used only by the
 * customize step. previewTextProvider, when given, is passed unchanged to the quick step.
 */
@Composable
fun VersesSharingScreen(
    hostSize: IntSize,
    state: VersesSharingState,
    windowState: BibleWindowState,
    moduleAbbreviationOptions: List<String>,
    onEvent: (VersesSharingUiEvent) -> Unit,
    onDismiss: () -> Unit,
    previewTextProvider: ((VersesSharingSettings) -> String?)? = null
) {
    TrackUiOverlay(false)
    // This handler does nothing while pendingSetAction is DELETE. In SETTINGS mode, back closes
    // the whole dialog, even in the customize step. In COPY or SHARE mode, back from customize
    // sends CancelCustomize to return to the quick step, and back from the quick step closes the
    // dialog.
    OverlayBackHandler(enabled = state.pendingSetAction != VersesSharingSetMenuAction.DELETE) {
        if (state.mode == VersesSharingDialogMode.SETTINGS) {
            onDismiss()
        } else if (state.step == VersesSharingDialogStep.CUSTOMIZE) {
            onEvent(VersesSharingUiEvent.CancelCustomize)
        } else {
            onDismiss()
        }
    }
    val density = LocalDensity.current
    // Height is 72% of the host, clamped to 360–620dp. For example, 2400px at density 3 gives
    // 1728px, which is 576dp and is kept. 1000px at density 2 gives 360dp, the lower bound. A
    // height of zero or less means no measured size, so it falls back to 560dp.
    val dialogMaxHeight = if (hostSize.height > 0) {
        with(density) { (hostSize.height * 0.72f).toDp() }.coerceIn(360.dp, 620.dp)
    } else {
        560.dp
    }
    // Width is 92% of the host, clamped to 320–520dp. For example, 1080px at density 2.75 gives
    // about 993.6px, which is about 361dp. 2000px at density 2 gives 920dp, which is clamped to
    // 520dp. A width of zero or less falls back to 420dp.
    val dialogMaxWidth = if (hostSize.width > 0) {
        with(density) { (hostSize.width * 0.92f).toDp() }.coerceIn(320.dp, 520.dp)
    } else {
        420.dp
    }
    val palette = interfaceStyleColors()
    // These two sources are remembered so the indication-free clickables keep the same source
    // across recompositions.
    val overlayScrimInteractionSource = remember { MutableInteractionSource() }
    val dialogInteractionSource = remember { MutableInteractionSource() }

    // Translucent scrim; tapping it dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10003f)
            .background(Color.Black.copy(alpha = 0.12f))
            .clickable(interactionSource = overlayScrimInteractionSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Width is fixed at the computed value, and height only grows up to the maximum. The
        // content column below repeats that height cap.
        Surface(
            modifier = Modifier
                .width(dialogMaxWidth)
                .heightIn(max = dialogMaxHeight)
                .interfacePopupElevation(UiDimensions.dialogElevation)
                // Swallows taps so they don't reach the scrim.
                .clickable(interactionSource = dialogInteractionSource, indication = null) {},
            shape = RoundedCornerShape(UiDimensions.dialogCornerRadius),
            color = palette.panelBackground,
            tonalElevation = 0.dp
        ) {
            // Layout runs top to bottom: title bar, then the set section if it applies, then the
            // body for the current step.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = dialogMaxHeight),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The apply button's enabled state follows editingNameValid, so apply cannot be
                // sent while the name being edited is invalid.
                VersesSharingTitleBar(
                    mode = state.mode,
                    step = state.step,
                    applyEnabled = state.editingNameValid,
                    onCancelCustomize = { onEvent(VersesSharingUiEvent.CancelCustomize) },
                    onApplyCustomize = { onEvent(VersesSharingUiEvent.ApplyCustomize) },
                    onDismiss = onDismiss
                )
                // The set list shows in the quick step of every mode, and in every step of
                // SETTINGS mode. So SETTINGS keeps the list above the editor, while COPY and SHARE
                // hide it during customize.
                if (state.step == VersesSharingDialogStep.QUICK || state.mode == VersesSharingDialogMode.SETTINGS) {
                    VersesSharingSetSection(
                        draftPreferences = state.draftPreferences,
                        editingSetId = state.editingSetId,
                        onSetSelected = { setId ->
                            onEvent(VersesSharingUiEvent.SetSelected(setId))
                        },
                        onEditSet = { onEvent(VersesSharingUiEvent.EditSet(it)) },
                        onSetMenuAction = { onEvent(VersesSharingUiEvent.SetMenuAction(it)) }
                    )
                }
                when (state.step) {
                    // The quick step body is not scrolled here. Only the customize body below gets
                    // a scroll container.
                    VersesSharingDialogStep.QUICK -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = UiDimensions.dialogSectionSpacing, bottom = UiDimensions.dialogSectionSpacing),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The module abbreviation comes from the window state here. The
                            // customize step instead gets the full list of options. The primary
                            // action and defect report are sent only as events.
                            VersesSharingQuickStep(
                                mode = state.mode,
                                context = state.context,
                                state = windowState,
                                draftPreferences = state.draftPreferences,
                                editingSetId = state.editingSetId,
                                previewExpanded = state.previewExpanded,
                                moduleAbbreviation = windowState.moduleAbbreviation,
                                onPreviewExpandedChange = { onEvent(VersesSharingUiEvent.PreviewExpandedChanged(it)) },
                                onPrimaryAction = { onEvent(VersesSharingUiEvent.PrimaryAction) },
                                onReportDefect = { onEvent(VersesSharingUiEvent.ReportDefect) },
                                previewTextProvider = previewTextProvider
                            )
                        }
                    }
                    // The customize step edits editingSettings and editingSetName, not
                    // draftPreferences. Each change goes back as an event and comes back in
                    // through state.
                    VersesSharingDialogStep.CUSTOMIZE -> {
                        // Height is capped 56dp below the dialog maximum, so a 360dp dialog gives
                        // a 304dp body. The body scrolls when its content is taller. The padding
                        // comes after verticalScroll, so it scrolls with the content.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = dialogMaxHeight - 56.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(top = UiDimensions.dialogSectionSpacing, bottom = UiDimensions.dialogSectionSpacing),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            VersesSharingCustomizeStep(
                                settings = state.editingSettings,
                                setName = state.editingSetName,
                                canRename = state.canRenameEditingSet,
                                context = state.context,
                                expandedGroups = state.expandedGroups,
                                moduleAbbreviationOptions = moduleAbbreviationOptions,
                                onExpandedGroupsChanged = { onEvent(VersesSharingUiEvent.ExpandedGroupsChanged(it)) },
                                onSettingsChanged = { onEvent(VersesSharingUiEvent.SettingsChanged(it)) },
                                onSetNameChanged = { onEvent(VersesSharingUiEvent.SetNameChanged(it)) }
                            )
                        }
                    }
                }
            }
        }
    }

    // This is drawn after the scrim Box, so the confirmation appears on top of it. The when is
    // exhaustive: EDIT, DUPLICATE and null draw nothing here. The dialog shows editingSetName, so
    // that field must name the set being deleted.
    when (state.pendingSetAction) {
        VersesSharingSetMenuAction.DELETE -> {
            VersesSharingSetDeleteDialog(
                setName = state.editingSetName,
                onConfirm = { onEvent(VersesSharingUiEvent.ConfirmDeleteSet) },
                onDismiss = { onEvent(VersesSharingUiEvent.DismissDeleteSet) }
            )
        }
        VersesSharingSetMenuAction.EDIT, VersesSharingSetMenuAction.DUPLICATE, null -> Unit
    }
}

/**
 * Picks the title by mode. In the customize step of COPY or SHARE, it adds a subtitle and swaps
 * the close button for cancel and apply buttons. SETTINGS mode always shows only the close button,
 * even while customizing.
 */
@Composable
private fun VersesSharingTitleBar(
    mode: VersesSharingDialogMode,
    step: VersesSharingDialogStep,
    applyEnabled: Boolean,
    onCancelCustomize: () -> Unit,
    onApplyCustomize: () -> Unit,
    onDismiss: () -> Unit
) {
    val palette = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogTitleHeaderPadding()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title column all width not taken by the trailing buttons, so the
        // buttons stay at the end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .dialogHeaderTitlePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The when over mode is exhaustive, so adding a mode means adding a title here.
            Text(
                text = when (mode) {
                    VersesSharingDialogMode.COPY -> stringResource(Res.string.verses_sharing_dialog_title_copy)
                    VersesSharingDialogMode.SHARE -> stringResource(Res.string.verses_sharing_dialog_title_share)
                    VersesSharingDialogMode.SETTINGS -> stringResource(Res.string.workspace_settings_verse_copying_and_sharing)
                },
                color = palette.foreground,
                style = taskDialogTitleTextStyle()
            )
            // This is the same condition that chooses the trailing buttons below, so the subtitle
            // shows exactly when cancel and apply do.
            if (step == VersesSharingDialogStep.CUSTOMIZE && mode != VersesSharingDialogMode.SETTINGS) {
                Text(
                    text = stringResource(Res.string.verses_sharing_settings_set),
                    color = palette.primaryActionBackground,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        if (step == VersesSharingDialogStep.CUSTOMIZE && mode != VersesSharingDialogMode.SETTINGS) {
            // Cancel sends the same CancelCustomize event as the back handler in COPY and SHARE
            // modes.
            SquareIconButton(
                onClick = onCancelCustomize,
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.verses_sharing_cancel_edit_cd),
                tint = palette.foreground
            )
            // When apply is disabled, its tint also drops to ancillaryText, so it looks inactive
            // as well as ignoring clicks.
            SquareIconButton(
                onClick = onApplyCustomize,
                imageVector = FenvoVanIcons.checkBold,
                contentDescription = stringResource(Res.string.verses_sharing_apply_cd),
                enabled = applyEnabled,
                tint = if (applyEnabled) palette.foreground else palette.ancillaryText
            )
        } else {
            // Close calls onDismiss directly, the same as tapping the scrim, with no event sent
            // through onEvent.
            TaskDialogCloseIconButton(
                onClick = onDismiss,
                contentDescription = stringResource(Res.string.verses_sharing_close_cd),
                tint = palette.foreground
            )
        }
    }
}
