package ua.fenvovan.mp.domain.bible.versification

import kotlin.time.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.port.Logger

class CachingVersificationAlignmentLookup(
    private val repository: VersificationRepository,
    private val logger: Logger? = null,
    // Epoch-millisecond clock injected as a function; used to time the log lines.
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : VersificationAlignmentLookup {
    // A prepared profile remembers how much data it loaded. Book-scoped loads are widened by the
    // books requested by later callers; a full-canon load is remembered as covering every book.
    private class PreparedLookup(
        val lookup: VersificationAlignmentLookup?,
        val books: Set<Int>?,
    ) {
        /**
         * A full-canon entry covers any request. A book-scoped entry never covers a full-canon
         * request (null).
         */
        fun covers(requested: Set<Int>?): Boolean {
            if (books == null) return true
            if (requested == null) return false
            return books.containsAll(requested)
        }
    }

    private val mutex = Mutex()
    private var byProfile: Map<String, PreparedLookup> = emptyMap()

    // Per-profile completion cell. A concurrent ensurePrepared() for the same profile awaits the
    // existing cell instead of loading the profile table again.
    private val inFlight = mutableMapOf<String, CompletableDeferred<Unit>>()

    /**
     * Loads (or re-loads with a wider book scope) the profile table once, from a non-cancellable
     * context. `books` null means the full canon is needed. Unknown profiles are ignored.
     */
    suspend fun ensurePrepared(
        profile: String,
        books: Set<Int>? = null,
    ) {
        val canonical = canonicalizeVersificationId(profile) ?: return
        while (true) {
            val (deferred, shouldLoad) =
                mutex.withLock {
                    val current = byProfile[canonical]
                    // Returning here leaves withLock through its inline body, so the mutex is
                    // still released.
                    if (current != null && current.covers(books)) {
                        // Already covered by a previous load.
                        return
                    }
                    val existing = inFlight[canonical]
                    if (existing != null) {
                        existing to false
                    } else {
                        val fresh = CompletableDeferred<Unit>()
                        inFlight[canonical] = fresh
                        fresh to true
                    }
                }
            if (!shouldLoad) {
                val waitStartedAt = nowEpochMs()
                // If the loader failed, await rethrows that failure to this joiner.
                deferred.await()
                logger?.log(
                    "Versification join in-flight profile=$canonical " +
                        "(${nowEpochMs() - waitStartedAt}ms)",
                )
                // The loop re-checks after joining, because the joined load may have covered fewer
                // books than this caller asked for.
                continue
            }
            val loadStartedAt = nowEpochMs()
            try {
                // The load and publish run non-cancellably, so a cancelled caller still finishes
                // the load and completes the cell. Joiners are never left awaiting a cell that
                // nobody completes.
                withContext(NonCancellable) {
                    val lookup =
                        if (books == null) {
                            repository.lookupFor(canonical)
                        } else {
                            // The books of the previous load are loaded again, since the new
                            // lookup replaces the previous one.
                            repository.lookupForBooks(canonical, books + byProfile[canonical]?.books.orEmpty())
                        }
                    mutex.withLock {
                        val previous = byProfile[canonical]
                        val mergedBooks =
                            when {
                                books == null -> null
                                previous == null -> books
                                previous.books == null -> null
                                else -> previous.books + books
                            }
                        byProfile = byProfile + (canonical to PreparedLookup(lookup, mergedBooks))
                        // The cell is removed in the same lock as the publish. A new caller then
                        // sees either the cell or the published entry, never neither, so it cannot
                        // start a second load.
                        inFlight.remove(canonical)
                    }
                    deferred.complete(Unit)
                }
                logger?.log(
                    "Versification single-flight profile=$canonical " +
                        "books=${books?.joinToString() ?: "all"} " +
                        "(${nowEpochMs() - loadStartedAt}ms)",
                )
            } catch (error: Throwable) {
                // The cell is dropped so that the next caller retries the load instead of joining
                // a failed one.
                mutex.withLock { inFlight.remove(canonical) }
                // The cell may already be completed when the failure comes after the load, for
                // example from the log call. Completing it again would be a no-op.
                if (!deferred.isCompleted) {
                    // Unwedge any joiners before propagating.
                    deferred.completeExceptionally(error)
                }
                throw error
            }
            return
        }
    }

    /**
     * Loads every needed profile concurrently, each loading at most the books requested.
     * Same-profile requests still single-flight through ensurePrepared().
     */
    suspend fun ensureAllPrepared(
        profiles: Iterable<String?>,
        books: Set<Int>? = null,
    ) {
        // Canonicalize, then distinct: aliases map to one canonical id and must not be launched
        // twice. Ids without a versification profile are skipped.
        val canonicalProfiles =
            profiles
                .filterNotNull()
                .filter { it.isNotBlank() }
                .mapNotNull { profile -> canonicalizeVersificationId(profile) }
                .toSet()
        // coroutineScope returns only after every launched load ends. One failure cancels the
        // siblings, but their in-progress loads still finish non-cancellably.
        coroutineScope {
            canonicalProfiles.forEach { profile ->
                launch {
                    ensurePrepared(profile, books)
                }
            }
        }
    }

    fun isPrepared(profile: String): Boolean {
        // Ids with no versification profile count as prepared, since ensurePrepared never loads
        // them.
        val canonical = canonicalizeVersificationId(profile) ?: return true
        // Pivot-identity profiles count as prepared without ever appearing in byProfile.
        if (isPivotIdentityVersification(canonical)) return true
        val entry = byProfile[canonical] ?: return false
        // Only a full-canon load counts as prepared.
        return entry.books == null
    }

    override fun findExact(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
        fromSegment: Int,
    ): ExactVersificationAlignmentHit? {
        // An id that does not canonicalize is never a key in byProfile, so the call goes to
        // EmptyVersificationAlignmentLookup.
        val canonical = canonicalizeVersificationId(profile) ?: profile
        return (byProfile[canonical]?.lookup ?: EmptyVersificationAlignmentLookup).findExact(
            profile = canonical,
            pivotId = pivotId,
            direction = direction,
            fromBook = fromBook,
            fromChapter = fromChapter,
            fromVerse = fromVerse,
            fromSegment = fromSegment,
        )
    }

    // Delegate findLowestSegmentInVerse explicitly to the cached lookup instead of relying on the
    // interface default.
    override fun findLowestSegmentInVerse(
        profile: String,
        pivotId: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
    ): ExactVersificationAlignmentHit? {
        val canonical = canonicalizeVersificationId(profile) ?: profile
        return (byProfile[canonical]?.lookup ?: EmptyVersificationAlignmentLookup).findLowestSegmentInVerse(
            profile = canonical,
            pivotId = pivotId,
            direction = direction,
            fromBook = fromBook,
            fromChapter = fromChapter,
            fromVerse = fromVerse,
        )
    }
}
