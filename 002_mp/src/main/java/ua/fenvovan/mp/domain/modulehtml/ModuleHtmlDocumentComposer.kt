/*
 * Turns a module's body HTML and an appearance style into a complete HTML document string. Both
 * public methods resolve the colors, body text style, line height and optional font resolver in
 * the same way. They then pass these to ModuleHtmlDocumentBuilder in a single Request. The
 * suspending path first walks include markers round by round, loading fragments through the async
 * loader. It then wraps the results in a synchronous storage, so the include processor reads them
 * without suspending again. The chrome-only path skips fragments and sends an empty html style.
 */
package ua.fenvovan.mp.domain.modulehtml

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * Assembles full module HTML documents from an [AppearanceStyle]: resolves the display colors
 * and body text style, preloads included content fragments, and hands everything to
 * [ModuleHtmlDocumentBuilder].
 */
class ModuleHtmlDocumentComposer(
    private val fragmentLoader: ModuleHtmlContentFragmentAsyncLoader,
    private val dataRootPath: String = "",
    private val fontFileExists: (String) -> Boolean = { false },
) {

    /**
     * Builds the full HTML document for [surface], resolving included content fragments first.
     */
    suspend fun buildDocument(
        moduleAbbreviation: String,
        bodyHtml: String,
        htmlStyle: String,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        contentScalePercentage: Int = 100,
        surface: ModuleHtmlDisplaySurface = ModuleHtmlDisplaySurface.WINDOW,
    ): String {
        // Each color is resolved for the requested mode and converted to a CSS hex string;
        // foreground and background come from the study style, which takes the interface
        // appearance as input.
        val interfaceColors = appearanceStyle.interfaceAppearance.colors
        val study = appearanceStyle.study
        val resolvedForegroundColorHex = study
            .resolvedForegroundColor(appearanceStyle.interfaceAppearance)
            .resolve(useNightMode)
            .toCssHex()
        val resolvedBackgroundColorHex = study
            .resolvedBackgroundColor(appearanceStyle.interfaceAppearance)
            .resolve(useNightMode)
            .toCssHex()
        val webViewHyperlinkColorHex = interfaceColors.hyperlinkColor.resolve(useNightMode)
            .toCssHex()
        val webViewHyperlinkVisitedColorHex = interfaceColors.ancillaryTextColor.resolve(useNightMode)
            .toCssHex()
        val webViewSelectionBackgroundColorHex = interfaceColors.selectionBackgroundColor.resolve(useNightMode)
            .toCssHex()

        val themeColors = ModuleHtmlThemeColors.fromAppearanceStyle(appearanceStyle, useNightMode)
        val bodyTextStyle = study.resolvedBodyTextStyle(appearanceStyle.interfaceAppearance)
        val lineHeightEm = study.lineHeightEm()

        // Preloading has to finish before the storage is built, because the storage's loader below
        // is synchronous and only reads this map; a key with nothing preloaded yields an empty
        // map.
        val preloadedIncludedFragmentsByKey = preloadFragments(
            currentModuleAbbreviation = moduleAbbreviation,
            bodyHtml = bodyHtml,
        )
        val fragmentStorage = ModuleHtmlContentFragmentStorage(
            moduleAbbreviation = moduleAbbreviation,
            loader = object : ModuleHtmlContentFragmentModuleLoader {
                // The key is derived from the requested token with the current module's
                // abbreviation as fallback, the same arguments preloadFragments uses, so lookups
                // hit the keys it wrote.
                override fun loadFragments(moduleAbbreviationOrFileNameBeginning: String): Map<String, String> =
                    preloadedIncludedFragmentsByKey[
                        moduleHtmlFragmentCacheKey(moduleAbbreviationOrFileNameBeginning, moduleAbbreviation),
                    ] ?: emptyMap()
            },
            preloadedFragments = preloadedIncludedFragmentsByKey[
                moduleHtmlFragmentCacheKey(moduleAbbreviation),
            ],
        )
        val contentProcessor = ModuleHtmlContentIncludeProcessor(
            moduleAbbreviation = moduleAbbreviation,
            storage = fragmentStorage,
        )
        // A blank data root disables module font resolution.
        val fontResolver = dataRootPath.takeIf(String::isNotBlank)?.let { root ->
            ModuleHtmlFontResolver(dataRootPath = root, fontFileExists = fontFileExists)
        }

        // The same resolved foreground hex fills both foreground fields. The font size is the body
        // text size multiplied by the multiplier for contentScalePercentage.
        return ModuleHtmlDocumentBuilder(
            includeProcessor = contentProcessor,
            fontResolver = fontResolver,
        ).buildDocument(
            ModuleHtmlDocumentBuilder.Request(
                bodyHtml = bodyHtml,
                htmlStyle = htmlStyle,
                themeColors = themeColors,
                surface = surface,
                hyperlinkColorCss = webViewHyperlinkColorHex,
                moduleHtmlTextColorCss = resolvedForegroundColorHex,
                backgroundColorCss = resolvedBackgroundColorHex,
                highlightedBackgroundColorCss = webViewSelectionBackgroundColorHex,
                contentFontFamily = bodyTextStyle.fontName,
                contentForegroundColorCss = resolvedForegroundColorHex,
                withColorsAndFonts = true,
                contentFontSizePx = bodyTextStyle.textSizeDp * WorkspaceContentScale.multiplier(contentScalePercentage),
                contentLineHeightEm = lineHeightEm,
            ),
        )
    }

    /**
     * Builds a document with the same page chrome as [buildDocument], synchronously and without
     * resolving include markers in [bodyHtml].
     */
    fun buildChromeOnlyDocument(
        bodyHtml: String,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        contentScalePercentage: Int = 100,
        surface: ModuleHtmlDisplaySurface = ModuleHtmlDisplaySurface.WINDOW,
    ): String {
        // These are the same resolution steps as in buildDocument, so for identical inputs both
        // documents get the same colors and typography.
        val interfaceColors = appearanceStyle.interfaceAppearance.colors
        val study = appearanceStyle.study
        val resolvedForegroundColorHex = study
            .resolvedForegroundColor(appearanceStyle.interfaceAppearance)
            .resolve(useNightMode)
            .toCssHex()
        val resolvedBackgroundColorHex = study
            .resolvedBackgroundColor(appearanceStyle.interfaceAppearance)
            .resolve(useNightMode)
            .toCssHex()
        val webViewHyperlinkColorHex = interfaceColors.hyperlinkColor.resolve(useNightMode)
            .toCssHex()
        val webViewHyperlinkVisitedColorHex = interfaceColors.ancillaryTextColor.resolve(useNightMode)
            .toCssHex()
        val webViewSelectionBackgroundColorHex = interfaceColors.selectionBackgroundColor.resolve(useNightMode)
            .toCssHex()
        val themeColors = ModuleHtmlThemeColors.fromAppearanceStyle(appearanceStyle, useNightMode)
        val bodyTextStyle = study.resolvedBodyTextStyle(appearanceStyle.interfaceAppearance)
        val lineHeightEm = study.lineHeightEm()
        val fontResolver = dataRootPath.takeIf(String::isNotBlank)?.let { root ->
            ModuleHtmlFontResolver(dataRootPath = root, fontFileExists = fontFileExists)
        }
        // Null content-include processor: the chrome-only build never consults the fragment loader.
        return ModuleHtmlDocumentBuilder(
            includeProcessor = null,
            fontResolver = fontResolver,
        ).buildDocument(
            ModuleHtmlDocumentBuilder.Request(
                bodyHtml = bodyHtml,
                htmlStyle = "",
                themeColors = themeColors,
                surface = surface,
                hyperlinkColorCss = webViewHyperlinkColorHex,
                moduleHtmlTextColorCss = resolvedForegroundColorHex,
                backgroundColorCss = resolvedBackgroundColorHex,
                highlightedBackgroundColorCss = webViewSelectionBackgroundColorHex,
                contentFontFamily = bodyTextStyle.fontName,
                contentForegroundColorCss = resolvedForegroundColorHex,
                withColorsAndFonts = true,
                contentFontSizePx = bodyTextStyle.textSizeDp * WorkspaceContentScale.multiplier(contentScalePercentage),
                contentLineHeightEm = lineHeightEm,
            ),
        )
    }

    /**
     * Collects include markers from [bodyHtml] and from every fetched fragment, loading each
     * requested fragment id once per cache key, until no new markers remain. Returns the loaded
     * fragments grouped by cache key.
     */
    private suspend fun preloadFragments(
        currentModuleAbbreviation: String,
        bodyHtml: String,
    ): Map<String, Map<String, String>> {
        // The current module's key is seeded with an empty map, so the result always has this
        // entry even when bodyHtml holds no markers; buildDocument passes this entry as
        // preloadedFragments.
        val includedFragmentsByKey = linkedMapOf(
            moduleHtmlFragmentCacheKey(currentModuleAbbreviation) to linkedMapOf<String, String>(),
        )
        // Records every fragment id already requested per cache key across all rounds. An id seen
        // again is never reloaded, which is what lets cyclic includes end.
        val requestedFragmentIdsByKey = linkedMapOf<String, MutableSet<String>>()
        // Holds the HTML to scan in the current round: first just the body, then the fragments
        // loaded in the previous round.
        var worklist = listOf(bodyHtml)

        while (worklist.isNotEmpty()) {
            // Groups this round's new ids by cache key, together with the module abbreviation to
            // load them from, so each key costs one loader call per round.
            val pendingIncludedFragmentsByKey = linkedMapOf<String, Pair<String, MutableSet<String>>>()
            worklist.forEach { candidateHtml ->
                var remainingHtml = candidateHtml
                // Markers are found left to right by cutting the string after each one; findFirst
                // returning null ends the scan of this candidate.
                while (true) {
                    val includeMarker = ModuleHtmlContentIncludeMarker.findFirst(
                        html = remainingHtml,
                        moduleBeingProcessed = currentModuleAbbreviation,
                    ) ?: break

                    val cacheKey = moduleHtmlFragmentCacheKey(
                        token = includeMarker.module,
                        fallbackAbbreviation = currentModuleAbbreviation,
                    )
                    val requestedFragmentIds = requestedFragmentIdsByKey.getOrPut(cacheKey) {
                        linkedSetOf()
                    }
                    // add returns false for an id already requested under this key, so a fragment
                    // included twice in the body is queued only once.
                    if (requestedFragmentIds.add(includeMarker.fragmentId)) {
                        // A marker whose module is empty or whitespace-only loads from the current
                        // module.
                        val sourceModuleAbbreviation = includeMarker.module.trim().takeIf(String::isNotEmpty)
                            ?: currentModuleAbbreviation
                        pendingIncludedFragmentsByKey.getOrPut(cacheKey) {
                            sourceModuleAbbreviation to linkedSetOf<String>()
                        }.second += includeMarker.fragmentId
                    }
                    // markerEndPosition is relative to remainingHtml, because findFirst was given
                    // the already-cut string.
                    remainingHtml = remainingHtml.substring(includeMarker.markerEndPosition)
                }
            }

            val nextWorklist = buildList {
                pendingIncludedFragmentsByKey.forEach { (cacheKey, request) ->
                    val sourceModuleAbbreviation = request.first
                    val fragmentIds = request.second
                    // Suspends once per cache key per round, asking only for ids not requested in
                    // earlier rounds.
                    val includedFragments = fragmentLoader.loadFragments(
                        moduleAbbreviationOrFileNameBeginning = sourceModuleAbbreviation,
                        fragmentIds = fragmentIds,
                    )
                    // Fragments from later rounds merge into the map already held for that key.
                    includedFragmentsByKey.getOrPut(cacheKey) { linkedMapOf() }.putAll(includedFragments)
                    // Only non-empty fragments are rescanned. For example, if the body includes A,
                    // A includes B and B includes A, then round one loads A and round two loads B.
                    // Round three finds A already requested and queues nothing, so the worklist
                    // empties and the loop ends.
                    addAll(includedFragments.values.filter(String::isNotEmpty))
                }
            }

            worklist = nextWorklist
        }

        // The result holds the seeded current-module entry, plus an entry for each other cache key
        // that had ids to load.
        return includedFragmentsByKey
    }
}
