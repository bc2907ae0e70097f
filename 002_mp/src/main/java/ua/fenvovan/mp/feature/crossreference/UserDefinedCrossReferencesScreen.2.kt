// Versions of LinkSideGridRow and SelectableUnderlineCell kept out of the desktop build: a link-side
// editor with separate book, chapter and verse elements and typed verse numbers, written against
// members that no file declares (UserDefinedLinkSideElement, the Switch* events, the number editor
// fields of UserDefinedLinkSideState, LocalInterfaceStyleDimensions, LocalSelectionTriggersProvider).
// UserDefinedCrossReferencesScreen.kt keeps the overloads that LinkSidesGrid calls.
package ua.fenvovan.mp.feature.crossreference

/*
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
*/
