/*
 * Wraps a BibleModuleRepository so that an abbreviation naming a composite module is answered from
 * its physical component modules book by book, while any other abbreviation goes straight to the
 * inner repository. Every public method first asks compositeOrNull whether the name is a live
 * composite, using the composite registry and a cached list of physical abbreviations. Per-book
 * reads then go through sourceAbbreviation, which picks one component for the book. Whole-module
 * reads walk the composite's source assignments and merge what each component reports. The
 * physical list is filled by listModuleAbbreviations or lazily on first lookup, and
 * invalidateCachedModuleMetadata clears it.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.coroutines.flow.emptyFlow
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures
import ua.fenvovan.mp.domain.bible.loading.BibleChapterRetrievalPrioritizer
import ua.fenvovan.mp.domain.bible.module.BibleModuleBookDescriptor
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleChapterLoad
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleReferenceBounds
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleVerse
import ua.fenvovan.mp.domain.bible.reference.BibleBookChapter
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrder
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules

/**
 * Resolves composite Bible modules by routing read operations to physical component
 * modules. Physical modules pass through unchanged. Metadata is synthesized from component modules:
 * content features and Strong presence are unions, while direction and chapter-title strings are
 * taken from the components mapping the Old and New Testaments.
 */
class CompositeBibleModuleRepository(
    private val inner: BibleModuleRepository,
    private val composites: CompositeBibleModules,
    private val booksOrder: () -> BibleBooksOrder = { BibleBooksOrder.DEFAULT },
) : BibleModuleRepository {

    // Cached physical abbreviations, where null means not yet loaded or cleared by invalidation.
    // Volatile makes a list written by one thread visible to lookups on another. Concurrent first
    // lookups may each query the inner repository, and the last write stays.
    @Volatile
    private var physicalAbbreviations: List<String>? = null

    // Refreshes the cache as a side effect. Only physical abbreviations are returned, and
    // composite names are never added to the list.
    override suspend fun listModuleAbbreviations(): List<String> {
        val physical = inner.listModuleAbbreviations()
        physicalAbbreviations = physical
        return physical
    }

    // synthesizeInfo never returns null, so the inner repository is consulted only when the name
    // is not a live composite.
    override suspend fun loadInfo(moduleAbbreviation: String): BibleModuleInfo? =
        compositeOrNull(moduleAbbreviation)?.let { synthesizeInfo(it) }
            ?: inner.loadInfo(moduleAbbreviation)

    override suspend fun loadContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? =
        compositeOrNull(moduleAbbreviation)?.let { mergeContentFeatures(it) }
            ?: inner.loadContentFeatures(moduleAbbreviation)

    // Unlike loadContentFeatures, this only reads what is already cached and never triggers a
    // load.
    override suspend fun peekCachedContentFeatures(moduleAbbreviation: String): BibleModuleContentFeatures? {
        val composite = compositeOrNull(moduleAbbreviation)
            ?: return inner.peekCachedContentFeatures(moduleAbbreviation)
        // The return inside this inline map leaves the whole function. If any one component has no
        // cached features, the composite result is null rather than a partial union.
        val components = composite.components.map { component ->
            inner.peekCachedContentFeatures(component.moduleAbbreviation.trim()) ?: return null
        }
        // A composite with no components gets default features rather than null.
        return components.reduceOrNull(::orFeatures) ?: BibleModuleContentFeatures()
    }

    override suspend fun loadMorphologyModuleData(moduleAbbreviation: String): MorphologyModuleData {
        val composite = compositeOrNull(moduleAbbreviation)
            ?: return inner.loadMorphologyModuleData(moduleAbbreviation)
        // Components are tried in declared order, and the first one whose morphology has
        // indications wins outright; nothing is merged. Blank names are skipped, and EMPTY is
        // returned when no component qualifies.
        for (component in composite.components) {
            val name = component.moduleAbbreviation.trim()
            if (name.isEmpty()) continue
            val morphology = inner.loadMorphologyModuleData(name)
            if (morphology.hasIndications) return morphology
        }
        return MorphologyModuleData.EMPTY
    }

    // The local cache is cleared first, so the next compositeOrNull call lists physical modules
    // again and can see a newly added physical module that shadows a composite.
    override suspend fun invalidateCachedModuleMetadata() {
        physicalAbbreviations = null
        inner.invalidateCachedModuleMetadata()
    }

    // The per-book methods share one three-way dispatch. A physical name is passed through
    // unchanged. A composite book with no component yields an empty answer, here null. Otherwise
    // the same request is sent to the mapped component with the book number unchanged.
    override suspend fun loadIntroduction(moduleAbbreviation: String, bookNumber: Int): String? =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadIntroduction(moduleAbbreviation, bookNumber)
            SourceResolution.Unmapped -> null
            is SourceResolution.Mapped -> inner.loadIntroduction(source.abbreviation, bookNumber)
        }

    override suspend fun loadBookDescriptor(moduleAbbreviation: String, bookNumber: Int): BibleModuleBookDescriptor? =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadBookDescriptor(moduleAbbreviation, bookNumber)
            SourceResolution.Unmapped -> null
            is SourceResolution.Mapped -> inner.loadBookDescriptor(source.abbreviation, bookNumber)
        }

    // A physical module's descriptors are also reordered by the current books order, so both
    // branches return the same ordering.
    override suspend fun listBookDescriptors(moduleAbbreviation: String): List<BibleModuleBookDescriptor> {
        val composite = compositeOrNull(moduleAbbreviation)
        if (composite == null) {
            return booksOrder().sorted(
                inner.listBookDescriptors(moduleAbbreviation),
                { it.bookNumber },
                { it.sortingOrder },
            )
        }
        // Custom book sets are read once per call and passed to every assignment lookup, so all
        // assignments in this call see the same sets.
        val customBooks = composites.customBookSets()
        // If two assignments both cover a book, the descriptor from the earlier assignment is
        // kept. For example, if A and then B both list book 40, only A's descriptor is collected.
        // seen.add is evaluated only for books inside the assignment because of the short-circuit.
        val seen = mutableSetOf<Int>()
        val collected = mutableListOf<BibleModuleBookDescriptor>()
        composite.sourceAssignments(customBooks).forEach { assignment ->
            inner.listBookDescriptors(assignment.moduleAbbreviation)
                .filter { it.bookNumber in assignment.bookNumbers && seen.add(it.bookNumber) }
                .forEach(collected::add)
        }
        // Collection order does not matter, because the final order comes from booksOrder using
        // the book number and sortingOrder.
        return booksOrder().sorted(
            collected,
            { it.bookNumber },
            { it.sortingOrder },
        )
    }

    // An unmapped book has no chapters, so callers see an empty list instead of an error.
    override suspend fun loadChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int> =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadChapterNumbers(moduleAbbreviation, bookNumber)
            SourceResolution.Unmapped -> emptyList()
            is SourceResolution.Mapped -> inner.loadChapterNumbers(source.abbreviation, bookNumber)
        }

    override suspend fun loadVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int> =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)
            SourceResolution.Unmapped -> emptyList()
            is SourceResolution.Mapped -> inner.loadVerseNumbers(source.abbreviation, bookNumber, chapterNumber)
        }

    override suspend fun loadVersesByNativeRange(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumberStart: Int,
        verseNumberEnd: Int,
    ): List<BibleModuleVerse> =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadVersesByNativeRange(
                moduleAbbreviation,
                bookNumber,
                chapterNumber,
                verseNumberStart,
                verseNumberEnd,
            )

            SourceResolution.Unmapped -> emptyList()
            is SourceResolution.Mapped -> inner.loadVersesByNativeRange(
                source.abbreviation,
                bookNumber,
                chapterNumber,
                verseNumberStart,
                verseNumberEnd,
            )
        }

    override suspend fun loadVerseTextsByNativeKeys(
        moduleAbbreviation: String,
        keys: Collection<NativeVerseKey>,
    ): Map<NativeVerseKey, String> {
        val composite = compositeOrNull(moduleAbbreviation)
            ?: return inner.loadVerseTextsByNativeKeys(moduleAbbreviation, keys)
        val customBooks = composites.customBookSets()
        // Keys are grouped by the component serving their book, so the inner repository is called
        // once per source module. Keys whose book has no source, or a blank one, are dropped, so
        // the map can have fewer entries than the keys given.
        val grouped = keys.groupBy { key -> composite.sourceModuleAbbreviation(key.bookNumber, customBooks) }
        val result = mutableMapOf<NativeVerseKey, String>()
        grouped.forEach { (source, sourceKeys) ->
            if (!source.isNullOrBlank()) {
                result.putAll(inner.loadVerseTextsByNativeKeys(source, sourceKeys))
            }
        }
        return result
    }

    override suspend fun loadReferenceBounds(moduleAbbreviation: String): BibleModuleReferenceBounds {
        val composite = compositeOrNull(moduleAbbreviation)
            ?: return inner.loadReferenceBounds(moduleAbbreviation)
        val customBooks = composites.customBookSets()
        // Bounds start from 0 and take the maximum. If two assignments cover the same book, the
        // larger bound wins, for example 28 over 25 chapters.
        val chapterBounds = mutableMapOf<Int, Int>()
        val verseBounds = mutableMapOf<BibleBookChapter, Int>()
        composite.sourceAssignments(customBooks).forEach { assignment ->
            val bounds = inner.loadReferenceBounds(assignment.moduleAbbreviation)
            // Only books assigned to this component are counted, so books the component module
            // holds beyond its assignment do not leak into the composite's bounds.
            bounds.maxChapterNumberByBook.forEach { (bookNumber, chapter) ->
                if (bookNumber in assignment.bookNumbers) {
                    chapterBounds[bookNumber] = maxOf(chapterBounds[bookNumber] ?: 0, chapter)
                }
            }
            bounds.maxVerseNumberByBookAndChapter.forEach { (key, verse) ->
                if (key.bookNumber in assignment.bookNumbers) {
                    verseBounds[key] = maxOf(verseBounds[key] ?: 0, verse)
                }
            }
        }
        return BibleModuleReferenceBounds(chapterBounds, verseBounds)
    }

    override suspend fun loadChaptersAround(
        moduleAbbreviation: String,
        bookNumber: Int,
        currentChapterNumber: Int,
        beforeChapterLoad: suspend (Int) -> Unit,
        retrievalPrioritizer: BibleChapterRetrievalPrioritizer?,
    ): BibleModuleChapterLoad =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadChaptersAround(
                moduleAbbreviation,
                bookNumber,
                currentChapterNumber,
                beforeChapterLoad,
                retrievalPrioritizer,
            )

            // An unmapped book gets no chapters and a flow that completes at once.
            // beforeChapterLoad and the prioritizer are never invoked.
            SourceResolution.Unmapped -> BibleModuleChapterLoad(
                emptyList(),
                emptyFlow(),
            )

            is SourceResolution.Mapped -> inner.loadChaptersAround(
                source.abbreviation,
                bookNumber,
                currentChapterNumber,
                beforeChapterLoad,
                retrievalPrioritizer,
            )
        }

    override suspend fun loadChapters(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: Collection<Int>,
    ): List<BibleModuleChapter> =
        when (val source = sourceAbbreviation(moduleAbbreviation, bookNumber)) {
            SourceResolution.Physical -> inner.loadChapters(moduleAbbreviation, bookNumber, chapterNumbers)
            SourceResolution.Unmapped -> emptyList()
            is SourceResolution.Mapped -> inner.loadChapters(source.abbreviation, bookNumber, chapterNumbers)
        }

    // Retains a session on each non-blank component and reports true if at least one component
    // retained one. A name listed twice is retained twice.
    override suspend fun retainReadSession(moduleAbbreviation: String): Boolean {
        val composite = compositeOrNull(moduleAbbreviation)
            ?: return inner.retainReadSession(moduleAbbreviation)
        var retained = false
        composite.components
            .map { it.moduleAbbreviation.trim() }
            .filter { it.isNotEmpty() }
            .forEach { component ->
                if (inner.retainReadSession(component)) retained = true
            }
        return retained
    }

    // Uses the same trim and filter as retainReadSession, so each component is released as many
    // times as it was retained.
    override suspend fun releaseReadSession(moduleAbbreviation: String) {
        val composite = compositeOrNull(moduleAbbreviation)
            ?: return inner.releaseReadSession(moduleAbbreviation)
        composite.components
            .map { it.moduleAbbreviation.trim() }
            .filter { it.isNotEmpty() }
            .forEach { component -> inner.releaseReadSession(component) }
    }

    // Physical is returned for any name compositeOrNull rejects, including a composite shadowed by
    // a physical module. Unmapped is returned when no component covers the book or the source name
    // is blank.
    private suspend fun sourceAbbreviation(moduleAbbreviation: String, bookNumber: Int): SourceResolution {
        val composite = compositeOrNull(moduleAbbreviation) ?: return SourceResolution.Physical
        val source = composite.sourceModuleAbbreviation(bookNumber, composites.customBookSets())
            ?.takeIf(String::isNotBlank)
            ?: return SourceResolution.Unmapped
        return SourceResolution.Mapped(source)
    }

    private suspend fun compositeOrNull(moduleAbbreviation: String): CompositeBibleModule? {
        val composite = composites.find(moduleAbbreviation) ?: return null
        // The list is fetched from the inner repository on first use and kept until invalidation.
        val physical = physicalAbbreviations ?: inner.listModuleAbbreviations().also { physicalAbbreviations = it }
        // A physical module with the same abbreviation takes precedence over the composite.
        return composite.takeIf { physical.none { it.equals(moduleAbbreviation.trim(), ignoreCase = true) } }
    }

    private suspend fun synthesizeInfo(composite: CompositeBibleModule): BibleModuleInfo {
        val customBooks = composites.customBookSets()
        // Names are trimmed and deduplicated so a shared component is loaded once. associateWith
        // keeps component order, which firstInfo below depends on.
        val infoByComponent = composite.components
            .map { it.moduleAbbreviation.trim() }
            .filter(String::isNotEmpty)
            .distinct()
            .associateWith { inner.loadInfo(it) }
        val languageByComponent = infoByComponent.mapValues { it.value?.language.orEmpty() }
        // The composite's own description is always the first entry, so the synthesized info is
        // never empty.
        val values = linkedMapOf<String, String>("description" to composite.description)

        // Language is derived from the components' languages and stored only when the result is
        // non-empty.
        composite.derivedLanguage(languageByComponent, customBooks).takeIf(String::isNotEmpty)?.let {
            values["language"] = it
        }
        // A component counts as carrying Strong numbers if its info flags them or declares a
        // non-blank Strong prefix. A component with no loaded info does not count.
        val strongNumbers = composite.containsStrongNumbers { component ->
            val info = infoByComponent[component]
            info?.containsStrongNumbers == true || !info?.strongNumbersPrefix.isNullOrBlank()
        }
        if (strongNumbers) {
            values["strong_numbers"] = "true"
        }

        // Testament-specific keys come from the first component that maps that testament, so Old
        // and New Testament settings can come from different modules.
        val otInfo = composite.firstComponentMappingOldTestament(customBooks)?.let { component ->
            infoByComponent[component.moduleAbbreviation.trim()]
        }
        val ntInfo = composite.firstComponentMappingNewTestament(customBooks)?.let { component ->
            infoByComponent[component.moduleAbbreviation.trim()]
        }
        copyIfPresent(values, otInfo, "right_to_left_ot")
        copyIfPresent(values, ntInfo, "right_to_left_nt")
        copyIfPresent(values, otInfo, "chapter_string_ot")
        copyIfPresent(values, ntInfo, "chapter_string_nt")
        copyIfPresent(values, otInfo, "book_list_right_to_left_ot")
        copyIfPresent(values, ntInfo, "book_list_right_to_left_nt")
        // The general keys come from the first component, in declared order, whose info loaded.
        val firstInfo = infoByComponent.values.firstNotNullOfOrNull { it }
        copyIfPresent(values, firstInfo, "right_to_left")
        copyIfPresent(values, firstInfo, "chapter_string")
        copyIfPresent(values, firstInfo, "chapter_string_ps")
        copyIfPresent(values, firstInfo, "digits0-9")

        // A linked set unions the languages and keeps the first-seen order. If one component
        // yields en and uk and another uk and ru, the stored value is en/uk/ru.
        val hyperlinkLanguages = linkedSetOf<String>()
        infoByComponent.values.forEach { info ->
            hyperlinkLanguages += CompositeBibleModule.languageCodes(info?.values?.get("hyperlink_languages").orEmpty())
        }
        if (hyperlinkLanguages.isNotEmpty()) {
            values["hyperlink_languages"] = hyperlinkLanguages.joinToString("/")
        }
        // Maps each assigned book to its component's info, skipping components whose info is null.
        // toMap keeps the last pair for a repeated book, the opposite of the first-wins rule in
        // listBookDescriptors.
        val infoByBook = composite.sourceAssignments(customBooks).flatMap { assignment ->
            val componentInfo = infoByComponent[assignment.moduleAbbreviation] ?: return@flatMap emptyList()
            assignment.bookNumbers.map { bookNumber -> bookNumber to componentInfo }
        }.toMap()
        return BibleModuleInfo(values, infoByBook)
    }

    // Features are ORed across components, so a feature present in any component is reported for
    // the composite. An empty component list yields default features.
    private suspend fun mergeContentFeatures(composite: CompositeBibleModule): BibleModuleContentFeatures =
        composite.components
            .map { it.moduleAbbreviation.trim() }
            .filter(String::isNotEmpty)
            // A component without stored features counts as having none of them.
            .map { inner.loadContentFeatures(it) ?: BibleModuleContentFeatures() }
            .reduceOrNull(::orFeatures)
            ?: BibleModuleContentFeatures()

    // Makes each per-book dispatch exhaustive: the name passes through, the book has no source, or
    // a component name is given.
    private sealed interface SourceResolution {
        data object Physical : SourceResolution
        data object Unmapped : SourceResolution
        data class Mapped(val abbreviation: String) : SourceResolution
    }

    companion object {
        /**
         * Blank or missing values are not copied, so the key stays absent rather than set to an
         * empty string.
         */
        private fun copyIfPresent(values: MutableMap<String, String>, info: BibleModuleInfo?, key: String) {
            info?.values?.get(key)?.takeIf(String::isNotBlank)?.let { values[key] = it }
        }

        /**
         * Field-by-field OR: each flag is true if either side has it.
         */
        private fun orFeatures(
            left: BibleModuleContentFeatures,
            right: BibleModuleContentFeatures,
        ): BibleModuleContentFeatures =
            BibleModuleContentFeatures(
                nonAsciiCharacters = left.nonAsciiCharacters || right.nonAsciiCharacters,
                spaceSeparated = left.spaceSeparated || right.spaceSeparated,
                accents = left.accents || right.accents,
                paragraphMarkers = left.paragraphMarkers || right.paragraphMarkers,
                periodsAtSentenceEnd = left.periodsAtSentenceEnd || right.periodsAtSentenceEnd,
                containsStrongNumbers = left.containsStrongNumbers || right.containsStrongNumbers,
            )
    }
}
