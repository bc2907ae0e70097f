/*
 * Keeps one composable lambda, run inside a RowScope, that shows the localized "go" label as text.
 * Because it is a val in an object, every caller shares the same lambda instance.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_go

/** Content of the random verse screen's "go" action button. */
object ComposableSingletonsRandomVerseScreenKt {
    internal val lambda: (@Composable RowScope.() -> Unit) = @Composable {
        Text(stringResource(Res.string.bible_position_selection_go))
    }
}
