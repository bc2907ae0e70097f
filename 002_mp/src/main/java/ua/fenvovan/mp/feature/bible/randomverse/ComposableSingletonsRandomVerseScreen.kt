/*
 * Shows the localized "go" label from the generated shared resources as text, and can only be
 * called inside a row's content.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go

@Composable
internal fun RowScope.PrimaryActionButtonText() {
    // stringResource looks up the label in the generated Res string table while composing, so the
    // text is never hard-coded here.
    Text(stringResource(Res.string.bible_position_selection_go))
}
