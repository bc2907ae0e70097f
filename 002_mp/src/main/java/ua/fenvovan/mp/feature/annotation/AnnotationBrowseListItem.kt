/*
 * Renders one row of an annotation list in Compose: a reference label with an optional category
 * chip, then optional verse text, comment block and timestamps, and finally any caller-supplied
 * trailing actions. Each text part goes through the shared search-match styling, using the current
 * filter query. The chip colors come from the appearance style's category palette and the
 * workspace night mode. They are remembered so they are recomputed only when the category color
 * index, the style or the mode changes. A separate composable builds a row of edit and delete
 * buttons.
 */
package ua.fenvovan.mp.feature.annotation

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.withBoldSelectionColorSearchMatches
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_delete_cd
import ua.fenvovan.mp.shared.generated.resources.annotations_edit_annotation_cd

/** Minimum width of the reference cell. */
val AnnotationListReferenceMinWidth: Dp = UiDimensions.entryFieldMinWidth

/** Annotation row for annotation lists. */
@Composable
fun AnnotationBrowseListItem(
    annotation: Annotation,
    category: AnnotationCategory?,
    referenceLabel: String,
    verseText: String,
    listInfoType: AnnotationsListInfoType,
    showCategoryChip: Boolean,
    showTimestamps: Boolean,
    filterQuery: String = "",
    selected: Boolean = false,
    trailingActions: (@Composable () -> Unit)? = null,
    formatTimestamp: (String) -> String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val appearanceStyle = LocalAppearanceStyle.current
    val workspaceMode = LocalWorkspaceAppearanceMode.current
    // Only the NIGHT mode counts as dark; every other appearance mode takes the light branch for
    // chip colors.
    val isDarkMode = workspaceMode == AppearanceMode.NIGHT
    // Selected rows draw their text in the selection foreground so it contrasts with the selection
    // background applied to the row below.
    val primaryTextColor = if (selected) {
        colors.selectionForeground
    } else {
        colors.foreground
    }
    // Yields a pair of chip background (first) and chip text color (second).
    val categoryChipColors = remember(category?.colorIndex, appearanceStyle, isDarkMode) {
        val palette = appearanceStyle.bible.annotationCategoryColors
        // A null category falls back to palette slot 0.
        val colorIndex = category?.colorIndex ?: 0
        // The empty case is guarded separately because coerceIn(0, -1) would throw for an empty
        // palette; with index 0, getOrNull below returns null and the chip becomes transparent.
        val normalizedIndex = if (palette.isEmpty()) {
            0
        } else {
            // Out-of-range indices are clamped to the palette, e.g. index 9 with six colors gives
            // 5, and index -2 gives 0.
            colorIndex.coerceIn(0, palette.lastIndex)
        }
        // The opacity is a percentage clamped to 0..100, so 40 gives alpha 0.4 and 150 gives 1.0.
        val opacity = appearanceStyle.bible.backgroundColorOpacity.coerceIn(0, 100) / 100f
        val background = palette.getOrNull(normalizedIndex)
            ?.resolveArgb(isDarkMode)
            ?.toComposeColorFromArgb()
            ?.copy(alpha = opacity)
            ?: Color.Transparent
        // The chip text color depends only on the mode, not on the palette color behind it.
        val foreground = if (isDarkMode) Color.White else Color.Black
        background to foreground
    }

    // Verses and comments each need both the list info type flag and non-blank text.
    val showVerses = listInfoType.showsVerses && verseText.isNotBlank()
    val showComments = listInfoType.showsComments && annotation.comment.isNotBlank()
    // Exactly one of the two markers is true for any annotation; they matter only when the comment
    // block is shown.
    val showPrecedingMarker = annotation.commentIsPreceding
    val showConcludingMarker = !annotation.commentIsPreceding

    // Modifier order matters here: background and clickable come before padding, so the selection
    // fill and the click target cover the padded area too.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (selected) {
                Modifier.background(colors.selectionBackground)
            } else {
                Modifier
            },
        )
        .combinedClickable(
            onClick = onClick,
            onLongClick = onLongClick,
        )
        .padding(dialogListItemPadding())
        .padding(vertical = UiDimensions.spaceSm)

    Column(modifier = rowModifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the reference and the chip box have weight 1, so they split the row evenly when
            // a chip is shown; otherwise the reference takes the full width, but never less than
            // the minimum width.
            Text(
                text = referenceLabel.highlighted(filterQuery, colors, primaryTextColor),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .widthIn(min = AnnotationListReferenceMinWidth)
                    .weight(1f),
            )
            // A blank category name is treated the same as no category, so no empty chip is drawn.
            val categoryChipLabel = category?.name?.takeIf { it.isNotBlank() }
            if (showCategoryChip && categoryChipLabel != null) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // Chip text uses the mode-based chip color as its base, while query matches
                    // still take the selection foreground from the helper.
                    Text(
                        text = categoryChipLabel.highlighted(filterQuery, colors, categoryChipColors.second),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier
                            .padding(start = UiDimensions.spaceMd)
                            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                            .background(categoryChipColors.first)
                            .padding(
                                horizontal = UiDimensions.spaceMd,
                                vertical = UiDimensions.spaceSm,
                            ),
                    )
                }
            }
        }
        if (showVerses) {
            Text(
                text = verseText.highlighted(filterQuery, colors, primaryTextColor),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
            )
        }
        // The comment passes the selection foreground explicitly, because AnnotationCommentBlock
        // takes the match color as a parameter.
        if (showComments) {
            AnnotationCommentBlock(
                comment = annotation.comment,
                filterQuery = filterQuery,
                selectionColor = colors.selectionForeground,
                showPrecedingMarker = showPrecedingMarker,
                showConcludingMarker = showConcludingMarker,
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
            )
        }
        val createdAt = annotation.createdAt
        val modifiedAt = annotation.modifiedAt
        // For example, if created and modified are the same non-blank value, only the modified
        // time is passed. If modified is null and created is set, only the created time is passed.
        // If both are blank, the row is skipped.
        if (showTimestamps && (!createdAt.isNullOrBlank() || !modifiedAt.isNullOrBlank())) {
            // The creation time is shown only when it differs from the modification time.
            AnnotationTimestampPairRow(
                if (!createdAt.isNullOrBlank() && createdAt != modifiedAt) formatTimestamp(createdAt) else null,
                modifiedAt?.takeIf { it.isNotBlank() }?.let(formatTimestamp),
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
            )
        }
        // The trailing actions sit inside the padded, clickable column, so they share the row's
        // selection background.
        trailingActions?.invoke()
    }
}

