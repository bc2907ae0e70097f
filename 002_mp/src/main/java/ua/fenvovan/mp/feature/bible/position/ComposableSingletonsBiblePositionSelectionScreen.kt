/*
 * Provides a composable lambda that shows the localized go label as a text inside a row scope.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go

internal object ComposableSingletonsBiblePositionSelectionScreen {

    /**
     * Stored once in the object, so every read returns the same lambda instance.
     */
    val `goLabel`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.bible_position_selection_go))
    }
}
