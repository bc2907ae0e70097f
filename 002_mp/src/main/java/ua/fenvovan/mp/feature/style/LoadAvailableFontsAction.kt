/*
 * Returns a suspend block that lists the font names the font catalog repository reports.
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

internal fun AppearanceStyleViewModel.availableFontsBlock(): suspend CoroutineScope.() -> List<String> = {
    fontCatalogRepository.listAvailableFontNames()
}
