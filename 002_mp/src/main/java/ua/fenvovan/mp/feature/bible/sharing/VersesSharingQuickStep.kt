/*
 * Renders the quick step of the verses-sharing dialog and the set picker shown with it. The quick
 * step shows a preview of the chosen verses, formatted with the settings of the set being edited,
 * plus the action buttons. The set section lists the sets as chips beside an overflow menu for
 * edit, duplicate and delete. Every composable reads the same draft preferences and editing set id
 * from the caller and reports choices only through callbacks, so the caller owns selection,
 * preview expansion and set changes. The only local state is whether the overflow menu is open.
 */
package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSetOperations
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_button_copy
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_button_share
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_report_defect
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_delete
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_duplicate
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_edit
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_menu_cd
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_settings_set
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_show_brief_preview
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_show_more_preview

/**
 * Shows the preview and the primary action for the current mode. The caller controls expansion
 * through previewExpanded and onPreviewExpandedChange, and this function only asks for a toggle.
 * The primary button reads "share" in SHARE mode and "copy" in both COPY and SETTINGS modes.
 */
@Composable
internal fun VersesSharingQuickStep(
    mode: VersesSharingDialogMode,
    context: VersesSharingDialogContext,
    state: BibleWindowState,
    draftPreferences: VersesSharingPreferences,
    editingSetId: String,
    previewExpanded: Boolean,
    moduleAbbreviation: String,
    onPreviewExpandedChange: (Boolean) -> Unit,
    onPrimaryAction: () -> Unit,
    onReportDefect: () -> Unit,
    previewTextProvider: ((VersesSharingSettings) -> String?)? = null,
) {
    // The preview follows editingSetId, so choosing another chip in VersesSharingSetSection
    // changes the preview on the next recomposition.
    val editingSettings = draftPreferences.sets.settingsFor(editingSetId)
    val previewSettings = editingSettings.forCopyShareDialogPreview()
    // An injected provider wins when it returns text. When it returns null, the preview is built
    // from the window state, so a provider can handle only some settings and leave the rest to the
    // default builder.
    val previewText = previewTextProvider?.invoke(previewSettings)
        ?: buildVersesSharingPreviewText(state, previewSettings)
    // When collapsed, the text goes through truncatePreviewText. The 280-character threshold used
    // by the toggle below is separate from that function, so changing one does not change the
    // other.
    val displayedPreview = if (previewExpanded) previewText else truncatePreviewText(previewText)

    val interfaceStyleColors = interfaceStyleColors()
    // The report-defect button appears only when sharing from the Bible window. Copy and settings
    // modes, and other contexts, never show it.
    val showReportDefect = mode == VersesSharingDialogMode.SHARE &&
        context == VersesSharingDialogContext.BIBLE_WINDOW

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.End,
    ) {
        // Only long previews can be toggled between brief and full form.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = previewText.length > 280,
                    onClick = { onPreviewExpandedChange(!previewExpanded) },
                )
                .padding(vertical = UiDimensions.spaceLg),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty or whitespace-only preview shows a dash instead of nothing.
            Text(
                text = displayedPreview.ifBlank { "—" },
                color = interfaceStyleColors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The hint uses the same 280-character test as the clickable region. A 300-character
            // preview shows the hint and toggles on tap, while a 280-character one shows no hint
            // and ignores taps. The hint reads "show brief" while expanded and "show more" while
            // collapsed.
            if (previewText.length > 280) {
                Text(
                    text = stringResource(
                        if (previewExpanded) Res.string.verses_sharing_show_brief_preview
                        else Res.string.verses_sharing_show_more_preview,
                    ),
                    color = interfaceStyleColors.hyperlink,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        if (showReportDefect) {
            SecondaryActionButton(
                onClick = onReportDefect,
            ) {
                // The module abbreviation is passed as the format argument of the report string.
                Text(stringResource(Res.string.verses_sharing_report_defect, moduleAbbreviation))
            }
        }
        PrimaryActionButton(
            onClick = onPrimaryAction,
        ) {
            Text(
                text = when (mode) {
                    VersesSharingDialogMode.COPY,
                    VersesSharingDialogMode.SETTINGS,
                    -> stringResource(Res.string.verses_sharing_button_copy)

                    VersesSharingDialogMode.SHARE -> stringResource(Res.string.verses_sharing_button_share)
                },
                color = interfaceStyleColors.primaryActionForeground,
            )
        }
    }
}

/**
 * Lays out a header above a row that holds the set chips and the overflow menu. The end padding is
 * zero while the start uses the dialog padding, so the menu button sits at the right edge of the
 * row. The chips take weight(1f), which leaves the menu button its own width at the end of the
 * row.
 */
@Composable
internal fun VersesSharingSetSection(
    draftPreferences: VersesSharingPreferences,
    editingSetId: String,
    onSetSelected: (String) -> Unit,
    onEditSet: (String) -> Unit,
    onSetMenuAction: (VersesSharingSetMenuAction) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(
            start = dialogHorizontalPadding(),
            top = UiDimensions.dialogSectionSpacing,
            end = 0.dp,
            bottom = UiDimensions.dialogSectionSpacing,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.verses_sharing_settings_set),
            color = interfaceStyleColors().ancillaryText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VersesSharingSetChips(
                preferences = draftPreferences,
                editingSetId = editingSetId,
                onSetSelected = onSetSelected,
                onEditSet = onEditSet,
                modifier = Modifier.weight(1f),
            )
            VersesSharingSetOverflowMenu(
                draftPreferences = draftPreferences,
                editingSetId = editingSetId,
                onSetMenuAction = onSetMenuAction,
            )
        }
    }
}

