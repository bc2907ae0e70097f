/*
 * Maps each entry path found in a backup zip or folder to an ImportClassification that holds its
 * kind, the path shown to the user and the storage target path. classify first restores Classic
 * shortened names from the zip's base name. It then strips the known root folders and normalizes
 * slashes. Blank or dot names become UNSUPPORTED, and scratch files become OMITTED.
 * classifyNormalized tries folder-specific handlers for `user/…` and `modules/` in a fixed order,
 * then falls back to matching on the file-name suffix alone, so loose files are still routed.
 * OMITTED and UNSUPPORTED results carry an empty target path.
 */
package ua.fenvovan.mp.domain.importpath

import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import ua.fenvovan.mp.domain.memorize.MemorizePaths
import ua.fenvovan.mp.domain.module.ModuleFileNameSuffixes
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.storage.ModuleScratchFileRules
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.domain.style.FontPaths
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths

/**
 * Holds no fields, so every function depends only on its arguments and the helpers it calls, and
 * calls may come in any order.
 */
object ImportKindCatalog {

    /**
     * Classifies an entry path exactly as it appears inside a backup zip or folder.
     * Classic archives often use `FenvoVan MP/` and/or `FenvoVan/` as a top folder; those are stripped
     * before path matching. Bare file names still need [zipBaseName] to complete Classic export elision
     * like `.annotations.json` → `{bible}.annotations.json` (same stem as the backup export).
     */
    fun classify(sourceRelativePath: String, zipBaseName: String? = null): ImportClassification {
        // Completion runs before root stripping and reads only the last path segment, so roots do
        // not affect it. For example, `FenvoVan MP/.annotations.json` with zip `KJV.zip` becomes
        // `FenvoVan MP/KJV.annotations.json` and then `KJV.annotations.json`.
        val withCompletedName = completeShortenedEntryName(sourceRelativePath, zipBaseName)
        val strippedRoot = stripKnownRootPrefixes(withCompletedName)
        val trimmed = strippedRoot.trim()
        // From here on, the normalized path, not the raw source path, is used as the display path.
        val path = trimmed.trimStart('/').replace('\\', '/')
        val fileName = path.substringAfterLast('/')
        if (fileName.isBlank() || fileName == "." || fileName == "..") {
            // Here the raw source path is kept for display, because the normalized one may be
            // empty. For example, `FenvoVan/` strips to an empty string, so its file name is
            // blank.
            return unsupported(sourceRelativePath, fileName)
        }
        // Any non-null zipBaseName counts as being inside an archive, even a blank one that
        // completion ignored. Wrapper zips skip the scratch test so they still reach the
        // collection rules.
        if (!isCollectionWrapperZip(fileName) && isOmittedScratch(path, fileName, insideZipArchive = zipBaseName != null)) {
            return omitted(path, fileName)
        }
        // A null result means no rule matched, so the entry is reported as UNSUPPORTED under its
        // normalized path.
        return classifyNormalized(path, fileName) ?: unsupported(path, fileName)
    }

    /**
     * Delegates entirely to ModuleScratchFileRules; classify passes the normalized path and last
     * segment it computed.
     */
    fun isOmittedScratch(
        normalized: String,
        fileName: String,
        insideZipArchive: Boolean = false,
    ): Boolean = ModuleScratchFileRules.matchesRelativePath(normalized, fileName, insideZipArchive)

