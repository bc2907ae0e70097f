/*
 * Renders the workspace settings dialog, switching its body between an index of groups, one
 * group's entries and cross-group search results according to WorkspaceSettingsState.
 * WorkspaceSettingsScreen builds the entry and pointer lists, then hands them to whichever page
 * composable applies. Every user action goes back out as a WorkspaceSettingsUiEvent through
 * onEvent instead of changing the page here. The only state held locally is whether the group help
 * dialog is visible. A non-blank search query takes precedence over the current page for the body,
 * while the header still follows the page.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogHelpIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_clear_query_cd
import ua.fenvovan.mp.shared.generated.resources.settings_other_places_header
import ua.fenvovan.mp.shared.generated.resources.settings_search_no_results
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_title
import ua.fenvovan.mp.workspace.exit.systemExitConfirmationLabel
import ua.fenvovan.mp.workspace.ui.supportsAutomaticScreenOff

/**
 * Workspace settings dialog content.
 *
 * A list of group rows with a search field; opening a group replaces the list with that
 * group's setting entries.
 */
@Composable
fun WorkspaceSettingsScreen(
    hostSize: IntSize,
    state: WorkspaceSettingsState,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // The entries are rebuilt only when one of these five state fields changes. Anything else
    // settingEntries reads from state, and the onEvent it captures, comes from the composition in
    // which a key last changed, so a field the entries newly depend on must be added to this key
    // list.
    val entries = remember(
        state.profilePrefs,
        state.actionShortcuts,
        state.availableVersificationIds,
        state.availableUiLanguages,
        state.automaticScreenOff,
    ) {
        // Hide entries this platform cannot support.
        val unsupported = buildSet {
            // Platform checks decide which entries are removed before any page or search sees the
            // list, so a hidden entry never appears in a group or in search results.
            if (!supportsAutomaticScreenOff()) add(SettingEntryId.AUTOMATIC_SCREEN_OFF)
            // The exit-confirmation entry is dropped whenever no label is available for it, which
            // is signalled by a null return.
            if (systemExitConfirmationLabel() == null) add(SettingEntryId.CONFIRM_APP_EXIT)
        }
        // The filter keeps the original order of settingEntries, and that order is what group
        // pages and search rows show.
        settingEntries(state, onEvent).filter { it.id !in unsupported }
    }
    // Pointers are narrowed to those available for the active Bible window, and the list is
    // recomputed only when that window id changes.
    val pointers = remember(state.activeBibleWindowId) { settingsPointers().availableFor(state.activeBibleWindowId) }
    // A query made only of whitespace counts as not searching, so the body falls back to the
    // current page.
    val isSearching = state.searchQuery.isNotBlank()
    val isGroupPage = state.page is SettingsPage.Group
    val headerTitle = when (val page = state.page) {
        SettingsPage.Index -> stringResource(Res.string.workspace_settings_title)
        is SettingsPage.Group -> stringResource(page.groupId.title)
    }
    // The help group is non-null only on a group page whose group defines both a help title and a
    // help text, which is what lets the later checkNotNull calls pass.
    val helpGroup = (state.page as? SettingsPage.Group)?.groupId?.takeIf {
        it.helpTitle != null && it.helpText != null
    }
    // Because the state is keyed on the help group, switching groups or returning to the index
    // resets the help dialog to hidden.
    var showGroupHelp by remember(helpGroup) { mutableStateOf(false) }

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = dialogListBodyPadding(),
        header = {
            if (isGroupPage) {
                // The back arrow only requests the index page through onEvent, so the page
                // actually changes only when the state owner updates state.page.
                TaskDialogBackHeader(
                    title = headerTitle,
                    onBack = { onEvent(WorkspaceSettingsUiEvent.IndexRequested) },
                ) {
                    // The help button is offered only when the group has help content to show.
                    if (helpGroup != null) {
                        TaskDialogHelpIconButton(onClick = { showGroupHelp = true })
                    }
                    TaskDialogCloseIconButton(onDismiss)
                }
            } else {
                TaskDialogTitleHeader(headerTitle, onDismiss)
            }
            // The search field sits under the header on the index page.
            if (state.page is SettingsPage.Index) {
                // The search field appears only on the index page, where it sits under the title
                // header.
                SearchFilterTextField(
                    value = state.searchQuery,
                    onValueChange = remember(onEvent) {
                        { query: String -> onEvent(WorkspaceSettingsUiEvent.SearchQueryChanged(query)) }
                    },
                    clearContentDescription = stringResource(Res.string.bible_search_clear_query_cd),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding())
                        .padding(bottom = UiDimensions.spaceMd),
                )
            }
        },
    ) {
        // Search results replace whichever page is current, so a non-blank query wins over
        // state.page.
        if (isSearching) {
            SettingsSearchResults(state = state, entries = entries, pointers = pointers, onEvent = onEvent)
        } else {
            when (val page = state.page) {
                SettingsPage.Index -> SettingsIndexPage(
                    entries = entries,
                    pointers = pointers,
                    onEvent = onEvent,
                )
                is SettingsPage.Group -> SettingsGroupPage(
                    groupId = page.groupId,
                    entries = entries,
                    highlightQuery = "",
                )
            }
        }
    }
    // The help dialog is composed after the scaffold, and only while it is requested and the
    // current page still has help content.
    if (showGroupHelp && helpGroup != null) {
        // The checkNotNull calls cannot fail here, because the help group was chosen only when
        // both of its help fields were non-null.
        SettingsGroupHelpDialog(
            title = checkNotNull(helpGroup.helpTitle),
            text = checkNotNull(helpGroup.helpText),
            onDismiss = { showGroupHelp = false },
        )
    }
}

