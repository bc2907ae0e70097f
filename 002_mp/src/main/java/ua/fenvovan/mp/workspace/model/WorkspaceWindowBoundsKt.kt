/*
 * Returns true when the Bible window's center has a larger y or x than the commentary window's
 * center.
 */
@file:JvmName("WorkspaceWindowBoundsKt")

package ua.fenvovan.mp.workspace.model

fun commentarySyncRestoreArrowPointsUp(
    commentaryBounds: WorkspaceWindowBounds,
    bibleBounds: WorkspaceWindowBounds,
): Boolean = bibleBounds.centerY > commentaryBounds.centerY ||
    bibleBounds.centerX > commentaryBounds.centerX
