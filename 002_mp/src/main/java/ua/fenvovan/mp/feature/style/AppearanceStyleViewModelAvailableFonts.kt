/*
 * Forwards the view model's request for font names straight to the font catalog repository.
 */
package ua.fenvovan.mp.feature.style

internal suspend fun AppearanceStyleViewModel.listAvailableFonts(): List<String> =
    fontCatalogRepository.listAvailableFontNames()