    /**
     * Classic exports may list entries with a shortened name such as `.annotations.json`,
     * `.bookmarks.mbb.json`, or `.memorize.json` (dropping the module stem). Restore the full
     * `{module}.…` name using the backup zip file name.
     */
    fun completeShortenedEntryName(sourceRelativePath: String, zipBaseName: String?): String {
        // With a null or blank zip name there is nothing to complete from, so the input is
        // returned unchanged, backslashes included.
        if (zipBaseName.isNullOrBlank()) return sourceRelativePath
        val path = sourceRelativePath.replace('\\', '/')
        val fileName = path.substringAfterLast('/')
        // Only a final segment that starts with a dot is treated as shortened; any other name is
        // returned as given.
        if (!fileName.startsWith('.')) return sourceRelativePath
        // The stem is the zip's last segment up to its last dot, so `backups/KJV.zip` gives `KJV`.
        // A name with no dot is kept whole. A blank stem, as for `.zip`, leaves the path
        // unchanged.
        val zipStem = zipBaseName.substringAfterLast('/').substringBeforeLast('.').takeIf { it.isNotBlank() } ?: return sourceRelativePath
        val completedFileName = completeShortenedFileName(zipStem, fileName)
        // The default of an empty string means a bare name stays bare instead of gaining a leading
        // slash.
        val parent = path.substringBeforeLast('/', "")
        return if (parent.isEmpty()) completedFileName else "$parent/$completedFileName"
    }

    /** The wrapper name is `{stem}{tail}` where `.{stem}` was elided; a module suffix shared by both is not doubled. */
    private fun completeShortenedFileName(zipStem: String, entryFileName: String): String {
        // A second dot after the first character means a multi-part tail such as
        // `.annotations.json`, which is simply appended: `KJV` + `.annotations.json`.
        if (entryFileName.indexOf('.', startIndex = 1) >= 0) return zipStem + entryFileName
        // Longest suffixes are tried first, so a longer suffix wins over a shorter one it
        // contains. The entry must start with the suffix exactly, while the stem match ignores
        // case. With a hypothetical suffix `.s`, stem `KJV.s` and entry `.s` give `KJV` + `.s` =
        // `KJV.s` rather than `KJV.s.s`.
        ModuleFileNameSuffixes.all.sortedByDescending { it.length }.forEach { suffix ->
            if (entryFileName.startsWith(suffix) && zipStem.endsWith(suffix, ignoreCase = true)) {
                val moduleStem = zipStem.dropLast(suffix.length)
                return moduleStem + entryFileName
            }
        }
        // No shared suffix, so the whole stem is prefixed as is.
        return zipStem + entryFileName
    }

    fun stripKnownRootPrefixes(path: String): String {
        // Applies the same trim, leading-slash and backslash normalization as classify, because
        // this function is public and may be called on raw paths.
        var p = path.trim().trimStart('/').replace('\\', '/')
        val prefixes = listOf("FenvoVan MP/", "FenvoVan/")
        var changed = true
        // Repeats until no prefix matches, so nested roots like `FenvoVan MP/FenvoVan/x` are both
        // stripped, in any order and any number of times. The break restarts the scan from the
        // first prefix. Matching ignores case and needs the trailing slash.
        while (changed) {
            changed = false
            for (prefix in prefixes) {
                if (p.startsWith(prefix, ignoreCase = true)) {
                    // The trimStart drops extra slashes after a root, so `FenvoVan//x` becomes
                    // `x`.
                    p = p.substring(prefix.length).trimStart('/')
                    changed = true
                    break
                }
            }
        }
        return p
    }

