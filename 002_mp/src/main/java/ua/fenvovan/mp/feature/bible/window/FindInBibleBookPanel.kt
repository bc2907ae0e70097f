/*
 * Draws a floating find-in-book panel: a top row with a drag handle, a match counter, optional
 * match-option toggles and a close button, and a second row with the query field and previous/next
 * buttons, plus an optional search-in-modules button. Match data and options come from
 * FindInBibleBookState or the override parameters, and every user action leaves through a
 * callback. The only state held here is the typed query. The width and height helpers use the same
 * spacing constants as the layout, so callers can size and place the panel before it is measured.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.SearchFieldFontStyle
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_find_panel_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_query_hint
import ua.fenvovan.mp.shared.generated.resources.bible_find_clear_query_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_match_count
import ua.fenvovan.mp.shared.generated.resources.bible_find_case_sensitive_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_whole_words_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_regex_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_close_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_previous_cd
import ua.fenvovan.mp.shared.generated.resources.bible_find_next_cd
import ua.fenvovan.mp.shared.generated.resources.workspace_window_move_cd

/**
 * Used both by the layout and by findInBibleBookPanelWidth/findInBibleBookPanelEstimatedHeight, so
 * changing a value here moves the panel's content and its computed size together.
 */
private val FindPanelRowSpacing = 2.dp
private val FindPanelColumnStartPadding = UiDimensions.spaceMd
private val FindPanelColumnEndPadding = 4.dp
private val FindPanelColumnTopPadding = 2.dp
private val FindPanelColumnBottomPadding = UiDimensions.spaceMd
/**
 * Counted only in the height estimate; the query row's real height is decided by
 * SearchFilterTextField.
 */
private val FindPanelQueryRowMinHeight = UiDimensions.outlinedFieldFloatingLabelClearance +
    UiDimensions.compactTextFieldHeight
/**
 * Width given to the query field in the size calculation; in the layout the field takes whatever
 * width the fixed panel width leaves.
 */
private val FindPanelQueryFieldWidth = UiDimensions.entryFieldMinWidth * 1.5f

/**
 * Sums the second row at its widest: the query field, three touch-target-sized buttons (previous,
 * next, search in modules), one gap between the field and the button group, two gaps inside the
 * group, and the horizontal padding; with 2.dp spacing the three gaps add 6.dp.
 */
fun findInBibleBookPanelWidth(): Dp =
    FindPanelQueryFieldWidth +
        (UiDimensions.minimumTouchTargetSize * 3) +
        (FindPanelRowSpacing * 3) +
        FindPanelColumnStartPadding +
        FindPanelColumnEndPadding

/**
 * Adds the top row's height (one touch target), the query row's minimum height and the vertical
 * padding; the real height can differ if the text field renders taller.
 */
fun findInBibleBookPanelEstimatedHeight(): Dp =
    UiDimensions.minimumTouchTargetSize +
        FindPanelQueryRowMinHeight +
        FindPanelColumnTopPadding +
        FindPanelColumnBottomPadding

/**
 * Overrides take precedence over state when non-null; options, query edits, navigation, submit and
 * close are all reported through callbacks, so the panel changes only after the caller updates
 * state.
 */
