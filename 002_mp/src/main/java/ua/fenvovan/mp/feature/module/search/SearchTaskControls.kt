/*
 * Draws a search panel as one column: a query row, then caller-supplied context controls, then a
 * found-items tap-action bar with load-more and a result count. The composable holds no state of
 * its own. The query text, the history list, whether the history menu is open, the progress flags
 * and the selection count all come in as parameters. Every user action goes back out through a
 * callback, so the caller must update these values for the panel to change.
 */
package ua.fenvovan.mp.feature.module.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.roundToIntRect
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFieldFontStyle
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.input.rememberHideSoftwareKeyboard
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.bible_search_clear_history
import ua.fenvovan.mp.shared.generated.resources.bible_search_clear_query_cd
import ua.fenvovan.mp.shared.generated.resources.bible_search_history_cd
import ua.fenvovan.mp.shared.generated.resources.bible_search_load_more
import ua.fenvovan.mp.shared.generated.resources.bible_search_query_label
import ua.fenvovan.mp.shared.generated.resources.bible_search_search_cd

/**
 * Shared search-task controls panel: the query row with the search history and search button,
 * optional context controls, and the found-items tap-action bar.
 */
@Composable
fun SearchTaskControls(
    queryText: String,
    onQueryChange: (String) -> Unit,
    searchInProgress: Boolean,
    searchEnabled: Boolean,
    onSearch: () -> Unit,
    showSearchHistory: Boolean,
    searchHistory: List<String>,
    onOpenSearchHistory: () -> Unit,
    onCloseSearchHistory: () -> Unit,
    onHistoryItemSelected: (String) -> Unit,
    onClearSearchHistory: () -> Unit,
    copyingOnClick: Boolean?,
    selectedCount: Int,
    onCopyingOnClickChanged: (Boolean?) -> Unit,
    onCopyLongClick: () -> Unit,
    itemLongPress: FoundItemsItemLongPress,
    onShareClick: () -> Unit,
    onShareLongClick: () -> Unit,
    countText: String,
    canLoadMore: Boolean,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
    requestFocusAndKeyboardOnAppear: Boolean = true,
    queryFontStyle: SearchFieldFontStyle? = SearchFieldFontStyle.Interface,
    showShareWithSettingsDot: Boolean = false,
    // Rendered inside this same panel, between the query row and the tap-action bar.
    contextControls: @Composable () -> Unit = {},
    onCountClick: (() -> Unit)? = null,
    onCountBoundsChanged: ((IntRect) -> Unit)? = null,
    // Rendered in the tap-action bar's trailing row, after the load-more button.
    trailingAfterMore: (@Composable RowScope.() -> Unit)? = null,
) {
    // Supplies the tint for both icon buttons and the color of the count text.
    val colors = interfaceStyleColors()
    // Both the search paths and the history button call this before their callback, so the soft
    // keyboard is dismissed before a search starts or the history menu opens.
    val hideKeyboard = rememberHideSoftwareKeyboard()
    // Load-more is offered only when more results exist and no search is running. For example,
    // canLoadMore true with searchInProgress true hides the button until the search finishes.
    val showMore = canLoadMore && !searchInProgress
    Column(
        modifier
            // Only horizontal padding.
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The minimum height keeps the row at least as tall as an icon button. With top alignment,
        // the buttons line up with the field only through their own top padding.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = UiDimensions.iconButtonSize)
                .padding(bottom = UiDimensions.spaceSm),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
            verticalAlignment = Alignment.Top,
        ) {
            // The keyboard's Search action runs the search only while it is enabled.
            SearchFilterTextField(
                value = queryText,
                onValueChange = onQueryChange,
                clearContentDescription = stringResource(Res.string.bible_search_clear_query_cd),
                label = stringResource(Res.string.bible_search_query_label),
                requestFocusAndKeyboardOnAppear = requestFocusAndKeyboardOnAppear,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        if (searchEnabled) {
                            // The keyboard is hidden before onSearch is called, matching the order
                            // used by the search button below.
                            hideKeyboard()
                            onSearch()
                        }
                    },
                ),
                fontStyle = queryFontStyle ?: SearchFieldFontStyle.Interface,
                modifier = Modifier.weight(1f),
            )
            // Hosts the history button together with its dropdown, shifted down by the field's
            // floating-label clearance.
            Box(
                modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
            ) {
                // Tapping only asks the caller to open the menu. The dropdown stays closed until
                // the caller passes showSearchHistory as true.
                SquareIconButton(
                    onClick = {
                        hideKeyboard()
                        onOpenSearchHistory()
                    },
                    imageVector = FenvoVanIcons.history,
                    contentDescription = stringResource(Res.string.bible_search_history_cd),
                    // Disabled while a search runs, and the history must be non-empty before
                    // there is anything to show.
                    enabled = !searchInProgress && searchHistory.isNotEmpty(),
                    tint = colors.foreground,
                )
                // Visibility follows showSearchHistory alone. An outside dismissal calls
                // onCloseSearchHistory. Choosing an item calls only its own callback and does not
                // close the menu here, so the caller must also reset showSearchHistory.
                InterfaceDropdownMenu(
                    expanded = showSearchHistory,
                    onDismissRequest = onCloseSearchHistory,
                ) {
                    // The clear entry always comes first, above the stored queries. It is shown
                    // even though the button that opens the menu is disabled for an empty list.
                    InterfaceDropdownMenuItem(
                        text = { Text(stringResource(Res.string.bible_search_clear_history)) },
                        onClick = onClearSearchHistory,
                    )
                    // One entry appears per list element, in list order, so duplicate queries
                    // appear twice. A long query is cut to two lines with an ellipsis, but the
                    // full string is passed to onHistoryItemSelected.
                    searchHistory.forEach { historyQuery ->
                        InterfaceDropdownMenuItem(
                            text = {
                                Text(
                                    historyQuery,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                )
                            },
                            onClick = { onHistoryItemSelected(historyQuery) },
                        )
                    }
                }
            }
            // The same button searches and cancels, and it calls onSearch in both states. The
            // caller must check its own progress state to tell a start from a cancel. Because
            // enabled depends only on searchEnabled, that flag must stay true during a search for
            // cancel to be tappable.
            SquareIconButton(
                onClick = {
                    hideKeyboard()
                    onSearch()
                },
                imageVector = if (searchInProgress) FenvoVanIcons.bibleSearchCancel else FenvoVanIcons.bibleSearch,
                // Icon and description flip to Cancel while a search is running.
                contentDescription = stringResource(
                    if (searchInProgress) Res.string.bible_search_cancel_cd else Res.string.bible_search_search_cd,
                ),
                modifier = Modifier.padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
                enabled = searchEnabled,
                tint = colors.foreground,
            )
        }

        // The default empty lambda emits nothing, so the tap-action bar then sits directly under
        // the query row.
        contextControls()

        // The copy, share and long-press callbacks go straight through to the bar. Only the
        // trailing content is built here, in the order: spacer, load-more, the caller's extra
        // content, then the count.
        FoundItemsTapActionBar(
            copyingOnClick = copyingOnClick,
            selectedCount = selectedCount,
            onCopyingOnClickChanged = onCopyingOnClickChanged,
            onCopyLongClick = onCopyLongClick,
            onShareClick = onShareClick,
            onShareLongClick = onShareLongClick,
            contentPadding = PaddingValues(vertical = UiDimensions.spaceXs),
            showShareWithSettingsDot = showShareWithSettingsDot,
            itemLongPress = itemLongPress,
            trailingContent = {
                // Pushes the load-more button and the count to the trailing edge.
                Spacer(Modifier.weight(1f))
                if (showMore) {
                    // Calls onLoadMore directly, with no check for a search in progress. The
                    // button is simply absent while one runs, because it is built only when
                    // showMore is true.
                    SecondaryActionButton(onClick = onLoadMore) {
                        Text(stringResource(Res.string.bible_search_load_more))
                    }
                }
                trailingAfterMore?.invoke(this)
                // At least one icon button wide, with the count centered in it.
                Box(
                    modifier = Modifier.widthIn(min = scaledByInterface(UiDimensions.iconButtonSize)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selection count is shown only when it is positive. For example,
                    // selectedCount 3 with countText "120" gives "3 / 120", while selectedCount 0
                    // shows just "120". The count text is shown as given, whatever its content.
                    val countDisplay = if (selectedCount > 0) "$selectedCount / $countText" else countText
                    // Reports the count's window bounds when a listener is given.
                    Text(
                        text = countDisplay,
                        modifier = Modifier
                            .then(
                                if (onCountBoundsChanged != null) {
                                    // This fires after layout whenever the text's position in the
                                    // window may have changed, so the listener can receive the
                                    // same rectangle many times. Window bounds in floating-point
                                    // pixels are rounded to whole pixels before they are reported.
                                    Modifier.onGloballyPositioned { coordinates ->
                                        onCountBoundsChanged(coordinates.boundsInWindow().roundToIntRect())
                                    }
                                } else {
                                    // With no listener, this empty Modifier adds no positioning
                                    // callback. In the same way, the count is clickable only when
                                    // onCountClick is given.
                                    Modifier
                                },
                            )
                            .then(if (onCountClick != null) Modifier.clickable(onClick = onCountClick) else Modifier),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            },
        )
    }
}
