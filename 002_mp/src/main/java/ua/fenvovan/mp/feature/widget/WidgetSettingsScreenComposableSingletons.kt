/*
 * Object-level vals hold composable lambdas that show localized strings for the widget settings
 * screen, so each lambda is built once and shared by every caller. Three take a RowScope receiver
 * and fit row content slots; one draws nothing; the reset confirmation text adds its own style and
 * color.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.dialog_action_reset
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_and_preview
import ua.fenvovan.mp.shared.generated.resources.widget_reset_appearance_confirm

@Suppress("ktlint:standard:property-naming")
object WidgetSettingsScreenComposableSingletons {
    /**
     * The RowScope receiver means this lambda can be called only inside a row-scoped slot.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(Res.string.appearance_style_dialog_cancel))
        }

    /**
     * Has an empty body, so it emits nothing when invoked.
     */
    internal val emptyContent: @Composable () -> Unit =
        @Composable
        {
        }

    /**
     * Unlike the row labels, this lambda has no receiver.
     */
    internal val resetConfirmationText: @Composable () -> Unit =
        @Composable
        {
            Text(
                text = stringResource(Res.string.widget_reset_appearance_confirm),
                style = MaterialTheme.typography.bodyLarge,
                color = interfaceStyleColors().foreground,
            )
        }

    internal val resetButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(Res.string.dialog_action_reset))
        }

    internal val appearanceAndPreviewLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(Res.string.widget_appearance_and_preview))
        }
}