/** Index page: one row per group that has entries, followed by pointers to other places. */
@Composable
private fun SettingsIndexPage(
    entries: List<SettingEntry>,
    pointers: List<SettingsPointer>,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    val listState = rememberLazyListState()
    // Groups follow the enum's declaration order, and a group gets a row only if at least one
    // entry survived the platform filter. For example, a group whose only entry was hidden as
    // unsupported has no row.
    val groups = SettingsGroupId.entries.filter { group -> entries.any { it.group == group } }
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = UiDimensions.spaceLg),
        ) {
            // Group names serve as item keys, so they must not collide with the fixed header key
            // or with any pointer id in the same list, because LazyColumn rejects duplicate keys.
            items(
                items = groups,
                key = { group -> group.name },
            ) { group ->
                SettingsIndexGroupRow(
                    group = group,
                    onClick = { onEvent(WorkspaceSettingsUiEvent.GroupOpened(group)) },
                )
            }
            // Pointers to settings found in other places of the app.
            if (pointers.isNotEmpty()) {
                // The header and the pointer rows are emitted only when there is at least one
                // pointer, so an empty pointer list leaves no stray heading.
                item(key = "other_places_header") {
                    Text(
                        text = stringResource(Res.string.settings_other_places_header),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = interfaceStyleColors().ancillaryText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(top = UiDimensions.spaceSm, bottom = UiDimensions.spaceXs),
                    )
                }
                // The index page passes a null highlight query, which the pointer row turns into
                // an empty one.
                items(
                    items = pointers,
                    key = { pointer -> pointer.id },
                ) { pointer ->
                    SettingsPointerRow(
                        pointer = pointer,
                        highlightQuery = null,
                        onClick = { onEvent(WorkspaceSettingsUiEvent.PointerActivated(pointer.id)) },
                    )
                }
            }
        }
        // The scroll bar is layered over the list inside the Box and follows the same list state.
        LazyListScrollBar(state = listState)
    }
}