    /**
     * Order matters here: folder handlers run first and can give a different target than the
     * suffix fallbacks below. For example, `user/profiles/a.profile.json` keeps
     * `user/profiles/a.profile.json`, while a loose `a.profile.json` goes through
     * profileTargetPath.
     */
    private fun classifyNormalized(normalized: String, fileName: String): ImportClassification? {
        val lower = fileName.lowercase()
        val lowerPath = normalized.lowercase()

        // Each handler returns null when the path is outside its folder or the file type does not
        // fit, and control then falls through to the next handler.
        underUserNotes(normalized, fileName)?.let { return it }
        underUserReadingPlans(normalized, fileName)?.let { return it }
        underUserCrossReferences(normalized, fileName)?.let { return it }
        underUserMarkup(normalized, fileName)?.let { return it }
        underUserAnnotations(normalized, fileName)?.let { return it }
        underUserMemorize(normalized, fileName)?.let { return it }
        underUserTtsLexicons(normalized, fileName)?.let { return it }
        underUserStyles(normalized, fileName)?.let { return it }
        underUserStyleAssets(normalized, fileName)?.let { return it }
        underUserFonts(normalized, fileName)?.let { return it }
        underUserProfiles(normalized, fileName)?.let { return it }
        underUserProfileSnapshots(normalized, fileName)?.let { return it }
        underUserAbbreviations(normalized, fileName)?.let { return it }
        // The modules handler runs last among the folder rules. Anything still unmatched is judged
        // by its file name alone from here on.
        underModules(normalized, fileName)?.let { return it }

        // Suffix fallbacks start here. For example, `bookmarks.mbb.json` gets collection id
        // `main`, and its target is AnnotationPaths.collectionPath("main").
        if (lower.endsWith(".mbb.json")) {
            val id = classicBookmarksCollectionId(fileName)
            return ImportClassification(
                ImportKind.CLASSIC_BOOKMARKS,
                normalized,
                AnnotationPaths.collectionPath(id),
                fileName,
            )
        }
        // The `.zip` wrapper and the plain JSON map to the same collection id, so
        // `KJV.annotations.json.zip` and `KJV.annotations.json` share a target.
        if (lower.endsWith(".annotations.json.zip") || lower.endsWith(".annotations.json")) {
            val id = annotationsCollectionId(fileName)
            return ImportClassification(
                ImportKind.ANNOTATIONS,
                normalized,
                AnnotationPaths.collectionPath(id),
                fileName,
            )
        }
        if (lower.endsWith(".memorize.json.zip") || lower.endsWith(".memorize.json")) {
            val id = memorizeCollectionId(fileName)
            return ImportClassification(
                ImportKind.MEMORIZE,
                normalized,
                MemorizePaths.collectionPath(id),
                fileName,
            )
        }
        // Notes found outside a notes folder keep their relative folders under `user/notes/` when
        // those folders have no `..` segment.
        if (NotePaths.isNoteFileName(fileName)) {
            val relative = notesRelativeFromLooseOrZip(normalized, fileName)
            return ImportClassification(ImportKind.NOTES, normalized, "user/notes/$relative", fileName)
        }
        // The marker name must match exactly, including case.
        if (fileName == ".folder") {
            val relative = notesRelativeFromLooseOrZip(normalized, fileName)
            return ImportClassification(ImportKind.NOTES_FOLDER_MARKER, normalized, "user/notes/$relative", fileName)
        }
        // This check precedes the generic `.sqlite3` rule below, so markup databases are not taken
        // as modules.
        if (lower.endsWith(".markup.sqlite3".lowercase())) {
            return ImportClassification(ImportKind.MARKUP, normalized, "user/markup/$fileName", fileName)
        }
        // Classic settings are checked before the `.profile.json` rule; both resolve their target
        // through profileTargetPath.
        if (ProfilePaths.isClassicSettingsFileName(fileName)) {
            return ImportClassification(
                kind = ImportKind.CLASSIC_SETTINGS,
                displayRelativePath = normalized,
                targetPath = profileTargetPath(fileName),
                fileName = fileName,
            )
        }
        if (lower.endsWith(".profile.json")) {
            return ImportClassification(
                ImportKind.PROFILE,
                normalized,
                profileTargetPath(fileName),
                fileName,
            )
        }
        // Classic lexicon names are tested before modern lexicon names, so a name accepted by both
        // is treated as Classic.
        if (PronunciationLexiconPaths.isClassicFileName(fileName)) {
            return ImportClassification(
                ImportKind.CLASSIC_WORD_ENHANCEMENTS,
                normalized,
                PronunciationLexiconPaths.primaryLanguageFileForClassicListing(fileName),
                fileName,
            )
        }
        if (PronunciationLexiconPaths.isLexiconFileName(fileName)) {
            // Lexicons outside `user/tts/lexicons/`, or with a `..` segment, are filed by file
            // name alone in the Google-TTS folder.
            val target = if (lowerPath.startsWith("user/tts/lexicons/") && !hasParentSegment(normalized)) {
                normalized
            } else {
                "user/tts/lexicons/Google-TTS/$fileName"
            }
            return ImportClassification(
                kind = ImportKind.TTS_PRONUNCIATION,
                displayRelativePath = normalized,
                targetPath = target,
                fileName = fileName,
            )
        }
        // Legacy theme files become styles; AppearanceStylePaths derives the style name from the
        // theme file name and the target from that name.
        if (lower.endsWith(".theme.json")) {
            val styleName = AppearanceStylePaths.styleNameFromLegacyThemeFileName(fileName)
            return ImportClassification(
                kind = ImportKind.CLASSIC_THEME,
                displayRelativePath = normalized,
                targetPath = AppearanceStylePaths.stylePath(styleName),
                fileName = fileName,
            )
        }
        if (lower.endsWith(".style.json")) {
            return ImportClassification(
                kind = ImportKind.STYLE,
                displayRelativePath = normalized,
                targetPath = "user/styles/$fileName",
                fileName = fileName,
            )
        }
        // As with most fallbacks, the target uses only the file name, so source subfolders are
        // flattened.
        if (lower.endsWith(".abbreviations.json")) {
            return ImportClassification(ImportKind.ABBREVIATIONS, normalized, "user/abbreviations/$fileName", fileName)
        }
        // ModuleStorageSchema decides both which names count as extra registries and where they
        // go.
        if (ModuleStorageSchema.isExtraRegistryFileName(fileName)) {
            return ImportClassification(
                kind = ImportKind.EXTRA_MODULE_REGISTRY,
                displayRelativePath = normalized,
                targetPath = ModuleStorageSchema.extraRegistryPath(fileName),
                fileName = fileName,
            )
        }
        if (FontPaths.isUserFontFileName(fileName)) {
            return ImportClassification(
                kind = ImportKind.FONT,
                displayRelativePath = normalized,
                targetPath = "user/fonts/$fileName",
                fileName = fileName,
            )
        }
        if (lower.endsWith(".days.json")) {
            return ImportClassification(
                ImportKind.READING_PLAN_PROGRESS,
                normalized,
                "user/readingplans/$fileName",
                fileName,
            )
        }
        // Versification and numbering files are placed flat in `modules/` by name, whatever folder
        // they came from.
        if (lower.endsWith(".versification.yaml") || lower.endsWith(".numbering.yaml")) {
            return ImportClassification(
                ImportKind.VERSIFICATION_YAML,
                normalized,
                "modules/$fileName",
                fileName,
            )
        }
        // The bundle-marker test precedes the `.sqlite3` rule, so a name matching both is
        // classified as a marker.
        if (ModuleFileNameSuffixes.isBundleMarkerFileName(fileName)) {
            return ImportClassification(ImportKind.BUNDLE_MARKER, normalized, "modules/$fileName", fileName)
        }
        // This catch-all runs after every specific `.sqlite3` suffix above. A loose
        // `.plan.sqlite3` therefore reaches classifySqliteModule outside any reading-plans folder.
        if (lower.endsWith(".sqlite3")) {
            return classifySqliteModule(normalized, fileName, preferUserReadingPlan = false)
        }
        // The folder test removes the `user/` prefix, so any path containing `style-assets`
        // matches, in any letter case. For example, `old/style-assets/sky.png` goes to
        // `user/style-assets/backgrounds/sky.png`, while `user/…` paths without `..` keep their
        // own path.
        if (isLikelyStyleAsset(lower) && lowerPath.contains("user/style-assets".removePrefix("user/"))) {
            return ImportClassification(
                ImportKind.STYLE_ASSET,
                normalized,
                if (lowerPath.startsWith("user/") && !hasParentSegment(normalized)) {
                    normalized
                } else {
                    "user/style-assets/backgrounds/$fileName"
                },
                fileName,
            )
        }
        // No suffix rule matched, so classify reports the entry as UNSUPPORTED.
        return null
    }

