/*
 * Renders the dictionary lookup indexing state as three independent composables: a compact
 * percentage chip, a detail dialog with a progress bar and Cancel/Hide buttons, and an error
 * modal. None of them keeps its own visibility state. Each one decides whether to draw anything
 * from the values the caller passes in: the chip from progress.running, the detail dialog from
 * running and detailVisible, and the failure modal from a non-null failure kind. User actions go
 * back through the supplied callbacks, so closing or hiding anything depends on the caller
 * updating those values.
 */
package ua.fenvovan.mp.feature.dictionary.indexing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.StatusChip
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DisableDialogWindowDimming
import ua.fenvovan.mp.common.ui.dialog.elevatedDialogProperties
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingFailureKind
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingProgress
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.dictionaries_indexing_failed
import ua.fenvovan.mp.shared.generated.resources.dictionaries_indexing_failed_disk_full
import ua.fenvovan.mp.shared.generated.resources.hide
import ua.fenvovan.mp.shared.generated.resources.ok
import ua.fenvovan.mp.shared.generated.resources.title_words_dictionaries_indexing

/**
 * Status chip showing the dictionary-lookup indexing percentage while indexing runs.
 * Invisible when nothing is running.
 */
@Composable
fun DictionariesIndexingChip(
    progress: DictionaryLookupIndexingProgress,
    onClick: () -> Unit,
) {
    // An early return emits nothing, so the chip leaves the layout as soon as running turns false.
    // The label text is taken as-is from progress.percentLabel and is not formatted here.
    if (!progress.running) return
    val colors = interfaceStyleColors()
    StatusChip(containerColor = colors.panelBackground, onClick = onClick) {
        // Single line, no wrap, so the percentage stays on one line.
        Text(
            text = progress.percentLabel,
            color = colors.foreground,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
}

/**
 * Detail dialog for the indexing progress: a percentage-driven linear bar, the module currently being indexed,
 * and Cancel / Hide buttons.
 */
@Composable
fun DictionariesIndexingDetailDialog(
    progress: DictionaryLookupIndexingProgress,
    onHide: () -> Unit,
    onCancel: () -> Unit,
) {
    // Both flags must hold. If indexing stops while the dialog is showing, the dialog vanishes
    // even when detailVisible is still true.
    if (!progress.running || !progress.detailVisible) return
    val colors = interfaceStyleColors()
    val shape = RoundedCornerShape(12.dp)

    // The empty dismiss lambda ignores every dismiss request the dialog raises. The window only
    // goes away when the caller clears running or detailVisible, for example in response to onHide
    // or onCancel.
    Dialog(onDismissRequest = {}, properties = elevatedDialogProperties(false, false, false)) {
        DisableDialogWindowDimming()
        // The modifier order matters. width(IntrinsicSize.Min) sizes the panel to its content's
        // minimum intrinsic width, but never beyond the widthIn cap. The shadow is drawn before
        // the background, and clip is false so it falls outside the rounded panel. Padding comes
        // after the background, so the 16dp inset lies inside the colored area.
        Column(
            modifier = Modifier
                .wrapContentWidth()
                .widthIn(max = UiDimensions.standardDialogMinWidth)
                .width(IntrinsicSize.Min)
                .shadow(UiDimensions.dialogElevation, shape, clip = false)
                .background(color = colors.panelBackground, shape = shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Single line, no wrap.
            Text(
                text = stringResource(Res.string.title_words_dictionaries_indexing),
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Clamp before dividing so a percent outside 0..100 never overflows the bar.
            LinearProgressIndicator(
                progress = { progress.percent.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = colors.foreground,
                trackColor = colors.ancillaryText.copy(alpha = 0.25f),
            )

            // Module name at the start, Cancel + Hide aligned to the end.
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A blank abbreviation, whether empty or whitespace only, skips the Text entirely.
                // That avoids leaving an empty line above the buttons.
                if (progress.currentAbbreviation.isNotBlank()) {
                    Text(
                        text = progress.currentAbbreviation,
                        color = colors.ancillaryText,
                        softWrap = false,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // align(Alignment.End) pushes the buttons to the trailing edge only because the
                // enclosing Column fills the panel width.
                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both buttons forward their callbacks unchanged. Cancel is shown as the
                    // secondary action and placed first, while Hide is the primary action on the
                    // trailing side.
                    SecondaryActionButton(onClick = onCancel, text = { Text(stringResource(Res.string.cancel)) })
                    PrimaryActionButton(onClick = onHide, text = { Text(stringResource(Res.string.hide)) })
                }
            }
        }
    }
}

/**
 * Failure modal shown when indexing reports an error; the message depends on [failure].
 * The confirm button dismisses the modal and then calls [onTroubleshoot].
 */
@Composable
fun DictionariesIndexingFailureDialog(failure: DictionaryLookupIndexingFailureKind?, onDismiss: () -> Unit, onTroubleshoot: () -> Unit) {
    // A null failure means there is no error to report, so nothing is composed.
    if (failure == null) return
    // This when has no else branch, so it must list every enum value. Adding a new failure kind
    // will not compile until it is given a message here.
    val message = when (failure) {
        DictionaryLookupIndexingFailureKind.INSUFFICIENT_LOCAL_STORAGE -> stringResource(Res.string.dictionaries_indexing_failed_disk_full)
        DictionaryLookupIndexingFailureKind.OTHER -> stringResource(Res.string.dictionaries_indexing_failed)
    }
    // Keyed on onDismiss/onTroubleshoot so the OK tap callback does not churn out a new
    // lambda per recomposition while the failure dialog is sitting open.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val ok = remember(onDismiss, onTroubleshoot) {
                {
                    // Dismiss runs before troubleshoot, so the caller can clear the failure before
                    // the troubleshooting flow starts. Tapping outside or pressing back only calls
                    // onDismiss and never reaches onTroubleshoot.
                    onDismiss()
                    onTroubleshoot()
                }
            }
            PrimaryActionButton(onClick = ok, text = { Text(stringResource(Res.string.ok)) })
        },
        text = {
            Text(
                text = message,
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyLarge,
            )
        },
    )
}