/** Group page: that group's setting entries in list order. */
@Composable
private fun SettingsGroupPage(
    groupId: SettingsGroupId,
    entries: List<SettingEntry>,
    highlightQuery: String,
) {
    val listState = rememberLazyListState()
    // Only this group's entries are kept, and their order from the full entry list is preserved.
    val groupEntries = entries
        .filter { it.group == groupId }
    // The context carries the highlight query into each entry's content.
    val context = SettingsEntryContext(highlightQuery.orEmpty())
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = UiDimensions.spaceLg),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
        ) {
            // Entry ids must be unique, because their names are used as item keys.
            items(
                items = groupEntries,
                key = { entry -> entry.id.name },
            ) { entry ->
                Column(modifier = Modifier.fillMaxWidth()) { entry.content(context) }
            }
        }
        LazyListScrollBar(state = listState)
    }
}

/**
 * Cross-group search results: matching setting entries grouped under their group header
 * (tapping the header opens the group), then matching pointers with their where-hints.
 */
@Composable
private fun SettingsSearchResults(
    state: WorkspaceSettingsState,
    entries: List<SettingEntry>,
    pointers: List<SettingsPointer>,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Search rows are built from the same entries and pointers the pages use, so hidden entries
    // can never match.
    val rows = rememberSettingsSearchRows(entries = entries, pointers = pointers)
    // Filtering reruns only when the rows or the query change.
    val hits = remember(rows, state.searchQuery) {
        filterSettingsSearchRows(rows, state.searchQuery)
    }
    // Hits carry string ids, so entries are looked up by their id name and pointers by their id.
    val entriesById = remember(entries) { entries.associateBy { it.id.name } }
    val pointersById = remember(pointers) { pointers.associateBy { it.id } }
    // Every matching entry is drawn with the search query so that its matched text can be
    // highlighted.
    val highlightContext = SettingsEntryContext(highlightQuery = state.searchQuery)
    val listState = rememberLazyListState()

    Box(modifier = Modifier.fillMaxSize()) {
        // When nothing matches, a message takes the place of the list, and no scroll bar is drawn.
        if (hits.isEmpty()) {
            EmptyListMessage(
                text = stringResource(Res.string.settings_search_no_results),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceLg),
            )
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = UiDimensions.spaceLg),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
            ) {
                // groupBy keeps groups in the order they first appear among the hits, and keeps
                // rows in hit order within each group. For example, hits A1, B1, A2 render as
                // header A, A1, A2, then header B, B1.
                hits.filter { it.kind == SettingsSearchRowKind.ENTRY }
                    .groupBy { it.groupId }
                    .forEach { (groupId, groupRows) ->
                        if (groupId != null) {
                            item(key = "group_${groupId.name}") {
                                SettingsSearchGroupHeader(
                                    group = groupId,
                                    highlightQuery = state.searchQuery,
                                    onClick = { onEvent(WorkspaceSettingsUiEvent.GroupOpened(groupId)) },
                                )
                            }
                            // A hit whose id is not in the current entry map is skipped without an
                            // item.
                            groupRows.forEach { hit ->
                                val entry = entriesById[hit.id] ?: return@forEach
                                // The "group_", "entry_" and "pointer_" prefixes keep these item
                                // keys apart within one list, even when ids overlap.
                                item(key = "entry_${hit.id}") {
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        entry.content(highlightContext)
                                    }
                                }
                            }
                        }
                    }
                // Pointer hits always come after every entry group, under a single header.
                val pointerHits = hits.filter { it.kind == SettingsSearchRowKind.POINTER }
                if (pointerHits.isNotEmpty()) {
                    item(key = "pointers_header") {
                        Text(
                            text = stringResource(Res.string.settings_other_places_header),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = interfaceStyleColors().ancillaryText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = dialogHorizontalPadding())
                                .padding(top = UiDimensions.spaceSm, bottom = UiDimensions.spaceXs),
                        )
                    }
                    pointerHits.forEach { hit ->
                        val pointer = pointersById[hit.id] ?: return@forEach
                        item(key = "pointer_${hit.id}") {
                            SettingsPointerRow(
                                pointer = pointer,
                                highlightQuery = state.searchQuery,
                                onClick = {
                                    onEvent(WorkspaceSettingsUiEvent.PointerActivated(pointer.id))
                                },
                            )
                        }
                    }
                }
            }
            LazyListScrollBar(state = listState)
        }
    }
}

