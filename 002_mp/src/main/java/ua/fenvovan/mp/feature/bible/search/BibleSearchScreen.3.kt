package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_references_copied

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ResultRow(
    verse: BibleSearchDisplayedVerse,
    selected: Boolean,
    selectionActive: Boolean,
    enableDoubleTapGo: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDoubleTapGo: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val foreground = if (selected) colors.selectionForeground else colors.foreground
    val appearance = rememberBibleVerseListAppearance(
        moduleAbbreviation = verse.moduleAbbreviation,
        bookNumber = verse.reference.bookNumber,
    )
    // Background and gestures come before padding, so the highlight and the touch area cover the
    // whole padded row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.selectionBackground) else Modifier)
            .then(
                when {
                    // While no selection mode is active the row gets no click or gesture handling
                    // at all, so taps do nothing here.
                    !selectionActive -> Modifier
                    // Double-tap detection makes a single tap wait for the double-tap timeout, so
                    // it is used only when double-tap navigation is enabled; otherwise
                    // combinedClickable fires onClick at once.
                    enableDoubleTapGo -> Modifier.searchResultGestures(
                        onTap = onClick,
                        onLongPress = onLongClick,
                        onDoubleTap = onDoubleTapGo,
                    )
                    else -> Modifier.combinedClickable(
                        onLongClick = onLongClick,
                        onClick = onClick,
                    )
                },
            )
            .padding(dialogListItemPadding(UiDimensions.spaceDense)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val position = buildString {
            append(verse.bookShortName)
            append(' ')
            append(verse.chapter)
            append(':')
            append(verse.verse)
            // A blank abbreviation drops the suffix: "Jn", 3, 16 and "ABC" give "Jn 3:16 (ABC)",
            // and without the abbreviation just "Jn 3:16".
            if (verse.moduleAbbreviation.isNotBlank()) {
                append(" (")
                append(verse.moduleAbbreviation)
                append(')')
            }
        }
        Text(
            text = position,
            style = rememberBibleVerseListPositionTextStyle(appearance, foreground),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = verse.annotatedText,
            style = rememberBibleVerseListBodyTextStyle(appearance, foreground),
        )
    }
}

private fun Modifier.searchResultGestures(
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDoubleTap: () -> Unit,
) = composed {
    val tap by rememberUpdatedState(onTap)
    val longPress by rememberUpdatedState(onLongPress)
    val doubleTap by rememberUpdatedState(onDoubleTap)
    // The keys restart detection when a new callback instance arrives, and the updated states let
    // the running detector call the latest callbacks.
    pointerInput(onTap, onLongPress, onDoubleTap) {
        detectTapGestures(
            onDoubleTap = { doubleTap() },
            onLongPress = { longPress() },
            onTap = { tap() },
        )
    }
}

@Composable
private fun FoundCountCopyToast(references: String, anchorBounds: IntRect) {
    val colors = interfaceStyleColors()
    val message = stringResource(Res.string.bible_search_references_copied, references)
    val positionProvider = FoundCountCopyToastPositionProvider(anchorBounds)
    // The popup takes no focus and ignores dismiss requests, so it stays until the caller removes
    // it from composition.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = {},
        properties = PopupProperties(
            focusable = false,
        ),
    ) {
        // The outer padding leaves a transparent margin around the bubble. The inner padding
        // spaces the text from its edge. Long reference lists are cut to two lines.
        Text(
            modifier = Modifier
                .padding(horizontal = UiDimensions.spaceDense, vertical = UiDimensions.spaceDense)
                .background(
                    color = colors.toastBackground,
                    shape = RoundedCornerShape(UiDimensions.radiusSmall),
                )
                .padding(UiDimensions.spaceDense),
            text = message,
            color = colors.toastForeground,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
        )
    }
}
