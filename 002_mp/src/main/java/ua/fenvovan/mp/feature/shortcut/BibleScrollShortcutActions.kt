/*
 * Verse and page scroll commands for shortcuts; isCurrentWindow defaults to true unless
 * overridden.
 */
package ua.fenvovan.mp.feature.shortcut

import androidx.compose.runtime.Stable

@Stable
interface BibleScrollShortcutActions {
    fun isCurrentWindow(): Boolean = true

    fun nextVerse(): Boolean
    fun previousVerse(): Boolean
    fun nextPage(): Boolean
    fun previousPage(): Boolean
}
