package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_cancel_connect
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_connect
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_disconnect

/**
 * Lambda-memoization slots for the cloud sync screen's button labels.
 *
 * Hoisted into an `object` so the slot `content` lambdas are created once
 * instead of on every recomposition.
 */
internal object ComposableSingletonsCloudSyncScreen {

    /**
     * Label for the Disconnect button, used as the content of a
     * `DestructiveActionButton`.
     */
    val destructiveDisconnectLabel: @Composable RowScope.() -> Unit = {
        ActionLabel(stringResource(Res.string.cloud_sync_disconnect))
    }

    /**
     * Label for the Connect button, used as the content of a
     * `PrimaryActionButton`.
     */
    val primaryConnectLabel: @Composable RowScope.() -> Unit = {
        ActionLabel(stringResource(Res.string.cloud_sync_connect))
    }

    /**
     * Label for the cancel-connect button, used as the content of a
     * `PrimaryActionButton`.
     */
    val primaryCancelConnectLabel: @Composable RowScope.() -> Unit = {
        ActionLabel(stringResource(Res.string.cloud_sync_cancel_connect))
    }
}
