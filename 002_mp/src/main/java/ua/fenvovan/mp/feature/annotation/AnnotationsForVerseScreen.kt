/*
 * Renders a dialog that lists the annotations attached to a verse or verse range. The dialog is
 * driven entirely by an AnnotationsForVerseState. User actions are reported as
 * AnnotationsForVerseUiEvent values through onEvent, and closing the dialog goes through
 * onDismiss. AnnotationsForVerseScreen builds the title, a bounded-height scrollable list and,
 * when the state holds a pending delete id, a confirmation alert. Each row comes from
 * AnnotationsForVerseListItem, which resolves the category color bar, the reference link, the
 * optional comment, the timestamps and the per-row buttons. AnnotationsForVerseComment renders
 * comment text with recognized Bible references as links only when a recognizer is supplied.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.gesture.TightTextLinkTouchTarget
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.feature.bible.balloon.BalloonContentPadding
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkHyperlinkedText
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_for_verse_title
import ua.fenvovan.mp.shared.generated.resources.annotations_for_verse_share_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_delete_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_edit_annotation_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_delete
import ua.fenvovan.mp.shared.generated.resources.annotations_delete_confirm
import ua.fenvovan.mp.shared.generated.resources.cancel

/**
 * Upper bound for the list height; it is also the upper limit in the coerceIn that sizes the list.
 */
private val ForVersePopupMaxHeight = 480.dp
/**
 * Width of the visible category color bar; its touch box is wider by spaceMd.
 */
private val ForVerseCategoryMarkerWidth = 10.dp

/**
 * Stateless screen: it reads AnnotationsForVerseState and emits events, so removing or confirming
 * items only shows up once the caller supplies a new state.
 */
