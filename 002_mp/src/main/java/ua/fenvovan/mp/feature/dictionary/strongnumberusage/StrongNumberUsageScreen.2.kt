/*
 * Builds the Strong-number usage screen from a StrongNumberUsageState and sends every user action
 * back as a StrongNumberUsageUiEvent through a single onEvent callback. Control flows top-down: an
 * app scaffold whose title names the selected module, a lexicon HTML pane with its history
 * buttons, a row for picking the Bible module and book set, and a list of entries with a details
 * card stacked over it. The main composable keeps no state of its own beyond remembered derived
 * values and the list scroll position. The private dropdown closes itself after each action by
 * calling its dismiss callback once the event has been sent.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_edit_mode
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_word_occurrence_defined_strongs
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_word_occurrence_visible_modules
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_options_cd
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextStyles
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_back
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_forward
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_show_history
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.shared.generated.resources.download_more_word_placeholder
import ua.fenvovan.mp.shared.generated.resources.item_clear_all_links
import ua.fenvovan.mp.shared.generated.resources.item_clear_lexicon_history
import ua.fenvovan.mp.shared.generated.resources.item_download_more_abbreviation_replacement
import ua.fenvovan.mp.shared.generated.resources.item_history
import ua.fenvovan.mp.shared.generated.resources.item_interlinear_strongs_numbers
import ua.fenvovan.mp.shared.generated.resources.item_lexical_strongs_as_links
import ua.fenvovan.mp.shared.generated.resources.item_summary_of_title_lexicon_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.lexicon_history_hide_button
import ua.fenvovan.mp.shared.generated.resources.lexicon_history_show_button
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_content_options_button
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_title
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_verse_in_different_translations
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_summary_cd
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.key
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDocumentContent
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_empty
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.shared.generated.resources.item_show_single_nearest_to_strong_number_word_only
import ua.fenvovan.mp.shared.generated.resources.item_use_morphology_in_strong_number_usage
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_alphabetically
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_by_morphology
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_in_column
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_show_explanations
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_copy_verses_with_strong_numbers
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.shared.generated.resources.item_download_more_description_replacement
import ua.fenvovan.mp.shared.generated.resources.content_description_open_link
import ua.fenvovan.mp.shared.generated.resources.strong_usage_default_title
import ua.fenvovan.mp.shared.generated.resources.strong_usage_title

/**
 * Reuses the dialog title button spacing, so this margin changes whenever that shared dimension
 * does.
 */
private val LexiconHistoryButtonMargin = Dimens.DialogTitleButtonSpacing

/**
 * Shows the lexicon history actions in a dropdown whose visibility belongs to the caller, because
 * the menu only reports dismissal and never changes expanded itself. Each item sends its event
 * first and then calls onDismissRequest, so the menu closes after every action. The history item
 * appears only when state.canClearLexiconHistory is true. The clear-links item is always present
 * and is only disabled through state.canClearAllLinks, so an expanded menu always holds at least
 * one row.
 */
@Composable
private fun LexiconHistoryDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit
) {
    InterfaceDropdownMenu(
        clickableAreaMinWidth = 0.dp,
        expanded = expanded,
        onDismissRequest = { onDismissRequest() },
    ) {
        // The clear-history item is left out entirely rather than greyed out when there is nothing
        // to clear, so with no history the menu shows only the links item.
        if (state.canClearLexiconHistory)
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.item_clear_lexicon_history)) },
                onClick = {
                    onEvent(StrongNumberUsageUiEvent.ClearLexiconHistory)
                    onDismissRequest()
                }
            )
        // Unlike the history item, this one stays in the menu and is only disabled, so users can
        // still see that the action exists when no links are present.
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.item_clear_all_links)) },
            enabled = state.canClearAllLinks,
            onClick = {
                onEvent(StrongNumberUsageUiEvent.ClearAllLinks)
                onDismissRequest()
            }
        )
    }
}

/**
 * Lays out the whole screen from state, and none of the parameters are stored. hasSelection and
 * selectedCount go straight to the details card as the HTML selection. contentScalePercentage
 * sizes only the lexicon menu anchor. reference controls the optional top bar button and supplies
 * a fallback book number. onClearSelection is accepted here but does not appear in this body.
 */
