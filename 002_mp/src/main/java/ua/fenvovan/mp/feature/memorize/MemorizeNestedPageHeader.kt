/*
 * Draws a one-row header for pages nested in the memorize screen: back button, title, any actions
 * the caller adds, then close.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_back
import ua.fenvovan.mp.shared.generated.resources.dialog_close

/**
 * Header of a page opened from the memorize screen: back, title, the page's own actions, close.
 */
@Composable
fun MemorizeNestedPageHeader(
    title: String,
    onBack: () -> Unit,
    onClose: () -> Unit,
    trailingActions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back and close are separate callbacks; the header itself does not decide what either one
        // does.
        SquareIconButton(
            onClick = onBack,
            imageVector = FenvoVanIcons.arrowBack,
            contentDescription = stringResource(Res.string.action_back),
        )
        // weight(1f) lets the title take only the width the buttons leave, and it is kept to one
        // ellipsized line so the buttons stay visible.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = interfaceStyleColors().foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Caller actions run in RowScope, so they may use weight or align; the default is empty,
        // leaving only back, title and close.
        trailingActions()
        // Close stays last, after any trailing actions.
        SquareIconButton(
            onClick = onClose,
            imageVector = FenvoVanIcons.close,
            contentDescription = stringResource(Res.string.dialog_close),
        )
    }
}
