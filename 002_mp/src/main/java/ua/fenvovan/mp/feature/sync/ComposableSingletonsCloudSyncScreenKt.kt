/*
 * Holds three composable row-content lambdas, each showing an ActionLabel with a localized string:
 * cancel connect, disconnect and connect. Each field stores one lambda instance, so every reader
 * receives the same object.
 */
package ua.fenvovan.mp.feature.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_cancel_connect
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_connect
import ua.fenvovan.mp.shared.generated.resources.cloud_sync_disconnect

object `ComposableSingletons$CloudSyncScreenKt` {
    internal val `lambda$-1320639956`: @Composable RowScope.() -> Unit = {
        ActionLabel(stringResource(Res.string.cloud_sync_cancel_connect))
    }

    internal val `lambda$-1891509930`: @Composable RowScope.() -> Unit = {
        ActionLabel(stringResource(Res.string.cloud_sync_disconnect))
    }

    internal val `lambda$308380867`: @Composable RowScope.() -> Unit = {
        ActionLabel(stringResource(Res.string.cloud_sync_connect))
    }
}