@Composable
fun AnnotationsForVerseScreen(
    hostSize: IntSize,
    state: AnnotationsForVerseState,
    formatTimestamp: (String) -> String,
    moduleLanguage: String,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    onEvent: (AnnotationsForVerseUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // The result is used only in the early-return check below, so the dialog can stay open with a
    // spinner while items are still loading.
    val loadingVisible = rememberDelayedVisibility(state.loading)
    val request = state.request
    // Because && binds tighter than ||, this returns when there is no request, or when there are
    // no items and the loading indicator is not visible. The delete alert further down is skipped
    // too in those cases.
    if (request == null || state.items.isEmpty() && !loadingVisible) return
    // Example: a 2000 px host at density 2.5 gives 1100 px, which is 440 dp and under the 480 dp
    // cap; a 500 px host at density 2 gives 137.5 dp, which is raised to 160 dp.
    val density = LocalDensity.current
    // The list takes up to 55% of the host height, within fixed bounds.
    val listMaxHeight = with(density) {
        (hostSize.height * 0.55f).toDp()
    }.coerceIn(160.dp, ForVersePopupMaxHeight)
    // A reference without a verse number is titled as verse 1.
    val verseNumber = request.reference.verseNumber ?: 1
    // Falls back to the numeric book number when the abbreviation is blank, e.g. "40 5:3".
    val bookLabel = request.bookAbbreviation.ifBlank { request.reference.bookNumber.toString() }
    val end = request.endReference
    // Builds a range title only when an end reference exists and differs from the start. With
    // label "Gen", start 1:3 and end 2:5 the title reads "Gen 1:3-2:5". If the end has no verse,
    // the start verse is reused, giving "Gen 1:3-2:3".
    val titlePosition = if (end != null && end != request.reference) {
        val endVerse = end.verseNumber ?: verseNumber
        "$bookLabel ${request.reference.chapterNumber}:$verseNumber-${end.chapterNumber}:$endVerse"
    } else {
        "$bookLabel ${request.reference.chapterNumber}:$verseNumber"
    }
    // The position string is substituted into the localized title resource.
    val titleText = stringResource(Res.string.annotations_for_verse_title, titlePosition)
    // Both profile preferences are read once here and passed to every row.
    val showTimestamps = state.profilePrefs.annotation.showTimestamps
    val recognizeModuleAbbreviations = state.profilePrefs.bible.remarkEditing.recognizeModuleAbbreviationsInReferences

    // Dismissing the dialog only calls onDismiss; no event is sent through onEvent.
    StandardDialog(onDismissRequest = onDismiss, maxWidth = UiDimensions.standardDialogMaxWidth) {
        Column(modifier = Modifier.padding(vertical = BalloonContentPadding)) {
            StandardDialogTitle(
                text = titleText,
                modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
            )
            // Given the early return above, an empty list here means loading is visible, so a
            // spinner is shown in place of the list.
            if (state.items.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 120.dp)
                        .padding(horizontal = dialogHorizontalPadding())
                        .padding(UiDimensions.spaceLg),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // The same list state drives both the LazyColumn and the scrollbar, so the bar
                // follows the list's scroll position.
                val listState = rememberLazyListState()
                // The wrapping Box has the same height cap as the list so the overlaid scrollbar
                // never extends past it.
                Box(modifier = Modifier.fillMaxWidth().heightIn(max = listMaxHeight)) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = listMaxHeight),
                        state = listState,
                    ) {
                        // Rows are keyed by annotation id, which keeps row identity across
                        // updates. Ids must be unique, because LazyColumn rejects duplicate keys
                        // at runtime.
                        items(
                            items = state.items,
                            key = { item -> item.annotation.id },
                        ) { item ->
                            // The delete and edit actions show for the item whose actions are open.
                            val showActions = state.actionsAnnotationId == item.annotation.id
                            AnnotationsForVerseListItem(
                                annotation = item.annotation,
                                category = item.category,
                                referenceLabel = item.referenceLabel,
                                showActions = showActions,
                                showTimestamps = showTimestamps,
                                moduleAbbreviation = request.bibleModuleAbbreviation,
                                moduleLanguage = moduleLanguage,
                                recognizeModuleAbbreviations = recognizeModuleAbbreviations,
                                recognizeBibleReferences = recognizeBibleReferences,
                                formatTimestamp = formatTimestamp,
                                onCategoryClick = { onEvent(AnnotationsForVerseUiEvent.CategoryClicked(item.annotation.categoryId)) },
                                onReferenceClick = { onEvent(AnnotationsForVerseUiEvent.ReferenceClicked(item)) },
                                onLongClick = { onEvent(AnnotationsForVerseUiEvent.ToggleItemActions(item.annotation.id)) },
                                onShare = { onEvent(AnnotationsForVerseUiEvent.ShareAnnotation(item.annotation.id)) },
                                onEdit = { onEvent(AnnotationsForVerseUiEvent.EditAnnotation(item.annotation.id)) },
                                onDelete = {
                                    if (showActions) {
                                        // Delete is forwarded only while this row's actions are
                                        // open, the same condition under which its delete button
                                        // is drawn.
                                        onEvent(AnnotationsForVerseUiEvent.DeleteAnnotation(item.annotation.id))
                                    }
                                },
                                onCommentReferenceClick = { target -> onEvent(AnnotationsForVerseUiEvent.CommentReferenceClicked(target)) },
                            )
                        }
                    }
                    // Placed after the LazyColumn in the Box, so it is drawn on top of the list.
                    LazyListScrollBar(state = listState)
                }
            }
        }
    }

    // The confirmation is tied only to the pending id, not to which row has its actions open.
    if (state.pendingDeleteAnnotationId != null) {
        // remember(onEvent) keeps these lambdas stable until onEvent changes. Both outside
        // dismissal and the Cancel button send DismissDeleteConfirm.
        AppAlertDialog(
            onDismissRequest = remember(onEvent) { { onEvent(AnnotationsForVerseUiEvent.DismissDeleteConfirm) } },
            confirmButton = {
                DestructiveActionButton(
                    onClick = remember(onEvent) { { onEvent(AnnotationsForVerseUiEvent.ConfirmDelete) } },
                ) {
                    Text(text = stringResource(Res.string.annotations_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = remember(onEvent) { { onEvent(AnnotationsForVerseUiEvent.DismissDeleteConfirm) } },
                ) {
                    Text(text = stringResource(Res.string.cancel))
                }
            },
            text = { Text(text = stringResource(Res.string.annotations_delete_confirm)) },
        )
    }
}

/**
 * Lays out one annotation: a category bar on the left and a content column holding the category
 * name, reference link, comment, and share and timestamp row, with an optional actions row below.
 */
@Composable
private fun AnnotationsForVerseListItem(
    annotation: Annotation,
    category: AnnotationCategory?,
    referenceLabel: String,
    showActions: Boolean,
    showTimestamps: Boolean,
    moduleAbbreviation: String?,
    moduleLanguage: String,
    recognizeModuleAbbreviations: Boolean,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    formatTimestamp: (String) -> String,
    onCategoryClick: () -> Unit,
    onReferenceClick: () -> Unit,
    onLongClick: () -> Unit,
    onShare: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCommentReferenceClick: (RecognizedReference) -> Unit,
) {
    val colors = interfaceStyleColors()
    val appearanceStyle = LocalAppearanceStyle.current
    val isNightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    // Recomputed only when the color index, appearance style or night mode changes.
    val categoryMarkerColor = remember(category?.colorIndex, appearanceStyle, isNightMode) {
        val bibleStyle = appearanceStyle.bible
        val palette = bibleStyle.annotationCategoryColors
        // The requested index is clamped into the palette. With 8 colors, index 11 becomes 7 and
        // -2 becomes 0. A missing category uses 0, and an empty palette yields 0, which getOrNull
        // turns into null and then transparent.
        val clampedColorIndex = (category?.colorIndex ?: 0).let { requestedIndex ->
            if (palette.isEmpty()) 0 else requestedIndex.coerceIn(0, palette.lastIndex)
        }
        // The style's opacity percentage becomes the bar's alpha, replacing the palette color's
        // own alpha. For example, 40 gives 0.4, and 150 is capped to 1.0.
        val opacityFraction = bibleStyle.backgroundColorOpacity.coerceIn(0, 100) / 100f
        palette.getOrNull(clampedColorIndex)
            ?.resolveArgb(useNightMode = isNightMode)
            ?.toComposeColorFromArgb()
            ?.copy(alpha = opacityFraction)
            ?: Color.Transparent
    }
    // Blank names count as absent, so no name line is drawn.
    val categoryName = category?.name?.takeIf { value -> value.isNotBlank() }
    val comment = annotation.comment
    // A blank comment hides both the comment block and the share button.
    val hasComment = !comment.isBlank()
    // The item responds only to long press, which asks the parent to toggle this row's actions.
    // The empty onClick makes a plain tap do nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { },
                onLongClick = onLongClick,
            )
            .padding(dialogListItemPadding(vertical = 0.dp))
            .padding(top = UiDimensions.spaceSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // IntrinsicSize.Min lets the color bar's fillMaxHeight match the height of the text column
        // beside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = UiDimensions.minimumTouchTargetSize),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Category color marker with a wider touch area around it
            Box(
                modifier = Modifier
                    .width(ForVerseCategoryMarkerWidth + UiDimensions.spaceMd)
                    .fillMaxHeight()
                    .clickable(onClick = onCategoryClick)
                    .padding(end = UiDimensions.spaceMd),
            ) {
                // The inner bar is the visible marker; the padding on the outer box keeps spaceMd
                // of touchable gap between it and the text.
                Box(
                    modifier = Modifier
                        .width(ForVerseCategoryMarkerWidth)
                        .fillMaxHeight()
                        .background(
                            color = categoryMarkerColor,
                            shape = RoundedCornerShape(UiDimensions.cornerRadiusSm),
                        ),
                )
            }
            // Takes all width left after the marker box.
            Column(modifier = Modifier.weight(1f)) {
                if (categoryName != null) {
                    Text(
                        text = categoryName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onCategoryClick)
                            .padding(bottom = UiDimensions.spaceXs),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.foreground,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                // The span style is rebuilt only when the hyperlink color changes.
                val referenceStyle: SpanStyle = remember(colors.hyperlink) {
                    SpanStyle(
                        color = colors.hyperlink,
                        textDecoration = TextDecoration.Underline,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                TightTextLinkTouchTarget {
                    Text(
                        text = buildAnnotatedString {
                            // The whole reference label is a single link. Tapping it calls
                            // onReferenceClick, which emits ReferenceClicked carrying the full
                            // item.
                            withLink(
                                LinkAnnotation.Clickable(
                                    tag = "reference",
                                    styles = TextLinkStyles(style = referenceStyle),
                                    linkInteractionListener = LinkInteractionListener {
                                        onReferenceClick()
                                    },
                                ),
                            ) {
                                append(referenceLabel)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // commentIsPreceding selects the marker: the two flags passed are complements, so
                // exactly one marker shows.
                if (hasComment) {
                    AnnotationsForVerseComment(
                        comment = comment,
                        moduleAbbreviation = moduleAbbreviation,
                        moduleLanguage = moduleLanguage,
                        recognizeModuleAbbreviations = recognizeModuleAbbreviations,
                        recognizeBibleReferences = recognizeBibleReferences,
                        showPrecedingMarker = annotation.commentIsPreceding,
                        showConcludingMarker = !annotation.commentIsPreceding,
                        onCommentReferenceClick = onCommentReferenceClick,
                        modifier = Modifier.padding(top = UiDimensions.spaceXs),
                    )
                }
                // The share button sits at the start, and the weighted spacer pushes the
                // timestamps to the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = UiDimensions.spaceXs),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (hasComment) {
                        SquareIconButton(
                            onClick = onShare,
                            imageVector = FenvoVanIcons.share,
                            contentDescription = stringResource(Res.string.annotations_for_verse_share_cd),
                            tint = colors.foreground,
                        )
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // If createdAt equals modifiedAt, only the modified text is passed. If
                    // modifiedAt is null or blank, modifiedText is null and a non-blank createdAt
                    // is still passed.
                    if (showTimestamps && (!annotation.createdAt.isNullOrBlank() || !annotation.modifiedAt.isNullOrBlank())) {
                        // The creation time is shown only when it differs from the modification time
                        AnnotationTimestampPairRow(
                            createdText = annotation.createdAt
                                ?.takeIf { it.isNotBlank() && it != annotation.modifiedAt }
                                ?.let(formatTimestamp),
                            modifiedText = annotation.modifiedAt?.takeIf(String::isNotBlank)?.let(formatTimestamp),
                        )
                    }
                }
            }
        }
        // The weighted spacer pushes delete and edit to the end, with delete first.
        if (showActions) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(modifier = Modifier.weight(1f))
                SquareIconButton(
                    onClick = onDelete,
                    imageVector = FenvoVanIcons.delete,
                    contentDescription = stringResource(Res.string.annotations_delete_cd),
                    tint = colors.foreground,
                )
                SquareIconButton(
                    onClick = onEdit,
                    imageVector = FenvoVanIcons.edit,
                    contentDescription = stringResource(Res.string.annotations_edit_annotation_cd),
                    tint = colors.foreground,
                )
            }
        }
    }
}

/**
 * Draws a comment with a marker glyph in a corner showing whether the comment precedes or
 * concludes. The end padding below reserves room so the text does not run under the marker.
 */
@Composable
private fun AnnotationsForVerseComment(
    comment: String,
    moduleAbbreviation: String?,
    moduleLanguage: String,
    recognizeModuleAbbreviations: Boolean,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    showPrecedingMarker: Boolean,
    showConcludingMarker: Boolean,
    onCommentReferenceClick: (RecognizedReference) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    Box(modifier = modifier.fillMaxWidth()) {
        // Leaves room at the end for the preceding/concluding marker
        if (recognizeBibleReferences != null) {
            // With a recognizer, references in the comment become links that report the recognized
            // target. A null module abbreviation is passed as an empty string.
            BibleRemarkHyperlinkedText(
                text = comment,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        end = if (showPrecedingMarker || showConcludingMarker) UiDimensions.spaceLg else 0.dp,
                    ),
                textStyle = MaterialTheme.typography.bodyMedium,
                moduleLanguage = moduleLanguage,
                moduleAbbreviation = moduleAbbreviation.orEmpty(),
                recognizeModuleAbbreviations = recognizeModuleAbbreviations,
                recognizeBibleReferences = recognizeBibleReferences,
                clickable = true,
                onBibleReferenceClick = onCommentReferenceClick,
            )
        } else {
            // Without a recognizer, the comment is plain text in the ancillary color with no
            // links.
            Text(
                text = comment,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        end = if (showPrecedingMarker || showConcludingMarker) UiDimensions.spaceLg else 0.dp,
                    ),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.ancillaryText,
            )
        }
        // The preceding marker is pinned to the top-end corner of the comment box.
        if (showPrecedingMarker) {
            Text(
                text = "\u2934",
                modifier = Modifier.align(Alignment.TopEnd),
                style = MaterialTheme.typography.labelMedium,
                color = colors.ancillaryText,
                fontWeight = FontWeight.Bold,
            )
        }
        // The concluding marker is pinned to the bottom-end corner.
        if (showConcludingMarker) {
            Text(
                text = "\u2935",
                modifier = Modifier.align(Alignment.BottomEnd),
                style = MaterialTheme.typography.labelMedium,
                color = colors.ancillaryText,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
