/*
 * Decorates another style repository so that each style name can carry a device-local
 * header-dimension override next to the shared style file. Every read delegates first and then
 * lays the stored override, if any, over the returned style. Every write first reads the file's
 * current dimensions, then writes through the delegate, and only after that call returns updates
 * the overlay. A null overlay entry means the file's own dimensions apply.
 */
package ua.fenvovan.mp.data.style

import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.WindowHeaderDimensions

/**
 * Wraps an [AppearanceStyleRepository] so that the window header [WindowHeaderDimensions]
 * are kept per device in the [DeviceWindowHeaderDimensionsStore] overlay instead of in the
 * style file.
 *
 * On [loadStyle] / [resolveStyle] and the other loading operations the overlaid dimensions
 * are spliced back onto the loaded style. On [saveStyle] / [renameStyle] the file keeps the
 * dimensions it already had, and the edited ones are stored in the overlay when they differ.
 * [deleteStyle] / [copyStyle] / [createStyle] keep the overlay consistent with the file's
 * own lifecycle.
 */
class DeviceWindowHeaderAppearanceStyleRepository(
    private val delegate: AppearanceStyleRepository,
    private val dimensionsStore: DeviceWindowHeaderDimensionsStore,
) : AppearanceStyleRepository {

    /**
     * The overlay is looked up under the fixed name "Material 1", whatever the returned style is
     * called.
     */
    override suspend fun ensureDefaultStyle(now: String): AppearanceStyle =
        delegate.ensureDefaultStyle(now).withDeviceDimensions("Material 1")

    /**
     * Only a Loaded result gets the overlay; NotFound and Failed pass through unchanged so callers
     * still see them.
     */
    override suspend fun loadStyle(styleName: String): SettingsLoadResult<AppearanceStyle> =
        when (val loaded = delegate.loadStyle(styleName)) {
            is SettingsLoadResult.Loaded -> loaded.copy(value = loaded.value.withDeviceDimensions(styleName))
            is SettingsLoadResult.NotFound -> loaded
            is SettingsLoadResult.Failed -> loaded
        }

    override suspend fun hasStyleFile(styleName: String): Boolean =
        delegate.hasStyleFile(styleName)

    override suspend fun saveStyle(
        styleName: String,
        style: AppearanceStyle,
        now: String,
    ): AppearanceStyle {
        // Example: the file holds header height 40 and the user edits it to 48, so the file is
        // written with 40, the overlay stores 48, and the caller gets 48 back.
        val edited = WindowHeaderDimensions.of(style)
        // The file keeps its current dimensions (or the edited ones on first save);
        // only a differing edit goes to the per-device overlay.
        val fileDimensions = fileDimensions(styleName, now) ?: edited
        val saved = delegate.saveStyle(styleName, fileDimensions.appliedTo(style), now)
        // When the edit equals the file's dimensions, or on a first save, this stores null and so
        // drops any old override.
        dimensionsStore.set(styleName, edited.takeIf { it != fileDimensions })
        // The delegate's saved style carries the file's dimensions, so the edited ones are laid
        // back over it for the caller.
        return edited.appliedTo(saved)
    }

    override suspend fun importLegacyTheme(
        themeJson: String,
        styleName: String,
        now: String,
    ): AppearanceStyle = delegate.importLegacyTheme(themeJson, styleName, now)
        .withDeviceDimensions(styleName)

    override suspend fun listCatalogEntries(): List<AppearanceStyleCatalogEntry> =
        delegate.listCatalogEntries()

    override suspend fun resolveStyle(styleName: String, now: String): AppearanceStyle =
        delegate.resolveStyle(styleName, now).withDeviceDimensions(styleName)

    override suspend fun resetStyleFromLegacyTheme(styleName: String, now: String): AppearanceStyle {
        // The override is cleared only after the delegate reset returns, so a failing reset keeps
        // it.
        val reset = delegate.resetStyleFromLegacyTheme(styleName, now)
        // A reset style uses the file's dimensions → clear overlay.
        dimensionsStore.set(styleName, null)
        return reset
    }

    override suspend fun renameStyle(
        oldName: String,
        newName: String,
        style: AppearanceStyle,
        now: String,
    ): AppearanceStyle {
        val edited = WindowHeaderDimensions.of(style)
        // The dimensions are read under the old name, because the file still exists there before
        // the rename.
        val fileDimensions = fileDimensions(oldName, now) ?: edited
        val saved = delegate.renameStyle(oldName, newName, fileDimensions.appliedTo(style), now)
        // Drop oldName's overlay and carry the edited dimensions to newName.
        dimensionsStore.set(oldName, null)
        dimensionsStore.set(newName, edited.takeIf { it != fileDimensions })
        return edited.appliedTo(saved)
    }

    override suspend fun copyStyle(
        sourceName: String,
        newName: String,
        now: String,
    ): AppearanceStyle? {
        // Nothing is copied when the source style does not exist.
        val copied = delegate.copyStyle(sourceName, newName, now) ?: return null
        // The source's override, if any, follows the copy, so the new style looks the same on this
        // device.
        dimensionsStore.copy(sourceName, newName)
        return copied.withDeviceDimensions(newName)
    }

    override suspend fun createStyle(
        styleName: String,
        generationParams: AppearanceStyleGenerationParams,
        now: String,
    ): AppearanceStyle {
        // The created style is returned as is, because its overlay is cleared just below.
        val created = delegate.createStyle(styleName, generationParams, now)
        // Clear any leftover overlay for this name.
        dimensionsStore.set(styleName, null)
        return created
    }

    override suspend fun deleteStyle(styleName: String, now: String) {
        delegate.deleteStyle(styleName, now)
        // The overlay is cleared only if the delegate delete did not throw.
        dimensionsStore.set(styleName, null)
    }

    /** Splices the stored per-device dimensions onto this style (no-op when not overridden). */
    private suspend fun AppearanceStyle.withDeviceDimensions(styleName: String): AppearanceStyle =
        dimensionsStore.dimensionsFor(styleName)?.appliedTo(this) ?: this

    /**
     * The header dimensions of [styleName]'s stored or resolved style, or null when
     * neither can be obtained.
     */
    private suspend fun fileDimensions(styleName: String, now: String): WindowHeaderDimensions? {
        // When loading finds nothing or fails, the resolved style stands in; any exception from
        // resolving yields null, and callers then treat the save as a first save.
        val fileStyle = when (val loaded = delegate.loadStyle(styleName)) {
            is SettingsLoadResult.Loaded -> loaded.value
            is SettingsLoadResult.NotFound, is SettingsLoadResult.Failed ->
                runCatching { delegate.resolveStyle(styleName, now) }.getOrNull()
        }
        return fileStyle?.let(WindowHeaderDimensions::of)
    }
}
