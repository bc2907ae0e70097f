/*
 * Holds two composable lambdas, each typed as RowScope content, that show a localized button label
 * as Text; defining them once in an object lets callers reuse the same instances as button
 * content.
 */
package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm_action
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd

object ComposableSingletonsWorkspaceContentScaleScreen {
    /**
     * Label text comes from the dialog_cancel_cd string resource, looked up at composition time.
     */
    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text(
                text = stringResource(Res.string.dialog_cancel_cd)
            )
    }
    /**
     * Label text comes from the content_scale_copy_confirm_action string resource.
     */
    internal val copyConfirmButtonText: @Composable (RowScope.() -> Unit) = @Composable {
            Text(
                text = stringResource(Res.string.content_scale_copy_confirm_action)
            )
    }

}
