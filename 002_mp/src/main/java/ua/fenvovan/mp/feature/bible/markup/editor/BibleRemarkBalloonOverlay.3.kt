package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.input.platformUsesSoftwareKeyboard
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * Upper bound of 1000 ms on waiting for the keyboard inset.
 */
private const val RemarkBalloonSoftwareKeyboardFallbackMillis: Long = 1_000L

@Composable
private fun rememberAwaitingSoftwareKeyboard(editing: Boolean): Boolean {
    // Keyed on editing, so toggling editing resets the flag. It starts true only when editing on a
    // platform with a software keyboard.
    var awaiting by remember(editing) {
        mutableStateOf(editing && platformUsesSoftwareKeyboard)
    }
    // The effect stays in composition only while awaiting. Once the flag drops, it leaves and its
    // coroutine is cancelled.
    if (awaiting) {
        val imeInsets = WindowInsets.ime
        val density = LocalDensity.current
        LaunchedEffect(imeInsets, density) {
            // Stop waiting once the keyboard shows up or the fallback timeout passes.
            withTimeoutOrNull(RemarkBalloonSoftwareKeyboardFallbackMillis) {
                // snapshotFlow re-reads the IME bottom inset as it changes. first completes on the
                // first nonzero value.
                snapshotFlow { imeInsets.getBottom(density) > 0 }.first { it }
            }
            // Runs after either outcome, because withTimeoutOrNull returns null on timeout instead
            // of throwing, so waiting always ends within the fallback time.
            awaiting = false
        }
    }
    return awaiting
}

@Composable
private fun RemarkBalloonEditActions(
    showDelete: Boolean,
    saveEnabled: Boolean,
    onSaveRequested: () -> Unit,
    onCancelRequested: () -> Unit,
    onDeleteRequested: () -> Unit,
) {
    val compactActionModifier = Modifier.defaultMinSize(
        UiDimensions.iconButtonSize,
        UiDimensions.iconButtonSize,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showDelete) {
            DestructiveActionButton(
                onClick = onDeleteRequested,
                modifier = compactActionModifier,
            ) {
                Text("Delete")
            }
        }
        // Takes the free width, so Delete sits at the start and Cancel and Save sit at the end.
        Spacer(modifier = Modifier.weight(1f))
        SecondaryActionButton(
            onClick = onCancelRequested,
            modifier = compactActionModifier,
        ) {
            Text("Cancel")
        }
        PrimaryActionButton(
            onClick = onSaveRequested,
            enabled = saveEnabled,
        ) {
            Text("Save")
        }
    }
}
