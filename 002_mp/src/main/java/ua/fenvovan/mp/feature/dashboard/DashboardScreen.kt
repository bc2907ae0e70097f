/*
 * Shows the dashboard dialog, whose sections (memorize, reading places, reading plans) follow the
 * order and visibility held in a DashboardArrangement. The incoming arrangement is normalized
 * first, and its list of section ids is picked by the local arranging flag. Each id is then
 * resolved by dashboardSectionDefinition into a title and icon, drawn by DashboardSectionHeader,
 * and followed by that section's body. Arranging mode replaces the bodies with drag handles and
 * checkboxes; every change is sent out through onArrangementChanged and only appears once the
 * caller passes a new arrangement back. All headers share one VerticalReorderListState and one
 * group id, so drag visuals and gestures act as a single list.
 */
package ua.fenvovan.mp.feature.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.readingplace.ReadingPlaceProfileContent
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.feature.bible.balloon.BalloonContentPadding
import ua.fenvovan.mp.feature.readingplace.ReadingPlaceFilledRow
import ua.fenvovan.mp.feature.readingplan.ReadingPlansState
import ua.fenvovan.mp.feature.readingplan.ReadingPlansTodayAlignConfirmDialog
import ua.fenvovan.mp.feature.readingplan.ReadingPlansTodayContent
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiEvent
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dashboard_title
import ua.fenvovan.mp.shared.generated.resources.dashboard_section_drag_cd
import ua.fenvovan.mp.shared.generated.resources.dashboard_open_memorize_cd
import ua.fenvovan.mp.shared.generated.resources.dashboard_open_reading_places_cd
import ua.fenvovan.mp.shared.generated.resources.dashboard_open_reading_plans_cd
import ua.fenvovan.mp.shared.generated.resources.dashboard_reading_places_title
import ua.fenvovan.mp.shared.generated.resources.dashboard_done_arranging_cd
import ua.fenvovan.mp.shared.generated.resources.dashboard_arrange_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_reset_positions_submenu_title
import ua.fenvovan.mp.shared.generated.resources.reading_plans_today_screen_title
import ua.fenvovan.mp.shared.generated.resources.memorize_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Upper bound in dp for the nested lists and the reading-plans body; listMaxHeight is clamped to
 * it.
 */
private val DashboardPopupMaxHeight = 480.dp
/**
 * The search field appears only when there are strictly more filled places than this, so 6 or more
 * places get a search field and 5 do not.
 */
private const val DashboardReadingPlacesSearchThreshold = 5
/**
 * The same group id goes to both verticalReorderItemVisual and verticalReorderDragGesture, so the
 * item offsets and the drag gestures belong to one reorder list.
 */
private const val DashboardSectionReorderGroupId = "dashboard_sections"

