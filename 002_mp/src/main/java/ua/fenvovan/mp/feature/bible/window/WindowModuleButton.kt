/*
 * Renders the window's module button, which shows the current module abbreviation and, when
 * quick-selection props are supplied, opens a dropdown of modules to switch to. A tap runs the
 * caller's onClick and then opens the dropdown with the short list. A long press closes the
 * dropdown and asks for the full picker. The menu keeps its own search query, which it clears on
 * close, and fixes its width from the unfiltered module labels. The panel inside the menu filters
 * rows by a debounced query and appends one trailing action row. The same panel can also be
 * embedded outside a dropdown, with its own search field and a height-limited scrolling list.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.common.ui.control.LocalSupportSearchInModuleSelectionDropdowns
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.longTouchTipText
import ua.fenvovan.mp.common.ui.control.rememberDebouncedFilterQuery
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.control.tipAwareLongClick
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelection
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionTrailingAction
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_download_more_abbreviation_replacement
import ua.fenvovan.mp.shared.generated.resources.item_download_more_description_replacement
import ua.fenvovan.mp.shared.generated.resources.item_show_all_downloaded_abbreviation_replacement
import ua.fenvovan.mp.shared.generated.resources.item_show_all_downloaded_description_replacement
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_configure_selection_list

/**
 * Width bounds for the button's tap area; the abbreviation text ellipsizes once the maximum is
 * reached.
 */
private val ModuleSelectionButtonMinWidth = 58.dp
val ModuleSelectionButtonMaxWidth = 120.dp
/**
 * Height cap that applies only to the scrolling list of an embedded panel, not to the dropdown
 * menu.
 */
private val ModuleQuickSelectionDropdownMaxHeight = 320.dp
/**
 * These gaps and widths feed the fixed part of the menu width in
 * rememberWindowModuleQuickSelectionWidths; changing any of them resizes every quick-selection
 * menu.
 */
private val ModuleQuickSelectionAbbreviationGap = UiDimensions.spaceLg
private val ModuleQuickSelectionMarkColumnWidth = 16.dp
private val ModuleQuickSelectionMarkGap = UiDimensions.spaceSm
private val ModuleQuickSelectionDescriptionMaxWidth = 280.dp
private val ControlTextButtonPadding = PaddingValues(4.dp, 1.dp)

/**
 * With quickSelection null, the button only forwards taps to onClick; no menu is composed and
 * there is no long-press action.
 */