@Composable
fun FindInBibleBookPanel(
    state: FindInBibleBookState,
    modifier: Modifier = Modifier,
    onDrag: (Offset) -> Unit = {},
    onDragEnd: () -> Unit = {},
    onQueryChanged: (String) -> Unit,
    onOptionToggled: (FindInBibleBookOption) -> Unit,
    onPreviousMatch: () -> Unit,
    onNextMatch: () -> Unit,
    onSearchSubmitted: (String) -> Unit,
    onClose: () -> Unit,
    requestFocusOnAppear: Boolean = true,
    caretAtEndOnAppear: Boolean = false,
    showMatchOptions: Boolean = true,
    matchCountOverride: Int? = null,
    activeMatchIndexOverride: Int? = null,
    onSearchInModules: (() -> Unit)? = null,
    searchInModulesIcon: ImageVector = FenvoVanIcons.search,
    searchInModulesContentDescription: String? = null,
) {
    val colors = interfaceStyleColors()
    val panelContentDescription = stringResource(Res.string.bible_find_panel_cd)
    val dragHandleContentDescription = stringResource(Res.string.workspace_window_move_cd)
    val queryHint = stringResource(Res.string.bible_find_query_hint)
    val clearQueryContentDescription = stringResource(Res.string.bible_find_clear_query_cd)
    // Read into a local so it can key the remember below; while the panel stays open, later
    // changes to state.query do not replace what the user has typed.
    val open = state.open
    // Local copy of the query, reset whenever the panel's open state changes.
    var localQuery by remember(open) { mutableStateOf(state.query) }
    // A null override falls back to the state's value, so callers can show counts from a source
    // other than state.matches.
    val matchCount = matchCountOverride ?: state.matches.size
    val activeMatchIndex = activeMatchIndexOverride ?: state.activeMatchIndex
    // Counter text: no matches gives "0"; an active index is shown one-based with the total, e.g.
    // index 2 of 5 matches formats 3 and 5; with no active match (index -1) only the total is
    // shown, e.g. "5".
    val matchCountText = when {
        matchCount <= 0 -> "0"
        activeMatchIndex >= 0 -> stringResource(
            Res.string.bible_find_match_count,
            activeMatchIndex + 1,
            matchCount,
        )
        else -> matchCount.toString()
    }
    // Both IME actions submit localQuery, the text the field shows, rather than state.query.
    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
    val keyboardActions = KeyboardActions(
        onDone = { onSearchSubmitted(localQuery) },
        onSearch = { onSearchSubmitted(localQuery) },
    )

    // The fixed width from findInBibleBookPanelWidth lets the weighted query field and counter
    // absorb spare space when option or module buttons are hidden.
    Surface(
        modifier = modifier
            .semantics { contentDescription = panelContentDescription }
            .interfacePopupElevation(elevation = panelElevationDp())
            .width(findInBibleBookPanelWidth()),
        shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
        color = colors.panelBackground,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                    start = FindPanelColumnStartPadding,
                    top = FindPanelColumnTopPadding,
                    end = FindPanelColumnEndPadding,
                    bottom = FindPanelColumnBottomPadding,
                ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(UiDimensions.minimumTouchTargetSize),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Drag deltas go straight to onDrag; cancel is routed to onDragEnd as well, so the
                // caller sees an end for every drag that started.
                DragHandle(
                    contentDescription = dragHandleContentDescription,
                    modifier = Modifier
                        .width(UiDimensions.narrowerControlButtonWidth)
                        .fillMaxHeight()
                        .platformDetectDragGestures(
                            onDragEnd = onDragEnd,
                            onDragCancel = onDragEnd,
                        ) { _, dragAmount ->
                            onDrag(dragAmount)
                        },
                    tint = colors.foreground,
                    iconSize = UiDimensions.windowHeaderIconSize,
                )
                // Weighted so the counter fills the space between the handle and the buttons,
                // truncating to one line if it is too narrow.
                Text(
                    text = matchCountText,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    color = colors.secondaryActionForeground,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(FindPanelRowSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each toggle reports its own option value and shows state.options, so its
                    // checked look changes only after the caller flips that option in state.
                    if (showMatchOptions) {
                        FindToggleButton(
                            checked = state.options.caseSensitive,
                            onCheckedChange = {
                                onOptionToggled(FindInBibleBookOption.CASE_SENSITIVE)
                            },
                            icon = FenvoVanIcons.matchCase,
                            contentDescription = stringResource(Res.string.bible_find_case_sensitive_cd),
                        )
                        FindToggleButton(
                            checked = state.options.wholeWords,
                            onCheckedChange = { onOptionToggled(FindInBibleBookOption.WHOLE_WORDS) },
                            icon = FenvoVanIcons.matchWord,
                            contentDescription = stringResource(Res.string.bible_find_whole_words_cd),
                        )
                        FindToggleButton(
                            checked = state.options.regexEnabled,
                            onCheckedChange = { onOptionToggled(FindInBibleBookOption.REGEX) },
                            icon = FenvoVanIcons.regularExpression,
                            contentDescription = stringResource(Res.string.bible_find_regex_cd),
                        )
                    }
                    // Close is always shown, whether or not the match options are.
                    SquareIconButton(
                        onClick = onClose,
                        imageVector = FenvoVanIcons.close,
                        contentDescription = stringResource(Res.string.bible_find_close_cd),
                        tint = colors.foreground,
                        iconSize = UiDimensions.windowHeaderIconSize,
                        buttonSize = UiDimensions.minimumTouchTargetSize.scaledByInterface(),
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(FindPanelRowSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                // Local state is updated before onQueryChanged is called, so the field echoes
                // keystrokes even if the caller never writes the query back into state.
                SearchFilterTextField(
                    value = localQuery,
                    onValueChange = {
                        localQuery = it
                        onQueryChanged(it)
                    },
                    clearContentDescription = clearQueryContentDescription,
                    modifier = Modifier.weight(1f),
                    placeholder = queryHint,
                    requestFocusAndKeyboardOnAppear = requestFocusOnAppear,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    autoFocus = true,
                    fontStyle = SearchFieldFontStyle.BibleModuleList,
                )
                // Moves the buttons down by the same floating-label clearance that
                // FindPanelQueryRowMinHeight includes, so they sit level with the field's input
                // box instead of its label area.
                Row(
                    modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
                    horizontalArrangement = Arrangement.spacedBy(FindPanelRowSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Enabled only past the first match: 5 matches with index 3 enables it, while
                    // index 0, or -1 for no active match, disables it.
                    FindIconButton(
                        enabled = matchCount > 0 && activeMatchIndex > 0,
                        onClick = onPreviousMatch,
                        icon = FenvoVanIcons.chevronLeft,
                        contentDescription = stringResource(Res.string.bible_find_previous_cd),
                    )
                    // Enabled with no active match (-1), so the first press can select one, or
                    // while the active index is before the last; with 5 matches index 4 disables
                    // it.
                    FindIconButton(
                        enabled = matchCount > 0 &&
                            (activeMatchIndex == -1 || activeMatchIndex < matchCount - 1),
                        onClick = onNextMatch,
                        icon = FenvoVanIcons.chevronRight,
                        contentDescription = stringResource(Res.string.bible_find_next_cd),
                    )
                    // Shown only when a callback is supplied; a null description becomes an empty
                    // string, which is also used as the tooltip text.
                    if (onSearchInModules != null) {
                        FindIconButton(
                            enabled = true,
                            onClick = onSearchInModules,
                            icon = searchInModulesIcon,
                            contentDescription = searchInModulesContentDescription.orEmpty(),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Checked state is shown only through the icon tint; the button has no disabled state and calls
 * onCheckedChange on every click.
 */
@Composable
private fun FindToggleButton(
    checked: Boolean,
    onCheckedChange: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
) {
    val colors = interfaceStyleColors()
    Box(
        modifier = Modifier
            .width(UiDimensions.narrowerControlButtonWidth)
            .height(UiDimensions.minimumTouchTargetSize)
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onCheckedChange),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
            tint = if (checked) colors.selectionForeground else colors.foreground,
        )
    }
}

/**
 * Tooltip-wrapped square button; when disabled it keeps its size, tooltip and clickable modifier,
 * but clicks do nothing and the icon is dimmed.
 */
@Composable
private fun FindIconButton(
    enabled: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
) {
    val colors = interfaceStyleColors()
    // Remembered so the disabled clickable keeps the same interaction source across
    // recompositions.
    val disabledInteractionSource = remember { MutableInteractionSource() }
    // The dimmed tint is the only visual sign of the disabled state.
    val iconTint = if (enabled) colors.foreground else colors.foreground.withDisabledAlpha()
    WindowControlTooltipBox(
        text = contentDescription,
    ) {
        Box(
            modifier = Modifier
                .size(UiDimensions.minimumTouchTargetSize)
                .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
                .then(
                    if (enabled) {
                        Modifier.nonFocusableClickable(onClick = onClick)
                    } else {
                        // The disabled branch passes no indication and an empty action, so a press
                        // produces neither visual feedback nor a callback.
                        Modifier.nonFocusableClickable(
                            interactionSource = disabledInteractionSource,
                            indication = null,
                            onClick = {},
                        )
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = iconTint,
            )
        }
    }
}
