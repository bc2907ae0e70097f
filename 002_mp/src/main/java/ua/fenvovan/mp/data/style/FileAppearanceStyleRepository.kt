/*
 * Stores each appearance style as a JSON file under a per-name path, with an optional binary cache
 * that is reused only while its recorded modification time matches the JSON file's. loadStyle
 * tries that cache, then falls back to reading and decoding the JSON; a decoded result is written
 * back to the cache, while an undecodable file is copied aside to a ".broken.json" file. saveStyle
 * stamps updatedAt, writes the file atomically and refreshes the cache, and nearly every other
 * operation funnels through these two. When no style file loads, resolveStyle imports a legacy
 * theme, looked up first in the user legacy path, then the classic path, then the bundled source,
 * and persists the result only in some cases. "Material 1" is the default, and retired names are
 * redirected to it; rename and delete rewrite inheritance references in the other user styles.
 */
package ua.fenvovan.mp.data.style

import kotlin.time.Clock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.data.style.bundled.BundledLegacyThemeSource
import ua.fenvovan.mp.data.style.bundled.ComposeBundledLegacyThemeSource
import ua.fenvovan.mp.data.style.generation.MaterialAppearanceStyleGenerator
import ua.fenvovan.mp.data.style.generation.SelectionColorsAdjuster
import ua.fenvovan.mp.data.style.legacy.LegacyFenvoVanThemeImporter
import ua.fenvovan.mp.data.style.legacy.legacyThemeStyleNameFromFileName
import ua.fenvovan.mp.data.style.persistence.AppearanceStyleBinaryCache
import ua.fenvovan.mp.data.style.persistence.AppearanceStyleJsonCodec
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.BundledAppearanceStyles

/**
 * Passing no cacheFileSystem disables the binary cache. nowEpochMs times the log entries and is
 * also handed to the cache.
 */
