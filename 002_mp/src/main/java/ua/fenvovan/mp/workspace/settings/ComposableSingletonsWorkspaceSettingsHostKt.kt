/*
 * Supplies two fixed button bodies for the settings host, each a Text showing one string resource.
 * Both are typed as RowScope content so they fit a button's content slot.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_restart
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_cancel

/** Shared action button contents used by the workspace settings host. */
internal object `ComposableSingletons$WorkspaceSettingsHostKt` {
    /**
     * The button text comes from the import_restart string, and the RowScope receiver goes unused.
     */
    internal val `lambda$_1538934314`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.import_restart),
            )
        }

    /**
     * The button text is the startup_recovery_dialog_cancel string, not a settings-specific
     * string.
     */
    internal val `lambda$_1168527350`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(Res.string.startup_recovery_dialog_cancel),
            )
        }
}
