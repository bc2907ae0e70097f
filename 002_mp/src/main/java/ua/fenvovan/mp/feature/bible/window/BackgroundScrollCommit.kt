package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Lets a window ask the surface to seat the column's scroll before reading it. The registrar takes the
 * seat action and returns a function that removes it; it is null where no registrar is provided.
 */
public val LocalBackgroundScrollCommitRegistrar: ProvidableCompositionLocal<((() -> Unit) -> (() -> Unit))?> =
    staticCompositionLocalOf { null }

/** A window's action that seats its column's scroll before the scroll is read. */
typealias BackgroundScrollCommit = () -> Unit