    /**
     * Accepts both `user/notes/` and a bare `notes/` root. The target is built from the cleaned
     * relative path, which includes any subfolders and the file name.
     */
    private fun underUserNotes(normalized: String, fileName: String): ImportClassification? {
        val relative = when {
            normalized.startsWith("user/notes/", ignoreCase = true) ->
                normalized.substring("user/notes".length).trimStart('/')
            normalized.startsWith("notes/", ignoreCase = true) ->
                normalized.substring("notes/".length)
            else -> return null
        }
        val safe = NotePaths.normalizeRelative(relative)
        // An empty result, or `..` anywhere (even inside a name), rejects the entry here. It then
        // falls through to the suffix rules, which clean the path again on their own.
        if (safe.isEmpty() || safe.contains("..")) return null
        return when {
            fileName == ".folder" -> ImportClassification(
                ImportKind.NOTES_FOLDER_MARKER,
                normalized,
                "user/notes/$safe",
                fileName,
            )
            NotePaths.isNoteFileName(fileName) -> ImportClassification(
                ImportKind.NOTES,
                normalized,
                "user/notes/$safe",
                fileName,
            )
            else -> null
        }
    }

    /**
     * Both folder spellings are accepted, but the target always uses `user/readingplans/`. Other
     * files return null and go on to the suffix rules.
     */
    private fun underUserReadingPlans(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/readingplans/", ignoreCase = true) &&
            !normalized.startsWith("user/reading-plans/", ignoreCase = true)
        ) {
            return null
        }
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".days.json") -> ImportClassification(
                ImportKind.READING_PLAN_PROGRESS,
                normalized,
                "user/readingplans/$fileName",
                fileName,
            )
            lower.endsWith(".plan.sqlite3") -> ImportClassification(
                ImportKind.CUSTOM_READING_PLAN,
                normalized,
                "user/readingplans/$fileName",
                fileName,
            )
            else -> null
        }
    }

    /**
     * Only cross-reference databases are taken from this folder; the target is rebuilt from the
     * file name, so subfolders are dropped.
     */
    private fun underUserCrossReferences(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/crossreferences/", ignoreCase = true)) return null
        if (!fileName.lowercase().endsWith(".crossreferences.sqlite3")) return null
        return ImportClassification(
            ImportKind.USER_CROSS_REFERENCES,
            normalized,
            "user/crossreferences/$fileName",
            fileName,
        )
    }

    private fun underUserMarkup(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/markup/", ignoreCase = true)) return null
        if (!fileName.lowercase().endsWith(".markup.sqlite3")) return null
        return ImportClassification(ImportKind.MARKUP, normalized, "user/markup/$fileName", fileName)
    }

    /**
     * Either folder accepts both bookmark and annotation files, and both map to an annotation
     * collection by id.
     */
    private fun underUserAnnotations(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/annotations/", ignoreCase = true) &&
            !normalized.startsWith("user/bookmarks/", ignoreCase = true)
        ) {
            return null
        }
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".mbb.json") -> ImportClassification(
                ImportKind.CLASSIC_BOOKMARKS,
                normalized,
                AnnotationPaths.collectionPath(classicBookmarksCollectionId(fileName)),
                fileName,
            )
            lower.endsWith(".annotations.json.zip") || lower.endsWith(".annotations.json") -> ImportClassification(
                ImportKind.ANNOTATIONS,
                normalized,
                AnnotationPaths.collectionPath(annotationsCollectionId(fileName)),
                fileName,
            )
            else -> null
        }
    }

    /**
     * Plain JSON and its `.zip` wrapper are both accepted and share the id from
     * memorizeCollectionId.
     */
    private fun underUserMemorize(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/memorize/", ignoreCase = true)) return null
        val lower = fileName.lowercase()
        if (!lower.endsWith(".memorize.json.zip") && !lower.endsWith(".memorize.json")) return null
        return ImportClassification(
            ImportKind.MEMORIZE,
            normalized,
            MemorizePaths.collectionPath(memorizeCollectionId(fileName)),
            fileName,
        )
    }

    /**
     * Modern lexicons keep their source path as target, so subfolders under `user/tts/lexicons/`
     * are preserved. Paths with a `..` segment are rejected here and later filed by name.
     */
    private fun underUserTtsLexicons(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/tts/lexicons/", ignoreCase = true)) return null
        if (hasParentSegment(normalized)) return null
        return when {
            PronunciationLexiconPaths.isLexiconFileName(fileName) -> ImportClassification(
                ImportKind.TTS_PRONUNCIATION,
                normalized,
                normalized,
                fileName,
            )
            PronunciationLexiconPaths.isClassicFileName(fileName) -> ImportClassification(
                ImportKind.CLASSIC_WORD_ENHANCEMENTS,
                normalized,
                PronunciationLexiconPaths.primaryLanguageFileForClassicListing(fileName),
                fileName,
            )
            else -> null
        }
    }

    /**
     * Themes in this folder are converted to styles, just as loose themes are in the fallback.
     */
    private fun underUserStyles(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/styles/", ignoreCase = true)) return null
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".theme.json") -> ImportClassification(
                ImportKind.CLASSIC_THEME,
                normalized,
                AppearanceStylePaths.stylePath(AppearanceStylePaths.styleNameFromLegacyThemeFileName(fileName)),
                fileName,
            )
            lower.endsWith(".style.json") -> ImportClassification(
                ImportKind.STYLE,
                normalized,
                "user/styles/$fileName",
                fileName,
            )
            else -> null
        }
    }

    /**
     * Images here keep their full source path as target. Non-images, or paths with `..`, fall
     * through to the later rules.
     */
    private fun underUserStyleAssets(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/style-assets/", ignoreCase = true)) return null
        if (hasParentSegment(normalized)) return null
        if (!isLikelyStyleAsset(fileName.lowercase())) return null
        return ImportClassification(ImportKind.STYLE_ASSET, normalized, normalized, fileName)
    }

    private fun underUserFonts(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/fonts/", ignoreCase = true)) return null
        if (!FontPaths.isUserFontFileName(fileName)) return null
        return ImportClassification(
            ImportKind.FONT,
            normalized,
            "user/fonts/$fileName",
            fileName,
        )
    }

    /**
     * In these folders a `.profile.json` keeps its own file name under `user/profiles/`. Classic
     * settings files still go through profileTargetPath.
     */
    private fun underUserProfiles(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/profiles/", ignoreCase = true) &&
            !normalized.startsWith("user/settings/", ignoreCase = true)
        ) {
            return null
        }
        val lower = fileName.lowercase()
        return when {
            ProfilePaths.isClassicSettingsFileName(fileName) -> ImportClassification(
                kind = ImportKind.CLASSIC_SETTINGS,
                displayRelativePath = normalized,
                targetPath = profileTargetPath(fileName),
                fileName = fileName,
            )
            lower.endsWith(".profile.json") -> ImportClassification(
                ImportKind.PROFILE,
                normalized,
                "user/profiles/$fileName",
                fileName,
            )
            else -> null
        }
    }

    /**
     * Snapshots use the same `.profile.json` suffix as profiles and differ only by folder. A loose
     * snapshot file is therefore classified as PROFILE by the fallback.
     */
    private fun underUserProfileSnapshots(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/profile-snapshots/", ignoreCase = true)) return null
        if (!fileName.lowercase().endsWith(".profile.json")) return null
        return ImportClassification(
            ImportKind.PROFILE_SNAPSHOT,
            normalized,
            "user/profile-snapshots/$fileName",
            fileName,
        )
    }

    private fun underUserAbbreviations(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("user/abbreviations/", ignoreCase = true)) return null
        if (!fileName.lowercase().endsWith(".abbreviations.json")) return null
        return ImportClassification(ImportKind.ABBREVIATIONS, normalized, "user/abbreviations/$fileName", fileName)
    }

    /**
     * Within `modules/`, only YAML, bundle markers and SQLite files are accepted; each is placed
     * flat by file name.
     */
    private fun underModules(normalized: String, fileName: String): ImportClassification? {
        if (!normalized.startsWith("modules/", ignoreCase = true)) return null
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".versification.yaml") || lower.endsWith(".numbering.yaml") -> ImportClassification(
                ImportKind.VERSIFICATION_YAML,
                normalized,
                "modules/$fileName",
                fileName,
            )
            ModuleFileNameSuffixes.isBundleMarkerFileName(fileName) -> ImportClassification(
                ImportKind.BUNDLE_MARKER,
                normalized,
                "modules/$fileName",
                fileName,
            )
            lower.endsWith(".sqlite3") -> classifySqliteModule(normalized, fileName, preferUserReadingPlan = false)
            else -> null
        }
    }

    /**
     * The import kind comes from the module-kind suffix inferred from the base name. An unknown
     * suffix (null) is treated as a Bible module.
     */
    private fun classifySqliteModule(
        normalized: String,
        fileName: String,
        preferUserReadingPlan: Boolean,
    ): ImportClassification {
        // Only these two exact spellings are removed; any other casing stays in the base name
        // passed to inferKindFromBaseName.
        val baseName = fileName.removeSuffix(".SQLite3").removeSuffix(".sqlite3")
        val suffixKind = ModuleFileNameSuffixes.inferKindFromBaseName(baseName)
        // Checked before the kind inference, so a markup database found under `modules/` still
        // goes to `user/markup/`.
        if (baseName.lowercase().endsWith(".markup")) {
            return ImportClassification(ImportKind.MARKUP, normalized, "user/markup/$fileName", fileName)
        }
        val kind = when (suffixKind) {
            ModuleKind.DEVOTION -> ImportKind.DEVOTION_MODULE
            ModuleKind.SUBHEADINGS -> ImportKind.SUBHEADINGS_MODULE
            ModuleKind.COMMENTARY -> ImportKind.COMMENTARY_MODULE
            ModuleKind.DICTIONARY -> ImportKind.DICTIONARY_MODULE
            ModuleKind.READING_PLAN -> {
                // Reading-plan modules count as custom plans only under the `user/readingplans/`
                // spelling, not under `user/reading-plans/`.
                if (preferUserReadingPlan || normalized.startsWith("user/readingplans/", ignoreCase = true)) {
                    ImportKind.CUSTOM_READING_PLAN
                } else {
                    ImportKind.READING_PLAN_MODULE
                }
            }
            ModuleKind.CROSS_REFERENCES -> ImportKind.CROSS_REFERENCE_MODULE
            ModuleKind.BIBLE, ModuleKind.BUNDLE, null -> ImportKind.BIBLE_MODULE
        }
        // Custom plans go to the user reading-plans folder; everything else lands flat in
        // `modules/`.
        val target = when (kind) {
            ImportKind.CUSTOM_READING_PLAN -> "user/readingplans/$fileName"
            ImportKind.MARKUP -> "user/markup/$fileName"
            else -> "modules/$fileName"
        }
        return ImportClassification(kind, normalized, target, fileName)
    }

    /**
     * For example, `Study.mbb.json` gives `Study`, while `bookmarks.mbb.json` and `.mbb.json` both
     * give `main`. Only an all-lower or all-upper suffix is removed.
     */
    fun classicBookmarksCollectionId(fileName: String): String {
        val name = fileName.substringAfterLast('/')
        val stem = name.removeSuffix(".mbb.json").removeSuffix(".MBB.JSON")
        return if (stem.equals("bookmarks", ignoreCase = true) || stem.isBlank()) "main" else stem
    }

    /**
     * The suffix test ignores case, and the zip tail is checked first. For example,
     * `KJV.annotations.json.zip` gives `KJV`, and a blank stem gives `main`.
     */
    fun annotationsCollectionId(fileName: String): String {
        var name = fileName.substringAfterLast('/')
        val lower = name.lowercase()
        name = when {
            lower.endsWith(".annotations.json.zip") -> name.dropLast(".annotations.json.zip".length)
            lower.endsWith(".annotations.json") -> name.dropLast(".annotations.json".length)
            else -> name
        }
        return name.ifBlank { "main" }
    }

    /** Collection wrapper zips must not be treated as scratch files. */
    private fun isCollectionWrapperZip(fileName: String): Boolean {
        val lower = fileName.lowercase()
        // Matches the same wrapper suffixes that the annotation and memorize rules accept.
        return lower.endsWith(".memorize.json.zip") || lower.endsWith(".annotations.json.zip")
    }

    /**
     * Same scheme as annotationsCollectionId. For example, `Psalms.memorize.json.zip` gives
     * `Psalms`, and `.memorize.json` gives `main`.
     */
    fun memorizeCollectionId(fileName: String): String {
        var name = fileName.substringAfterLast('/')
        val lower = name.lowercase()
        name = when {
            lower.endsWith(".memorize.json.zip") -> name.dropLast(".memorize.json.zip".length)
            lower.endsWith(".memorize.json") -> name.dropLast(".memorize.json".length)
            else -> name
        }
        return name.ifBlank { "main" }
    }

    /**
     * ProfilePaths derives both the profile name from the file name and the target from that name.
     */
    fun profileTargetPath(fileName: String): String =
        ProfilePaths.profilePathForName(ProfilePaths.importNameFromFileName(fileName))

    /**
     * For a loose entry, the full path with its folders becomes the note-relative path, and a bare
     * name is used as is. The notes-root branches are reached only after underUserNotes has
     * declined the entry.
     */
    private fun notesRelativeFromLooseOrZip(normalized: String, fileName: String): String {
        val afterNotes = when {
            normalized.startsWith("user/notes/", ignoreCase = true) ->
                normalized.substring("user/notes".length).trimStart('/')
            normalized.startsWith("notes/", ignoreCase = true) ->
                normalized.substringAfter('/')
            normalized.contains('/') -> normalized
            else -> fileName
        }
        val relative = NotePaths.normalizeRelative(afterNotes)
        // If the cleaned path still has a `..` segment, only the cleaned file name is kept, so the
        // target stays directly under `user/notes/`.
        return if (hasParentSegment(relative)) NotePaths.normalizeRelative(fileName) else relative
    }

    /**
     * Matches whole `..` segments only, so a name such as `a..b` does not count.
     */
    private fun hasParentSegment(path: String): Boolean =
        path.split('/').any { it == ".." }

    /**
     * Expects an already lower-cased name; only these five image extensions count as style assets.
     */
    private fun isLikelyStyleAsset(lowerFileName: String): Boolean =
        lowerFileName.endsWith(".png") ||
            lowerFileName.endsWith(".jpg") ||
            lowerFileName.endsWith(".jpeg") ||
            lowerFileName.endsWith(".webp") ||
            lowerFileName.endsWith(".gif")

    /**
     * An empty target marks an entry with nowhere to be written.
     */
    private fun omitted(displayRelativePath: String, fileName: String): ImportClassification =
        ImportClassification(
            kind = ImportKind.OMITTED,
            displayRelativePath = displayRelativePath,
            targetPath = "",
            fileName = fileName,
        )

    /**
     * As with omitted entries, the target is empty; only the kind tells the two cases apart.
     */
    private fun unsupported(displayRelativePath: String, fileName: String): ImportClassification =
        ImportClassification(
            kind = ImportKind.UNSUPPORTED,
            displayRelativePath = displayRelativePath,
            targetPath = "",
            fileName = fileName,
        )
}
