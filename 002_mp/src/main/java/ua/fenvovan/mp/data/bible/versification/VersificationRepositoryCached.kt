/*
 * Serves versification alignment lookups and segment-split plans for a profile by finding its YAML
 * source, checking the source fingerprint against a per-profile SQLite cache, and then either
 * reading the cached rows or compiling the YAML and rewriting the cache. Reads first consult a
 * volatile immutable snapshot of memory entries. Misses go through ensureParts, where a
 * mutex-guarded map of deferreds lets concurrent callers for the same part share one load.
 * loadAndInstall does the cache-or-rebuild work on the IO dispatcher and merges its result into
 * the profile's entry, so lookup and splits loaded separately are kept together while the
 * fingerprint matches. The two mutable maps are touched only under stateMutex, and each change
 * republishes the snapshot.
 */
package ua.fenvovan.mp.data.bible.versification

import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.bible.module.BundledBookNamesSource
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.bible.versification.isPivotIdentityVersification
import ua.fenvovan.mp.domain.bible.versification.CompiledVerseMapRow
import ua.fenvovan.mp.domain.bible.versification.CompiledVersificationMeta
import ua.fenvovan.mp.domain.bible.versification.EmptyVersificationAlignmentLookup
import ua.fenvovan.mp.domain.bible.versification.InMemoryVersificationAlignmentLookup
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentLookup
import ua.fenvovan.mp.domain.bible.versification.VersificationCompileException
import ua.fenvovan.mp.domain.bible.versification.VersificationCompiler
import ua.fenvovan.mp.domain.bible.versification.VersificationDiagnostics
import ua.fenvovan.mp.domain.bible.versification.VersificationRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationResources
import ua.fenvovan.mp.domain.bible.versification.VersificationSegmentSplitIndex
import ua.fenvovan.mp.domain.bible.versification.VersificationVerseSplitPlan
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema

/**
 * Compiles versification YAML, persists verse maps and segment-split sections into a
 * per-profile SQLite cache, and keeps compiled state in memory.
 */
