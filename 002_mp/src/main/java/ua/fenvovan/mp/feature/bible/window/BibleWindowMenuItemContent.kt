/*
 * Renders one menu row of a Bible window menu inside a lazy list, chosen by index from items. The
 * switch state comes from the menu props. The click handlers are remembered so they are rebuilt
 * only when menu or row changes. Rows with sub-settings also get a settings opener. That opener is
 * either passed as a separate action or becomes the row's main click.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

class BibleWindowMenuItemContent(
    val items: List<BibleWindowMenuRow>,
    val menu: BibleWindowControlMenuProps,
    val menuColors: InterfaceStyleColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int): Unit {
        // index must lie within items, or the lookup throws.
        val row = items[index]
        val openSettings =
            if (row.hasSubSettings) {
                remember(menu, row) { openSettingsAction(menu, row) }
            } else {
                null
            }
        BibleWindowMenuSwitchRow(
            label = menuItemLabel(stringResource(row.label), row.hasSubSettings),
            checked = if (row.id == "single_chapter") menu.singleChapterEnabled else menu.shownFeatures.isMenuFeatureEnabled(row.id),
            colors = menuColors,
            nested = row.nested,
            onClick =
                when {
                    // For such rows the whole-row click reuses openSettings, which is null unless
                    // hasSubSettings is set.
                    row.opensSettingsOnClick -> {
                        remember(openSettings) { openSettingsClickAction(openSettings) }
                    }
                    else -> {
                        // Otherwise the click runs the row's own action, keyed on menu and row
                        // like the settings opener.
                        remember(menu, row) { settingsAction(menu, row) }
                    }
                },
            onLongClick = openSettings,
        )
    }
}

// Opens the row's sub-settings through the same long-press callback the features menu uses.
private fun openSettingsAction(menu: BibleWindowControlMenuProps, row: BibleWindowMenuRow): () -> Unit =
    { menu.onShownFeatureLongPressed(row.id) }

// A row that opens its settings on click runs the opener; without one the click does nothing.
private fun openSettingsClickAction(openSettings: (() -> Unit)?): () -> Unit = { openSettings?.invoke() }

// Toggles the row's shown feature.
private fun settingsAction(menu: BibleWindowControlMenuProps, row: BibleWindowMenuRow): () -> Unit =
    { menu.onShownFeatureToggled(row.id) }
