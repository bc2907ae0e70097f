package ua.fenvovan.mp.workspace.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Text of a workspace string resource, in the surrounding content colour and text style.
 */
@Composable
internal fun WorkspaceText(text: StringResource) {
    Text(text = stringResource(text))
}