/** One index-page group row, without divider lines. */
@Composable
private fun SettingsIndexGroupRow(
    group: SettingsGroupId,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // clickable is applied before the horizontal padding, so the whole row width, padding
    // included, responds to taps and shows the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .clickable(onClick = onClick)
            .padding(horizontal = dialogHorizontalPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(group.title),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.foreground,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = FenvoVanIcons.chevronRight,
            contentDescription = null,
            tint = colors.ancillaryText,
            modifier = Modifier.size(UiDimensions.smallIconSize),
        )
    }
}

/**
 * Group header shown above its matching rows in search results; tapping it opens the group page.
 */
@Composable
private fun SettingsSearchGroupHeader(
    group: SettingsGroupId,
    highlightQuery: String,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // The search query is carried into a context so that matches inside the group title are
    // highlighted.
    val context = SettingsEntryContext(highlightQuery.orEmpty())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .clickable(onClick = onClick)
            .padding(horizontal = dialogHorizontalPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = context.highlightedLabel(stringResource(group.title)),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = colors.foreground,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = FenvoVanIcons.chevronRight,
            contentDescription = null,
            tint = colors.ancillaryText,
            modifier = Modifier.size(UiDimensions.smallIconSize),
        )
    }
}

/** A settings pointer: title line plus a dimmed where-hint, tappable as a whole row. */
@Composable
private fun SettingsPointerRow(
    pointer: SettingsPointer,
    highlightQuery: String?,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // A null query, as passed from the index page, becomes an empty one.
    val context = SettingsEntryContext(highlightQuery.orEmpty())
    val explanationStyle = MaterialTheme.typography.bodySmall
    // The minimum height adds one hint line to the touch-target size, so the two-line row stays at
    // least a full target tall. For example, a 48dp target and a 16dp line give a 64dp minimum.
    val minHeight = UiDimensions.minimumTouchTargetSize + textStyleLineHeightDp(explanationStyle)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clickable(onClick = onClick)
            .padding(horizontal = dialogHorizontalPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = context.highlightedLabel(stringResource(pointer.title)),
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
            )
            // The where-hint is highlighted as well as the title, so a query that matches only the
            // hint still shows where it matched.
            Text(
                text = context.highlightedLabel(stringResource(pointer.whereHint)),
                style = explanationStyle,
                color = colors.ancillaryText,
            )
        }
        Icon(
            imageVector = FenvoVanIcons.chevronRight,
            contentDescription = null,
            tint = colors.ancillaryText,
            modifier = Modifier.size(UiDimensions.smallIconSize),
        )
    }
}

/** Line height of [style] in dp; falls back to 1.25 × font size, then to a fixed spacing. */
@Composable
private fun textStyleLineHeightDp(style: TextStyle): Dp {
    val density = LocalDensity.current
    val lineHeight = style.lineHeight
    val fontSize = style.fontSize
    // The result is remembered per density, line height and font size, because converting sp to dp
    // depends on the density and the font scale.
    return remember(density, lineHeight, fontSize) {
        with(density) {
            when {
                // A line height given in sp converts straight to dp.
                lineHeight.isSpecified && lineHeight.isSp -> lineHeight.toDp()
                // A line height given in em is a multiple of the font size. For example, 14sp at
                // density 2 and font scale 1 is 28px, and 1.5em of that is 42px, or 21dp.
                lineHeight.isSpecified && lineHeight.isEm -> (fontSize.toPx() * lineHeight.value).toDp()
                // With no line height given, 1.25 times the font size is used. For example, 12sp
                // at font scale 1 gives 15dp.
                fontSize.isSpecified -> (fontSize.toPx() * 1.25f).toDp()
                else -> UiDimensions.space2xl
            }
        }
    }
}

/** Section heading between groups of settings rows. */
@Composable
internal fun SettingsSectionHeading(text: String) {
    // The heading spans the full width and uses the dialog's horizontal padding, so it lines up
    // with the rows, and the large top padding sets it apart from the rows above.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(top = UiDimensions.space2xl),
        color = interfaceStyleColors().foreground,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}
