/*
 * Suspending helper that returns the appearance style catalog entries by delegating to the view
 * model's appearance style repository.
 */
package ua.fenvovan.mp.feature.style

import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry

internal suspend fun AppearanceStyleViewModel.loadAppearanceStyleCatalogForViewModel(): List<AppearanceStyleCatalogEntry> =
    appearanceStyleRepository.listCatalogEntries()