class VersificationRepositoryCached(
    private val moduleFileSystem: FileSystem,
    internal val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val dispatcherProvider: DispatcherProvider,
    private val bookNamesSource: BundledBookNamesSource = BundledBookNamesSource(),
    private val readBundledYaml: suspend (String) -> String? = ::readVersificationResource,
    internal val logger: Logger? = null,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : VersificationRepository {

    /**
     * Immutable snapshot of the memory tier, republished on every change. Fast-path reads
     * ([lookupFor], [hasSegmentSplitsLoaded], [segmentSplitPlanFor]) read this without
     * acquiring [stateMutex].
     */
    @Volatile
    private var memorySnapshot: Map<String, MemoryEntry> = emptyMap()

    // Guards memoryByProfile and inFlight. In this class it is held only for short map work and is
    // never held while YAML or SQLite is read.
    private val stateMutex = Mutex()
    // Authoritative entries keyed by canonical profile id. Each change here must be followed by
    // publishMemoryLocked, or lock-free readers keep seeing the old map.
    private val memoryByProfile = mutableMapOf<String, MemoryEntry>()
    // Maps flight keys such as "X#lookup", "X#lookup#1,2" and "X#splits" to the deferred that the
    // leading loader completes. The leader removes its key on both success and failure.
    private val inFlight = mutableMapOf<String, CompletableDeferred<Unit>>()

    // Returns the lookup for every book. Ids that do not canonicalize, and the pivot identity
    // itself, get the empty lookup because no mapping is needed.
    override suspend fun lookupFor(profile: String): VersificationAlignmentLookup {
        val canonical = profile.canonicalizeVersificationId() ?: return EmptyVersificationAlignmentLookup
        if (canonical.isPivotIdentityVersification()) {
            return EmptyVersificationAlignmentLookup
        }
        val cached = memorySnapshot[canonical]
        // The fast path applies only to a full lookup (lookupBooks null). An entry holding only
        // some books falls through, so ensureParts loads the whole profile.
        if (cached?.lookup != null && cached.lookupBooks == null) {
            val source = resolveYamlSource(canonical) ?: return EmptyVersificationAlignmentLookup
            // The fingerprint is recomputed on every fast-path hit. For a sidecar file this is an
            // mtime query, or a full read when no mtime is available. For a bundled source the
            // text is read again by resolveYamlSource.
            val fingerprint = source.fingerprint()
            if (cached.fingerprint == fingerprint) {
                return cached.lookup
            }
            stateMutex.withLock {
                // The entry is removed only if it still carries the fingerprint seen above. An
                // entry that a concurrent load has just installed under a newer fingerprint is
                // left alone.
                if (memoryByProfile[canonical]?.fingerprint == cached.fingerprint) {
                    memoryByProfile.remove(canonical)
                    publishMemoryLocked()
                }
            }
        }
        ensureParts(canonical, needLookup = true, needSplits = false, lookupBooks = null)
        // The entry can still be missing if loadAndInstall found no source, so this falls back to
        // the empty lookup.
        return memorySnapshot[canonical]?.lookup ?: EmptyVersificationAlignmentLookup
    }

    override suspend fun lookupForBooks(profile: String, books: Set<Int>): VersificationAlignmentLookup {
        // An empty book set means all books, so it takes the same path as lookupFor.
        if (books.isEmpty()) return lookupFor(profile)
        val canonical = profile.canonicalizeVersificationId() ?: return EmptyVersificationAlignmentLookup
        if (canonical.isPivotIdentityVersification()) {
            return EmptyVersificationAlignmentLookup
        }
        // Book numbers of zero or below are dropped. For example, {3, 0} becomes {3}, and {0, -1}
        // becomes empty, which is treated as all books.
        val requested = books.filter { it > 0 }.toSet()
        if (requested.isEmpty()) return lookupFor(profile)
        val cached = memorySnapshot[canonical]
        // Covered means the entry has a full lookup, or its book set contains every requested
        // book. Example: cached {1, 2} with requested {2} hits. The returned lookup may then hold
        // more books than were asked for.
        if (cached != null && cached.coversLookup(requested)) {
            val source = resolveYamlSource(canonical) ?: return EmptyVersificationAlignmentLookup
            val fingerprint = source.fingerprint()
            if (cached.fingerprint == fingerprint) {
                return cached.lookup ?: EmptyVersificationAlignmentLookup
            }
            stateMutex.withLock {
                if (memoryByProfile[canonical]?.fingerprint == cached.fingerprint) {
                    memoryByProfile.remove(canonical)
                    publishMemoryLocked()
                }
            }
        }
        // The filtered set is passed on so the flight key and the SQLite read use the same books.
        ensureParts(canonical, needLookup = true, needSplits = false, lookupBooks = requested)
        return memorySnapshot[canonical]?.lookup ?: EmptyVersificationAlignmentLookup
    }

    override suspend fun ensureSegmentSplitsLoaded(profile: String) {
        val canonical = profile.canonicalizeVersificationId() ?: return
        if (canonical.isPivotIdentityVersification()) return
        // Unlike lookupFor, this check does not recompute the source fingerprint. Splits already
        // in memory are kept as they were loaded.
        if (memorySnapshot[canonical]?.segmentSplits != null) return
        ensureParts(canonical, needLookup = false, needSplits = true, lookupBooks = null)
    }

    override fun hasSegmentSplitsLoaded(profile: String): Boolean {
        // These ids report true because segmentSplitPlanFor returns null for them without loading
        // anything.
        val canonical = profile.canonicalizeVersificationId() ?: return true
        if (canonical.isPivotIdentityVersification()) return true
        return memorySnapshot[canonical]?.segmentSplits != null
    }

    override suspend fun segmentSplitPlanFor(
        profile: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): VersificationVerseSplitPlan? {
        val canonical = profile.canonicalizeVersificationId() ?: return null
        if (canonical.isPivotIdentityVersification()) return null
        // Splits are loaded on demand. If no source exists, the index stays absent and the method
        // returns null.
        if (memorySnapshot[canonical]?.segmentSplits == null) {
            ensureParts(canonical, needLookup = false, needSplits = true, lookupBooks = null)
        }
        val index = memorySnapshot[canonical]?.segmentSplits ?: return null
        return index.planFor(canonical, bookNumber, chapterNumber, verseNumber)
    }

    override suspend fun invalidate(profile: String) {
        // Falls back to the trimmed raw id when canonicalization fails. Both the canonical key and
        // the trimmed raw key are removed, in case they differ.
        val canonical = profile.canonicalizeVersificationId() ?: profile.trim()
        stateMutex.withLock {
            memoryByProfile.remove(canonical)
            memoryByProfile.remove(profile.trim())
            publishMemoryLocked()
        }
        val path = ModuleCacheSchema.versificationCachePath(canonical)
        // The cache files are deleted after the memory entry is gone, on the IO dispatcher. A
        // failed delete is only logged.
        withContext(dispatcherProvider.io) {
            runCatching { cacheDatabaseProvider.deleteDatabaseFiles(path) }
                .onFailure {
                    logger?.log("Versification cache could not be deleted for $canonical: ${it.message}")
                }
        }
    }

    override suspend fun listAvailableVersificationIds(): List<String> = withContext(dispatcherProvider.io) {
        // A set removes ids that appear both bundled and as module files. "KJV+" is always listed
        // first, and the rest are sorted without regard to case. Example: {"b", "A", "KJV+"} gives
        // KJV+, A, b.
        val builtInIds = mutableSetOf<String>().apply {
            add("KJV+")
            addAll(VersificationResources.bundledIds())
            addAll(listModuleVersificationFileIds())
        }
        buildList {
            add("KJV+")
            addAll(builtInIds.filter { it != "KJV+" }.sortedBy { it.lowercase() })
        }
    }

    override suspend fun versificationDiagnostics(profile: String): VersificationDiagnostics? {
        val canonical = profile.canonicalizeVersificationId() ?: return null
        if (canonical.isPivotIdentityVersification()) {
            // The pivot profile gets fixed metadata and never touches the cache.
            return VersificationDiagnostics(
                meta = CompiledVersificationMeta(
                    profile = "KJV+",
                    pivotId = "KJV+",
                    schemaVersion = 1,
                    compiledAtEpochMs = 0L,
                    sourceFingerprint = "identity",
                ),
                sourceLabel = "identity (KJV+)",
            )
        }
        // Called only for its side effect: it makes sure the cache has been built or refreshed, so
        // the metadata read below matches the current source. Its result is discarded.
        lookupFor(canonical)
        val source = resolveYamlSource(canonical) ?: return null
        // The label is the sidecar path for module files. For bundled sources it is the resource
        // path, or "bundled:" plus the id.
        val yamlSource = when (source) {
            is YamlSource.File -> source.path
            is YamlSource.Bundled -> VersificationResources.resourcePathFor(canonical) ?: "bundled:$canonical"
        }
        return withContext(dispatcherProvider.io) {
            val cachePath = ModuleCacheSchema.versificationCachePath(canonical)
            // Returns null when there is no cache database or no metadata row. The database is
            // closed in every case.
            val database = cacheDatabaseProvider.openReadOnlyDatabase(cachePath) ?: return@withContext null
            try {
                val meta = VersificationSqlite.readMeta(database, canonical, "KJV+") ?: return@withContext null
                VersificationDiagnostics(meta = meta, sourceLabel = yamlSource)
            } finally {
                database.close()
            }
        }
    }

    private suspend fun listModuleVersificationFileIds(): List<String> {
        // A failed listing is treated as an empty directory.
        val files = runCatching { moduleFileSystem.listFiles("modules") }.getOrDefault(emptyList())
        return files.mapNotNull { file ->
            val name = file.path.replace('\\', '/').substringAfterLast('/')
            val lower = name.lowercase()
            // Only names ending in ".versification.yaml" or ".numbering.yaml" are listed, ignoring
            // case. resolveYamlSource also accepts a plain "$profile.yaml", but such files are not
            // listed here.
            if (!lower.endsWith(".versification.yaml") && !lower.endsWith(".numbering.yaml")) {
                return@mapNotNull null
            }
            // Names that the compiler cannot turn into a profile id are skipped, not reported.
            runCatching { VersificationCompiler.profileIdFromYamlFileName(name) }.getOrNull()
        }.distinct()
    }

    /**
     * Ensures the requested cache parts are present in memory. Concurrent requests for the same
     * (profile, part) join one in-flight load.
     */
    private suspend fun ensureParts(
        canonical: String,
        needLookup: Boolean,
        needSplits: Boolean,
        lookupBooks: Set<Int>?,
    ) {
        // Loops because a joined flight may not leave what this caller needs. For example, the
        // leader may have loaded a different book subset, or found no source. Each pass either
        // returns or waits on a flight that eventually finishes.
        while (true) {
            val flight = stateMutex.withLock {
                val existing = memoryByProfile[canonical]
                // Does not compare fingerprints. Callers that care about staleness have already
                // removed stale entries before calling.
                if (satisfies(existing, needLookup, needSplits, lookupBooks)) {
                    return@withLock Flight.Satisfied
                }
                // A subset lookup joins an in-flight full lookup load instead of starting its own.
                if (needLookup && lookupBooks != null &&
                    inFlight[lookupFlightKey(canonical, null)] != null
                ) {
                    // A full-lookup flight will leave an entry that covers every subset, so a
                    // subset request waits for it rather than loading its own rows.
                    return@withLock Flight.Join(inFlight[lookupFlightKey(canonical, null)]!!)
                }
                // Key the flight per part so a splits-only request never joins an in-flight
                // lookup load, and vice versa; each flight loads only its own part.
                val flightKey = when {
                    // Subset keys use the sorted book list, so {2, 1} and {1, 2} share the flight
                    // "X#lookup#1,2". {1} and {1, 2} load separately.
                    needLookup -> lookupFlightKey(canonical, lookupBooks)
                    else -> splitsFlightKey(canonical)
                }
                val joining = inFlight[flightKey]
                if (joining != null) {
                    Flight.Join(joining)
                } else {
                    val deferred = CompletableDeferred<Unit>()
                    inFlight[flightKey] = deferred
                    // Each flight loads exactly one part. Because the entry was not satisfied, a
                    // lookup request always has loadLookup true, and a splits request always has
                    // loadSplits true.
                    Flight.Load(
                        key = flightKey,
                        deferred = deferred,
                        loadLookup = needLookup && !existing.coversLookup(lookupBooks),
                        loadSplits = !needLookup && existing?.segmentSplits == null,
                        lookupBooks = if (needLookup) lookupBooks else null,
                    )
                }
            }

            when (flight) {
                Flight.Satisfied -> return
                is Flight.Join -> {
                    // If the leader failed, await rethrows its error here, so joiners fail with it
                    // instead of retrying.
                    flight.deferred.await()
                    // Re-check after the leader finishes; cancellation propagates from await().
                }
                is Flight.Load -> {
                    try {
                        // The load runs outside the lock, so other profiles and other parts are
                        // not blocked by it.
                        withContext(dispatcherProvider.io) {
                            loadAndInstall(
                                canonical = canonical,
                                needLookup = flight.loadLookup,
                                needSplits = flight.loadSplits,
                                lookupBooks = flight.lookupBooks,
                            )
                        }
                        // loadAndInstall has already installed the entry, so once the key is
                        // removed, later callers take the satisfied branch instead of joining.
                        stateMutex.withLock {
                            inFlight.remove(flight.key)
                            flight.deferred.complete(Unit)
                        }
                    } catch (error: Throwable) {
                        // Catches Throwable, so cancellation also frees the key and fails the
                        // joiners before the error is rethrown.
                        stateMutex.withLock {
                            inFlight.remove(flight.key)
                            if (!flight.deferred.isCompleted) {
                                flight.deferred.completeExceptionally(error)
                            }
                        }
                        throw error
                    }
                    // The leader does not re-check. If no source existed, nothing was installed
                    // and the caller returns the empty result.
                    return
                }
            }
        }
    }

    // Outcome of the decision made under the lock. It is acted on after the lock is released.
    private sealed class Flight {
        data object Satisfied : Flight()
        class Join(val deferred: CompletableDeferred<Unit>) : Flight()
        class Load(
            val key: String,
            val deferred: CompletableDeferred<Unit>,
            val loadLookup: Boolean,
            val loadSplits: Boolean,
            val lookupBooks: Set<Int>?,
        ) : Flight()
    }

    // Ties the loaded parts to one source fingerprint. Raw verse-map rows are kept only for
    // partial lookups, so later subsets can be merged into one combined lookup.
    private data class MemoryEntry(
        val fingerprint: String,
        val lookup: VersificationAlignmentLookup? = null,
        val segmentSplits: VersificationSegmentSplitIndex? = null,
        val verseMapCount: Int = 0,
        /** Null means this entry covers every book in the profile. */
        val lookupBooks: Set<Int>? = null,
        val lookupVerseMaps: List<CompiledVerseMapRow> = emptyList(),
    ) {
        /**
         * Combines two loads for the same profile so lookup and split parts loaded in separate
         * calls are kept. A full lookup wins over a partial one, and two partial lookups are joined.
         */
        fun merge(other: MemoryEntry): MemoryEntry {
            val mergedLookup: VersificationAlignmentLookup?
            val mergedBooks: Set<Int>?
            val mergedMaps: List<CompiledVerseMapRow>
            // The cases are tried in order. The incoming full lookup wins, then the existing full
            // lookup, then two partial lookups are unioned, then whichever side has a lookup.
            // Example: books {1} with rows A, merged with books {2} with rows B, gives books {1,
            // 2} and a lookup built from A+B.
            when {
                other.lookup != null && other.lookupBooks == null -> {
                    mergedLookup = other.lookup
                    mergedBooks = null
                    mergedMaps = emptyList()
                }
                lookup != null && lookupBooks == null -> {
                    mergedLookup = lookup
                    mergedBooks = null
                    mergedMaps = emptyList()
                }
                other.lookup != null &&
                    lookup != null &&
                    lookupBooks != null &&
                    other.lookupBooks != null -> {
                    // Duplicate rows from overlapping subsets are removed, and the lookup is
                    // rebuilt from the combined rows.
                    mergedMaps = (lookupVerseMaps + other.lookupVerseMaps).distinct()
                    mergedLookup = InMemoryVersificationAlignmentLookup(mergedMaps)
                    mergedBooks = lookupBooks + other.lookupBooks
                }
                other.lookup != null -> {
                    mergedLookup = other.lookup
                    mergedBooks = other.lookupBooks
                    mergedMaps = other.lookupVerseMaps
                }
                else -> {
                    mergedLookup = lookup
                    mergedBooks = lookupBooks
                    mergedMaps = lookupVerseMaps
                }
            }
            // The fingerprint comes from the incoming entry. Incoming splits replace existing ones
            // only when present. Example: existing lookup plus incoming splits keeps both.
            return MemoryEntry(
                fingerprint = other.fingerprint,
                lookup = mergedLookup,
                segmentSplits = other.segmentSplits ?: segmentSplits,
                verseMapCount = maxOf(verseMapCount, other.verseMapCount, mergedMaps.size),
                lookupBooks = mergedBooks,
                lookupVerseMaps = if (mergedBooks == null) emptyList() else mergedMaps,
            )
        }
    }

    // Must be called with stateMutex held. Copying the map means lock-free readers never see a map
    // that is being changed.
    private fun publishMemoryLocked() {
        memorySnapshot = memoryByProfile.toMap()
    }

    private fun satisfies(
        entry: MemoryEntry?,
        needLookup: Boolean,
        needSplits: Boolean,
        lookupBooks: Set<Int>?,
    ): Boolean {
        // A missing entry never satisfies a request. Each requested part must be present, and
        // parts that were not requested are ignored.
        if (entry == null) return false
        if (needLookup && !entry.coversLookup(lookupBooks)) return false
        if (needSplits && entry.segmentSplits == null) return false
        return true
    }

    // A full lookup covers any request. A partial lookup never covers a full request (requested
    // null). Example: {1, 2, 3} covers {2, 3} but not {3, 4}.
    private fun MemoryEntry?.coversLookup(requested: Set<Int>?): Boolean {
        val entry = this ?: return false
        if (entry.lookup == null) return false
        val covered = entry.lookupBooks ?: return true
        if (requested == null) return false
        return covered.containsAll(requested)
    }

    // Books are sorted so key equality does not depend on set iteration order.
    private fun lookupFlightKey(profile: String, books: Set<Int>?): String =
        if (books == null) "$profile#lookup" else "$profile#lookup#${books.sorted().joinToString(",")}"

    private fun splitsFlightKey(profile: String): String = "$profile#splits"

    private suspend fun loadAndInstall(
        canonical: String,
        needLookup: Boolean,
        needSplits: Boolean,
        lookupBooks: Set<Int>?,
    ) {
        // Elapsed times are measured with the injected clock so they can be controlled.
        val waitStart = nowEpochMs()
        val source = resolveYamlSource(canonical)
        // With no source, nothing is installed. Callers then fall back to empty or null results.
        if (source == null) {
            logger?.log(
                "Versification load profile=$canonical source=none wait=0ms " +
                    "(${nowEpochMs() - waitStart}ms)",
            )
            return
        }
        val fingerprint = source.fingerprint()
        val sourceLabel = source.logLabel(canonical)
        // Checked again under the lock with a matching fingerprint, because a flight with another
        // key, such as a full load racing a subset load, may already have installed this part.
        val alreadySatisfied = stateMutex.withLock {
            satisfies(memoryByProfile[canonical]?.takeIf { it.fingerprint == fingerprint }, needLookup, needSplits, lookupBooks)
        }
        if (alreadySatisfied) return

        val work = nowEpochMs()
        // The cache read returns null for a missing database, a stale fingerprint, an empty full
        // verse-map set or a read error, and each of these triggers a rebuild. A rebuild always
        // yields a full lookup plus splits, whatever parts were requested.
        val fromCache = loadFromCacheIfValid(canonical, fingerprint, needLookup, needSplits, lookupBooks)
        val entry = fromCache ?: rebuildAndCache(canonical, source, fingerprint)

        stateMutex.withLock {
            val existing = memoryByProfile[canonical]
            // The new entry is merged only into an entry with the same fingerprint. An entry with
            // another fingerprint is replaced whole, so parts from an older source are dropped.
            memoryByProfile[canonical] = if (existing?.fingerprint == fingerprint) {
                existing.merge(entry)
            } else {
                entry
            }
            publishMemoryLocked()
        }
        val path = if (fromCache != null) "cache" else "rebuild"
        logger?.log(
            "Versification load profile=$canonical source=$sourceLabel path=$path " +
                "lookup=${entry.lookup != null} splits=${entry.segmentSplits != null} " +
                "books=${lookupBooks?.joinToString() ?: "all"} maps=${entry.verseMapCount} " +
                "(${nowEpochMs() - work}ms)",
        )
    }

    /** Prefers module sidecars, then a bundled packaged source, for the given profile. */
    private suspend fun resolveYamlSource(profile: String): YamlSource? {
        // Sidecars are checked in this order and the first one that exists wins. Example: with
        // both "X.versification.yaml" and "X.yaml" present, the former is used. Bundled resources
        // are used only when no sidecar exists.
        val sidecarPaths = listOf(
            "modules/$profile.versification.yaml",
            "modules/$profile.numbering.yaml",
            "modules/$profile.yaml",
        )
        for (path in sidecarPaths) {
            if (moduleFileSystem.exists(path)) {
                return YamlSource.File(path, moduleFileSystem)
            }
        }
        val bundledPath = VersificationResources.resourcePathFor(profile) ?: return null
        val text = readBundledYaml(bundledPath) ?: return null
        return YamlSource.Bundled(text)
    }

    private suspend fun loadFromCacheIfValid(
        profile: String,
        fingerprint: String,
        needLookup: Boolean,
        needSplits: Boolean,
        lookupBooks: Set<Int>?,
    ): MemoryEntry? = withContext(dispatcherProvider.io) {
        val work = nowEpochMs()
        val cachePath = ModuleCacheSchema.versificationCachePath(profile)
        val database = cacheDatabaseProvider.openReadOnlyDatabase(cachePath) ?: return@withContext null
        try {
            // The stored fingerprint is read for this profile against the "KJV+" pivot. Any
            // mismatch, including a missing row, makes the cache stale.
            val cachedFingerprint = VersificationSqlite.readSourceFingerprint(
                database,
                profile,
                "KJV+",
            )
            if (cachedFingerprint != fingerprint) {
                logger?.log(
                    "Versification cache stale profile=$profile sqlite=${nowEpochMs() - work}ms",
                )
                return@withContext null
            }
            // When books are given, only those books' rows are read.
            val maps = if (needLookup) {
                VersificationSqlite.readVerseMaps(
                    database,
                    profile,
                    "KJV+",
                    lookupBooks,
                )
            } else {
                emptyList()
            }
            // Zero rows for a full request is treated as an unusable cache. Zero rows for a subset
            // is accepted, because those books may simply have no mappings.
            if (needLookup && maps.isEmpty() && lookupBooks == null) return@withContext null
            val sections = if (needSplits) {
                VersificationSqlite.readSections(database, profile, "KJV+")
            } else {
                emptyList()
            }
            val sqliteMs = nowEpochMs() - work
            val indexStart = nowEpochMs()
            // The entry holds only the requested parts. Raw rows are kept only for subset loads,
            // so merge can union them later.
            val entry =
                MemoryEntry(
                    fingerprint = fingerprint,
                    lookup = if (needLookup) InMemoryVersificationAlignmentLookup(maps) else null,
                    segmentSplits = if (needSplits) VersificationSegmentSplitIndex(sections) else null,
                    verseMapCount = maps.size,
                    lookupBooks = if (needLookup) lookupBooks else null,
                    lookupVerseMaps = if (needLookup && lookupBooks != null) maps else emptyList(),
                )
            logger?.log(
                "Versification cache read profile=$profile parts=${
                    buildList {
                        if (needLookup) add("lookup")
                        if (needSplits) add("splits")
                    }.joinToString("+")
                } books=${lookupBooks?.joinToString() ?: "all"} maps=${maps.size} " +
                    "sections=${sections.size} sqlite=${sqliteMs}ms " +
                    "index=${nowEpochMs() - indexStart}ms",
            )
            entry
        } catch (error: Exception) {
            logger?.log("Versification cache could not be loaded for $profile: ${error.message}")
            null
        } finally {
            database.close()
        }
    }

    /** Compiles the source YAML and rebuilds the cache; verse maps and segment-split sections. */
    private suspend fun rebuildAndCache(
        profile: String,
        source: YamlSource,
        fingerprint: String,
    ): MemoryEntry = withContext(dispatcherProvider.io) {
        val yamlStart = nowEpochMs()
        val yaml = source.readYaml()
        val yamlReadMs = nowEpochMs() - yamlStart
        val booksStart = nowEpochMs()
        // Book names are resolved with the "en" name set only.
        val bookResolver = bookNamesSource.loadVersificationBookResolver(setOf("en"))
        val bookNamesMs = nowEpochMs() - booksStart
        val compileStart = nowEpochMs()
        val compiled = try {
            // The compiled metadata's fingerprint is replaced with the source fingerprint, so the
            // next loadFromCacheIfValid finds a match.
            VersificationCompiler.compileYaml(
                yaml = yaml,
                profile = profile,
                bookResolver = bookResolver,
                compiledAtEpochMs = nowEpochMs(),
            ).let { compiledMeta ->
                compiledMeta.copy(
                    meta = compiledMeta.meta.copy(sourceFingerprint = fingerprint),
                )
            }
        } catch (error: VersificationCompileException) {
            // Invalid YAML produces a full empty entry under the current fingerprint and writes no
            // cache. While that fingerprint stays the same in memory, the YAML is not compiled
            // again.
            logger?.log("Versification YAML for $profile is invalid, ignoring it: ${error.message}")
            return@withContext MemoryEntry(
                fingerprint = fingerprint,
                lookup = EmptyVersificationAlignmentLookup,
                segmentSplits = VersificationSegmentSplitIndex(emptyList()),
            )
        }
        val compileMs = nowEpochMs() - compileStart
        val sqliteStart = nowEpochMs()

        val cachePath = ModuleCacheSchema.versificationCachePath(profile)
        // Old files are deleted before the new write. A failure is only logged and the in-memory
        // entry is still returned, so the next cold load compiles the YAML again.
        runCatching {
            cacheDatabaseProvider.deleteDatabaseFiles(cachePath)
            val writable =
                cacheDatabaseProvider.openWritableDatabase(cachePath)
                    ?: error("Could not open versification cache at $cachePath")
            try {
                VersificationSqlite.createSchema(writable)
                VersificationSqlite.write(writable, compiled)
            } finally {
                writable.close()
            }
        }.onFailure { error ->
            logger?.log("Versification cache could not be saved for $profile: ${error.message}")
        }
        val sqliteMs = nowEpochMs() - sqliteStart
        val indexStart = nowEpochMs()
        // Always a full entry with no book subset, so it satisfies any later lookup or splits
        // request.
        val entry =
            MemoryEntry(
                fingerprint = fingerprint,
                lookup = InMemoryVersificationAlignmentLookup(compiled),
                segmentSplits = VersificationSegmentSplitIndex(compiled.sections),
                verseMapCount = compiled.verseMaps.size,
            )
        logger?.log(
            "Versification rebuild profile=$profile yaml=${yaml.length}c yaml=${yamlReadMs}ms " +
                "books=${bookNamesMs}ms compile=${compileMs}ms " +
                "sqlite=${sqliteMs}ms index=${nowEpochMs() - indexStart}ms " +
                "maps=${compiled.verseMaps.size}",
        )
        entry
    }

    // Abstracts where YAML comes from and how its version is fingerprinted for cache validation.
    private sealed class YamlSource {
        class File(
            val path: String,
            private val fileSystem: FileSystem,
        ) : YamlSource() {
            override suspend fun readYaml(): String = fileSystem.read(path).decodeToString()

            /**
             * The modification time is cheap to query. The content hash, which needs a full read,
             * is used only when no mtime is available.
             */
            override suspend fun fingerprint(): String {
                val lastModified = fileSystem.lastModifiedMillis(path)
                return if (lastModified != null) {
                    "mtime:$lastModified"
                } else {
                    "content:${contentFingerprint(readYaml())}"
                }
            }

            /**
             * The path itself is used as the log label, so logs show which sidecar was used.
             */
            override fun logLabel(profile: String): String = path
        }

        class Bundled(
            private val yaml: String,
        ) : YamlSource() {
            override suspend fun readYaml(): String = yaml

            /**
             * Bundled text can only change with the packaged resource, so hashing the text
             * identifies its version.
             */
            override suspend fun fingerprint(): String = "content:${contentFingerprint(yaml)}"

            override fun logLabel(profile: String): String = "bundled:$profile"
        }

        abstract suspend fun readYaml(): String

        abstract suspend fun fingerprint(): String

        abstract fun logLabel(profile: String): String
    }

    private companion object {
        /**
         * Combines the text length with String.hashCode. For example, a 1200-character text gives
         * "1200:" followed by its hash.
         */
        fun contentFingerprint(yaml: String): String = "${yaml.length}:${yaml.hashCode()}"
    }
}
