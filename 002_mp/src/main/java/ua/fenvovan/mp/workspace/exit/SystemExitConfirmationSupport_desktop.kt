package ua.fenvovan.mp.workspace.exit

import org.jetbrains.compose.resources.StringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_confirm_app_exit_on_window_close

/** Desktop label for the confirm-app-exit-on-window-close check box. */
internal fun systemExitConfirmationLabel(): StringResource? =
    Res.string.check_box_confirm_app_exit_on_window_close