@Composable
fun WindowModuleButton(
    moduleAbbreviation: String,
    fallbackAbbreviation: String,
    controlPanelPlacement: ControlPanelPlacement,
    quickSelection: WindowModuleQuickSelectionUiProps?,
    onClick: () -> Unit,
    tipText: String? = null,
    underlined: Boolean = false
) {

    // A blank abbreviation shows the fallback, but the menu still receives the raw
    // moduleAbbreviation as the selected value, so no row is highlighted in that case.
    val displayText = moduleAbbreviation.ifBlank { fallbackAbbreviation }
    var dropdownExpanded by remember { mutableStateOf(false) }
    // Reset to false on every tap, so each opening starts with the short list even if the user
    // expanded it last time.
    var showAllDownloaded by remember { mutableStateOf(false) }
    val menuAnchor = LocalWindowModuleMenuAnchor.current
    // Kept in remembered state so that the dispose callback can pass back the last bounds that
    // were reported.
    val anchorBounds = remember { mutableStateOf<Rect?>(null) }

    // The effect is keyed by the anchor, so switching to another anchor disposes the old effect
    // and clears this button's bounds from the old anchor.
    if (menuAnchor != null) {
        DisposableEffect(menuAnchor) {
            // Withdraw the bounds this button reported to the shared menu anchor
            onDispose {
                menuAnchor.clear(anchorBounds.value)
            }
        }
    }
    Box(
        modifier =
            Modifier
                .fillMaxHeight()
                .then(if (menuAnchor != null) Modifier.onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    anchorBounds.value = bounds
                    menuAnchor.report(bounds)
                } else Modifier)
    ) {
        // The long-press tip is only offered when a quick selection exists, because takeIf yields
        // null otherwise.
        WindowControlTooltipBox(
            text = tipText ?: displayText,
            longPressText = longTouchTipText(Res.string.tip_long_touch_configure_selection_list.takeIf { quickSelection != null })
        ) {
            val windowControlColors = windowControlStyleColors()
            Box(
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .widthIn(
                            min = ModuleSelectionButtonMinWidth,
                            max = ModuleSelectionButtonMaxWidth
                        )
                        .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                        .nonFocusableCombinedClickable(
                            onLongClick = tipAwareLongClick(
                                quickSelection?.let {
                                    {
                                        dropdownExpanded = false
                                        quickSelection.onOpenFullPicker()
                                    }
                                }
                            ),
                            onClick = {
                                onClick()
                                if (quickSelection != null) {
                                    showAllDownloaded = false
                                    dropdownExpanded = true
                                }
                            }
                        )
                        .padding(ControlTextButtonPadding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = displayText,
                    color = windowControlColors.primaryActionForeground,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Start,
                    textDecoration = if (underlined) TextDecoration.Underline else null,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        if (quickSelection != null) {
            // The expanded and show-all flags live in this button, so the menu is fully controlled
            // from here.
            WindowModuleQuickSelectionMenu(
                expanded = dropdownExpanded,
                onDismissRequest = { dropdownExpanded = false },
                input = quickSelection.input,
                selectedAbbreviation = moduleAbbreviation,
                onModuleSelected = quickSelection.onModuleSelected,
                onDownloadMore = quickSelection.onDownloadMore,
                showAllDownloaded = showAllDownloaded,
                onShowAllDownloaded = { showAllDownloaded = true },
                anchorPosition = controlPanelPlacement.dropdownAnchorPosition(),
                showMarkColumn = quickSelection.showMarkColumn
            )
        }
    }
}

/**
 * Wraps the quick-selection panel in a dropdown with an optional search header. It owns the filter
 * query and hides a reselection of the current module unless selectEvenIfAlreadySelected is set.
 */
@Composable
fun WindowModuleQuickSelectionMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    input: WindowModuleQuickSelectionInput,
    selectedAbbreviation: String,
    onModuleSelected: (String) -> Unit,
    onDownloadMore: () -> Unit,
    showAllDownloaded: Boolean,
    onShowAllDownloaded: () -> Unit,
    anchorPosition: InterfaceDropdownAnchorPosition,
    selectEvenIfAlreadySelected: Boolean = false,
    showMarkColumn: Boolean = false
) {
    // When search is disabled there is no header, so filterQuery stays empty and the panel shows
    // every module.
    val supportSearch = LocalSupportSearchInModuleSelectionDropdowns.current
    var filterQuery by remember { mutableStateOf("") }
    // Keyed on expanded, so the query is cleared each time the menu closes and every reopening
    // starts unfiltered.
    LaunchedEffect(expanded) {
        if (!expanded) {
            filterQuery = ""
        }
    }
    // The widths depend only on input and the show-all flag, never on the query, so the menu keeps
    // a steady width while the user types.
    val quickSelectionWidths =
        rememberWindowModuleQuickSelectionWidths(
            input = input,
            showAllDownloaded = showAllDownloaded,
            showMarkColumn = showMarkColumn
        )
    val abbreviationColumnWidth = quickSelectionWidths.abbreviationColumnWidth
    val listWidth = quickSelectionWidths.menuWidth
    val clearSearchDescription = stringResource(Res.string.module_selection_clear_search_cd)
    InterfaceDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier.width(listWidth),
        anchorPosition = anchorPosition,
        horizontalInset = windowMarginDp(),
        header = if (supportSearch) {
            {
                SearchFilterTextField(
                    value = filterQuery,
                    onValueChange = { filterQuery = it },
                    clearContentDescription = clearSearchDescription,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = UiDimensions.spaceSm,
                                vertical = UiDimensions.spaceXs
                            )
                )
            }
        } else {
            null
        }
    ) {
        // No explicit embed flag is passed, so the rows go straight into the dropdown's own
        // content area.
        WindowModuleQuickSelectionPanel(
            input = input,
            selectedAbbreviation = selectedAbbreviation,
            onModuleSelected = { abbreviation ->
                onDismissRequest()
                // Picking the already selected module is ignored unless explicitly allowed
                if (selectEvenIfAlreadySelected || !abbreviation.equals(
                        selectedAbbreviation,
                        ignoreCase = true
                    )
                ) {
                    onModuleSelected(abbreviation)
                }
            },
            onDownloadMore = {
                onDismissRequest()
                onDownloadMore()
            },
            showAllDownloaded = showAllDownloaded,
            onShowAllDownloaded = onShowAllDownloaded,
            abbreviationColumnWidth = abbreviationColumnWidth,
            filterQuery = filterQuery,
            menuExpanded = expanded,
            showMarkColumn = showMarkColumn
        )
    }
}

