/*
 * Provides the button texts for the workspace settings host as reusable composable lambdas, one
 * for restart and one for cancel.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_restart
import ua.fenvovan.mp.shared.generated.resources.startup_recovery_dialog_cancel

internal object ComposableSingletonsWorkspaceSettingsHost {

	/**
	 * The RowScope receiver lets this lambda serve directly as a row-shaped content slot, such as
	 * a material3 Button's content.
	 */
	val importRestartButtonText: @Composable (RowScope.() -> Unit) =
		{
			Text(
				text = stringResource(Res.string.import_restart),
			)
		}

	/**
	 * The cancel text reuses the string from the startup recovery dialog.
	 */
	val cancelButtonText: @Composable (RowScope.() -> Unit) =
		{
			Text(
				text = stringResource(Res.string.startup_recovery_dialog_cancel),
			)
		}

}
