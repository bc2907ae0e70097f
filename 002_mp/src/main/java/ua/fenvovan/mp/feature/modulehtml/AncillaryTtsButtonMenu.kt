/*
 * Shows the ancillary TTS button's dropdown only while expanded. It holds a restart item, the
 * engine and voice rows, and a language item. Each time the menu opens, it asks the caller once to
 * prepare the submenu data. The menu is wrapped in a Box that is placed and sized from the
 * anchor's window bounds, or in a 1.dp box when those bounds are null. Both click items dismiss
 * the menu first and then run their action.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.compose.resources.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuRows
import kotlin.math.roundToInt
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.mi_menu_tts_read_from_here

/**
 * Dropdown menu of the ancillary TTS button, placed over [anchorBoundsInWindow] when known.
 */
@Composable
fun AncillaryTtsButtonMenu(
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
    modifier: Modifier = Modifier,
) {
    // Returning early drops the whole tree, so the LaunchedEffect below leaves composition on
    // collapse and starts again on each reopen.
    if (!expanded) return
    // Keyed on Unit, it runs once per expanded period, not on every recomposition.
    LaunchedEffect(Unit) { onPrepareSubmenuData() }
    val density = LocalDensity.current
    // Shared by both placement branches, so the menu items are defined once.
    val menuContent = @Composable {
        // Visibility is handled by the early return, so the menu itself is always told it is
        // expanded.
        InterfaceDropdownMenu(
            expanded = true,
            onDismissRequest = onDismissRequest,
        ) {
            InterfaceDropdownMenuItem(
                text = {
                    Text(stringResource(Res.string.mi_menu_tts_read_from_here))
                },
                onClick = remember(onDismissRequest, onRestartFromBeginning) {
                    {
                        // The remembered lambda is rebuilt only when either callback changes.
                        onDismissRequest()
                        onRestartFromBeginning()
                    }
                },
            )
            // The current engine and voice names and both show flags are passed through unchanged.
            TtsEngineVoiceSubmenuRows(
                data = submenuData,
                showEngineSelection = showEngineSelection,
                showVoiceSelection = showVoiceSelection,
                engineName = engineName,
                voiceName = voiceName,
                onSelectEngine = onSelectEngine,
                onSelectVoice = onSelectVoice,
            )
            // The language summary is clipped to one line with an ellipsis, so long summaries keep
            // the item's height.
            InterfaceDropdownMenuItem(
                text = {
                    Text(
                        text = languageSummary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                onClick = remember(onDismissRequest, onEditLanguage) {
                    {
                        onDismissRequest()
                        onEditLanguage()
                    }
                },
            )
        }
    }
    if (anchorBoundsInWindow != null) {
        val anchor = anchorBoundsInWindow
        // Size is converted from pixels to dp with the current density. For example, a 96px wide
        // anchor at density 2 gives 48.dp, so the box matches the button.
        Box(
            modifier = modifier
                .offset {
                    // Rounds the pixel bounds, so a left of 12.6 and a top of 40.2 give
                    // IntOffset(13, 40).
                    IntOffset(
                        anchor.left.roundToInt(),
                        anchor.top.roundToInt(),
                    )
                }
                .size(
                    width = with(density) { (anchor.right - anchor.left).toDp() },
                    height = with(density) { (anchor.bottom - anchor.top).toDp() },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            menuContent()
        }
    } else {
        // The caller's modifier is kept, and the inner 1.dp box gives the dropdown a tiny
        // top-start anchor.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Minimal anchor for the menu when the button bounds are unknown
            Box(modifier = Modifier.size(1.dp)) {
                menuContent()
            }
        }
    }
}
