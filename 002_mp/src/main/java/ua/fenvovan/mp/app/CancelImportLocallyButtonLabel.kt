/*
 * Button label that shows the localized cancel-import-locally string centered; its RowScope
 * receiver matches the content slot of a Material 3 Button.
 */
package ua.fenvovan.mp.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_cancel_import_locally

internal val cancelImportLocallyButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(Res.string.app_startup_initial_download_cancel_import_locally), textAlign = TextAlign.Center)
}
