/*
 * Pairs a workspace layout mode with two string resources, a title and details.
 */
package ua.fenvovan.mp.workspace.ui

import org.jetbrains.compose.resources.StringResource

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode

internal class WindowArrangementMode(
    val mode: WorkspaceLayoutMode,
    val title: StringResource,
    val details: StringResource,
)
