/*
 * Renders one-line menu labels that show the current text-to-speech engine or voice. Each label
 * swaps a blank name for a localized default, then puts the name into a localized format string.
 * Text that does not fit is cut with an ellipsis.
 */
package ua.fenvovan.mp.feature.tts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_engine
import ua.fenvovan.mp.shared.generated.resources.label_default_tts_voice
import ua.fenvovan.mp.shared.generated.resources.tts_engine_menu
import ua.fenvovan.mp.shared.generated.resources.tts_voice_menu

@Composable
fun TtsEngineMenuLabel(
    engineName: String,
    modifier: Modifier = Modifier,
) {
    // ifBlank also catches names made only of whitespace, so "  " shows the default engine label
    // instead of an empty slot.
    val displayName = engineName.ifBlank { stringResource(Res.string.label_default_tts_engine) }

    Text(
        text = stringResource(Res.string.tts_engine_menu, displayName),
        modifier = modifier,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun TtsVoiceMenuLabel(
    voiceName: String,
    modifier: Modifier = Modifier,
) {
    // Same fallback as the engine label, using the default voice string.
    val displayName = voiceName.ifBlank { stringResource(Res.string.label_default_tts_voice) }

    Text(
        text = stringResource(Res.string.tts_voice_menu, displayName),
        modifier = modifier,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
