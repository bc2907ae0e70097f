/*
 * Carries the chrome's host size and optional status and window-type menu settings; defaults are
 * zero size and no menus.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.unit.IntSize

data class BibleWindowChromeProps(
    val hostSize: IntSize = IntSize.Zero,
    val statusMenuProps: BibleWindowStatusMenuProps? = null,
    val windowTypeMenuProps: BibleWindowTypeMenuProps? = null,
)
