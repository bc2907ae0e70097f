package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp

/**
 * Also used as the lifetime of the copied-references toast.
 */
private const val FoundCountToastDurationMs = 2500L
private const val FoundCountToastSpacingPx = 4

@Composable
fun BibleSearchScreen(
    hostSize: IntSize,
    state: BibleSearchState,
    windowCurrentModuleAbbreviation: String,
    currentBookNumber: Int?,
    referencesCopiedToast: String?,
    onReferencesCopiedToastDismiss: () -> Unit,
    onEvent: (BibleSearchUiEvent) -> Unit,
    onOpenHelp: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val isLandscape = rememberLandscapeLayout(hostSize)
    // Starts as IntRect.Zero until the found-count label is laid out; remembered so the measured
    // bounds survive recomposition.
    val foundCountTopLeftInParent = remember { mutableStateOf(IntRect.Zero) }
    // Derived from state on every recomposition, so it always matches the current selection.
    val hasSelectedVerses = state.selectedIndexes.isNotEmpty()
    val resultCount = state.displayedVerses.size

    // Hide the copied-references toast after a delay if it is still the same one.
    LaunchedEffect(referencesCopiedToast) {
        // A null toast means nothing is shown, so there is nothing to time.
        val toastText = referencesCopiedToast ?: return@LaunchedEffect
        // Keying the effect on the text means a new toast text cancels this delay and starts a
        // fresh 2500 ms wait, so each toast gets its full time on screen.
        delay(FoundCountToastDurationMs)
        if (referencesCopiedToast == toastText) onReferencesCopiedToastDismiss()
    }

    val searchControls: @Composable () -> Unit = {
        bibleSearchScreenLambda4(
            referencesCopiedToast = referencesCopiedToast,
            state = state,
            onEvent = onEvent,
            resultCount = resultCount,
            currentBookNumber = currentBookNumber,
            colors = colors,
            foundCountTopLeftInParent = foundCountTopLeftInParent,
            hasSelectedVerses = hasSelectedVerses
        )
    }

    TaskDialogScaffold(
        hostSize = hostSize,
        bottomContentPadding = PaddingValues(bottom = windowMarginDp()),
        onDismissRequest = {
            // Stop any running search before closing.
            onEvent(BibleSearchUiEvent.CancelSearch)
            onDismiss()
        },
        headerTrailing = {
            bibleSearchScreenLambda6(
                onEvent = onEvent,
                onDismiss = onDismiss,
                onOpenHelp = onOpenHelp
            )
        }
    ) {
        bibleSearchScreenLambda7(
            isLandscape = isLandscape,
            state = state,
            windowCurrentModuleAbbreviation = windowCurrentModuleAbbreviation,
            onEvent = onEvent,
            searchControls = searchControls
        )
    }
}
