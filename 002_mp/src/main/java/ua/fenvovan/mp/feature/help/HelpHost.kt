/*
 * Compose entry point for the help screen. It wires site-page opening in the current interface
 * language, the troubleshooting callback and copying of the app name and version into HelpScreen.
 */
package ua.fenvovan.mp.feature.help

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_name

/** Host: binds the platform [Clipboard] to the [HelpScreen]. */
@Composable
fun HelpHost(
    hostSize: IntSize,
    appVersion: String,
    clipboard: Clipboard,
    onOpenTroubleshoot: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The opener wraps openUri in runCatching, so a link that cannot be opened throws nothing
    // here.
    val openSitePage = rememberSitePageOpener()
    val appName = stringResource(Res.string.app_name)
    HelpScreen(
        hostSize = hostSize,
        appVersion = appVersion,
        onOpenPage = openSitePage,
        onOpenTroubleshoot = onOpenTroubleshoot,
        onCopyVersion = { clipboard.copyText("$appName MP $appVersion") },
        onDismiss = onDismiss,
    )
}
