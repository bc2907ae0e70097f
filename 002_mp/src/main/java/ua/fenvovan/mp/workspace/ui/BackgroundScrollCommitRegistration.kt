/*
 * Exposes the view model's registerBackgroundScrollCommitAction as a function reference,
 * remembered per view model so recompositions reuse one instance.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal val WorkspaceViewModel.backgroundScrollCommitRegistrar: (() -> Unit) -> () -> Unit
    @Composable get() = remember(this) { this::registerBackgroundScrollCommitAction }