class FileAppearanceStyleRepository(
    private val fileSystem: FileSystem,
    cacheFileSystem: FileSystem? = null,
    private val codec: AppearanceStyleJsonCodec = AppearanceStyleJsonCodec(),
    private val legacyImporter: LegacyFenvoVanThemeImporter = LegacyFenvoVanThemeImporter(codec),
    private val bundledLegacyThemeSource: BundledLegacyThemeSource = ComposeBundledLegacyThemeSource,
    private val logger: Logger? = null,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : AppearanceStyleRepository {
    // Stays null without a cache file system, so every binaryCache?. call below does nothing in
    // that setup.
    private val binaryCache: AppearanceStyleBinaryCache? =
        cacheFileSystem?.let { fs -> AppearanceStyleBinaryCache(fs, logger, nowEpochMs) }

    // If the file is missing or fails to decode, a freshly generated style is saved over it. For a
    // broken file, loadStyle has already copied the text aside to a ".broken.json" file.
    override suspend fun ensureDefaultStyle(now: String): AppearanceStyle {
        val name = "Material 1"
        val started = nowEpochMs()
        val existing = loadStyle(name)
        if (existing is SettingsLoadResult.Loaded) {
            logger?.log("Appearance style default name=$name path=file (${nowEpochMs() - started}ms)")
            return existing.value
        }
        val generateStarted = nowEpochMs()
        val generated = Material1AppearanceStyleFactory.create(now)
        val generateMs = nowEpochMs() - generateStarted
        val result = saveStyle(name, generated, now)
        logger?.log("Appearance style default name=$name path=create generate=${generateMs}ms (${nowEpochMs() - started}ms)")
        return result
    }

    override suspend fun hasStyleFile(styleName: String): Boolean =
        fileSystem.exists(AppearanceStylePaths.stylePath(styleName))

    // Returns NotFound, Loaded from the cache (with no diagnostics), Loaded from JSON with the
    // decoder's diagnostics, or Failed.
    override suspend fun loadStyle(styleName: String): SettingsLoadResult<AppearanceStyle> {
        val started = nowEpochMs()
        val path = AppearanceStylePaths.stylePath(styleName)
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)

        // The cache is keyed by the source file's mtime. When the file system cannot report one,
        // the cache is never consulted for this load.
        val sourceMtime = fileSystem.lastModifiedMillis(path)
        if (sourceMtime != null) {
            val cached = binaryCache?.loadIfFresh(styleName, sourceMtime)
            if (cached != null) {
                logger?.log("Appearance style load name=$styleName path=$path source=bin (${nowEpochMs() - started}ms)")
                return SettingsLoadResult.Loaded(cached)
            }
        }

        val readStarted = nowEpochMs()
        val text = fileSystem.read(path).decodeToString()
        val readMs = nowEpochMs() - readStarted
        val decodeStarted = nowEpochMs()
        return when (val decoded = codec.decodeStyle(text, path)) {
            is SettingsDecodeResult.Invalid -> {
                // Drops any cache entry for the name before keeping a copy of the unreadable text
                // next to the original.
                binaryCache?.delete(styleName)
                preserveBrokenFile(path, text)
                logger?.log("Appearance style load name=$styleName path=$path source=json bytes=${text.length} read=${readMs}ms decode=${nowEpochMs() - decodeStarted}ms invalid (${nowEpochMs() - started}ms)")
                SettingsLoadResult.Failed(path, decoded.diagnostics)
            }
            is SettingsDecodeResult.Decoded -> {
                val cacheWriteStarted = nowEpochMs()
                // Retries the mtime lookup only if the first attempt returned null. If it is still
                // unknown, no cache entry is written, because loadIfFresh would have no time to
                // compare against.
                val freshMtime = sourceMtime ?: fileSystem.lastModifiedMillis(path)
                if (freshMtime != null) {
                    binaryCache?.write(styleName, decoded.value, freshMtime)
                }
                logger?.log("Appearance style load name=$styleName path=$path source=json bytes=${text.length} read=${readMs}ms decode=${nowEpochMs() - decodeStarted}ms cacheWrite=${nowEpochMs() - cacheWriteStarted}ms (${nowEpochMs() - started}ms)")
                SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            }
        }
    }

    override suspend fun saveStyle(styleName: String, style: AppearanceStyle, now: String): AppearanceStyle {
        val started = nowEpochMs()
        // updatedAt is always overwritten with now. Callers receive this stamped copy, not the
        // style they passed in.
        val normalized = style.copy(updatedAt = now)
        val path = AppearanceStylePaths.stylePath(styleName)
        val encodeStarted = nowEpochMs()
        val bytes = codec.encodeStyle(normalized).encodeToByteArray()
        val encodeMs = nowEpochMs() - encodeStarted
        val writeStarted = nowEpochMs()
        fileSystem.writeAtomically(path, bytes)
        val writeMs = nowEpochMs() - writeStarted
        // The mtime is read after the atomic write, so the cache entry matches the new file. When
        // the mtime is unavailable, the old entry is removed rather than left describing earlier
        // content.
        val sourceMtime = fileSystem.lastModifiedMillis(path)
        val cacheWriteStarted = nowEpochMs()
        if (sourceMtime != null) {
            binaryCache?.write(styleName, normalized, sourceMtime)
        } else {
            binaryCache?.delete(styleName)
        }
        logger?.log("Appearance style save name=$styleName path=$path bytes=${bytes.size} encode=${encodeMs}ms write=${writeMs}ms cacheWrite=${nowEpochMs() - cacheWriteStarted}ms (${nowEpochMs() - started}ms)")
        return normalized
    }

    // Failures from delete are swallowed by runCatching, so cleanup never stops the listing or
    // resolve call that triggered it.
    private suspend fun clearRetiredFenvoVanOriginalFiles() {
        val name = "FenvoVan original"
        val paths = listOf(
            AppearanceStylePaths.stylePath(name),
            AppearanceStylePaths.legacyThemePath(name),
            AppearanceStylePaths.classicThemePath(name),
        )
        paths.forEach { path ->
            if (fileSystem.exists(path)) runCatching { fileSystem.delete(path) }
        }
        binaryCache?.delete(name)
    }

    // For a retired name, themeJson is ignored and the default style is returned. Every other name
    // is normalized first and the import is always saved.
    override suspend fun importLegacyTheme(themeJson: String, styleName: String, now: String): AppearanceStyle {
        if (AppearanceStyleNames.isRetiredFenvoVanOriginalName(styleName)) {
            clearRetiredFenvoVanOriginalFiles()
            logger?.log("Appearance style import name=$styleName retired=true")
            return ensureDefaultStyle(now)
        }
        val normalizedName = AppearanceStyleNames.normalizeStyleName(styleName)
        return importLegacyThemeInternal(themeJson, normalizedName, now, persist = true)
    }

    // Has side effects: it removes retired files and creates "Material 1" if it is missing,
    // passing the literal "catalog-list" as the timestamp string. Bundled names come first in
    // their declared order, followed by the sorted user names.
    override suspend fun listCatalogEntries(): List<AppearanceStyleCatalogEntry> {
        clearRetiredFenvoVanOriginalFiles()
        ensureDefaultStyle("catalog-list")
        val bundled = BundledAppearanceStyles.allStyleNames.map { catalogEntry(it, isBundled = true) }
        val userStyles = listUserStyleNamesExcludingBundled().map { catalogEntry(it, isBundled = false) }
        return bundled + userStyles
    }

    // Order of attempts: an existing style file, then legacy theme JSON, then generating "Material
    // 1", then the default for retired bundled names. Any other name throws IllegalStateException
    // through error().
    override suspend fun resolveStyle(styleName: String, now: String): AppearanceStyle {
        if (AppearanceStyleNames.isRetiredFenvoVanOriginalName(styleName)) {
            clearRetiredFenvoVanOriginalFiles()
            return resolveStyle("Material 1", now)
        }
        val normalizedName = AppearanceStyleNames.normalizeStyleName(styleName)
        val started = nowEpochMs()
        val loaded = loadStyle(normalizedName)
        if (loaded is SettingsLoadResult.Loaded) {
            logger?.log("Appearance style resolve name=$normalizedName source=loaded (${nowEpochMs() - started}ms)")
            return loaded.value
        }

        // The run block is reached only when no legacy JSON exists anywhere. Its early returns
        // leave resolveStyle directly.
        val legacyJson = loadLegacyThemeJson(normalizedName)
            ?: run {
                if (normalizedName == "Material 1") {
                    val result = ensureDefaultStyle(now)
                    logger?.log("Appearance style resolve name=$normalizedName source=generate (${nowEpochMs() - started}ms)")
                    return result
                }
                if (AppearanceStyleNames.isRetiredBundledStyleName(normalizedName)) {
                    logger?.log("Appearance style resolve name=$normalizedName source=retired using=Material 1")
                    return resolveStyle("Material 1", now)
                }
                error("Appearance style \"$normalizedName\" was not found.")
            }
        // See shouldPersistImportedLegacyStyle: a bundled theme with no user override is imported
        // on every resolve without being written.
        val persist = shouldPersistImportedLegacyStyle(normalizedName)
        // Checks paths in the same order as loadLegacyThemeJson, so the label names the source the
        // JSON came from. Only "bundled" triggers the selection-colour adjustment.
        val source = when {
            fileSystem.exists(AppearanceStylePaths.legacyThemePath(normalizedName)) -> "user-legacy"
            fileSystem.exists(AppearanceStylePaths.classicThemePath(normalizedName)) -> "classic-themes"
            else -> "bundled"
        }
        val result = importLegacyThemeInternal(
            themeJson = legacyJson,
            styleName = normalizedName,
            now = now,
            persist = persist,
            bundled = source == "bundled",
        )
        logger?.log("Appearance style resolve name=$normalizedName source=$source persist=$persist (${nowEpochMs() - started}ms)")
        return result
    }

    override suspend fun resetStyleFromLegacyTheme(styleName: String, now: String): AppearanceStyle {
        if (AppearanceStyleNames.isRetiredFenvoVanOriginalName(styleName)) {
            clearRetiredFenvoVanOriginalFiles()
            return resetStyleFromLegacyTheme("Material 1", now)
        }
        val normalizedName = AppearanceStyleNames.normalizeStyleName(styleName)
        // "Material 1" is regenerated from the factory and overwrites the existing file, whatever
        // that file contains.
        if (normalizedName == "Material 1" &&
            BundledAppearanceStyles.isBundled(normalizedName)
        ) {
            return saveStyle(normalizedName, Material1AppearanceStyleFactory.create(now), now)
        }

        // For bundled legacy themes, the bundled copy is used even when a user legacy file exists.
        if (BundledAppearanceStyles.isBundledLegacyTheme(normalizedName)) {
            val bundledJson = bundledLegacyThemeSource.readLegacyTheme(normalizedName)
                ?.decodeToString()
                ?: error("Bundled legacy theme is missing for style \"$normalizedName\".")
            return importLegacyThemeInternal(
                themeJson = bundledJson,
                styleName = normalizedName,
                now = now,
                persist = true,
                bundled = true,
            )
        }

        val userLegacyPath = AppearanceStylePaths.legacyThemePath(normalizedName)
        val classicThemePath = AppearanceStylePaths.classicThemePath(normalizedName)
        // A user legacy file wins over a classic one. Error() throws if neither exists.
        val themePath = when {
            fileSystem.exists(userLegacyPath) -> userLegacyPath
            fileSystem.exists(classicThemePath) -> classicThemePath
            else -> error("Legacy theme file is missing for style \"$normalizedName\".")
        }
        val themeJson = fileSystem.read(themePath).decodeToString()
        // Goes through the public importLegacyTheme, which normalizes the name again and always
        // persists. Because bundled is false here, selection colours are left unadjusted.
        return importLegacyTheme(themeJson, normalizedName, now)
    }

    override suspend fun renameStyle(
        oldName: String,
        newName: String,
        style: AppearanceStyle,
        now: String,
    ): AppearanceStyle {
        // The new file is saved before the old one is deleted, so a failed save leaves the old
        // style in place. When the names are equal, this is just a resave and nothing is deleted.
        val saved = saveStyle(newName, style, now)
        val oldPath = AppearanceStylePaths.stylePath(oldName)
        if (oldName != newName && fileSystem.exists(oldPath)) {
            fileSystem.delete(oldPath)
            binaryCache?.delete(oldName)
        }
        // Only updates the other styles that change; it returns immediately when the names are
        // equal.
        patchInheritanceReferencesInOtherStyles(oldName, newName, now)
        return saved
    }

    override suspend fun copyStyle(sourceName: String, newName: String, now: String): AppearanceStyle {
        // Resolving may import and persist a legacy theme for sourceName as a side effect before
        // the copy is written.
        val source = resolveStyle(sourceName, now)
        val copied = source.copy(createdAt = now, updatedAt = now)
        return saveStyle(newName, copied, now)
    }

    override suspend fun createStyle(
        styleName: String,
        generationParams: AppearanceStyleGenerationParams,
        now: String,
    ): AppearanceStyle {
        // The style is new, so its creation time is also now.
        val generated = MaterialAppearanceStyleGenerator.generate(
            params = generationParams,
            existingCreatedAt = now,
            now = now,
        )
        return saveStyle(styleName, generated, now)
    }

    override suspend fun deleteStyle(styleName: String, now: String) {
        val path = AppearanceStylePaths.stylePath(styleName)
        // Throws IllegalStateException when the file is missing; in that case neither the cache
        // nor other styles are touched.
        check(fileSystem.exists(path)) {
            "Cannot delete appearance style \"$styleName\": style file not found."
        }
        fileSystem.delete(path)
        binaryCache?.delete(styleName)
        clearInheritanceReferencesInOtherStyles(styleName, now)
    }

    // hasUserLegacyThemeFile is true when either a user legacy file or a classic theme file
    // exists.
    private suspend fun catalogEntry(name: String, isBundled: Boolean): AppearanceStyleCatalogEntry =
        AppearanceStyleCatalogEntry(
            name = name,
            isBundled = isBundled,
            hasStyleFile = fileSystem.exists(AppearanceStylePaths.stylePath(name)),
            hasUserLegacyThemeFile = fileSystem.exists(AppearanceStylePaths.legacyThemePath(name)) ||
                fileSystem.exists(AppearanceStylePaths.classicThemePath(name)),
        )

    // Collects names from ".style.json" and ".theme.json" files in "user/styles" and from
    // ".theme.json" files in "user/themes". For example, "Ocean.style.json" yields "Ocean". The
    // linked set removes duplicates when both kinds of file exist, and the result excludes bundled
    // names and is sorted.
    private suspend fun listUserStyleNamesExcludingBundled(): List<String> {
        val bundledNames = BundledAppearanceStyles.allStyleNames.toSet()
        val names = linkedSetOf<String>()
        fileSystem.listFiles("user/styles").forEach { metadata ->
            val fileName = metadata.path.substringAfterLast('/')
            when {
                fileName.endsWith(STYLE_FILE_SUFFIX) -> names += fileName.removeSuffix(STYLE_FILE_SUFFIX)
                fileName.endsWith(".theme.json") -> {
                    names += legacyThemeStyleNameFromFileName(fileName)
                }
            }
        }
        fileSystem.listFiles("user/themes").forEach { metadata ->
            val fileName = metadata.path.substringAfterLast('/')
            if (fileName.endsWith(".theme.json")) {
                names += legacyThemeStyleNameFromFileName(fileName)
            }
        }
        return names.filterNot(bundledNames::contains).sorted()
    }

    // Lookup order is user legacy file, then classic file, then bundled source. Returns null when
    // none has the theme. The importer also uses this function to load themes that the imported
    // theme refers to.
    internal suspend fun loadLegacyThemeJson(themeName: String): String? {
        val path = AppearanceStylePaths.legacyThemePath(themeName)
        if (fileSystem.exists(path)) {
            val t0 = nowEpochMs()
            val text = fileSystem.read(path).decodeToString()
            logger?.log("Appearance style legacy json name=$themeName source=file path=$path bytes=${text.length} (${nowEpochMs() - t0}ms)")
            return text
        }
        val classicPath = AppearanceStylePaths.classicThemePath(themeName)
        if (fileSystem.exists(classicPath)) {
            val t0 = nowEpochMs()
            val text = fileSystem.read(classicPath).decodeToString()
            logger?.log("Appearance style legacy json name=$themeName source=file path=$classicPath bytes=${text.length} (${nowEpochMs() - t0}ms)")
            return text
        }
        val t0 = nowEpochMs()
        val bytes = bundledLegacyThemeSource.readLegacyTheme(themeName) ?: return null
        val text = bytes.decodeToString()
        logger?.log("Appearance style legacy json name=$themeName source=bundled bytes=${bytes.size} (${nowEpochMs() - t0}ms)")
        return text
    }

    private suspend fun importLegacyThemeInternal(
        themeJson: String,
        styleName: String,
        now: String,
        persist: Boolean,
        bundled: Boolean = false,
    ): AppearanceStyle {
        val importStarted = nowEpochMs()
        // The importer is given a loader for the legacy themes that this theme refers to.
        val imported = legacyImporter.import(themeJson, styleName, now) { themeName: String ->
            loadLegacyThemeJson(themeName)
        }
        // Selection colours are adjusted only for themes that come from the bundled source.
        val style = if (bundled) imported.withAdjustedSelectionColors() else imported
        val importMs = nowEpochMs() - importStarted
        // Unpersisted results skip saveStyle, so updatedAt is whatever the importer set.
        if (!persist) {
            logger?.log("Appearance style import name=$styleName persist=false import=${importMs}ms")
            return style
        }
        val persistStarted = nowEpochMs()
        val saved = saveStyle(styleName, style, now)
        // Once the converted style file is saved, the classic source is deleted. A failed delete
        // is ignored, and the classic file then keeps being preferred as a source.
        deleteConvertedClassicThemeLeftover(styleName)
        logger?.log("Appearance style import name=$styleName persist=true import=${importMs}ms persist=${nowEpochMs() - persistStarted}ms")
        return saved
    }

    private fun AppearanceStyle.withAdjustedSelectionColors(): AppearanceStyle = copy(
        interfaceAppearance = interfaceAppearance.copy(
            colors = SelectionColorsAdjuster.adjust(interfaceAppearance.colors),
        ),
    )

    private suspend fun deleteConvertedClassicThemeLeftover(styleName: String) {
        val classicPath = AppearanceStylePaths.classicThemePath(styleName)
        if (fileSystem.exists(classicPath)) {
            runCatching { fileSystem.delete(classicPath) }
        }
    }

    // Persists when a classic file exists or the theme is not bundled. A bundled theme is
    // persisted only when a user legacy file overrides it.
    private suspend fun shouldPersistImportedLegacyStyle(styleName: String): Boolean {
        if (fileSystem.exists(AppearanceStylePaths.classicThemePath(styleName))) return true
        if (!BundledAppearanceStyles.isBundledLegacyTheme(styleName)) return true
        return fileSystem.exists(AppearanceStylePaths.legacyThemePath(styleName))
    }

    private suspend fun preserveBrokenFile(path: String, text: String) {
        // "x.json" becomes "x.broken.json". A path without the ".json" suffix simply gets
        // ".broken.json" appended.
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(brokenPath, text.encodeToByteArray())
    }

    // Styles that do not load are skipped, and for broken ones loadStyle still writes the
    // ".broken.json" copy. A style is saved only if the patch changed it, so unchanged styles keep
    // their updatedAt.
    private suspend fun clearInheritanceReferencesInOtherStyles(deletedName: String, now: String) {
        listUserStyleNamesExcludingBundled().forEach { name ->
            val loaded = loadStyle(name)
            if (loaded !is SettingsLoadResult.Loaded) return@forEach
            val patched = AppearanceStyleNameOperations.clearInheritanceReferences(loaded.value, deletedName)
            if (patched != loaded.value) {
                saveStyle(name, patched, now)
            }
        }
    }

    private suspend fun patchInheritanceReferencesInOtherStyles(oldName: String, newName: String, now: String) {
        if (oldName == newName) return
        listUserStyleNamesExcludingBundled().forEach { name ->
            if (name == newName) return@forEach
            val loaded = loadStyle(name)
            if (loaded !is SettingsLoadResult.Loaded) return@forEach
            val patched = AppearanceStyleNameOperations.patchInheritanceReferences(loaded.value, oldName, newName)
            if (patched != loaded.value) {
                saveStyle(name, patched, now)
            }
        }
    }

    private companion object {
        /**
         * Files in "user/styles" with this suffix are listed as style names with the suffix
         * removed.
         */
        const val STYLE_FILE_SUFFIX = ".style.json"
    }
}
