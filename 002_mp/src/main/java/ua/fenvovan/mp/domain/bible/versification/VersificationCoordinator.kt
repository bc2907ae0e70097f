/*
 * Converts Bible references between a module's own numbering, a shared pivot numbering and the
 * versification currently chosen for that module, and prepares the data those conversions need. A
 * module abbreviation, which may be composite, is first resolved to the physical module that
 * serves the given book. That module's versification id is read from the module catalog and handed
 * to CurrentVersification or to the cross-module aligner. Both of these sit on one caching
 * alignment lookup, which the suspending ensure methods fill in ahead of time. The conversion
 * methods are plain functions that read ids only through the catalog's peek calls. A module for
 * which the catalog returns no id is passed on as a null id.
 */
package ua.fenvovan.mp.domain.bible.versification

import kotlin.time.Clock
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.tts.lexicon.ClassicWordEnhancementsImport
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePinNumbering

/**
 * versificationId and keepCombinedVerses are passed as functions, not values; keepCombinedVerses
 * is invoked on every segmentSplitPlanForModule call, so a changed setting applies without
 * building a new coordinator.
 */
class VersificationCoordinator(
    private val versificationRepository: VersificationRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    versificationId: () -> String,
    private val keepCombinedVerses: () -> Boolean = { false },
    private val logger: Logger? = null,
    deferAlignmentCacheWarm: Boolean = false,
    private val compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
) {
    // This one lookup instance reaches the aligner, and through it CurrentVersification and the
    // cross-module aligner, so rows warmed by the ensure methods are the same rows the conversions
    // read.
    private val alignmentLookup = CachingVersificationAlignmentLookup(
        repository = versificationRepository,
        logger = logger,
    )
    // Mutable state shared by the prepare methods. It starts false only when warming is deferred;
    // enableAlignmentCacheWarm can turn it on, and nothing in this class turns it back off.
    // ensureBundledProfilesPrepared and ensureVersificationIdsPrepared do not consult it.
    private var alignmentCacheWarmEnabled = !deferAlignmentCacheWarm

    // The pivot numbering used by every toPivot and fromPivot conversion in this class is the one
    // defined by this aligner's pivot book set.
    val aligner = VersificationAligner(
        pivotBookNumbers = VersificationPivotBookNumbers.KJV_PLUS,
        lookup = alignmentLookup,
    )

    val currentVersification = CurrentVersification(
        aligner = aligner,
        versificationId = versificationId,
    )

    private val crossModuleAligner = VersificationCrossModuleAligner(
        aligner = aligner,
        versificationIdForModule = { moduleAbbreviation ->
            // A module without a recorded id uses the pivot numbering.
            moduleCatalogRepository.peekBibleModuleVersificationId(moduleAbbreviation) ?: VersificationPivotIds.KJV_PLUS
        },
    )

    private companion object {
        /** Log slow [ensureModulesPrepared] calls. */
        const val ENSURE_MODULES_LOG_MIN_MS = 50L
    }

    suspend fun ensureModulesPrepared(moduleAbbreviations: Collection<String>) {
        // Trims names, drops blank ones, expands composites and removes duplicates while keeping
        // first-seen order. For example, ["A", " A ", ""] where A is physical becomes ["A"].
        val unique = expandToPhysicalAbbreviations(moduleAbbreviations)
        if (unique.isEmpty()) return
        val t0 = nowEpochMs()
        val catalogStart = nowEpochMs()
        // The cached catalog answer is tried first; the resolving call runs only when the peek
        // returns null.
        val byModule = moduleCatalogRepository.peekResolvedBibleModuleVersificationIds(unique)
            ?: moduleCatalogRepository.resolveBibleModuleVersificationIds(unique)
        // Null and blank ids are dropped, and the set collapses modules sharing a profile. Three
        // modules on one id therefore cause a single load.
        val ids = byModule.values.mapNotNull { it?.takeIf(String::isNotBlank) }.toSet()
        val catalogMs = nowEpochMs() - catalogStart
        // If no module has an id, ids is empty and the check yields true, so the call returns here
        // without loading or logging.
        if (profilesAlreadyPrepared(ids)) return
        val lookupStart = nowEpochMs()
        // coroutineScope waits until every launched load finishes, so callers see all profiles
        // ready on return. A failure in one child cancels the rest and is rethrown here.
        coroutineScope {
            ids.forEach { id ->
                launch { versificationRepository.ensureSegmentSplitsLoaded(id) }
            }
            if (alignmentCacheWarmEnabled) {
                launch { alignmentLookup.ensureAllPrepared(ids) }
            }
        }
        val lookupMs = nowEpochMs() - lookupStart
        val totalMs = nowEpochMs() - t0
        // Only calls taking at least ENSURE_MODULES_LOG_MIN_MS are logged, unlike
        // ensureModulePrepared, which logs every call.
        if (totalMs >= ENSURE_MODULES_LOG_MIN_MS) {
            logger?.log(
                "Versification ensureModulesPrepared " +
                    "modules=${unique.joinToString().ifEmpty { "(none)" }} " +
                    "ids=${ids.joinToString()} warm=$alignmentCacheWarmEnabled " +
                    "catalog=${catalogMs}ms lookup=${lookupMs}ms (${totalMs}ms)",
            )
        }
    }

    /** Warms alignment rows for all bundled versification profiles. */
    suspend fun ensureBundledProfilesPrepared() {
        val t0 = nowEpochMs()
        val ids = VersificationResources.bundledIds()
        // Warms alignment rows even while alignmentCacheWarmEnabled is false, because this path
        // never reads the flag.
        alignmentLookup.ensureAllPrepared(ids)
        logger?.log(
            "Versification ensureBundledProfilesPrepared ids=${ids.joinToString()} " +
                "(${nowEpochMs() - t0}ms)",
        )
    }

    /** Turns on alignment cache warming for later prepare calls. */
    fun enableAlignmentCacheWarm() {
        // Affects only later prepare calls; work already skipped by earlier calls is not redone.
        alignmentCacheWarmEnabled = true
    }

    suspend fun ensureModulePrepared(moduleAbbreviation: String) {
        val module = moduleAbbreviation.trim()
        if (module.isEmpty()) return
        val physical = compositeBibleModules.resolvePhysicalAbbreviations(module)
        // Any name that does not resolve to exactly itself takes the multi-module path. A
        // composite resolving to ["A", "B"] goes there, while a physical "X" resolving to ["X"]
        // continues below.
        if (physical.size != 1 || physical.single() != module) {
            ensureModulesPrepared(physical)
            return
        }
        val t0 = nowEpochMs()
        val catalogStart = nowEpochMs()
        // Unlike the conversion methods, this uses the catalog's non-peek lookup for the id.
        val moduleId = moduleCatalogRepository.bibleModuleVersificationId(module)
        val catalogMs = nowEpochMs() - catalogStart
        val currentId = currentVersification.currentVersificationId(moduleId)
        // Alignment rows are needed when warming is on, or when the module's own id and its
        // current id differ after canonicalization. When they match and warming is off, no
        // cross-profile mapping is required.
        val needAlignment =
            alignmentCacheWarmEnabled || !sameVersificationId(moduleId, currentId)
        val lookupStart = nowEpochMs()
        coroutineScope {
            if (!moduleId.isNullOrBlank()) {
                launch { versificationRepository.ensureSegmentSplitsLoaded(moduleId) }
            }
            // Compared with plain inequality rather than sameVersificationId, so two spellings
            // with the same canonical form both get their splits loaded.
            if (!currentId.isNullOrBlank() && currentId != moduleId) {
                launch { versificationRepository.ensureSegmentSplitsLoaded(currentId) }
            }
            if (needAlignment) {
                // The list may hold null or blank entries; they are passed to the lookup as they
                // are.
                launch { alignmentLookup.ensureAllPrepared(listOf(moduleId, currentId)) }
            }
        }
        logger?.log(
            "Versification ensureModulePrepared module=$module nativeId=$moduleId currentId=$currentId " +
                "alignment=$needAlignment catalog=${catalogMs}ms lookup=${nowEpochMs() - lookupStart}ms " +
                "(${nowEpochMs() - t0}ms)",
        )
    }

    suspend fun ensureVersificationIdsPrepared(
        ids: Collection<String?>,
        books: Set<Int> = emptySet(),
    ) {
        // An empty book set becomes null, which the lookup receives in place of a book filter.
        alignmentLookup.ensureAllPrepared(ids, books = books.takeIf { it.isNotEmpty() })
    }

    /** True when [id] has no canonical form or its alignment is already prepared. */
    fun isVersificationIdFullyPrepared(id: String?): Boolean {
        // An id with no canonical form, for example null, counts as prepared because there is
        // nothing to warm.
        val canonical = canonicalizeVersificationId(id) ?: return true
        return alignmentLookup.isPrepared(canonical)
    }

    // The source id comes from the physical module serving this book. The null target asks
    // remapNative for pivot coordinates, the same convention used when remapping pronunciation
    // pins to pivot.
    fun toPivotFromModuleNative(native: BibleReferenceNative): BibleReferenceNative {
        val moduleId = peekVersificationIdForBook(
            moduleAbbreviation = native.moduleAbbreviation.orEmpty(),
            bookNumber = native.bookNumber,
        )
        // A null abbreviation on the input is looked up as an empty module name.
        return currentVersification.remapNative(native, moduleId, null)
    }

    /** Maps pivot coordinates (book, chapter, verse) to [moduleAbbreviation]'s native numbering. */
    fun toModuleNativeFromPivot(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): BibleReferenceNative {
        // The trimmed abbreviation, or null when it is blank, is used both as the lookup key and
        // as the label on the result.
        val module = moduleAbbreviation.trim()
        val moduleId = peekVersificationIdForBook(module, bookNumber)
        val pivot = BibleReferenceNative(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            moduleAbbreviation = module.takeIf { it.isNotEmpty() },
        )
        // A null source means the input is already in pivot numbering. The module label is set on
        // the remapped result afterwards.
        return currentVersification.remapNative(pivot, sourceVersificationId = null, targetVersificationId = moduleId)
            .copy(moduleAbbreviation = module.takeIf { it.isNotEmpty() })
    }

    /**
     * Remaps a classic pronunciation pin from the source versification of [language] to pivot
     * coordinates; returns [pin] unchanged when the language has no source versification.
     */
    fun remapClassicPronunciationPinToPivot(language: String, pin: PronunciationVersePin): PronunciationVersePin {
        // Languages without a classic source versification leave the pin untouched.
        val sourceId = ClassicWordEnhancementsImport.classicPinSourceVersificationId(language) ?: return pin
        val pivot = currentVersification.remapNative(
            BibleReferenceNative(
                bookNumber = pin.book,
                chapterNumber = pin.chapter,
                verseNumber = pin.verse,
                versificationId = sourceId,
            ),
            sourceVersificationId = sourceId,
            targetVersificationId = null,
        )
        // Only book, chapter and verse are remapped; the occurrence index is carried over
        // unchanged.
        return PronunciationVersePin(
            book = pivot.bookNumber,
            chapter = pivot.chapterNumber,
            verse = pivot.verseNumber,
            occurrence = pin.occurrence,
        )
    }

    /**
     * Numbering callbacks for pronunciation pins.
     * [moduleStored] maps module-native coordinates to pivot, [moduleNativeDisplay] maps pivot to
     * module-native, [selectionMinimal] remaps to the module's effective versification, and
     * [selectionPivot] goes through [toNativeForModule] and back to pivot.
     */
    fun pronunciationVersePinNumbering(): PronunciationVersePinNumbering =
        PronunciationVersePinNumbering(
            moduleNativeToPivot = { moduleAbbreviation, book, chapter, verse ->
                val s = moduleAbbreviation.trim()
                val pivot = toPivotFromModuleNative(
                    BibleReferenceNative(
                        bookNumber = book,
                        chapterNumber = chapter,
                        verseNumber = verse,
                        moduleAbbreviation = s.takeIf { it.isNotEmpty() },
                    ),
                )
                PronunciationVersePinNumbering.Bcv(
                    pivot.bookNumber,
                    pivot.chapterNumber,
                    pivot.verseNumber,
                )
            },
            pivotToModuleNative = { moduleAbbreviation, book, chapter, verse ->
                val brn = toModuleNativeFromPivot(moduleAbbreviation, book, chapter, verse)
                PronunciationVersePinNumbering.Bcv(
                    brn.bookNumber,
                    brn.chapterNumber,
                    brn.verseNumber,
                )
            },
            pivotToCurrent = { moduleAbbreviation, book, chapter, verse ->
                val s = moduleAbbreviation.trim()
                val remapped = currentVersification.remapNative(
                    BibleReferenceNative(
                        bookNumber = book,
                        chapterNumber = chapter,
                        verseNumber = verse,
                        moduleAbbreviation = s.takeIf { it.isNotEmpty() },
                    ),
                    sourceVersificationId = null,
                    targetVersificationId = effectiveVersificationId(s, book),
                )
                PronunciationVersePinNumbering.Bcv(
                    remapped.bookNumber,
                    remapped.chapterNumber,
                    remapped.verseNumber,
                )
            },
            currentToPivot = { moduleAbbreviation, book, chapter, verse ->
                val s = moduleAbbreviation.trim()
                val seg = toPivotFromModuleNative(
                    toNativeForModule(
                        BibleReference(
                            bookNumber = book,
                            chapterNumber = chapter,
                            verseNumber = verse,
                            moduleAbbreviation = s.takeIf { it.isNotEmpty() },
                        ),
                        moduleAbbreviation = s,
                    ),
                )
                PronunciationVersePinNumbering.Bcv(
                    seg.bookNumber,
                    seg.chapterNumber,
                    seg.verseNumber,
                )
            },
        )

    // Chooses the module whose numbering applies: the module stored on the reference when present,
    // otherwise the window's module.
    fun toCurrentForStoredNative(
        native: BibleReferenceNative,
        windowModuleAbbreviation: String,
        scrollPercentage: Double = 0.0,
        allowApproximate: Boolean = false,
    ): BibleReference {
        val storedModule = native.moduleAbbreviation?.trim().orEmpty()
        // A stored module takes the module-native path, and the window module is ignored entirely.
        if (storedModule.isNotEmpty()) {
            return toCurrentForModule(native, scrollPercentage, allowApproximate)
        }
        val windowModule = windowModuleAbbreviation.trim()
        // The source is the id recorded on the native reference itself. The target is the window
        // module's effective id for this book.
        val pivot = currentVersification.remapNative(
            native,
            sourceVersificationId = native.versificationId,
            targetVersificationId = effectiveVersificationId(windowModule, native.bookNumber),
            allowApproximate = allowApproximate,
        )
        // The result is labelled with the window module, and the segment number from the remap is
        // kept.
        return BibleReference(
            bookNumber = pivot.bookNumber,
            chapterNumber = pivot.chapterNumber,
            verseNumber = pivot.verseNumber,
            scrollPercentage = scrollPercentage,
            moduleAbbreviation = windowModule.takeIf { it.isNotEmpty() },
            segmentNumber = pivot.segmentNumber,
        )
    }

    fun toCurrentForModule(
        native: BibleReferenceNative,
        scrollPercentage: Double = 0.0,
        allowApproximate: Boolean = false,
    ): BibleReference {
        val moduleId = peekVersificationIdForBook(
            moduleAbbreviation = native.moduleAbbreviation.orEmpty(),
            bookNumber = native.bookNumber,
        )
        // The module id comes from the physical module serving the book, so a composite reads the
        // id of the part that holds this book.
        return currentVersification.toCurrent(native, moduleId, scrollPercentage, allowApproximate)
    }

    fun toNativeForModule(
        current: BibleReference,
        moduleAbbreviation: String = current.moduleAbbreviation.orEmpty(),
        allowApproximate: Boolean = false,
        defaultVerseNumber: Int = 1,
    ): BibleReferenceNative {
        // A blank argument falls back to the reference's own module. For example, "  " with
        // current.moduleAbbreviation "ABC" resolves to "ABC".
        val module = moduleAbbreviation.trim().ifEmpty { current.moduleAbbreviation.orEmpty() }
        val moduleId = peekVersificationIdForBook(module, current.bookNumber)
        // The reference is relabelled with the chosen module before conversion, and
        // defaultVerseNumber is passed through to toNative.
        return currentVersification.toNative(
            current.copy(moduleAbbreviation = module.takeIf { it.isNotEmpty() }),
            moduleId,
            allowApproximate,
            defaultVerseNumber,
        )
    }

    fun alignNativeToModule(
        sourceModuleAbbreviation: String,
        targetModuleAbbreviation: String,
        reference: BibleReferenceNative,
    ): BibleReferenceNative {
        val bookNumber = reference.bookNumber
        // Both sides are resolved per book, so aligning a composite uses the physical module that
        // actually holds this book.
        val sourceModule = physicalAbbreviationForBook(sourceModuleAbbreviation, bookNumber)
        val targetModule = physicalAbbreviationForBook(targetModuleAbbreviation, bookNumber)
        val aligned = crossModuleAligner.alignToModule(sourceModule, targetModule, reference)
        val target = targetModuleAbbreviation.trim()
        // The result carries the caller's trimmed target abbreviation, possibly a composite,
        // rather than the physical one used for alignment.
        return aligned.copy(moduleAbbreviation = target.takeIf { it.isNotEmpty() })
    }

    // With a book number, the id comes from the physical module serving that book. Without one,
    // the raw trimmed abbreviation is looked up directly, so composites are not resolved.
    fun effectiveVersificationId(moduleAbbreviation: String, bookNumber: Int? = null): String? {
        val moduleVersificationId = if (bookNumber != null) {
            peekVersificationIdForBook(moduleAbbreviation, bookNumber)
        } else {
            moduleCatalogRepository.peekBibleModuleVersificationId(moduleAbbreviation.trim())
        }
        // The module's id, possibly null, is turned into the versification currently chosen for
        // it.
        return currentVersification.currentVersificationId(moduleVersificationId)
    }

    /**
     * Split plan for (chapterNumber, verseNumber) of [bookNumber] in [moduleAbbreviation].
     * Null when combined verses are kept ([keepCombinedVerses]) or the module has no effective versification id.
     */
    suspend fun segmentSplitPlanForModule(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): VersificationVerseSplitPlan? {
        // Checked before any catalog lookup, so with combined verses kept the module is never
        // consulted.
        if (keepCombinedVerses()) return null
        // The profile is the effective current id, not the module's native id.
        val profile = effectiveVersificationId(moduleAbbreviation, bookNumber) ?: return null
        return versificationRepository.segmentSplitPlanFor(
            profile,
            bookNumber,
            chapterNumber,
            verseNumber,
        )
    }

    /** True when [moduleAbbreviation]'s versification matches the current one, so positions use the module's own numbering. */
    fun usesModuleNativeNumbering(moduleAbbreviation: String, bookNumber: Int? = null): Boolean {
        val moduleVersificationId = if (bookNumber != null) {
            peekVersificationIdForBook(moduleAbbreviation, bookNumber)
        } else {
            moduleCatalogRepository.peekBibleModuleVersificationId(moduleAbbreviation.trim())
        }
        val currentId = currentVersification.currentVersificationId(moduleVersificationId)
        // Equality is judged on canonical forms, so null against null, or two spellings of one
        // profile, both count as native numbering.
        return sameVersificationId(moduleVersificationId, currentId)
    }

    fun alignToModule(
        sourceModuleAbbreviation: String,
        targetModuleAbbreviation: String,
        reference: BibleReference,
    ): BibleReference {
        val sourceModule = sourceModuleAbbreviation.trim()
        val targetModule = targetModuleAbbreviation.trim()
        // Missing modules or an identical pair need no remapping; the reference is only relabelled
        // with the trimmed target.
        if (sourceModule.isEmpty() || targetModule.isEmpty() || sourceModule == targetModule) {
            return reference.withModule(targetModule)
        }
        val bookNumber = reference.bookNumber
        val sourceModulePhysical = physicalAbbreviationForBook(sourceModule, bookNumber)
        val targetModulePhysical = physicalAbbreviationForBook(targetModule, bookNumber)
        // Ids come from the physical modules for this book, while the labels keep the names the
        // caller passed.
        val sourceId = moduleCatalogRepository.peekBibleModuleVersificationId(sourceModulePhysical)
        val targetId = moduleCatalogRepository.peekBibleModuleVersificationId(targetModulePhysical)
        // The current-numbering reference is first converted into the source module's native
        // numbering.
        val sourceNative = currentVersification.toNative(
            reference.copy(moduleAbbreviation = sourceModule),
            sourceId,
        )
        // Native-to-native alignment runs between the physical modules.
        val targetNative = crossModuleAligner.alignToModule(
            sourceModulePhysical,
            targetModulePhysical,
            sourceNative,
        )
        // Converts back to the target's current numbering and keeps scrollPercentage. No
        // approximation flag is passed here, unlike toCurrentForModule.
        return currentVersification.toCurrent(
            targetNative.copy(moduleAbbreviation = targetModule.takeIf { it.isNotEmpty() }),
            targetId,
            reference.scrollPercentage,
        )
    }

    fun alignVerseSelection(
        sourceModuleAbbreviation: String,
        targetModuleAbbreviation: String,
        bookNumber: Int,
        selection: BibleVerseSelection,
    ): BibleVerseSelection {
        // Both modules are resolved for the selection's book before the cross-module aligner runs.
        val sourceModule = physicalAbbreviationForBook(sourceModuleAbbreviation, bookNumber)
        val targetModule = physicalAbbreviationForBook(targetModuleAbbreviation, bookNumber)
        return crossModuleAligner.alignVerseSelection(
            sourceModule,
            targetModule,
            bookNumber,
            selection,
        )
    }

    // Per-book resolution means a composite can map book 1 and book 40 to different physical
    // modules.
    private fun physicalAbbreviationForBook(moduleAbbreviation: String, bookNumber: Int): String =
        compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation.trim(), bookNumber)

    /** Versification id of the physical module that serves [bookNumber] for [moduleAbbreviation]. */
    fun moduleVersificationId(moduleAbbreviation: String, bookNumber: Int): String? =
        peekVersificationIdForBook(moduleAbbreviation, bookNumber)

    // Catalog peek only; an unresolved module yields null, which callers pass on as an unknown
    // source or target id.
    private fun peekVersificationIdForBook(moduleAbbreviation: String, bookNumber: Int): String? =
        moduleCatalogRepository.peekBibleModuleVersificationId(
            physicalAbbreviationForBook(moduleAbbreviation, bookNumber),
        )

    // Sequence distinct keeps the first occurrence of each physical abbreviation, in input order.
    private fun expandToPhysicalAbbreviations(moduleAbbreviations: Collection<String>): List<String> =
        moduleAbbreviations
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { compositeBibleModules.resolvePhysicalAbbreviations(it) }
            .distinct()
            .toList()

    private fun nowEpochMs(): Long =
        Clock.System.now().toEpochMilliseconds()

    // Segment splits must already be loaded for every id. Alignment readiness is checked only
    // while warming is on, and an empty set passes both checks.
    private fun profilesAlreadyPrepared(ids: Set<String>): Boolean {
        if (!ids.all { versificationRepository.hasSegmentSplitsLoaded(it) }) return false
        if (!alignmentCacheWarmEnabled) return true
        return ids.all { alignmentLookup.isPrepared(it) }
    }

    // Falls back to the non-blank raw id when there is no canonical form. Null, empty and blank
    // all reduce to null, so any two of them compare equal.
    private fun sameVersificationId(a: String?, b: String?): Boolean {
        val left = canonicalizeVersificationId(a) ?: a?.takeIf { it.isNotBlank() }
        val right = canonicalizeVersificationId(b) ?: b?.takeIf { it.isNotBlank() }
        return left == right
    }
}
