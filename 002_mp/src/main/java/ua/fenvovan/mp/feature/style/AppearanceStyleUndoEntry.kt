/*
 * Pairs a display label with an AppearanceStyle snapshot as one undo entry.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.style.AppearanceStyle

data class AppearanceStyleUndoEntry(
    val label: String,
    val style: AppearanceStyle,
)