@Composable
fun StrongNumberUsageScreen(state: StrongNumberUsageState, htmlBaseUrl: String, wordActivationMode: ModuleHtmlWordActivationMode, profileUiSettings: ProfileUiSettings, contentScalePercentage: Int, profilePrefs: ProfilePrefs, reference: ReferenceState?, hasSelection: Boolean, selectedCount: Int, onClearSelection: () -> Unit, onEvent: (StrongNumberUsageUiEvent) -> Unit, modifier: Modifier = Modifier) {
    val interfaceUi = profileUiSettings.interfaceUi
    val selectedModuleAbbreviation = state.selectedModuleAbbreviation
    // A primary scaffold action exists only when the state offers a module access label. Its click
    // always asks for the selected module's download screen, and a null label leaves the scaffold
    // with no primary action.
    val appScreenAction = state.moduleAccessActionLabel?.let { appScreenAction ->
        AppScreenAction(label = appScreenAction, onClick = { onEvent(StrongNumberUsageUiEvent.OpenSelectedModuleDownload) })
    }

    // With a selected abbreviation such as "KJV", the title is the strong_usage_title string
    // formatted with it, and otherwise the default title is used. The reference button slot is
    // filled only when reference is non-null and its showReference flag is set. The slot lambda
    // receives the top bar colours, so the button's label matches the bar it sits in.
    AppScaffold(title = selectedModuleAbbreviation?.let { stringResource(Res.string.strong_usage_title, it) } ?: stringResource(Res.string.strong_usage_default_title), modifier = modifier.fillMaxSize(), interfaceUi = interfaceUi, primaryAction = appScreenAction, reference = reference?.takeIf { it.showReference }?.let { referenceFrom ->
            { topBarColors, topBarTextColors ->
                FullscreenTopBarReferenceButton(reference = referenceFrom, openReferenceLabel = stringResource(Res.string.content_description_open_link), textStyle = interfaceUi.chromeTextStyle(), labelColor = topBarTextColors.content, topBarColors = topBarColors) { onEvent(StrongNumberUsageUiEvent.OpenReference) }
            }
        }) {
        // The constraints give maxWidth and maxHeight, which drive both the automatic font scale
        // and the adaptive shell dimensions below.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // The scale is recomputed only when the available width or height changes, not on
            // every recomposition caused by a new state.
            val scale = remember(maxWidth, maxHeight) {
                val computedScale = autoFontScale(maxWidth, maxHeight)
                computedScale
            }

            // Default text styles are applied first and the scale second, so the fontScale set in
            // the copy below is not overwritten by the defaults.
            val defaultInterfaceUi = remember(interfaceUi) {
                interfaceUi.withDefaultInterfaceTextStyles()
            }

            // The copy replaces only fontScale, and it is rebuilt whenever either the restyled
            // interface or the size-derived scale changes.
            val effectiveInterfaceUi = remember(defaultInterfaceUi, scale) {
                defaultInterfaceUi.copy(fontScale = scale)
            }

            ProvideInterfaceUi(effectiveInterfaceUi) {
                // Colours come from the caller's interfaceUi rather than the scaled copy, since
                // the copy changes only text styles and font scale.
                val colors = interfaceUi.effectiveInterfaceColors()
                // This one flag drives two places: the extra bottom padding of the module row and
                // the expanded layout of the details card.
                val showingSummaryPane = shouldShowStrongUsageSummary(state)
                val shellDimens = adaptiveShellDimens(maxWidth = maxWidth, maxHeight = maxHeight)
                val horizontalPadding = shellDimens.screenPadding
                // The state's book number wins. If it is null, the reference's number is used only
                // when it is positive, so a reference with book number 0 leaves currentBookNumber
                // null for the book set chip.
                val currentBookNumber = state.currentBookNumber
                    ?: reference?.bookNumber?.takeIf { it > 0 }
                // A single callback is shared by the lexicon pane and the details card, so a word
                // activated in either surface produces the same WordActivated event.
                val onWordActivated: (String) -> Unit = { normalizedText ->
                    onEvent(
                        StrongNumberUsageUiEvent.WordActivated(
                            normalizedText
                        )
                    )
                }

                // The dialog fills the screen but is capped at the shell's dictionary panel width,
                // so wide windows do not stretch the lexicon and list.
                TaskDialogScaffold(
                    modifier = Modifier
                        .fillMaxSize()
                        .widthIn(max = shellDimens.dictionaryPanelWidth)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The top row puts the fixed-height lexicon pane beside the history
                        // buttons, with both aligned to the top edge.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = horizontalPadding),
                            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                            verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) gives the pane whatever width the history buttons leave,
                            // while its height stays fixed at the interface-scaled lexicon pane
                            // height, whatever the document length.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(scaledByInterface(LexiconPaneHeight)),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // A blank HTML string renders no document at all. The three
                                // children stack in draw order inside the box: the document, then
                                // the spinner, then the menu anchor on top.
                                if (state.lexiconDocumentHtml.isNotBlank()) {
                                    // Link clicks from the document are forwarded unchanged as
                                    // LexiconLinkClicked events carrying the raw href. The surface
                                    // key is the lexicon module abbreviation.
                                    ModuleHtmlDocumentContent(
                                        html = state.lexiconDocumentHtml,
                                        baseUrl = htmlBaseUrl,
                                        modifier = Modifier.fillMaxSize(),
                                        onLinkClick = { href ->
                                            onEvent(
                                                StrongNumberUsageUiEvent.LexiconLinkClicked(
                                                    href
                                                )
                                            )
                                        },
                                        htmlSurfaceKey = state.lexiconModuleAbbreviation,
                                        wordActivationMode = wordActivationMode,
                                        onWordActivated = onWordActivated,
                                    )
                                }
                                // The spinner is drawn over any existing document instead of
                                // replacing it, so earlier lexicon text stays visible while new
                                // content loads.
                                if (state.lexiconLoading) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.align(Alignment.Center)
                                    )
                                }
                                // The menu is anchored by a 1 dp wide box in the top-end corner.
                                // Its height is LexiconHeaderLineHeight multiplied by the factor
                                // that WorkspaceContentScale.multiplier returns for
                                // contentScalePercentage, so the anchor follows the workspace
                                // content scale rather than the interface scale.
                                LexiconModuleMenu(
                                    state = state,
                                    onEvent = onEvent,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(
                                            width = 1.dp,
                                            height = LexiconHeaderLineHeight *
                                                    WorkspaceContentScale.multiplier(
                                                        contentScalePercentage
                                                    )
                                        ),
                                )
                            }
                            // The history buttons sit outside the fixed-height box, so their size
                            // does not depend on the lexicon pane's height.
                            LexiconHistoryButtons(
                                state = state,
                                onEvent = onEvent,
                            )
                        }

                        // The row is at least one interface-scaled icon button tall. Its bottom
                        // padding is spaceLg only while the summary pane is shown and zero
                        // otherwise, which separates the row from the expanded details card.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = scaledByInterface(UiDimensions.iconButtonSize))
                                .padding(horizontal = horizontalPadding)
                                .padding(
                                    top = UiDimensions.spaceSm,
                                    bottom = if (showingSummaryPane) UiDimensions.spaceLg else 0.dp,
                                ),
                            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The module button lists the state's Strong-capable Bible modules. A
                            // choice is sent as BibleModuleSelected, and the download entry sends
                            // OpenBibleModuleDownload.
                            StrongNumberUsageModuleButton(
                                selectedModuleAbbreviation = state.bibleModuleAbbreviation,
                                modules = state.strongBibleModules,
                                onModuleSelected = { onEvent(StrongNumberUsageUiEvent.BibleModuleSelected(it)) },
                                onDownloadModules = { onEvent(StrongNumberUsageUiEvent.OpenBibleModuleDownload) },
                            )
                            // The chip takes the remaining width and is disabled while
                            // state.loading is true, so the book set cannot change mid-load. It
                            // receives the book number resolved above, which may be null.
                            BookSetSelectionChip(
                                selection = state.bookSet,
                                customBookSets = profilePrefs.bookSets.customBookSets,
                                currentBookNumber = currentBookNumber,
                                books = state.bookInfos,
                                onOpenSelector = { onEvent(StrongNumberUsageUiEvent.OpenBookSetSelector) },
                                onOpenIndividualBooks = { onEvent(StrongNumberUsageUiEvent.OpenIndividualBooks) },
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
                                enabled = !state.loading,
                            )
                        }

                        // weight(1f) hands this box all the height left after the two rows. The
                        // list and the details card share it, and the card is drawn second, so it
                        // sits above the list.
                        BoxWithConstraints(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        ) {
                            // The remembered scroll position is keyed by the Strong search screen
                            // key, the state's scroll query key and the entry count, so the list
                            // position is tracked per query and list size.
                            val selectedListScrollPosition = rememberSelectedListScrollPosition(
                                key = ModuleListScreenKey.STRONG_SEARCH,
                                query = state.scrollQueryKey,
                                itemCount = state.entries.size,
                            )
                            // The list highlights state.selectedEntryId with the primary text
                            // colour and reports each click as EntryClicked, leaving the selection
                            // change to whoever handles the event.
                            StrongWordList(
                                entries = state.entries,
                                selectedEntryId = state.selectedEntryId,
                                contentPadding = PaddingValues(vertical = UiDimensions.spaceMd),
                                listState = selectedListScrollPosition.state,
                                horizontalInset = horizontalPadding,
                                indicatorColor = colors.primaryText,
                                onEntryClick = {
                                    onEvent(
                                        StrongNumberUsageUiEvent.EntryClicked(
                                            it
                                        )
                                    )
                                },
                            )
                            // The card fills the box aligned to the bottom centre, receives the
                            // HTML selection flag and count from the caller, and switches to its
                            // expanded layout exactly when the summary pane is shown.
                            StrongNumberUsageDetailsCard(
                                state = state,
                                htmlBaseUrl = htmlBaseUrl,
                                horizontalPadding = horizontalPadding,
                                onEvent = onEvent,
                                wordActivationMode = wordActivationMode,
                                onWordActivated = onWordActivated,
                                hasHtmlSelection = hasSelection,
                                htmlSelectionCount = selectedCount,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .align(Alignment.BottomCenter),
                                expandedLayout = showingSummaryPane,
                            )
                        }
                    }
                }
            }
        }
    }
}

