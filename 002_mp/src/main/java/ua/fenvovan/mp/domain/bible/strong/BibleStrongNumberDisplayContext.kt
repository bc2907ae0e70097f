/*
 * Bundles what Strong number rendering needs: a replacement provider, showing settings and
 * optional interlinear rows. By default it uses the prefix-stripping provider and default
 * settings.
 */
package ua.fenvovan.mp.domain.bible.strong

import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

data class BibleStrongNumberDisplayContext(
    val replacementProvider: StrongNumberReplacementProvider = DefaultStrongNumberReplacementProvider(),
    val showingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    val interlinearRows: InterlinearRowsSettings? = null,
)
