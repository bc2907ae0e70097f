/*
 * Provides two header composables for lazy list items, and both render the
 * settings_in_other_places string as a full-width, semibold titleMedium heading. The colour comes
 * from interfaceStyleColors().foreground and the horizontal inset from dialogHorizontalPadding().
 * Both values are read when the header composes, so the heading follows whatever interface style
 * is current.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.settings_in_other_places

/** Shared list item headers used by the workspace settings screen. */
internal object `ComposableSingletons$WorkspaceSettingsScreenKt` {
    /**
     * Padding is applied in two steps, the horizontal dialog inset first and then
     * UiDimensions.space2xl on the top edge only. This leaves a gap above the heading and no extra
     * space below it.
     */
    internal val `lambda$_1094904626`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.settings_in_other_places),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.space2xl),
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }

    /**
     * This field produces exactly the same output as lambda$_1094904626 but is held as a second,
     * separate instance.
     */
    internal val `lambda$14645422`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.settings_in_other_places),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.space2xl),
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
}