/**
 * Builds the list of module rows plus a trailing action row. Either a dropdown drives it through
 * filterQuery, or an embedded caller owns the query through onFilterQueryChange when
 * embedSearchField is true.
 */
@Composable
fun WindowModuleQuickSelectionPanel(
    input: WindowModuleQuickSelectionInput,
    selectedAbbreviation: String,
    onModuleSelected: (String) -> Unit,
    onDownloadMore: () -> Unit,
    showAllDownloaded: Boolean,
    onShowAllDownloaded: () -> Unit,
    modifier: Modifier = Modifier,
    abbreviationColumnWidth: Dp? = null,
    filterQuery: String = "",
    embedSearchField: Boolean = false,
    onFilterQueryChange: (String) -> Unit = {},
    menuExpanded: Boolean = true,
    showMarkColumn: Boolean = false
) {
    val supportSearch = LocalSupportSearchInModuleSelectionDropdowns.current
    // Filtering follows the query only after the debounce, while the search field shows the raw
    // filterQuery at once.
    val debouncedFilterQuery = rememberDebouncedFilterQuery(filterQuery)
    // Rebuilt only when the input or the show-all flag changes, not on every recomposition.
    val quickSelection = remember(input, showAllDownloaded) {
        WindowModuleQuickSelection.of(input, showAllDownloaded)
    }
    // A blank query keeps the full list. Otherwise a module stays if its abbreviation or its
    // description matches the query.
    val modules = remember(quickSelection.modules, debouncedFilterQuery) {
        if (debouncedFilterQuery.isBlank()) {
            quickSelection.modules
        } else {
            quickSelection.modules.filterBySearchQuery(
                query = debouncedFilterQuery,
                fieldsForItem = { module -> listOf(module.abbreviation, module.description) }
            )
        }
    }
    val showAllDownloadedAbbreviation = stringResource(
        Res.string.item_show_all_downloaded_abbreviation_replacement
    )
    val showAllDownloadedDescription = stringResource(
        Res.string.item_show_all_downloaded_description_replacement
    )
    val downloadMoreAbbreviation = stringResource(Res.string.item_download_more_abbreviation_replacement)
    val downloadMoreDescription = stringResource(Res.string.item_download_more_description_replacement)
    val clearSearchDescription = stringResource(Res.string.module_selection_clear_search_cd)
    // The trailing action row gets its own label, and that label is also measured for the column
    // width.
    val trailingActionAbbreviation = when (quickSelection.trailingAction) {
        WindowModuleQuickSelectionTrailingAction.SHOW_ALL_DOWNLOADED -> showAllDownloadedAbbreviation
        WindowModuleQuickSelectionTrailingAction.DOWNLOAD_MORE -> downloadMoreAbbreviation
        null -> null
    }
    // Column width is measured over all modules, not only the filtered ones
    val abbreviations = remember(quickSelection.modules, trailingActionAbbreviation) {
        buildList {
            quickSelection.modules.forEach { module -> add(module.abbreviation) }
            trailingActionAbbreviation?.let(::add)
        }
    }
    // maxWidth from the constraints limits the abbreviation column to a third of the available
    // width.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val autoAbbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(
            abbreviations = abbreviations,
            maxWidth = maxWidth / 3
        )
        // A width passed in by the menu is still capped. For example, with 300dp available, a
        // passed 120dp becomes 100dp. When nothing is passed, the auto-measured width is used.
        val effectiveAbbreviationColumnWidth = abbreviationColumnWidth
            ?.coerceAtMost(maxWidth / 3)
            ?: autoAbbreviationColumnWidth

        // Shared by both layout branches so the rows are declared once.
        val listContent: @Composable () -> Unit = {
            WindowModuleQuickSelectionRows(
                modules = modules,
                trailingAction = quickSelection.trailingAction,
                selectedAbbreviation = selectedAbbreviation,
                abbreviationColumnWidth = effectiveAbbreviationColumnWidth,
                showAllDownloadedAbbreviation = showAllDownloadedAbbreviation,
                showAllDownloadedDescription = showAllDownloadedDescription,
                downloadMoreAbbreviation = downloadMoreAbbreviation,
                downloadMoreDescription = downloadMoreDescription,
                menuExpanded = menuExpanded,
                showMarkColumn = showMarkColumn,
                onModuleSelected = onModuleSelected,
                onShowAllDownloaded = onShowAllDownloaded,
                onDownloadMore = onDownloadMore
            )
        }

        Column(Modifier.fillMaxWidth()) {
            // The embedded layout needs both flags to show the search field, but the rows are
            // placed in a scrolling column capped at 320dp whenever embedSearchField is true.
            if (embedSearchField) {
                if (supportSearch) {
                    SearchFilterTextField(
                        value = filterQuery,
                        onValueChange = onFilterQueryChange,
                        clearContentDescription = clearSearchDescription,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(
                                    horizontal = UiDimensions.spaceSm,
                                    vertical = UiDimensions.spaceXs
                                )
                    )
                }
                val scrollState = rememberScrollState()
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = ModuleQuickSelectionDropdownMaxHeight)
                            .verticalScroll(scrollState),
                    content = { listContent() }
                )
            } else {
                // Not embedded: the rows are emitted directly, and any scrolling or height limit
                // comes from the caller's container.
                listContent()
            }
        }
    }
}

