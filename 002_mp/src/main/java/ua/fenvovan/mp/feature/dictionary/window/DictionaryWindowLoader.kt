/*
 * Turns dictionary window requests into rendered HTML documents, running the work on the IO
 * dispatcher. load handles one topic: it either takes the morphology-only path or resolves the
 * module info, builds an article body through loadArticleBody, and wraps that body with the HTML
 * composer. loadArticleBody looks up the entry, can fall back to the module's default topic,
 * prepends an optional abbreviation header and augments the definition. loadStacked runs
 * loadArticleBody for several requests against one module info and joins the bodies. It hands off
 * to load for a single request, an unknown module or an empty result. Bible morphology data from
 * the optional Bible module repository feeds both article augmentation and morphology meaning
 * lookups.
 */
package ua.fenvovan.mp.feature.dictionary.window

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryArticleComposer
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleInfo
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData
import ua.fenvovan.mp.domain.dictionary.morphologyCodeFromDictionaryTopic
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlCssClassNames
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * The article composer defaults to one built on the same dictionary repository. Leaving
 * bibleModuleRepository null makes every morphology lookup receive MorphologyModuleData.EMPTY.
 */
class DictionaryWindowLoader(
    private val dictionaryRepository: DictionaryRepository,
    private val htmlComposer: ModuleHtmlDocumentComposer,
    private val articleComposer: DictionaryArticleComposer = DictionaryArticleComposer(dictionaryRepository),
    private val dispatcherProvider: DispatcherProvider,
    private val bibleModuleRepository: BibleModuleRepository? = null,
) {
    /**
     * Returns a result with moduleAvailable false and empty HTML when the module info cannot be
     * read. Otherwise it shows the requested topic, or the module's default topic when the
     * requested one has no entry.
     */
    suspend fun load(
        request: DictionaryWindowRequest,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        contentScalePercentage: Int = 100,
        strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    ): DictionaryWindowLoaded = withContext(dispatcherProvider.io) {
        // Morphology-only requests do not need a readable module, so they branch off before the
        // module lookup that would otherwise end the load.
        if (request.morphologyOnly) {
            return@withContext loadMorphologyOnly(
                request = request,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = contentScalePercentage,
            )
        }
        val moduleAbbreviation = request.moduleAbbreviation.trim()
        // An unknown module yields an unavailable result whose topic is the trimmed request topic,
        // because there is no default topic to resolve against.
        val info = dictionaryRepository.readModuleInfo(moduleAbbreviation) ?: return@withContext DictionaryWindowLoaded(
            moduleAbbreviation = moduleAbbreviation,
            topic = request.topic.trim(),
            documentHtml = "",
            htmlStyle = "",
            moduleAvailable = false,
            topicFound = false,
        )
        // Fallback is enabled here, so a missing topic shows the default article with
        // showingDefaultTopic set, instead of an empty window.
        val article = loadArticleBody(
            request = request,
            info = info,
            strongNumberShowingSettings = strongNumberShowingSettings,
            fallBackToDefaultTopic = true,
        )
        // A blank body yields an empty document rather than a styled empty page. orEmpty keeps the
        // result a non-null string.
        val documentHtml = if (article.bodyHtml.isBlank()) {
            ""
        } else {
            htmlComposer.buildDocument(
                moduleAbbreviation = moduleAbbreviation,
                bodyHtml = article.bodyHtml,
                htmlStyle = info.common.htmlStyle,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = contentScalePercentage,
                surface = request.surface,
            )
        }.orEmpty()
        DictionaryWindowLoaded(
            moduleAbbreviation = moduleAbbreviation,
            topic = article.topic,
            documentHtml = documentHtml,
            htmlStyle = info.common.htmlStyle,
            moduleAvailable = true,
            topicFound = article.topicFound,
            defaultTopic = article.defaultTopic,
            showingDefaultTopic = article.showingDefaultTopic,
        )
    }

    /**
     * Loads several same-module articles and renders them as one stacked document separated by
     * `<hr/>`. The module info is resolved once for the whole stack instead of per-topic.
     *
     * For a single-topic request (or when the module cannot be resolved, or no article is found)
     * it delegates to [load], keeping behavior identical for the common case.
     */
    suspend fun loadStacked(
        requests: List<DictionaryWindowRequest>,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        contentScalePercentage: Int = 100,
        strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    ): DictionaryWindowLoaded = withContext(dispatcherProvider.io) {
        // first() throws on an empty list, so callers must pass at least one request.
        val first = requests.first()
        if (requests.size == 1) {
            return@withContext load(
                request = first,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = contentScalePercentage,
                strongNumberShowingSettings = strongNumberShowingSettings,
            )
        }
        // The module comes from the first request only. Every later request is rewritten to this
        // module below, so all stacked articles share one htmlStyle and one module info.
        val moduleAbbreviation = first.moduleAbbreviation.trim()
        val info = dictionaryRepository.readModuleInfo(moduleAbbreviation)
            ?: return@withContext load(
                request = first,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = contentScalePercentage,
                strongNumberShowingSettings = strongNumberShowingSettings,
            )
        // Fallback is off, so a missing topic is dropped instead of being replaced by the default
        // article. For example, with topics A, B and C where B has no entry, only A and C remain.
        val articles = requests
            .map { request ->
                loadArticleBody(
                    request = request.copy(moduleAbbreviation = moduleAbbreviation),
                    info = info,
                    strongNumberShowingSettings = strongNumberShowingSettings,
                    fallBackToDefaultTopic = false,
                )
            }
            .filter { it.topicFound && it.bodyHtml.isNotBlank() }
        // When no topic survives, load on the first request gives the single-topic behaviour,
        // including the default-topic fallback and the unavailable results.
        if (articles.isEmpty()) {
            return@withContext load(
                request = first,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = contentScalePercentage,
                strongNumberShowingSettings = strongNumberShowingSettings,
            )
        }
        // For the A and C example this gives A's body, then "<hr/>", then C's body. A single
        // surviving article has no separator.
        val combinedBodyHtml = articles.joinToString(separator = STACKED_ARTICLES_SEPARATOR_HTML) { it.bodyHtml }
        val documentHtml = htmlComposer.buildDocument(
            moduleAbbreviation = moduleAbbreviation,
            bodyHtml = combinedBodyHtml,
            htmlStyle = info.common.htmlStyle,
            appearanceStyle = appearanceStyle,
            useNightMode = useNightMode,
            contentScalePercentage = contentScalePercentage,
            surface = first.surface,
        )
        // The topic comes from the first surviving article. topicFound is always true here because
        // the filter kept only found entries, and showingDefaultTopic is not passed since fallback
        // was disabled.
        DictionaryWindowLoaded(
            moduleAbbreviation = moduleAbbreviation,
            topic = articles.first().topic,
            documentHtml = documentHtml,
            htmlStyle = info.common.htmlStyle,
            moduleAvailable = true,
            topicFound = true,
            defaultTopic = info.defaultTopic.trim(),
        )
    }

    /**
     * Loads and augments one topic's article body (no document build); falls back to the
     * module's default topic only when [fallBackToDefaultTopic] is set.
     */
    private suspend fun loadArticleBody(
        request: DictionaryWindowRequest,
        info: DictionaryModuleInfo,
        strongNumberShowingSettings: StrongNumberShowingSettings,
        fallBackToDefaultTopic: Boolean,
    ): ArticleBody {
        val moduleAbbreviation = request.moduleAbbreviation.trim()
        val defaultTopic = info.defaultTopic.trim()
        // A blank requested topic means the default topic. For example, topic "  " with default
        // "Intro" looks up "Intro".
        val requestedTopic = request.topic.trim().ifBlank { defaultTopic }
        // When both the requested and default topics are empty, no lookup is made and the entry
        // stays null.
        val requestedEntry = if (requestedTopic.isNotEmpty()) {
            dictionaryRepository.loadEntry(
                moduleAbbreviation = moduleAbbreviation,
                topic = requestedTopic,
            )
        } else {
            null
        }
        // The default entry is loaded only if fallback is enabled, the requested entry is missing,
        // a default exists and it differs from the requested topic. The last check avoids a second
        // identical lookup.
        val defaultEntry = if (fallBackToDefaultTopic &&
            requestedEntry == null &&
            defaultTopic.isNotEmpty() &&
            defaultTopic != requestedTopic
        ) {
            dictionaryRepository.loadEntry(
                moduleAbbreviation = moduleAbbreviation,
                topic = defaultTopic,
            )
        } else {
            null
        }
        // showingDefaultTopic is true only when the requested entry was missing and the default
        // entry loaded.
        val showingDefaultTopic = defaultEntry != null
        val topicEntry = requestedEntry ?: defaultEntry
        val topic = if (showingDefaultTopic) {
            defaultTopic
        } else {
            requestedTopic
        }
        // Morphology data is loaded per call, so a stacked load fetches it once for each request.
        val bibleMorphologyData = loadBibleMorphologyData(request.bibleModuleAbbreviation)
        // The header is built only when the request asks for one and a topic exists. It is
        // prepended even when no entry was found, so bodyHtml can be non-blank while topicFound is
        // false.
        val topicAbbreviationHeaderHtml = request.topicAbbreviationHeader
            ?.takeIf { topic.isNotEmpty() }
            ?.let { abbreviationRequest ->
                DictionaryTopicAbbreviationHeaderHtml.build(
                    requestedTopic = topic,
                    resolvedTopic = topicEntry?.topic ?: topic,
                    moduleAbbreviation = moduleAbbreviation,
                    moduleType = info.type,
                    request = abbreviationRequest,
                )
            }
            .orEmpty()
        // A missing entry or a blank definition skips augmentation entirely, leaving only the
        // header, if any.
        val entryDefinitionHtml = topicEntry?.definition.orEmpty()
        val articleBodyHtml = if (entryDefinitionHtml.isBlank()) {
            ""
        } else {
            articleComposer.augmentDefinition(
                moduleAbbreviation = moduleAbbreviation,
                moduleInfo = info,
                requestedTopic = topic,
                resolvedTopic = topicEntry?.topic ?: topic,
                definition = entryDefinitionHtml,
                strongNumberShowingSettings = strongNumberShowingSettings,
                bibleMorphologyData = bibleMorphologyData,
                uiLanguageCode = request.uiLanguageCode,
            ).orEmpty()
        }
        // The entry's own topic takes precedence over the requested or default topic, both in the
        // reported topic and in the header's resolved topic.
        return ArticleBody(
            topic = topicEntry?.topic ?: topic,
            bodyHtml = topicAbbreviationHeaderHtml + articleBodyHtml,
            topicFound = topicEntry != null,
            defaultTopic = defaultTopic,
            showingDefaultTopic = showingDefaultTopic,
        )
    }

    /**
     * Renders only the meaning of a morphology code taken from the topic. The dictionary module is
     * optional and only contributes its abbreviation, language and style.
     */
    private suspend fun loadMorphologyOnly(
        request: DictionaryWindowRequest,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        contentScalePercentage: Int,
    ): DictionaryWindowLoaded {
        val moduleAbbreviation = request.moduleAbbreviation.trim()
        // An empty abbreviation skips the repository call, leaving info null and moduleAvailable
        // false.
        val info = moduleAbbreviation
            .takeIf(String::isNotEmpty)
            ?.let { dictionaryRepository.readModuleInfo(it) }
        val morphologyCode = morphologyCodeFromDictionaryTopic(request.topic)
        // The dictionary abbreviation and language are passed only when the module info resolved,
        // and are empty strings otherwise. A not-found result becomes an empty meaning.
        val meaning = articleComposer.morphologyMeaning(
            morphologyCode = morphologyCode,
            dictionaryAbbreviation = info?.let { moduleAbbreviation }.orEmpty(),
            dictionaryLanguage = info?.language.orEmpty(),
            bibleMorphologyData = loadBibleMorphologyData(request.bibleModuleAbbreviation),
            uiLanguageCode = request.uiLanguageCode,
        ).takeIf { it.found }?.meaning.orEmpty()
        val htmlStyle = info?.common?.htmlStyle.orEmpty()
        // An empty meaning produces no document, and topicFound is then false.
        val documentHtml = if (meaning.isEmpty()) {
            ""
        } else {
            val headerHtml = DictionaryTopicAbbreviationHeaderHtml.buildMorphology(
                morphologyCode = morphologyCode,
                lexiconAbbreviation = info?.let { moduleAbbreviation }.orEmpty(),
            )
            val classAttribute = ModuleHtmlCssClassNames.classAttribute(
                "strong_morphology",
            )
            // The body is the morphology header followed by one paragraph carrying the
            // strong_morphology class and the meaning text.
            htmlComposer.buildDocument(
                moduleAbbreviation = moduleAbbreviation,
                bodyHtml = headerHtml + "<p$classAttribute>$meaning</p>",
                htmlStyle = htmlStyle,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = contentScalePercentage,
                surface = request.surface,
            )
        }
        // The topic reported is the trimmed request topic, not the extracted morphology code.
        return DictionaryWindowLoaded(
            moduleAbbreviation = moduleAbbreviation,
            topic = request.topic.trim(),
            documentHtml = documentHtml,
            htmlStyle = htmlStyle,
            moduleAvailable = info != null,
            topicFound = meaning.isNotEmpty(),
        )
    }

    /**
     * A blank abbreviation or an absent Bible repository gives MorphologyModuleData.EMPTY without
     * any repository call. Otherwise the trimmed abbreviation is used.
     */
    private suspend fun loadBibleMorphologyData(bibleModuleAbbreviation: String): MorphologyModuleData {
        val bible = bibleModuleAbbreviation.trim()
        return if (bible.isEmpty() || bibleModuleRepository == null) {
            MorphologyModuleData.EMPTY
        } else {
            bibleModuleRepository.loadMorphologyModuleData(bible)
        }
    }

    /** One resolved dictionary topic's article body, before document composition. */
    private class ArticleBody(
        val topic: String,
        val bodyHtml: String,
        val topicFound: Boolean,
        val defaultTopic: String,
        val showingDefaultTopic: Boolean,
    )

    /**
     * Checks whether an exact topic exists, with both inputs trimmed. A blank topic returns false
     * without a lookup, and the default topic is never consulted.
     */
    suspend fun hasTopic(
        moduleAbbreviation: String,
        topic: String,
    ): Boolean = withContext(dispatcherProvider.io) {
        val normalizedTopic = topic.trim()
        if (normalizedTopic.isEmpty()) {
            return@withContext false
        }
        dictionaryRepository.loadEntry(
            moduleAbbreviation = moduleAbbreviation.trim(),
            topic = normalizedTopic,
        ) != null
    }

    /**
     * Holds the separator used by loadStacked when joining the surviving article bodies.
     */
    private companion object {
        /**
         * Horizontal rule placed between stacked dictionary articles.
         */
        const val STACKED_ARTICLES_SEPARATOR_HTML = "<hr/>"
    }
}
