package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.UriHandler
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.modulehtml.InterfaceScaledModuleHtml
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_hidden_close
import ua.fenvovan.mp.shared.generated.resources.button_ok
import ua.fenvovan.mp.shared.generated.resources.message_confirm_module_dependencies

// Failures to open a link are ignored.
private fun openUriSafely(uriHandler: UriHandler, uri: String) {
    // runCatching swallows any exception from openUri, such as a link no app can handle.
    runCatching { uriHandler.openUri(uri) }
}

@Composable
private fun dismissButton(onDismiss: () -> Unit) {
    SecondaryActionButton(
        onClick = onDismiss,
        content = {
            Text(text = stringResource(Res.string.button_ok))
        },
    )
}

@Composable
private fun confirmButton(
    onConfirm: () -> Unit,
    confirmation: DependencyInstallConfirmation,
) {
    PrimaryActionButton(
        onClick = onConfirm,
        content = {
            confirmButtonContent(confirmation, this)
        },
    )
}

@Composable
private fun hiddenCloseButton(
    onDismiss: () -> Unit,
) {
    PrimaryActionButton(
        onClick = onDismiss,
        content = {
            Text(
                text = stringResource(Res.string.button_hidden_close),
            )
        },
    )
}

@Composable
private fun hiddenMessageHtml(
    messageHtml: String,
    uriHandler: UriHandler,
) {
    InterfaceScaledModuleHtml(
        messageHtml = messageHtml,
        modifier = Modifier.fillMaxWidth(),
        fontSize = MaterialTheme.typography.bodyLarge.fontSize,
        onLinkClick = remember(uriHandler) {
            { uri: String -> openUriSafely(uriHandler, uri) }
        },
    )
}

@Composable
private fun moduleListMessage(modules: String) {
    Text(
        text = stringResource(Res.string.message_confirm_module_dependencies, modules),
        color = interfaceStyleColors().foreground,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun Modifier.pressGestureModifier(
    onClick: () -> Unit,
    onHoldUnlock: () -> Unit,
): Modifier {
    // rememberUpdatedState keeps one State object across recompositions and updates its value, so
    // the handler always calls the newest lambdas.
    val latestOnClick = rememberUpdatedState(onClick)
    val latestOnHoldUnlock = rememberUpdatedState(onHoldUnlock)
    val interactionSource = remember { MutableInteractionSource() }
    // The keys are those State objects, which stay the same across recompositions, so the handler
    // is built once.
    val pressGestureHandler = remember(latestOnClick, latestOnHoldUnlock) {
        modulesListPressGestureHandler(
            interactionSource = interactionSource,
            latestOnClick = latestOnClick,
            latestOnHoldUnlock = latestOnHoldUnlock,
        )
    }
    // The pointerInput key is Unit, so the handler is never restarted; fresh callbacks reach it
    // only through the State holders above. The indication reads the same interactionSource the
    // handler presses on, so both must share it.
    return indication(interactionSource = interactionSource, indication = LocalIndication.current)
        .pointerInput(Unit, pressGestureHandler)
}