/**
 * Emits one row per filtered module, then at most one trailing action row, which appears
 * regardless of the filter.
 */
@Composable
private fun WindowModuleQuickSelectionRows(
    modules: List<WindowQuickSelectModule>,
    trailingAction: WindowModuleQuickSelectionTrailingAction?,
    selectedAbbreviation: String,
    abbreviationColumnWidth: Dp,
    showAllDownloadedAbbreviation: String,
    showAllDownloadedDescription: String,
    downloadMoreAbbreviation: String,
    downloadMoreDescription: String,
    menuExpanded: Boolean,
    showMarkColumn: Boolean,
    onModuleSelected: (String) -> Unit,
    onShowAllDownloaded: () -> Unit,
    onDownloadMore: () -> Unit
) {
    modules.forEach { module ->
        WindowModuleQuickSelectionRow(
            abbreviation = module.abbreviation,
            abbreviationColumnWidth = abbreviationColumnWidth,
            description = module.description,
            mark = module.mark,
            showMarkColumn = showMarkColumn,
            selected = module.abbreviation.equals(selectedAbbreviation, ignoreCase = true),
            menuExpanded = menuExpanded,
            onClick = { onModuleSelected(module.abbreviation) }
        )
    }
    // Action rows are never shown as selected and have no mark, but they keep the empty mark
    // column when it is enabled so that rows stay aligned.
    when (trailingAction) {
        WindowModuleQuickSelectionTrailingAction.SHOW_ALL_DOWNLOADED -> WindowModuleQuickSelectionRow(
            abbreviation = showAllDownloadedAbbreviation,
            abbreviationColumnWidth = abbreviationColumnWidth,
            description = showAllDownloadedDescription,
            mark = null,
            showMarkColumn = showMarkColumn,
            selected = false,
            menuExpanded = menuExpanded,
            onClick = onShowAllDownloaded
        )

        WindowModuleQuickSelectionTrailingAction.DOWNLOAD_MORE -> WindowModuleQuickSelectionRow(
            abbreviation = downloadMoreAbbreviation,
            abbreviationColumnWidth = abbreviationColumnWidth,
            description = downloadMoreDescription,
            mark = null,
            showMarkColumn = showMarkColumn,
            selected = false,
            menuExpanded = menuExpanded,
            onClick = onDownloadMore
        )

        null -> Unit
    }
}

/**
 * Computes the menu width as the measured abbreviation column plus a fixed remainder made of the
 * optional mark column, the gap, the description width and the horizontal padding.
 */
@Composable
fun rememberWindowModuleQuickSelectionWidths(
    input: WindowModuleQuickSelectionInput,
    showAllDownloaded: Boolean,
    showMarkColumn: Boolean
): WindowModuleQuickSelectionWidths {
    // Zero when the mark column is hidden; otherwise 16dp plus spaceSm.
    val markColumnWidth =
        if (showMarkColumn) ModuleQuickSelectionMarkColumnWidth + ModuleQuickSelectionMarkGap else 0.dp
    // Without the mark column this is 280dp plus three times spaceLg.
    val listWidthAsideAbbreviation =
        markColumnWidth + ModuleQuickSelectionAbbreviationGap +
            ModuleQuickSelectionDescriptionMaxWidth + UiDimensions.spaceLg * 2
    // The abbreviation column is capped at half the fixed remainder, so it is always at least
    // 140dp allowed when the mark column is hidden.
    val abbreviationColumnWidth = rememberWindowModuleQuickSelectionAbbreviationWidth(
        input = input,
        showAllDownloaded = showAllDownloaded,
        maxWidth = listWidthAsideAbbreviation / 2
    )
    // For example, a 40dp abbreviation column with a 330dp remainder gives a 370dp menu.
    return WindowModuleQuickSelectionWidths(
        abbreviationColumnWidth = abbreviationColumnWidth,
        menuWidth = abbreviationColumnWidth + listWidthAsideAbbreviation
    )
}

