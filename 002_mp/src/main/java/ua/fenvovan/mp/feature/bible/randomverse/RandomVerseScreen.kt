/*
 * Renders the random-verse dialog, where the user chooses to pick a verse either from a book set
 * or from one chapter, then asks for it with the Show button. All displayed values come from
 * RandomVerseState and ProfilePrefs, and every interaction is sent back as a RandomVerseUiEvent
 * through onEvent. Apart from scroll position, the screen keeps no state of its own, so the caller
 * must feed the updated state back in. The single inSingleChapter flag chooses which radio row is
 * on and which of the dependent controls are enabled.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfacePopupElevation
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_show
import ua.fenvovan.mp.shared.generated.resources.random_verse_first_verse_of_chapter
import ua.fenvovan.mp.shared.generated.resources.random_verse_from_sentence_beginning
import ua.fenvovan.mp.shared.generated.resources.random_verse_in_books
import ua.fenvovan.mp.shared.generated.resources.random_verse_in_chapter
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_random_verse

@Composable
fun RandomVerseScreen(
    state: RandomVerseState,
    profilePrefs: ProfilePrefs,
    onEvent: (RandomVerseUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Registers the dialog as a UI overlay and passes pausesBackgroundWork = false.
    TrackUiOverlay(pausesBackgroundWork = false)
    // Back navigation sends the same Dismiss event as the close icon, so both ways out go through
    // one handler.
    OverlayBackHandler(enabled = true) { onEvent(RandomVerseUiEvent.Dismiss) }
    val palette = interfaceStyleColors()
    val dialogShape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
    val dialogElevation = panelElevationDp()
    val prefs = state.preferences
    // When this is true, the chapter button is enabled and the book-set chip and first-verse
    // checkbox are disabled. When it is false, the reverse holds.
    val isInLocalSingleChapter = prefs.inSingleChapter
    val posterDialogMargin = windowMarginDp()
    val posterIndentInBooks = UiDimensions.spaceXl
    // The first-verse checkbox is indented one spaceLg step further than the book-set chip, which
    // places it visually under the "in books" option.
    val posterIndentInChapter = posterIndentInBooks + UiDimensions.spaceLg

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The available height is reduced by the margin on both top and bottom. For example, 500dp
        // with a 24dp margin gives 452dp. If the margin were larger than half the window, say 30dp
        // - 48dp, the result would be negative, so it is clamped to 0dp.
        val dialogMaxHeight = (maxHeight - posterDialogMargin * 2).coerceAtLeast(0.dp)
        // Padding comes before width, so the margin lies outside the fixed dialog width. Elevation
        // comes before clip, so the shadow is not cut off by the rounded shape.
        Surface(
            modifier = Modifier
                .padding(posterDialogMargin)
                .width(UiDimensions.standardDialogMinWidth)
                .heightIn(max = dialogMaxHeight)
                .interfacePopupElevation(dialogElevation)
                .clip(dialogShape),
            shape = dialogShape,
            color = palette.panelBackground,
        ) {
            // The Box stacks the close icon over the scrolling column, so the icon stays in the
            // corner while the content scrolls.
            Box {
                // The height cap gives verticalScroll a bounded height to scroll within. Content
                // padding is applied after the scroll, so the padding scrolls together with the
                // content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = dialogMaxHeight)
                        .verticalScroll(rememberScrollState())
                        .padding(dialogContentPadding()),
                ) {
                    // The end padding reserves room for the close icon, which sits over this
                    // corner.
                    StandardDialogTitle(
                        text = stringResource(Res.string.workspace_menu_random_verse),
                        modifier = Modifier.padding(end = UiDimensions.iconButtonSize),
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                    ) {
                        // This row and the chapter row both reflect the one boolean, so exactly
                        // one is ever shown selected. Each row sends its own fixed value, so
                        // clicking the row that is already selected just resends that value.
                        RandomVerseRadioRow(
                            selected = !isInLocalSingleChapter,
                            label = stringResource(Res.string.random_verse_in_books),
                            onClick = { onEvent(RandomVerseUiEvent.SetInSingleChapter(false)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The two callbacks open the same book-set flow but at different starting
                        // points: the selector or the list of individual books.
                        BookSetSelectionChip(
                            selection = prefs.bookSet,
                            customBookSets = profilePrefs.bookSets.customBookSets,
                            currentBookNumber = state.currentBookNumber,
                            books = state.bookInfos,
                            onOpenSelector = {
                                onEvent(RandomVerseUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.SELECTOR))
                            },
                            onOpenIndividualBooks = {
                                onEvent(RandomVerseUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.INDIVIDUAL))
                            },
                            enabled = !isInLocalSingleChapter,
                            modifier = Modifier.padding(start = posterIndentInBooks),
                        )
                        // No minimum touch target size, so the nested checkbox stays compact
                        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                            // This option depends on book-set mode, so it is disabled whenever a
                            // single chapter is chosen.
                            SettingsCheckboxRow(
                                label = stringResource(Res.string.random_verse_first_verse_of_chapter),
                                checked = prefs.firstVerseOfRandomChapter,
                                enabled = !isInLocalSingleChapter,
                                onCheckedChange = { onEvent(RandomVerseUiEvent.SetFirstVerseOfRandomChapter(it)) },
                                modifier = Modifier.padding(start = posterIndentInChapter),
                                textStyle = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weight makes the radio row take the remaining width, which
                            // pushes the chapter button to the end of the row.
                            RandomVerseRadioRow(
                                selected = isInLocalSingleChapter,
                                label = stringResource(Res.string.random_verse_in_chapter),
                                onClick = { onEvent(RandomVerseUiEvent.SetInSingleChapter(true)) },
                                modifier = Modifier.weight(1f),
                            )
                            // The button shows the current chapter label. It only requests the
                            // picker; any change of chapter must come back through state.
                            SecondaryActionButton(
                                onClick = { onEvent(RandomVerseUiEvent.OpenChapterPicker) },
                                enabled = isInLocalSingleChapter,
                            ) {
                                Text(state.chapterLabel)
                            }
                        }
                        // There is no enabled flag here, so this option stays active in both
                        // modes.
                        SettingsCheckboxRow(
                            label = stringResource(Res.string.random_verse_from_sentence_beginning),
                            checked = prefs.fromSentenceBeginning,
                            onCheckedChange = { onEvent(RandomVerseUiEvent.SetFromSentenceBeginning(it)) },
                            textStyle = MaterialTheme.typography.bodyMedium,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The event carries no data. Whatever handles it must use the choices
                            // already sent through the earlier events.
                            PrimaryActionButton(
                                onClick = { onEvent(RandomVerseUiEvent.OpenRandomVerse) },
                            ) {
                                Text(stringResource(Res.string.dialog_show))
                            }
                        }
                    }
                }
                // The close icon is declared after the Column, so it is drawn on top of it,
                // aligned to the top end of the Box.
                TaskDialogCloseIconButton(
                    onClick = { onEvent(RandomVerseUiEvent.Dismiss) },
                    modifier = Modifier.align(Alignment.TopEnd),
                    tint = palette.foreground,
                )
            }
        }
    }
}

/**
 * Draws a radio button with its label as one selectable row with the RadioButton role. The
 * RadioButton's own onClick is null, so the only click target is the row as a whole. Clipping
 * before selectable keeps the click ripple inside the rounded corners, and the minimum height
 * keeps short rows easy to tap.
 */
@Composable
private fun RandomVerseRadioRow(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = interfaceStyleColors()
    Row(
        modifier = modifier
            .heightIn(min = UiDimensions.radioRowHeight)
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
        )
        Text(
            text = label,
            color = palette.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
