/*
 * Supplies a ready-made composable slot that draws a single localized Text.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.title_start_bible_tts_with_duration_limit

/**
 * Held as a lambda value so it can be handed straight to a composable title parameter, with the
 * string resolved during composition.
 */
internal val bibleTtsLongPressMenuTitle: @Composable () -> Unit = {
    Text(stringResource(Res.string.title_start_bible_tts_with_duration_limit))
}