/**
 * Builds the same label list as the panel, the modules plus the trailing action label, so the menu
 * width is measured from the labels the rows will show.
 */
@Composable
private fun rememberWindowModuleQuickSelectionAbbreviationWidth(
    input: WindowModuleQuickSelectionInput,
    showAllDownloaded: Boolean,
    maxWidth: Dp
): Dp {
    // The same show-all flag as the panel is used, so tapping show all recomputes the width as
    // well as the rows.
    val quickSelection = remember(input, showAllDownloaded) {
        WindowModuleQuickSelection.of(input, showAllDownloaded)
    }
    val showAllDownloadedAbbreviation = stringResource(
        Res.string.item_show_all_downloaded_abbreviation_replacement
    )
    val downloadMoreAbbreviation = stringResource(Res.string.item_download_more_abbreviation_replacement)
    val trailingActionAbbreviation = when (quickSelection.trailingAction) {
        WindowModuleQuickSelectionTrailingAction.SHOW_ALL_DOWNLOADED -> showAllDownloadedAbbreviation
        WindowModuleQuickSelectionTrailingAction.DOWNLOAD_MORE -> downloadMoreAbbreviation
        null -> null
    }
    val abbreviations = remember(quickSelection.modules, trailingActionAbbreviation) {
        buildList {
            quickSelection.modules.forEach { module -> add(module.abbreviation) }
            trailingActionAbbreviation?.let(::add)
        }
    }
    return rememberModuleAbbreviationColumnWidth(
        abbreviations = abbreviations,
        maxWidth = maxWidth
    )
}

/**
 * Draws one selectable row with an optional fixed-width mark column, and scrolls itself into view
 * when it is the selected row of an open menu.
 */
@Composable
private fun WindowModuleQuickSelectionRow(
    abbreviation: String,
    abbreviationColumnWidth: Dp,
    description: String,
    mark: String?,
    showMarkColumn: Boolean,
    selected: Boolean,
    menuExpanded: Boolean,
    onClick: () -> Unit
) {
    val colors = interfaceStyleColors()
    // Both text colours are derived against this row background, because selected rows use a
    // different background from the panel.
    val rowBackground = if (selected) colors.selectionBackground else colors.panelBackground
    val abbreviationColor = colors.foreground.ensureReadableOn(rowBackground)
    val descriptionColor = colors.ancillaryText.ensureReadableOn(rowBackground)
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Keyed on both values, so the selected row is scrolled into view each time the menu opens and
    // each time the selection changes while it is open.
    LaunchedEffect(menuExpanded, selected) {
        if (menuExpanded && selected) {
            bringIntoViewRequester.bringIntoView()
        }
    }
    ModuleComboRow(
        abbreviation = abbreviation,
        description = description,
        abbreviationColumnWidth = abbreviationColumnWidth,
        descriptionMaxWidth = ModuleQuickSelectionDescriptionMaxWidth,
        abbreviationColor = abbreviationColor,
        descriptionColor = descriptionColor,
        leadingContent = if (showMarkColumn) {
            {
                Text(
                    text = mark.orEmpty(),
                    color = descriptionColor,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                    modifier =
                        Modifier
                            .padding(end = ModuleQuickSelectionMarkGap)
                            .requiredWidth(ModuleQuickSelectionMarkColumnWidth)
                )
            }
        } else {
            null
        },
        modifier =
            Modifier
                .bringIntoViewRequester(bringIntoViewRequester)
                .fillMaxWidth()
                .heightIn(min = UiDimensions.dropdownMenuItemCompactMinHeight)
                .background(rowBackground)
                .nonFocusableClickable(onClick = onClick)
                .padding(UiDimensions.dropdownMenuItemCompactContentPadding)
    )
}
