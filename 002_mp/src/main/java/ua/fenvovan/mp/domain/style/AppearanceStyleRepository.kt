/*
 * Declares the suspend operations for persisting named appearance styles: listing catalog entries,
 * loading, saving, resolving, creating, copying, renaming and deleting them, plus importing or
 * resetting from legacy theme JSON. Every operation except listing, checking and loading takes a
 * caller-supplied now string. Loading returns a SettingsLoadResult wrapper while the others return
 * AppearanceStyle directly, and copyStyle alone may return null.
 */
package ua.fenvovan.mp.domain.style

import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

interface AppearanceStyleRepository {
    suspend fun listCatalogEntries(): List<AppearanceStyleCatalogEntry>

    /**
     * Implementations that don't override this report false for every name.
     */
    suspend fun hasStyleFile(styleName: String): Boolean = false

    suspend fun loadStyle(styleName: String): SettingsLoadResult<AppearanceStyle>

    suspend fun saveStyle(
        styleName: String,
        style: AppearanceStyle,
        now: String,
    ): AppearanceStyle

    suspend fun resolveStyle(
        styleName: String,
        now: String,
    ): AppearanceStyle

    suspend fun ensureDefaultStyle(now: String): AppearanceStyle

    suspend fun resetStyleFromLegacyTheme(
        styleName: String,
        now: String,
    ): AppearanceStyle

    suspend fun importLegacyTheme(
        themeJson: String,
        styleName: String,
        now: String,
    ): AppearanceStyle

    suspend fun renameStyle(
        oldName: String,
        newName: String,
        style: AppearanceStyle,
        now: String,
    ): AppearanceStyle

    suspend fun copyStyle(
        sourceName: String,
        newName: String,
        now: String,
    ): AppearanceStyle?

    suspend fun createStyle(
        styleName: String,
        generationParams: AppearanceStyleGenerationParams,
        now: String,
    ): AppearanceStyle

    suspend fun deleteStyle(
        styleName: String,
        now: String,
    )
}
