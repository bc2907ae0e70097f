/*
 * Describes one workspace menu entry: its title, its icon, the action it triggers, and an optional
 * icon size that defaults to null.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.StringResource

internal data class WorkspaceMenuItemDefinition(
    val id: String,
    val title: StringResource,
    val icon: ImageVector,
    val action: WorkspaceMenuAction,
    val iconSize: Dp? = null,
)