/** Edit and delete action row. */
@Composable
fun AnnotationBrowseListItemActions(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // The buttons are laid out left to right, edit first and then delete, both tinted with the
    // normal foreground color.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SquareIconButton(
            onClick = onEdit,
            imageVector = FenvoVanIcons.edit,
            contentDescription = stringResource(Res.string.annotations_edit_annotation_cd),
            tint = colors.foreground,
        )
        SquareIconButton(
            onClick = onDelete,
            imageVector = FenvoVanIcons.delete,
            contentDescription = stringResource(Res.string.annotations_delete_cd),
            tint = colors.foreground,
        )
    }
}

/**
 * Comment text with placement markers.
 */
@Composable
fun AnnotationCommentBlock(
    comment: String,
    filterQuery: String,
    selectionColor: Color,
    showPrecedingMarker: Boolean,
    showConcludingMarker: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // The comment body uses the ancillary text color as its base, and matches use the caller's
    // selection color.
    val commentColor = colors.ancillaryText

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The end padding reserves a gutter for the marker glyph so the comment text does not run
        // underneath it; with no marker, the text uses the full width.
        Text(
            text = comment.withBoldSelectionColorSearchMatches(
                query = filterQuery,
                baseColor = commentColor,
                selectionColor = selectionColor,
            ),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    end = if (showPrecedingMarker || showConcludingMarker) {
                        UiDimensions.spaceLg
                    } else {
                        0.dp
                    },
                ),
        )
        // The preceding marker is pinned to the top end corner and the concluding marker to the
        // bottom end corner of the comment box.
        if (showPrecedingMarker) {
            Text(
                text = "\u2934",
                style = MaterialTheme.typography.labelMedium,
                color = colors.ancillaryText,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
        if (showConcludingMarker) {
            Text(
                text = "\u2935",
                style = MaterialTheme.typography.labelMedium,
                color = colors.ancillaryText,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

/**
 * Applies the shared search-match styling with the selection foreground as the match color; it is
 * used for the reference label, chip label and verse text.
 */
private fun String.highlighted(
    filterQuery: String,
    colors: InterfaceStyleColors,
    baseColor: Color,
) = withBoldSelectionColorSearchMatches(
    query = filterQuery,
    baseColor = baseColor,
    selectionColor = colors.selectionForeground,
)
