/*
 * Builds Strong-number replacement providers for a set of display settings and caches the two most
 * recently created ones behind a mutex. createForSettings returns a cached provider whose settings
 * are equal, or otherwise calls create. create falls back to the default provider unless the
 * trimmed abbreviation names an existing strong-lexicon dictionary and the settings need lexicon
 * data. Otherwise it returns a lexicon-backed provider keyed by topic.
 */
package ua.fenvovan.mp.domain.bible.strong

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings

class StrongNumberReplacementProviderFactory(
    private val dictionaryRepository: DictionaryRepository
) {
    private val cacheMutex = Mutex()
    /**
     * Newest entries sit at the front and lookups compare settings by equality, so a settings
     * object needs value equality for hits to occur.
     */
    private val cached = ArrayDeque<Pair<StrongNumberShowingSettings, StrongNumberReplacementProvider>>()

    suspend fun createForSettings(
        settings: StrongNumberShowingSettings
    ): StrongNumberReplacementProvider = cacheMutex.withLock {
        // A hit is returned without being moved, so eviction follows insertion order rather than
        // recency of use.
        cached.firstOrNull { it.first == settings }?.let {
            return@withLock it.second
        }
        val provider = create(
            lexiconAbbreviation = settings.replacementLexiconAbbreviation,
            settings = settings
        )
        cached.addFirst(settings to provider)
        // Holds at most CACHE_SIZE entries, so storing a third distinct settings value drops the
        // oldest one.
        if (cached.size > CACHE_SIZE) {
            cached.removeLast()
        }
        provider
    }

    suspend fun create(
        lexiconAbbreviation: String,
        settings: StrongNumberShowingSettings
    ): StrongNumberReplacementProvider {
        val abbreviation = lexiconAbbreviation.trim()
        if (abbreviation.isEmpty() || !dictionaryRepository.exists(abbreviation)) {
            return DefaultStrongNumberReplacementProvider()
        }
        // A missing module info or type counts as not being a strong lexicon.
        val strongLexicon = dictionaryRepository.readModuleInfo(abbreviation)?.type?.strongLexicon == true
        if (!strongLexicon) {
            return DefaultStrongNumberReplacementProvider()
        }
        val needsLexicon = settings.showNumberItself || settings.hasLexiconBackedExtrasEnabled()
        if (!needsLexicon) {
            return DefaultStrongNumberReplacementProvider()
        }
        val replacements = dictionaryRepository.loadStrongNumberReplacements(abbreviation)
        // With lexicon-backed extras enabled, an empty replacement list still yields the lexicon
        // provider.
        if (replacements.isEmpty() && !settings.hasLexiconBackedExtrasEnabled()) {
            return DefaultStrongNumberReplacementProvider()
        }
        return LexiconStrongNumberReplacementProvider(
            replacementsByTopic = replacements.associateBy { it.topic },
            settings = settings
        )
    }

    private companion object {
        const val CACHE_SIZE = 2
    }
}
