/*
 * Shows a restart prompt for module operations while the view model's background-restart flag is
 * true. The host gets its view model from the dependencies, collects the prompt flag as Compose
 * state, and renders the dialog only while that flag is set. The dialog's buttons call back into
 * the view model to restart or to dismiss the prompt. When the restarter reports that it cannot
 * restart, the dialog shows a single confirm button that only dismisses.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.di.ModuleManagementDependencies

@Composable
fun ModuleBackgroundRestartPromptHost(dependencies: ModuleManagementDependencies) {
    // Keyed on dependencies, so a new view model is requested only when a different dependencies
    // object arrives, not on every recomposition.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val visible by viewModel.backgroundRestartPrompt.collectAsState()

    if (visible) {
        ModuleRestartDialog(
            restartAvailable = dependencies.appRestarter.canRestart,
            onRestart = viewModel::restartAfterBackgroundOperations,
            onDismiss = viewModel::dismissBackgroundRestartPrompt,
        )
    }
}

@Composable
fun ModuleRestartDialog(
    restartAvailable: Boolean,
    onRestart: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppAlertDialog(
        text = {
            Text(
                "Щоб уникнути конфліктів між відновленням модулів і читанням під час роботи, наступні операції модулів можна безпечно виконувати після перезапуску застосунку.",
            )
        },
        onDismissRequest = onDismiss,
        confirmButton = {
            if (restartAvailable) {
                PrimaryActionButton(onClick = onRestart) { Text("Перезапустити") }
            } else {
                // Without restart support, confirming only closes the prompt, through the same
                // handler as dismissing.
                PrimaryActionButton(onClick = onDismiss) { Text("Зрозуміло") }
            }
        },
        // Postponing is offered only when a restart is possible.
        dismissButton = if (restartAvailable) {
            {
                SecondaryActionButton(onClick = onDismiss) { Text("Пізніше") }
            }
        } else {
            null
        },
    )
}
