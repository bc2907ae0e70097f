/*
 * Provides a composable with a RowScope receiver that renders one localized Text inside a
 * Row-based slot.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_verse_text

/**
 * The RowScope receiver lets it be passed wherever a RowScope content lambda is expected, and the
 * text is looked up during composition.
 */
internal val wordPronunciationVerseTextContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.tts_pronunciation_dialog_verse_text))
}
