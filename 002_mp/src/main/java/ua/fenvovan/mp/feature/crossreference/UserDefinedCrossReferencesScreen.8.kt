package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.jetbrains.compose.resources.painterResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton

@Composable
private fun SetSelectorRow(
    state: UserDefinedCrossReferencesState,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalInterfaceStyleColors.current

    ActionSelectorSection(
        modifier = modifier.fillMaxWidth(),
        pickerLabel = stringResourceImproved(Res.string.cr_set),
        onPreviousClick = { onEvent(UserDefinedCrossReferencesUiEvent.SelectPreviousSet) },
        onNextClick = { onEvent(UserDefinedCrossReferencesUiEvent.SelectNextSet) },
        items = state.availableSetAbbreviations,
        selectedItemId = state.selectedSetAbbreviation,
        onItemSelected = { abbr ->
            onEvent(UserDefinedCrossReferencesUiEvent.SelectSet(abbr))
        },
        itemContent = { abbr, _ ->
            val description = state.setDescriptionsByAbbreviation[abbr] ?: ""
            Column {
                Text(
                    text = abbr,
                    color = colors.foreground,
                    fontWeight = FontWeight.Normal,
                )
                // Blank descriptions are hidden so a set shows as a single line.
                if (description.isNotBlank()) {
                    Text(
                        text = description,
                        color = colors.ancillaryText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        extraActions = listOf(
            ActionSelectorAction(
                id = "add_set",
                iconKey = Icons.Filled.PlaylistAdd.name,
                description = stringResourceImproved(Res.string.cr_add_set),
            ),
            ActionSelectorAction(
                id = "edit_set",
                iconKey = Icons.Filled.Edit.name,
                description = stringResourceImproved(Res.string.cr_edit_set),
            ),
            ActionSelectorAction(
                id = "delete_set",
                iconKey = Icons.Filled.Delete.name,
                description = stringResourceImproved(Res.string.cr_delete_set),
            ),
        ),
        onExtraActionClicked = { actionId ->
            when (actionId) {
                "add_set" -> onEvent(UserDefinedCrossReferencesUiEvent.OpenAddSet)
                "edit_set" -> onEvent(UserDefinedCrossReferencesUiEvent.OpenEditSet)
                "delete_set" -> onEvent(UserDefinedCrossReferencesUiEvent.OpenDeleteSet)
            }
        },
    )
}

@Composable
private fun LinkSidesGrid(
    state: UserDefinedCrossReferencesState,
    metrics: LinkGridMetrics,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val availableWidth = maxWidth
        // Clamped at zero so a container narrower than the grid spacing cannot yield a negative
        // width.
        val halfWidth = maxOf(0.dp, (availableWidth - metrics.gridSpacing) / 2)
        // The label takes 35/80 of each half, capped at labelMaxWidth. For 400dp available and
        // 16dp spacing: half = 192dp, label = 84dp, unless the cap is smaller.
        val labelWidth = (halfWidth * (35f / 80f)).coerceAtMost(metrics.labelMaxWidth)

        Column(
            verticalArrangement = Arrangement.spacedBy(metrics.rowSpacing),
            modifier = Modifier
                .widthIn(max = availableWidth)
                .align(Alignment.Center),
        ) {
            // Both rows get the same label width so the two labels and cells line up.
            LinkSideGridRow(
                label = stringResourceImproved(Res.string.cr_linksets_first),
                labelWidth = labelWidth.value,
                endCellMinWidth = metrics.endCellMinWidth.value,
                endCellThreeDigitWidth = metrics.endCellThreeDigitWidth.value,
                side = state.leftSide,
                sideKind = UserDefinedLinkSideKind.Left,
                bookAbbreviationFor = { number -> state.bookAbbreviationsByNumber[number].orEmpty() },
                onEvent = onEvent,
            )
            LinkSideGridRow(
                label = stringResourceImproved(Res.string.cr_linksets_second),
                labelWidth = labelWidth.value,
                endCellMinWidth = metrics.endCellMinWidth.value,
                endCellThreeDigitWidth = metrics.endCellThreeDigitWidth.value,
                side = state.rightSide,
                sideKind = UserDefinedLinkSideKind.Right,
                bookAbbreviationFor = { number -> state.bookAbbreviationsByNumber[number].orEmpty() },
                onEvent = onEvent,
            )
        }
    }
}

@Composable
private fun LinkSideGridRow(
    label: String,
    labelWidth: Float,
    endCellMinWidth: Float,
    endCellThreeDigitWidth: Float,
    side: UserDefinedLinkSideState,
    sideKind: UserDefinedLinkSideKind,
    bookAbbreviationFor: (Int) -> String,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
) {
    val dimensions = LocalInterfaceStyleDimensions.current
    val colors = LocalInterfaceStyleColors.current
    // Only typed text of three or more digits widens the verse cell. "123" widens it, while "12"
    // or "12a" keep the minimum width.
    val isThreeDigit = side.numberText.isNotEmpty() && side.numberText.all { it.isDigit() } && side.numberText.length >= 3
    val startText = bookAbbreviationFor(side.bookNumber)
    // While the editor is open, the cell shows the raw typed text, which may not yet be a valid
    // verse. Otherwise it shows the committed verse.
    val endText = if (side.verseNumberEditorOpen) {
        side.numberText
    } else {
        side.verse.toString()
    }
    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensions.defaultSpacing),
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )

        SelectableUnderlineCell(
            selected = side.isBookAbbreviationSelected,
            highlight = colors.linkSelection,
            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkSideElement.BookAbbreviation)) },
            onLongClick = {},
            onDoubleClick = { onEvent(UserDefinedCrossReferencesUiEvent.SwitchBook(sideKind, 1)) },
            modifier = Modifier,
        ) {
            Text(
                text = startText,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        SelectableUnderlineCell(
            selected = side.isChapterSelected,
            highlight = colors.linkSelection,
            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkSideElement.Chapter)) },
            onLongClick = {},
            onDoubleClick = { onEvent(UserDefinedCrossReferencesUiEvent.SwitchChapter(sideKind, 1)) },
            modifier = Modifier,
        ) {
            Text(
                text = side.chapter.toString(),
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }

        SelectableUnderlineCell(
            selected = side.isVerseNumberSelected,
            highlight = colors.linkSelection,
            onClick = { onEvent(UserDefinedCrossReferencesUiEvent.SelectLinkSide(sideKind, UserDefinedLinkSideElement.VerseNumber)) },
            onLongClick = {},
            onDoubleClick = { onEvent(UserDefinedCrossReferencesUiEvent.SwitchVerseNumber(sideKind, 1)) },
            modifier = Modifier.width(if (isThreeDigit) endCellThreeDigitWidth.dp else endCellMinWidth.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = endText,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The hint appears only while the verse editor is open and the typed text differs from the
        // committed verse. Text that does not parse as a number (empty or non-digit) never equals
        // it, so the hint shows then too.
        Text(
            text = if (side.verseNumberEditorOpen && side.verse != side.numberText.toIntOrNull()) {
                stringResourceImproved(Res.string.cr_chapter_actual_verse, side.numberText)
            } else {
                ""
            },
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// A clickable cell that underlines its content with the highlight colour while selected.
@Composable
private fun SelectableUnderlineCell(
    selected: Boolean,
    highlight: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDoubleClick: () -> Unit,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    val dimensions = LocalInterfaceStyleDimensions.current
    // A plain click or double click is passed on only when the matching selection trigger returns
    // false. A long click always runs onLongClick first and then starts selection.
    val (selectionStartTrigger, selectionEndTrigger) = LocalSelectionTriggersProvider.current
    Box(
        modifier = modifier
            .fillMaxHeight()
            .combinedClickable(
                onClick = {
                    if (!selectionStartTrigger()) {
                        onClick()
                    }
                },
                onLongClick = {
                    onLongClick()
                    selectionStartTrigger()
                },
                onDoubleClick = {
                    if (!selectionEndTrigger()) {
                        onDoubleClick()
                    }
                },
            )
            .selectableItemBorder(selected, highlight, dimensions.linkSelectionLineWidth),
        contentAlignment = when (horizontalAlignment) {
            Alignment.CenterHorizontally -> Alignment.Center
            Alignment.End -> Alignment.CenterEnd
            else -> Alignment.CenterStart
        },
    ) {
        content()
    }
}

@Composable
private fun SetEditorDialog(
    editor: UserDefinedSetEditorState,
    onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit,
) {
    val dimensions = LocalInterfaceStyleDimensions.current
    val addedIcon = buildAnnotatedString {
        append("+")
        // The "books" id must match the key in linksets_screen_legend_books_image_inline_content,
        // or the image will not render.
        appendInlineContent("books")
    }

    AlertDialog(
        onDismissRequest = { onEvent(UserDefinedCrossReferencesUiEvent.CancelSetEditor) },
        confirmButton = {
            // Saving is only possible once the set has a non-blank abbreviation.
            PrimaryActionButton(
                onClick = { onEvent(UserDefinedCrossReferencesUiEvent.ConfirmSetEditor) },
                enabled = editor.abbreviation.trim().isNotEmpty(),
            ) {
                Text(text = stringResourceImproved(Res.string.ok))
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(dimensions.smallSpacing)) {
                Column(verticalArrangement = Arrangement.spacedBy(dimensions.smallSpacing)) {
                    Text(text = stringResourceImproved(Res.string.cr_set_info))
                    Text(
                        text = addedIcon,
                        inlineContent = linksets_screen_legend_books_image_inline_content,
                    )
                }

                OutlinedTextField(
                    value = editor.abbreviation,
                    onValueChange = { onEvent(UserDefinedCrossReferencesUiEvent.UpdateSetAbbreviation(it)) },
                    label = { Text(text = stringResourceImproved(Res.string.cr_set)) },
                    isError = editor.isAbbreviationError,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error line appears under the abbreviation field only while the editor flags
                // the abbreviation as bad.
                if (editor.isAbbreviationError) {
                    Text(
                        text = stringResourceImproved(Res.string.cr_bad_set),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                OutlinedTextField(
                    value = editor.description,
                    onValueChange = { onEvent(UserDefinedCrossReferencesUiEvent.UpdateSetDescription(it)) },
                    label = { Text(text = stringResourceImproved(Res.string.cr_set_description)) },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Books added to the set are listed only when there are any, separated by single
                // spaces.
                if (editor.addedBooksAbbreviations.isNotEmpty()) {
                    Text(
                        text = buildString {
                            append(stringResourceImproved(Res.string.cr_books_added))
                            append(" ")
                            append(editor.addedBooksAbbreviations.joinToString(separator = " "))
                        },
                    )
                }
            }
        },
    )
}

private val LinksetsLegendBooksImageWidth = 18.dp
private val LinksetsLegendBooksImageHeight = 13.dp

@OptIn(ExperimentalComposeUiApi::class)
private val linksets_screen_legend_books_image_inline_content = mapOf(
    "books" to InlineTextContent(
        placeholder = Placeholder(
            width = LinksetsLegendBooksImageWidth.value.em,
            height = LinksetsLegendBooksImageHeight.value.em,
            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
        ),
        children = {
            Image(
                painter = painterResource(Res.drawable.linksets_screen_legend_books),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
            )
        },
    ),
)
