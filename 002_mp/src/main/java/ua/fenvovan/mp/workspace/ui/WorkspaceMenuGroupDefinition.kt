/*
 * Pairs a titled menu group with its ordered item definitions.
 */
package ua.fenvovan.mp.workspace.ui

import org.jetbrains.compose.resources.StringResource

internal data class WorkspaceMenuGroupDefinition(
    val id: String,
    val title: StringResource,
    val items: List<WorkspaceMenuItemDefinition>,
)
