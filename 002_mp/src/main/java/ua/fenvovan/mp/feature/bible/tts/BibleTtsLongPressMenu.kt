/*
 * Shows a long-press dropdown of text-to-speech settings anchored over a window rectangle. When
 * expanded, it asks the caller once to prepare submenu data, then builds the menu: an optional
 * duration-limit item, engine and voice rows from TtsEngineVoiceSubmenuRows, and a language item.
 * The menu is placed in a box that covers the anchor bounds, or in a 1 dp box when no bounds are
 * given.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuRows

@Composable
internal fun BibleTtsLongPressMenu(
    expanded: Boolean,
    anchorBoundsInWindow: Rect?,
    showEngineSelection: Boolean,
    showVoiceSelection: Boolean,
    engineName: String,
    voiceName: String,
    languageSummary: String,
    submenuData: TtsEngineVoiceSubmenuData,
    onDismissRequest: () -> Unit,
    onPrepareSubmenuData: () -> Unit,
    onSelectEngine: (String) -> Unit,
    onSelectVoice: (String) -> Unit,
    onEditLanguage: () -> Unit,
    onLimitDuration: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Returning early takes the effect below out of composition, so each reopening starts it again
    // and prepares submenu data again.
    if (!expanded) {
        return
    }
    // Keyed on Unit, preparation runs once each time the menu enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onPrepareSubmenuData()
    }
    val density = LocalDensity.current
    // Holding the menu in a lambda lets both placement branches below show the same content.
    val menuContent: @Composable () -> Unit = {
        InterfaceDropdownMenu(
            expanded = true,
            onDismissRequest = onDismissRequest,
        ) {
            // The duration item shows only when a handler is passed; the default null hides it.
            if (onLimitDuration != null) {
                // Dismissal is requested before the action runs, as in the language item below.
                InterfaceDropdownMenuItem(
                    text = { Text(text = "\u23F1") },
                    onClick = {
                        onDismissRequest()
                        onLimitDuration()
                    },
                )
            }
            TtsEngineVoiceSubmenuRows(
                data = submenuData,
                showEngineSelection = showEngineSelection,
                showVoiceSelection = showVoiceSelection,
                engineName = engineName,
                voiceName = voiceName,
                onSelectEngine = onSelectEngine,
                onSelectVoice = onSelectVoice,
            )
            // A long language summary is cut to one line ending in an ellipsis.
            InterfaceDropdownMenuItem(
                text = {
                    Text(
                        text = languageSummary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                onClick = {
                    onDismissRequest()
                    onEditLanguage()
                },
            )
        }
    }
    if (anchorBoundsInWindow != null) {
        Box(
            modifier = modifier
                .offset {
                    // Pixel offsets are rounded, so a left edge of 10.6 px becomes 11 px.
                    IntOffset(
                        x = anchorBoundsInWindow.left.roundToInt(),
                        y = anchorBoundsInWindow.top.roundToInt(),
                    )
                }
                .size(
                    width = with(density) { (anchorBoundsInWindow.right - anchorBoundsInWindow.left).toDp() },
                    height = with(density) { (anchorBoundsInWindow.bottom - anchorBoundsInWindow.top).toDp() },
                ),
        ) {
            menuContent()
        }
    } else {
        Box(modifier = modifier) {
            // With no anchor, the menu hangs from a 1 dp box at the outer box's origin.
            Box(modifier = Modifier.size(1.dp)) {
                menuContent()
            }
        }
    }
}
