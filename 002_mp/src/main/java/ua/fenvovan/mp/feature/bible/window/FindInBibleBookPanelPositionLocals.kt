package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.compositionLocalOf
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition

// Provides the saved Find panel position and a callback to persist it to the Find panel subtree.
val LocalFindInBibleBookPanelPosition =
    compositionLocalOf<FindInBibleBookPanelRelativePosition?> { null }

/**
 * Defaults to a no-op, so without a provider position changes are dropped.
 */
val LocalFindInBibleBookPanelPositionChange =
    compositionLocalOf<(FindInBibleBookPanelRelativePosition) -> Unit> { {} }