@Composable
fun DashboardScreen(
    hostSize: IntSize,
    arrangement: DashboardArrangement,
    readingPlansState: ReadingPlansState,
    readingPlaceContent: ReadingPlaceProfileContent,
    readingPlaceReferenceLabels: Map<String, String>,
    onArrangementChanged: (DashboardArrangement) -> Unit,
    onReadingPlansEvent: (ReadingPlansUiEvent) -> Unit,
    onOpenReadingPlans: () -> Unit,
    onOpenReadingPlaces: () -> Unit,
    onOpenMemorize: () -> Unit,
    onOpenMemorizePreview: () -> Unit,
    memorizePreviewLabel: String?,
    onReadingPlaceSelected: (BibleReferenceNative) -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // 45% of the host height, converted to dp and clamped to 120..480 dp. For example, 3000 px at
    // density 2 gives 1350 px, which is 675 dp and is cut to 480 dp; 600 px at density 3 gives 270
    // px, which is 90 dp and is raised to 120 dp.
    val listMaxHeight = with(density) { (hostSize.height * 0.45f).toDp() }
        .coerceIn(120.dp, DashboardPopupMaxHeight)
    val trailingInset = UiDimensions.dialogHeaderEdgeInset

    // Sorts first and then drops places that are not filled, so the list order follows sorted().
    // It is recomputed only when readingPlaceContent changes.
    val filledPlaces = remember(readingPlaceContent) {
        readingPlaceContent.sorted().filter(ReadingPlace::isFilled)
    }
    // The filter text is kept with plain remember, so it survives recomposition but is lost when
    // the dialog leaves composition.
    var placeFilter by remember { mutableStateOf("") }
    // The query is trimmed, and a blank query shows every filled place. Otherwise a place matches
    // when its name or its reference label contains the query, ignoring case. A place with no
    // label gets an empty string, which never contains a non-empty query, so such a place matches
    // by name only.
    val visiblePlaces = remember(filledPlaces, placeFilter, readingPlaceReferenceLabels) {
        val query = placeFilter.trim()
        if (query.isEmpty()) {
            filledPlaces
        } else {
            filledPlaces.filter { place ->
                place.name.contains(query, ignoreCase = true) ||
                    readingPlaceReferenceLabels[place.id].orEmpty().contains(query, ignoreCase = true)
            }
        }
    }
    // Local UI state only; the arrangement itself changes only through onArrangementChanged.
    var arranging by remember { mutableStateOf(false) }
    // Every later read uses this normalized copy, including the lambdas that build new
    // arrangements, so the header callbacks start from the normalized form.
    val effectiveArrangement = remember(arrangement) { arrangement.normalized() }
    // Converted to a set so that each header's checked lookup is a membership test.
    val selectedSections = remember(effectiveArrangement) { effectiveArrangement.selectedItemIds.toSet() }
    // While arranging, every item id is listed so that unchecked sections can be reordered and
    // checked again. Outside arranging, only the visible section ids are listed.
    val displayedSections = if (arranging) effectiveArrangement.itemIds else effectiveArrangement.visibleSectionIds()
    val reorderListState = rememberVerticalReorderListState()
    val colors = interfaceStyleColors()

    StandardDialog(onDismissRequest = onDismiss) {
        // Outer scrolling is turned off only while a reorder drag is running in arranging mode, so
        // the scroll container does not compete with the vertical drag gesture.
        Column(
            Modifier
                .padding(vertical = BalloonContentPadding)
                .verticalScroll(rememberScrollState(), enabled = !arranging || !reorderListState.isReorderDragging()),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = dialogHorizontalPadding(), end = trailingInset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StandardDialogTitle(
                    text = stringResource(Res.string.dashboard_title),
                    modifier = Modifier.weight(1f),
                    false,
                )
                // The reset button sends DashboardArrangement.DEFAULT straight to the caller and
                // leaves arranging mode on.
                if (arranging) {
                    TextButton(
                        onClick = { onArrangementChanged(DashboardArrangement.DEFAULT) },
                        modifier = Modifier.nonFocusable(),
                    ) {
                        Text(stringResource(Res.string.dialog_reset_positions_submenu_title))
                    }
                }
                // One toggle both enters and leaves arranging mode; a filled circular background
                // marks the active state.
                IconToggleButton(
                    checked = arranging,
                    onCheckedChange = { arranging = it },
                    modifier = Modifier
                        .nonFocusable()
                        .size(UiDimensions.iconButtonSize.scaledByInterface())
                        .clip(CircleShape)
                        .background(
                            if (arranging) {
                                colors.primaryActionBackground
                            } else {
                                Color.Transparent
                            },
                        ),
                ) {
                    // The content description switches between arrange and done-arranging, so the
                    // accessible label describes what the next tap will do.
                    Icon(
                        imageVector = FenvoVanIcons.moreVertical,
                        contentDescription = stringResource(
                            if (arranging) Res.string.dashboard_done_arranging_cd else Res.string.dashboard_arrange_cd,
                        ),
                        modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                        tint = if (arranging) {
                            colors.primaryActionForeground
                        } else {
                            colors.ancillaryText
                        },
                    )
                }
                TaskDialogCloseIconButton(onDismiss)
            }

            // The index here is the position in displayedSections, and it is passed as
            // reorderIndex. While arranging, that is the position in the full itemIds list. Ids
            // that dashboardSectionDefinition does not know render nothing.
            displayedSections.forEachIndexed { index, sectionId ->
                val section = dashboardSectionDefinition(sectionId) ?: return@forEachIndexed
                // Section bodies are shown only outside arranging; in arranging mode each section
                // is just its header row.
                val showReadingPlaces = !arranging &&
                    sectionId == "reading_places" &&
                    filledPlaces.isNotEmpty()
                val showReadingPlans = !arranging && sectionId == "reading_plans"
                val memorizePreview = memorizePreviewLabel
                    ?.takeIf { !arranging && sectionId == "memorize" && it.isNotBlank() }
                // Outside arranging, the reading-places section is skipped entirely, header
                // included, when no place is filled. While arranging it is still listed so it can
                // be moved or unchecked.
                if (!arranging && sectionId == "reading_places" && filledPlaces.isEmpty()) {
                    return@forEachIndexed
                }
                // The checkbox and move lambdas are remembered with the current
                // effectiveArrangement as a key. Each one builds a new arrangement from that
                // snapshot via withSectionSelection or withSectionMoved and hands it to the
                // caller. The move delta comes from the drag gesture in DashboardSectionHeader.
                DashboardSectionHeader(
                    title = stringResource(section.title),
                    arranging = arranging,
                    checked = sectionId in selectedSections,
                    openIcon = section.openIcon,
                    openContentDescription = stringResource(section.openContentDescription),
                    onOpen = when (sectionId) {
                        "memorize" -> onOpenMemorize
                        "reading_places" -> onOpenReadingPlaces
                        "reading_plans" -> onOpenReadingPlans
                        else -> remember { {} }
                    },
                    opensAsWholeItem = section.opensAsWholeItem,
                    trailingInset = trailingInset,
                    reorderListState = reorderListState,
                    reorderKey = sectionId,
                    reorderIndex = index,
                    reorderItemCount = displayedSections.size,
                    onCheckedChange = remember(onArrangementChanged, effectiveArrangement, sectionId) {
                        { checked ->
                            onArrangementChanged(effectiveArrangement.withSectionSelection(sectionId, checked))
                        }
                    },
                    onMove = remember(onArrangementChanged, effectiveArrangement, sectionId) {
                        { delta ->
                            onArrangementChanged(effectiveArrangement.withSectionMoved(sectionId, delta))
                        }
                    },
                )
                if (showReadingPlaces) {
                    // The field updates placeFilter, which recomputes visiblePlaces. The count
                    // test uses filledPlaces, not visiblePlaces, so the field stays visible while
                    // a query narrows the list.
                    if (filledPlaces.size > DashboardReadingPlacesSearchThreshold) {
                        SearchFilterTextField(
                            value = placeFilter,
                            onValueChange = { placeFilter = it },
                            stringResource(Res.string.module_selection_clear_search_cd),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = dialogHorizontalPadding(), end = trailingInset)
                                .padding(bottom = UiDimensions.spaceXs),
                        )
                    }
                    // A separately scrolling list capped at listMaxHeight, so a long list of
                    // places does not push the later sections far down the outer scroll.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = listMaxHeight)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        visiblePlaces.forEach { place ->
                            val referenceLabel = readingPlaceReferenceLabels[place.id].orEmpty()
                            ReadingPlaceFilledRow(
                                place = place,
                                referenceLabel = referenceLabel,
                                false,
                                nameTextStyle = MaterialTheme.typography.bodyMedium,
                                onClick = remember(place, onReadingPlaceSelected) {
                                    {
                                        // A place with no reference does nothing when tapped.
                                        place.reference?.let(onReadingPlaceSelected)
                                        // Explicit Unit, because the safe-call let expression is
                                        // nullable and the lambda must return Unit.
                                        Unit
                                    }
                                },
                            )
                        }
                    }
                }
                if (showReadingPlans) {
                    // While loading, a box at least 120 dp tall holds the spinner, so the section
                    // keeps some height until the content arrives.
                    if (readingPlansState.isLoading) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 120.dp, max = listMaxHeight)
                                .padding(vertical = UiDimensions.spaceLg),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // Given the same height cap and trailing inset as the other section
                        // bodies.
                        ReadingPlansTodayContent(
                            state = readingPlansState,
                            onEvent = onReadingPlansEvent,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = listMaxHeight),
                            endPadding = trailingInset,
                        )
                    }
                }
                // Non-null only outside arranging, for the memorize section, when the label is not
                // blank. Tapping the text opens the preview, not the memorize section itself.
                if (memorizePreview != null) {
                    Text(
                        text = memorizePreview,
                        modifier = Modifier
                            .fillMaxWidth()
                            .nonFocusableClickable(onClick = onOpenMemorizePreview)
                            .padding(
                                start = dialogHorizontalPadding() + UiDimensions.smallIconSize.scaledByInterface() + UiDimensions.spaceMd,
                                top = UiDimensions.spaceMd,
                                end = trailingInset,
                                bottom = UiDimensions.spaceMd,
                            ),
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
    // Placed outside StandardDialog, so it is a sibling of the dashboard dialog rather than nested
    // in it. It gets the same state and event sink as the reading-plans body and is composed on
    // every pass of this screen.
    ReadingPlansTodayAlignConfirmDialog(
        state = readingPlansState,
        onEvent = onReadingPlansEvent,
    )
}

/**
 * Draws one section header row. In arranging mode it shows a drag handle, the title and a
 * selection checkbox, and it measures its own height to use as the drag step. Otherwise it shows
 * either a whole-row click target with a decorative icon, or a title plus a separate open button,
 * chosen by opensAsWholeItem.
 */
@Composable
private fun DashboardSectionHeader(
    title: String,
    arranging: Boolean,
    checked: Boolean,
    openIcon: ImageVector,
    openContentDescription: String,
    onOpen: () -> Unit,
    opensAsWholeItem: Boolean,
    trailingInset: Dp,
    reorderListState: VerticalReorderListState,
    reorderKey: String,
    reorderIndex: Int,
    reorderItemCount: Int,
    onCheckedChange: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
) {
    val density = LocalDensity.current
    // Measured row height in pixels; it stays 0 until onSizeChanged runs in arranging mode.
    var rowHeightPx by remember { mutableFloatStateOf(0f) }
    // The minimum touch target in pixels, used as the drag step before the row has been measured.
    val fallbackRowHeight = with(density) { UiDimensions.minimumTouchTargetSize.toPx() }
    val colors = interfaceStyleColors()
    // Disabled colors are the enabled ones with the disabled alpha applied, so a disabled checkbox
    // keeps the same hues.
    val checkboxColors = CheckboxDefaults.colors(
        checkedColor = colors.primaryActionBackground,
        uncheckedColor = colors.separator,
        checkmarkColor = colors.primaryActionForeground,
        disabledCheckedColor = colors.primaryActionBackground.withDisabledAlpha(),
        disabledUncheckedColor = colors.separator.withDisabledAlpha(),
        disabledIndeterminateColor = colors.primaryActionBackground.withDisabledAlpha(),
    )
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (!arranging && opensAsWholeItem) {
                    Modifier.nonFocusableClickable(
                        onClickLabel = openContentDescription,
                        onClick = onOpen,
                    )
                } else {
                    Modifier
                },
            )
            .then(
                if (arranging) {
                    // Measuring happens before the padding modifier, so the recorded height
                    // includes the row's vertical padding, which is the full distance between
                    // neighbouring headers.
                    Modifier
                        .onSizeChanged { rowHeightPx = it.height.toFloat() }
                        .verticalReorderItemVisual(
                            state = reorderListState,
                            key = reorderKey,
                            index = reorderIndex,
                            groupId = DashboardSectionReorderGroupId,
                        )
                } else {
                    Modifier
                },
            )
            .padding(
                start = dialogHorizontalPadding(),
                top = UiDimensions.spaceSm,
                end = trailingInset,
                bottom = UiDimensions.spaceXs,
            ),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (arranging) {
            // Until the row has been measured, the minimum touch target height is used.
            val dashboardRowHeight = remember(fallbackRowHeight) {
                { if (rowHeightPx > 0f) rowHeightPx else fallbackRowHeight }
            }
            // stepHeightPx is a lambda, not a number, so each drag reads the latest measured
            // height instead of the value from when the lambda was remembered. That is why its key
            // is only the fallback.
            DragHandle(
                contentDescription = stringResource(Res.string.dashboard_section_drag_cd),
                modifier = Modifier.verticalReorderDragGesture(
                    state = reorderListState,
                    key = reorderKey,
                    index = reorderIndex,
                    itemCount = reorderItemCount,
                    stepHeightPx = dashboardRowHeight,
                    groupId = DashboardSectionReorderGroupId,
                    onMove = onMove,
                ),
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            style = MaterialTheme.typography.bodySmall,
        )
        if (arranging) {
            // The checkbox state comes from the caller's selectedSections; toggling it only
            // reports the new value upward.
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = checkboxColors,
            )
        } else if (opensAsWholeItem) {
            // The box matches the icon-button size so the title width lines up with the button
            // layout. The icon has no content description because the row click already carries
            // the label.
            Box(
                Modifier.size(UiDimensions.iconButtonSize.scaledByInterface()),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = openIcon,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                    tint = colors.foreground,
                )
            }
        } else {
            // For sections that do not open as a whole row, only this button opens them, and it
            // carries the description itself.
            SquareIconButton(
                onClick = onOpen,
                imageVector = openIcon,
                contentDescription = openContentDescription,
            )
        }
    }
}

/**
 * Maps a section id to its title, icon and open description, or returns null for any other id,
 * which the caller skips. Only memorize passes opensAsWholeItem explicitly, as true.
 */
private fun dashboardSectionDefinition(sectionId: String): DashboardSectionDefinition? =
    when (sectionId) {
        "memorize" -> DashboardSectionDefinition(
            Res.string.memorize_title,
            FenvoVanIcons.memorize,
            Res.string.dashboard_open_memorize_cd,
            opensAsWholeItem = true,
        )
        "reading_places" -> DashboardSectionDefinition(
            Res.string.dashboard_reading_places_title,
            FenvoVanIcons.locationOn,
            Res.string.dashboard_open_reading_places_cd,
        )
        "reading_plans" -> DashboardSectionDefinition(
            Res.string.reading_plans_today_screen_title,
            FenvoVanIcons.menuReadingPlans,
            Res.string.dashboard_open_reading_plans_cd,
        )
        else -> null
    }
