/*
 * Shows the popup menu for a text-to-speech button. It holds a restart item, engine and voice
 * rows, and a language item. The caller owns all state: it passes the open flag, the current names
 * and the submenu data, and it receives every choice through callbacks. Each time the menu opens
 * it first asks the caller to prepare the submenu data. It then draws the same items, either in an
 * anchor box laid over the button's window bounds or in a 1 dp box when no bounds are known.
 */
package ua.fenvovan.mp.feature.note.window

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
fun NotesTtsButtonMenu(
    expanded: Boolean,
    anchorBoundsInWindow: Rect?,
    languageSummary: String,
    engineName: String,
    voiceName: String,
    showEngineSelection: Boolean,
    showVoiceSelection: Boolean,
    submenuData: TtsEngineVoiceSubmenuData,
    onDismissRequest: () -> Unit,
    onRestartFromBeginning: () -> Unit,
    onPrepareSubmenuData: () -> Unit,
    onSelectEngine: (String) -> Unit,
    onSelectVoice: (String) -> Unit,
    onEditLanguage: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The early return drops the menu from composition, so the effect below is cancelled on close
    // and starts again on the next open.
    if (!expanded) return
    // With a Unit key this runs once per opening, not on each recomposition, so the submenu data
    // is requested once each time the menu appears.
    LaunchedEffect(Unit) {
        onPrepareSubmenuData()
    }
    // Density turns the pixel bounds into dp for the size below.
    val density = LocalDensity.current
    if (anchorBoundsInWindow != null) {
        // Place the menu anchor over the button's bounds in window coordinates
        Box(
            modifier = modifier
                .offset {
                    // The float pixel edges are rounded, so a left of 12.6 px places the box at 13
                    // px.
                    IntOffset(
                        anchorBoundsInWindow.left.roundToInt(),
                        anchorBoundsInWindow.top.roundToInt()
                    )
                }
                .size(
                    width = with(density) {
                        (anchorBoundsInWindow.right - anchorBoundsInWindow.left).toDp()
                    },
                    height = with(density) {
                        (anchorBoundsInWindow.bottom - anchorBoundsInWindow.top).toDp()
                    }
                )
        ) {
            // Expanded is always true here, because visibility is controlled by the early return
            // above; the dropdown anchors to the surrounding box.
            InterfaceDropdownMenu(
                expanded = true,
                onDismissRequest = onDismissRequest,
            ) {
                // Dismissing runs before the restart action, so the menu is closed first; the item
                // passes an empty text slot.
                InterfaceDropdownMenuItem(
                    text = {},
                    onClick = {
                        onDismissRequest()
                        onRestartFromBeginning()
                    }
                )
                // The names, flags and callbacks are passed through unchanged; which engine and
                // voice rows appear is decided by these two flags.
                TtsEngineVoiceSubmenuRows(
                    data = submenuData,
                    showEngineSelection = showEngineSelection,
                    showVoiceSelection = showVoiceSelection,
                    engineName = engineName,
                    voiceName = voiceName,
                    onSelectEngine = onSelectEngine,
                    onSelectVoice = onSelectVoice
                )
                // The language summary is kept to one line and cut with an ellipsis, so a long
                // list of languages cannot widen the menu.
                InterfaceDropdownMenuItem(
                    text = {
                        Text(
                            text = languageSummary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    },
                    onClick = {
                        onDismissRequest()
                        onEditLanguage()
                    }
                )
            }
        }
    } else {
        // With no known bounds, the caller's modifier alone places the outer box.
        Box(
            modifier = modifier
        ) {
            // The 1 dp box gives the dropdown a small non-empty anchor at the outer box's
            // position.
            Box(
                modifier = Modifier.size(1.dp)
            ) {
                // These items repeat the anchored branch above, so any change to the menu items
                // must be made in both branches.
                InterfaceDropdownMenu(
                    expanded = true,
                    onDismissRequest = onDismissRequest,
                ) {
                    InterfaceDropdownMenuItem(
                        text = {},
                        onClick = {
                            onDismissRequest()
                            onRestartFromBeginning()
                        }
                    )
                    TtsEngineVoiceSubmenuRows(
                        data = submenuData,
                        showEngineSelection = showEngineSelection,
                        showVoiceSelection = showVoiceSelection,
                        engineName = engineName,
                        voiceName = voiceName,
                        onSelectEngine = onSelectEngine,
                        onSelectVoice = onSelectVoice
                    )
                    InterfaceDropdownMenuItem(
                        text = {
                            Text(
                                text = languageSummary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        },
                        onClick = {
                            onDismissRequest()
                            onEditLanguage()
                        }
                    )
                }
            }
        }
    }
}