@Composable
internal fun VersesSharingSetOverflowMenu(
    draftPreferences: VersesSharingPreferences,
    editingSetId: String,
    onSetMenuAction: (VersesSharingSetMenuAction) -> Unit,
) {
    // The open flag is remembered locally, so it resets to closed when this menu leaves the
    // composition.
    var setMenuExpanded by remember { mutableStateOf(false) }
    val interfaceStyleColors = interfaceStyleColors()

    Box {
        SquareIconButton(
            onClick = { setMenuExpanded = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.verses_sharing_set_menu_cd),
            tint = interfaceStyleColors.foreground,
        )
        // The menu is aligned to the top end of the Box that also holds the button.
        InterfaceDropdownMenu(
            expanded = setMenuExpanded,
            onDismissRequest = { setMenuExpanded = false },
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            // Each item closes the menu first and then reports its action, so the menu never stays
            // open after a choice. Edit is always offered.
            InterfaceDropdownMenuItem(
                text = { Text(stringResource(Res.string.verses_sharing_set_edit)) },
                onClick = {
                    setMenuExpanded = false
                    onSetMenuAction(VersesSharingSetMenuAction.EDIT)
                },
            )
            // Duplicate is listed only while canAddSet accepts the current draft preferences.
            if (VersesSharingSetOperations.canAddSet(draftPreferences)) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.verses_sharing_set_duplicate)) },
                    onClick = {
                        setMenuExpanded = false
                        onSetMenuAction(VersesSharingSetMenuAction.DUPLICATE)
                    },
                )
            }
            // Delete is listed only when canModifySet accepts the id of the set being edited.
            if (VersesSharingSetOperations.canModifySet(editingSetId)) {
                InterfaceDropdownMenuItem(
                    text = { Text(stringResource(Res.string.verses_sharing_set_delete)) },
                    onClick = {
                        setMenuExpanded = false
                        onSetMenuAction(VersesSharingSetMenuAction.DELETE)
                    },
                )
            }
        }
    }
}

/**
 * Draws one chip per set, with at most one marked as selected. A single tap reports onSetSelected
 * and a double tap reports onEditSet. Both callbacks receive the set id rather than the settings.
 */
@Composable
internal fun VersesSharingSetChips(
    preferences: VersesSharingPreferences,
    editingSetId: String,
    onSetSelected: (String) -> Unit,
    onEditSet: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val interfaceStyleColors = interfaceStyleColors()
    // The default set names feed both the chip order and the labels below, so a default set with
    // no custom name still gets a label.
    val defaultSetNames = versesSharingDefaultSetNames()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // orderedSetIds decides which sets appear and in what order. This loop only renders them
        // and does no filtering of its own.
        VersesSharingSetOperations.orderedSetIds(preferences, defaultSetNames).forEach { setId ->
            val settings = preferences.sets.settingsFor(setId)
            val label = VersesSharingSetOperations.displayName(settings, setId, defaultSetNames)
            // Selection is a plain id comparison, so the chip matching editingSetId, if any, is
            // the only one highlighted.
            val selected = setId == editingSetId
            val chipShape = RoundedCornerShape(8.dp)
            // One rounded shape is shared by the clip, the background and the border so they line
            // up. A selected chip uses the selection background with a selection-colored border
            // and text. The other chips use the panel background, the separator border and the
            // normal foreground. combinedClickable tells a single tap, which selects the set, from
            // a double tap, which opens it for editing.
            Box(
                modifier = Modifier
                    .clip(chipShape)
                    .background(
                        if (selected) interfaceStyleColors.selectionBackground else interfaceStyleColors.panelBackground,
                    )
                    .border(
                        1.dp,
                        if (selected) interfaceStyleColors.selectionForeground else interfaceStyleColors.separator,
                        chipShape,
                    )
                    .combinedClickable(
                        onDoubleClick = { onEditSet(setId) },
                        onClick = { onSetSelected(setId) },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The label comes from displayName, which receives the settings, the id and the
                // default names.
                Text(
                    text = label,
                    color = if (selected) interfaceStyleColors.selectionForeground else interfaceStyleColors.foreground,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
