/*
 * Shows up to two submenu rows, engine and voice, each with its own local expanded flag. Each
 * submenu lists the engines or voices in data and checks the entry whose id equals the selected
 * id. Picking an entry closes its submenu before the chosen id is reported through the callback.
 * The row labels come from engineName and voiceName, not from the lists in data.
 */
package ua.fenvovan.mp.feature.tts

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownSubmenu

/**
 * Engine and voice rows of a TTS menu; each opens a submenu listing what [data] holds, with the
 * selected entry checked. A row is shown only when its selection is supported.
 */
@Composable
fun TtsEngineVoiceSubmenuRows(
    data: TtsEngineVoiceSubmenuData,
    showEngineSelection: Boolean,
    showVoiceSelection: Boolean,
    engineName: String,
    voiceName: String,
    onSelectEngine: (String) -> Unit,
    onSelectVoice: (String) -> Unit,
) {
    // Separate flags let each submenu open and close on its own. remember keeps them across
    // recomposition, but they are lost when this composable leaves composition.
    var enginesExpanded by remember { mutableStateOf(false) }
    var voicesExpanded by remember { mutableStateOf(false) }
    if (showEngineSelection) {
        InterfaceDropdownSubmenu(
            text = { TtsEngineMenuLabel(engineName = engineName) },
            submenuExpanded = enginesExpanded,
            onExpandRequest = { enginesExpanded = true },
            onDismissSubmenu = { enginesExpanded = false },
            trailingIcon = { Icon(FenvoVanIcons.chevronRight, contentDescription = null) },
        ) {
            // A blank label falls back to the id. One line with an ellipsis keeps long names from
            // widening the menu. Entries are checked by id, so if selectedEngineId matches no
            // engine, nothing is checked.
            data.engines.forEach { engine ->
                InterfaceDropdownCheckableMenuItem(
                    text = { Text(engine.label.ifBlank { engine.id }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    checked = engine.id == data.selectedEngineId,
                    onClick = {
                        enginesExpanded = false
                        onSelectEngine(engine.id)
                    },
                )
            }
        }
    }
    // The voice row repeats the engine pattern with voices, selectedVoiceId and onSelectVoice. Its
    // flag is independent, so both submenus can be shown from one menu.
    if (showVoiceSelection) {
        InterfaceDropdownSubmenu(
            text = { TtsVoiceMenuLabel(voiceName = voiceName) },
            submenuExpanded = voicesExpanded,
            onExpandRequest = { voicesExpanded = true },
            onDismissSubmenu = { voicesExpanded = false },
            trailingIcon = { Icon(FenvoVanIcons.chevronRight, contentDescription = null) },
        ) {
            // Picking a voice clears voicesExpanded before calling onSelectVoice, so the submenu
            // closes even if the callback changes the data.
            data.voices.forEach { voice ->
                InterfaceDropdownCheckableMenuItem(
                    text = { Text(voice.label.ifBlank { voice.id }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    checked = voice.id == data.selectedVoiceId,
                    onClick = {
                        voicesExpanded = false
                        onSelectVoice(voice.id)
                    },
                )
            }
        }
    }
}
