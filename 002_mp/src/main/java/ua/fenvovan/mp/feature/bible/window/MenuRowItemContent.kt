/*
 * Draws the menu row at a list index as a switch row. Its checked state comes from the menu props,
 * a click either toggles the feature or opens its settings, and a long click opens settings when
 * the row has any.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

internal class MenuRowItemContent(
    private val items: List<BibleWindowMenuRow>,
    private val menu: BibleWindowControlMenuProps,
    private val menuColors: InterfaceStyleColors,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        // Only rows with sub-settings get a settings opener
        val settingsOpener = if (row.hasSubSettings) {
            // Keyed on menu and row, so the same lambda survives recomposition until either one
            // changes.
            remember(menu, row) { { menu.onShownFeatureLongPressed(row.id) } }
        } else {
            null
        }
        val labelBase = stringResource(row.label)
        val label = menuItemLabel(labelBase, row.hasSubSettings)
        // The single-chapter row reads its own flag rather than the shown-features set.
        val checked = if (row.id == "single_chapter") {
            menu.singleChapterEnabled
        } else {
            menu.shownFeatures.isMenuFeatureEnabled(row.id)
        }
        BibleWindowMenuSwitchRow(
            label = label,
            checked = checked,
            colors = menuColors,
            nested = row.nested,
            onClick = if (row.opensSettingsOnClick) {
                // With no sub-settings the opener is null, so this click does nothing.
                remember(settingsOpener) { { settingsOpener?.invoke() } }
            } else {
                remember(menu, row) { { menu.onShownFeatureToggled(row.id) } }
            },
            onLongClick = settingsOpener,
        )
    }
}
