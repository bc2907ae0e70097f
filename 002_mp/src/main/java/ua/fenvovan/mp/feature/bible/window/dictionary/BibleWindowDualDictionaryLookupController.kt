/*
 * Runs a tapped word's dictionary and Strong's-lexicon lookup and turns the catalog results into
 * fan-out requests for the open dictionary and lexicon windows. A call to
 * runDualLookupForOpenWindows bumps the shared lookup generation, picks a primary side and, when
 * several dictionary windows are shown, keeps the other side in pendingSecondaryDualResolve.
 * settleDualLookupSide resolves a side through the catalog and then either publishes a
 * candidate-list request, picks one module itself, or calls emitDualLookupFanOut. Each emit checks
 * the generation, patches Word Forms, and publishes into a single state slot, keeping only the
 * latest overflow in queuedDictionaryTopicsFanOut. The queued secondary runs on scope only after
 * the primary settles, or after the user picks or dismisses a candidate.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateGroup
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidates
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.DualDictionaryLookupOrder
import ua.fenvovan.mp.domain.dictionary.DualDictionaryLookupSide
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic
import ua.fenvovan.mp.domain.dictionary.windowKind
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.PendingDictionaryTopicsFanOut
import ua.fenvovan.mp.feature.bible.window.PendingDictionaryWordTopicPatch
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest

/**
 * Combined dictionary / lexicon lookup for a tapped word, split out of [BibleWindowViewModel].
 *
 * The primary side is resolved first and fanned out to the open dictionary / lexicon windows;
 * the other side ([BibleWindowDictionaryLookupController.PendingSecondaryDualResolve]) is queued
 * and resolved in the background afterwards. Multi-hit results either open the candidate list
 * or settle on the preferred module when no list is allowed.
 *
 * Receives the parent [BibleWindowStateStore] (for `scope` / `stateFlow`) and reaches back
 * through the [viewModel] reference for sibling slices ([dictionaryLookup], [catalogLookup]).
 */
internal class BibleWindowDualDictionaryLookupController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
) {
    /**
     * Taken once from the store; every coroutine and state write in this controller goes through
     * these two references.
     */
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    /**
     * A getter with no backing field, so each access reads the sibling controller from viewModel
     * again. That sibling owns dictionaryLookupGeneration, which all emits check.
     */
    private val dictionaryLookup: BibleWindowDictionaryLookupController
        get() = viewModel.dictionaryLookup
    private val catalogLookup: BibleWindowDictionaryCatalogLookup
        get() = viewModel.catalogLookup

    /**
     * The other side of the current tap, held from the primary settle until
     * drainPendingSecondaryDualResolve clears it. emitDualLookupFanOut overwrites it, and it is
     * only drained while its immediate flag is set.
     */
    internal var pendingSecondaryDualResolve: BibleWindowDictionaryLookupController.PendingSecondaryDualResolve? = null

    /**
     * Holds the newest fan-out that could not be published because the state slot was still taken.
     * An older queued one is replaced, not kept.
     */
    internal var queuedDictionaryTopicsFanOut: PendingDictionaryTopicsFanOut? = null

    /**
     * Entry point for a tap. Repeated taps go to the combined lookup; other taps settle one side
     * now and may queue the other side. Returns without doing anything when
     * DualDictionaryLookupOrder.from yields null.
     */
    internal suspend fun runDualLookupForOpenWindows(
        wordTopic: String,
        strongTopic: String,
        wordKey: BibleWordKey?,
        scrollWordLocation: BibleScrollWordLocation?,
        action: BibleWordAction,
        repeatedTap: Boolean = false,
    ) {
        // Each tap gets a new generation number. Any settle or emit still in flight with an older
        // number drops its result at the generation check in emitDualLookupFanOut.
        dictionaryLookup.dictionaryLookupGeneration++
        val gen = dictionaryLookup.dictionaryLookupGeneration
        // Drops a fan-out left waiting from an earlier tap, so it cannot be published after this
        // tap's results.
        queuedDictionaryTopicsFanOut = null
        // Called with whether the word side has any text, before any catalog work starts.
        dictionaryLookup.replaceWordFormsLookupDeferred(wordTopic.isNotBlank())

        // Checks the untrimmed topics for blankness, so the combined path only runs when at least
        // one trimmed topic has text.
        if (repeatedTap && (wordTopic.isNotBlank() || strongTopic.isNotBlank())) {
            settleCombinedDictionaryAndLexiconLookup(
                wordTopic.trim(),
                strongTopic.trim(),
                wordKey,
                scrollWordLocation,
                action,
                gen,
            )
            return
        }

        // The order decides which side settles first. Its secondary may be null, in which case no
        // secondary is queued.
        val order = DualDictionaryLookupOrder.from(action, wordTopic, strongTopic) ?: return
        val secondarySide = order.secondary
        // A missing secondary side maps to an empty topic, which makes the queue condition below
        // false.
        val secondaryRaw = when (secondarySide) {
            DualDictionaryLookupSide.WORD -> wordTopic.trim()
            DualDictionaryLookupSide.STRONG -> strongTopic.trim()
            null -> ""
        }
        // Inside the branch that builds the pending resolve, secondaryRaw is already non-empty, so
        // immediate is true there.
        val secondaryImmediate = secondaryRaw.isNotEmpty()

        // With several dictionary panes the other side is queued and resolved after the primary.
        val splitDualLookup = syncedSettings.shownDictionaryWindowCount > 1
        // With one or no dictionary windows shown this stays null, and only the primary side is
        // settled, with a candidate list allowed.
        pendingSecondaryDualResolve = if (splitDualLookup && secondarySide != null && secondaryRaw.isNotEmpty()) {
            BibleWindowDictionaryLookupController.PendingSecondaryDualResolve(
                side = secondarySide,
                rawTopic = secondaryRaw,
                wordTopic = wordTopic.trim(),
                strongTopic = strongTopic.trim(),
                wordKey = wordKey,
                scrollWordLocation = scrollWordLocation,
                immediate = secondaryImmediate,
                repeatedTap = repeatedTap,
                generation = gen,
                lookupAction = if (secondarySide == DualDictionaryLookupSide.WORD) {
                    // The queued side's action is narrowed to its own kind: word topics search
                    // dictionaries only, Strong's topics search lexicons only.
                    BibleWordAction.DICTIONARIES_ONLY
                } else {
                    BibleWordAction.STRONG_LEXICONS_ONLY
                },
            )
        } else {
            null
        }

        // order.primary is never null here, so the when only needs the two side values.
        val primary = order.primary
        val primaryRaw = when (primary) {
            DualDictionaryLookupSide.WORD -> wordTopic.trim()
            DualDictionaryLookupSide.STRONG -> strongTopic.trim()
        }
        // The freshly queued secondary is passed along so the primary emit can add its resolved
        // topic to it. The candidate list is off whenever a secondary is queued.
        settleDualLookupSide(
            side = primary,
            rawTopic = primaryRaw,
            wordTopic = wordTopic.trim(),
            strongTopic = strongTopic.trim(),
            wordKey = wordKey,
            scrollWordLocation = scrollWordLocation,
            queueSecondary = pendingSecondaryDualResolve,
            ensureTargetFace = primary.windowKind(),
            action = action,
            repeatedTap = repeatedTap,
            generation = gen,
            isPrimaryActivation = true,
            allowCandidateList = !splitDualLookup,
        )
    }

    /**
     * Resolves one side through the catalog and routes the result. Primary calls come from a tap;
     * secondary calls come from drainPendingSecondaryDualResolve with no queue, no target face and
     * no candidate list.
     */
    internal suspend fun settleDualLookupSide(
        side: DualDictionaryLookupSide,
        rawTopic: String,
        wordTopic: String,
        strongTopic: String,
        wordKey: BibleWordKey?,
        scrollWordLocation: BibleScrollWordLocation?,
        queueSecondary: BibleWindowDictionaryLookupController.PendingSecondaryDualResolve?,
        ensureTargetFace: DictionaryWindowKind?,
        action: BibleWordAction = syncedSettings.bibleWordActions.hyperlink,
        repeatedTap: Boolean = false,
        generation: Long,
        isPrimaryActivation: Boolean,
        allowCandidateList: Boolean,
    ) {
        // An empty topic skips the catalog entirely but still lets any queued secondary run.
        if (rawTopic.isEmpty()) {
            drainPendingSecondaryDualResolve()
            return
        }
        // Only a primary WORD settle whose action asks for Strong's first also lets lexicon hits
        // into the word search.
        val lookupStrongFirst = isPrimaryActivation &&
                side == DualDictionaryLookupSide.WORD &&
                action.isLookingUpStrongNumberFirst
        // The result carries a miss flag, a resolved topic and its module, an optional settled
        // side, and optional multi-hit groups.
        val catalog = catalogLookup.catalogLookupSide(
            side = side,
            rawTopic = rawTopic,
            wordKey = wordKey,
            action = action,
            repeatedTap = repeatedTap,
            includeLexiconHits = lookupStrongFirst,
        )
        val catalogMiss = catalog.catalogMiss
        val found = catalog.resolvedTopic
        val moduleAbbr = catalog.foundModuleAbbreviation
        // The catalog may settle on the other side, for example when lexicon hits were included.
        // The window face then follows that side.
        var effectiveSide = catalog.settledSide ?: side
        // A null target face, as used by secondary settles, stays null even when the side changes.
        val effectiveEnsureTargetFace = if (effectiveSide != side && ensureTargetFace != null) {
            effectiveSide.windowKind()
        } else {
            ensureTargetFace
        }

        // Multi-hit groups take precedence over the single resolved topic below.
        catalog.multiHitGroups?.let { groups ->
            if (!allowCandidateList) {
                // No chooser: settle on the preferred module, else the first module of the first group.
                settleMultiHitWithoutCandidateList(
                    side = effectiveSide,
                    rawTopic = rawTopic,
                    groups = groups,
                    wordTopic = wordTopic,
                    strongTopic = strongTopic,
                    wordKey = wordKey,
                    scrollWordLocation = scrollWordLocation,
                    queueSecondary = queueSecondary,
                    ensureTargetFace = effectiveEnsureTargetFace,
                    generation = generation,
                    isPrimaryActivation = isPrimaryActivation,
                )
                // Only the primary settle starts the queued secondary. A secondary settle reaching
                // this point was passed a null queue.
                if (isPrimaryActivation) {
                    startBackgroundSecondaryLookup()
                }
                return
            }
            // Restores the queued secondary, because emits from earlier calls may have replaced or
            // cleared the field. The picked or dismissed handler reads it later.
            pendingSecondaryDualResolve = queueSecondary
            // An empty windowId and the fanOutSide are what let onDualLookupCandidatePicked route
            // the user's choice back into a fan-out.
            stateFlow.update {
                it.copy(
                    pendingOpenDictionaryTopicCandidates = DictionaryTopicCandidatesRequest(
                        windowId = "",
                        groups = groups,
                        queryLabel = rawTopic,
                        anchorWordKey = wordKey,
                        anchorScrollWordLocation = scrollWordLocation,
                        fanOutSide = effectiveSide,
                        pairedWordTopic = wordTopic,
                        pairedStrongTopic = strongTopic,
                        preferredDictionaryAbbreviation = catalogLookup.preferredDictionaryAbbreviationSmart(),
                        preferredLexiconAbbreviation = catalogLookup.preferredLexiconAbbreviationSmart(),
                        isPrimaryActivation = isPrimaryActivation,
                    ),
                )
            }
            // The queued secondary drains after the user picks or dismisses a candidate.
            return
        }

        // A blank resolved topic falls back to the submitted text. For example, a catalog miss on
        // "agape" still fans out "agape", with catalogMiss set.
        val resolved = found.ifBlank { rawTopic }
        emitDualLookupFanOut(
            side = effectiveSide,
            resolvedTopic = resolved,
            foundModuleAbbreviation = moduleAbbr,
            catalogMiss = catalogMiss,
            wordTopic = wordTopic,
            strongTopic = strongTopic,
            wordKey = wordKey,
            scrollWordLocation = scrollWordLocation,
            queueSecondary = queueSecondary,
            ensureTargetFace = effectiveEnsureTargetFace,
            generation = generation,
            isPrimaryActivation = isPrimaryActivation,
        )
        // The primary settle starts the queued secondary side.
        if (isPrimaryActivation) {
            startBackgroundSecondaryLookup()
        }
    }

    /**
     * Chooses one module for a multi-hit result without asking the user. It expects groups to be
     * non-empty, because first() throws on an empty list.
     */
    private fun settleMultiHitWithoutCandidateList(
        side: DualDictionaryLookupSide,
        rawTopic: String,
        groups: List<DictionaryTopicCandidateGroup>,
        wordTopic: String,
        strongTopic: String,
        wordKey: BibleWordKey?,
        scrollWordLocation: BibleScrollWordLocation?,
        queueSecondary: BibleWindowDictionaryLookupController.PendingSecondaryDualResolve?,
        ensureTargetFace: DictionaryWindowKind?,
        generation: Long,
        isPrimaryActivation: Boolean,
    ) {
        // Maps each module to the topic of the first group that lists it. For groups (A: X,Y) and
        // (B: Y,Z) this gives X→A, Y→A, Z→B.
        val topicsByModule = buildMap {
            groups.forEach { group ->
                group.moduleAbbreviations.forEach { module ->
                    if (this[module] == null) {
                        put(module, group.topic)
                    }
                }
            }
        }
        // The preferred module is looked up from the same side's kind: dictionary for WORD,
        // lexicon for STRONG.
        val preferredAbbr = when (side) {
            DualDictionaryLookupSide.WORD -> catalogLookup.preferredDictionaryAbbreviationSmart()
            DualDictionaryLookupSide.STRONG -> catalogLookup.preferredLexiconAbbreviationSmart()
        }
        // With the example above, a preferred module Z picks topic B. A preferred module W that no
        // group lists falls back to X, the first module of the first group.
        val pickedModule = preferredAbbr.takeIf { topicsByModule.containsKey(it) }
            ?: groups.first().moduleAbbreviations.first()
        // A primary settle names the picked module and its topic. A secondary settle sends the raw
        // topic with no module, so each window reads its own topic from resolvedByModule.
        emitDualLookupFanOut(
            side = side,
            resolvedTopic = if (isPrimaryActivation) topicsByModule.getValue(pickedModule) else rawTopic,
            foundModuleAbbreviation = if (isPrimaryActivation) pickedModule else "",
            catalogMiss = false,
            wordTopic = wordTopic,
            strongTopic = strongTopic,
            wordKey = wordKey,
            scrollWordLocation = scrollWordLocation,
            queueSecondary = queueSecondary,
            ensureTargetFace = ensureTargetFace,
            generation = generation,
            isPrimaryActivation = isPrimaryActivation,
            resolvedByModule = topicsByModule,
        )
    }

    /**
     * A repeated tap searches both sides at once and merges their hits into one result. Nothing is
     * queued in this path.
     */
    private suspend fun settleCombinedDictionaryAndLexiconLookup(
        wordTopic: String,
        strongTopic: String,
        wordKey: BibleWordKey?,
        scrollWordLocation: BibleScrollWordLocation?,
        action: BibleWordAction,
        generation: Long,
    ) {
        // Clears any secondary left from the previous tap, since both sides are resolved here
        // together.
        pendingSecondaryDualResolve = null
        // A blank side is replaced by an empty miss result, so its hits add nothing to the merged
        // list.
        val wordSide = if (wordTopic.isNotBlank()) {
            catalogLookup.catalogLookupSide(DualDictionaryLookupSide.WORD, wordTopic, wordKey, action, repeatedTap = true)
        } else {
            BibleWindowDictionaryLookupController.DualLookupSideResult.miss()
        }
        val strongSide = if (strongTopic.isNotBlank()) {
            catalogLookup.catalogLookupSide(DualDictionaryLookupSide.STRONG, strongTopic, wordKey, action, repeatedTap = true)
        } else {
            BibleWindowDictionaryLookupController.DualLookupSideResult.miss()
        }
        // Word hits come first in the merged list, followed by lexicon hits, before grouping.
        val candidateHits = wordSide.candidateHits() + strongSide.candidateHits()
        val groups = DictionaryTopicCandidates.groupHits(candidateHits)
        // A non-null unique hit means the merged hits settle on exactly one topic and module.
        val uniqueHit = DictionaryTopicCandidates.uniqueHitOrNull(groups)
        // Word-only groups are used to patch Word Forms in the multi-hit case, where the merged
        // groups may hold only lexicon topics.
        val wordGroups = DictionaryTopicCandidates.groupHits(wordSide.candidateHits())
        when {
            // The side, the paired topics and the window face are all chosen from the winning
            // topic's shape, not from which search found it.
            uniqueHit != null -> {
                // A Strong-shaped winner clears Word Forms instead of leaving the prior topic attached.
                val uniqueIsStrong = uniqueHit.topic.isStrongShapedDictionaryTopic()
                // A Strong's-shaped winner marks Word Forms as a miss. Any other winner becomes
                // the Word Forms topic, with its module.
                if (uniqueIsStrong) {
                    dictionaryLookup.completeWordFormsLookup(
                        PendingDictionaryWordTopicPatch(
                            wordTopic = "",
                            wordCatalogSearchMiss = true,
                        ),
                    )
                } else {
                    dictionaryLookup.completeWordFormsLookup(
                        PendingDictionaryWordTopicPatch(
                            wordTopic = uniqueHit.topic,
                            wordTargetModuleAbbreviation = uniqueHit.moduleAbbreviation,
                        ),
                    )
                }
                // Fan the unique hit out to the matching face.
                emitDualLookupFanOut(
                    side = if (uniqueIsStrong) {
                        DualDictionaryLookupSide.STRONG
                    } else {
                        DualDictionaryLookupSide.WORD
                    },
                    resolvedTopic = uniqueHit.topic,
                    foundModuleAbbreviation = uniqueHit.moduleAbbreviation,
                    catalogMiss = false,
                    wordTopic = if (uniqueIsStrong) "" else uniqueHit.topic,
                    strongTopic = if (uniqueIsStrong) uniqueHit.topic else strongTopic,
                    wordKey = wordKey,
                    scrollWordLocation = scrollWordLocation,
                    queueSecondary = null,
                    ensureTargetFace = if (uniqueIsStrong) {
                        DictionaryWindowKind.LEXICON
                    } else {
                        DictionaryWindowKind.DICTIONARY
                    },
                    generation = generation,
                    isPrimaryActivation = true,
                )
            }
            // The request has no fanOutSide, so both candidate handlers return early on it; the
            // choice is handled outside this controller.
            DictionaryTopicCandidates.isMultiHit(groups) -> {
                // Several hits across both sides: show the candidate list.
                if (wordGroups.isEmpty()) {
                    dictionaryLookup.completeWordFormsLookup(
                        PendingDictionaryWordTopicPatch(
                            wordTopic = "",
                            wordCatalogSearchMiss = true,
                        ),
                    )
                } else {
                    // The first word group and its first module become the Word Forms topic while
                    // the list is open.
                    val wordHit = wordGroups.first()
                    dictionaryLookup.completeWordFormsLookup(
                        PendingDictionaryWordTopicPatch(
                            wordTopic = wordHit.topic,
                            wordTargetModuleAbbreviation = wordHit.moduleAbbreviations.first(),
                        ),
                    )
                }
                // The list is labelled with the word topic, or with the Strong's topic when the
                // word side is blank.
                val groupAnchorForm = wordTopic.ifBlank { strongTopic }
                stateFlow.update {
                    it.copy(
                        pendingOpenDictionaryTopicCandidates = DictionaryTopicCandidatesRequest(
                            windowId = "",
                            groups = groups,
                            queryLabel = groupAnchorForm,
                            anchorWordKey = wordKey,
                            anchorScrollWordLocation = scrollWordLocation,
                            pairedWordTopic = wordTopic,
                            pairedStrongTopic = strongTopic,
                            preferredDictionaryAbbreviation = catalogLookup.preferredDictionaryAbbreviationSmart(),
                            preferredLexiconAbbreviation = catalogLookup.preferredLexiconAbbreviationSmart(),
                        ),
                    )
                }
            }
            else -> {
                // No hits on either side: Word Forms is marked as a miss, and a miss message is
                // published that names the word topic or, if that is blank, the Strong's topic.
                dictionaryLookup.completeWordFormsLookup(
                    PendingDictionaryWordTopicPatch(
                        wordTopic = "",
                        wordCatalogSearchMiss = true,
                    ),
                )
                // Both topics can only be empty here if both were blank on entry; the combined
                // path requires at least one non-blank topic.
                val pendingDictionaryTopicMissMessage = wordTopic.ifBlank { strongTopic }
                if (pendingDictionaryTopicMissMessage.isNotEmpty()) {
                    stateFlow.update { it.copy(pendingDictionaryTopicMissMessage = pendingDictionaryTopicMissMessage) }
                }
            }
        }
    }

    /**
     * Publishes one dual-lookup fan-out for the settled [side], patches Word Forms and
     * updates the queued secondary resolve.
     *
     * Guards against stale callbacks via [dictionaryLookup.dictionaryLookupGeneration]; only the
     * latest dual-lookup invocation may emit.
     */
    private fun emitDualLookupFanOut(
        side: DualDictionaryLookupSide,
        resolvedTopic: String,
        foundModuleAbbreviation: String,
        catalogMiss: Boolean,
        wordTopic: String,
        strongTopic: String,
        wordKey: BibleWordKey?,
        scrollWordLocation: BibleScrollWordLocation?,
        queueSecondary: BibleWindowDictionaryLookupController.PendingSecondaryDualResolve?,
        ensureTargetFace: DictionaryWindowKind?,
        generation: Long,
        isPrimaryActivation: Boolean = false,
        resolvedByModule: Map<String, String> = emptyMap(),
    ) {
        // Compares the generation captured at the start of the tap with the current one. A newer
        // tap makes this call a no-op, including the queue update at the end.
        if (generation != dictionaryLookup.dictionaryLookupGeneration) return
        // A settle patches Word Forms when it starts the chain, carries a queued secondary,
        // or the other side has no topic.
        val primarySettleShouldPatchWordForms =
            isPrimaryActivation ||
                queueSecondary != null ||
                side == DualDictionaryLookupSide.WORD && strongTopic.isBlank() ||
                side == DualDictionaryLookupSide.STRONG && wordTopic.isBlank()

        // The side not being settled keeps the submitted topic.
        val effectiveWord = when (side) {
            // A word-side miss clears the word topic. hasWord below still applies the word face,
            // so the miss can be shown.
            DualDictionaryLookupSide.WORD -> if (catalogMiss) "" else resolvedTopic
            // The side not being settled passes its submitted topic through unchanged, so an empty
            // one stays empty.
            DualDictionaryLookupSide.STRONG -> wordTopic.takeIf { it.isNotEmpty() }.orEmpty()
        }
        val effectiveStrong = when (side) {
            DualDictionaryLookupSide.WORD -> strongTopic.takeIf { it.isNotEmpty() }.orEmpty()
            DualDictionaryLookupSide.STRONG -> resolvedTopic
        }
        // Example: side WORD, resolved "love", strongTopic "G26" gives both faces applied,
        // strongNeedsResolve true and wordNeedsResolve false. Only the other side is flagged for a
        // catalog resolve.
        val hasWord = effectiveWord.isNotEmpty() || side == DualDictionaryLookupSide.WORD && catalogMiss
        val hasStrong = effectiveStrong.isNotEmpty() || side == DualDictionaryLookupSide.STRONG && catalogMiss
        // The settled side never needs another resolve. A side with an empty topic has nothing to
        // resolve.
        val wordNeedsResolve = hasWord &&
            effectiveWord.isNotEmpty() &&
            side != DualDictionaryLookupSide.WORD
        val strongNeedsResolve = hasStrong &&
            effectiveStrong.isNotEmpty() &&
            side != DualDictionaryLookupSide.STRONG
        // Miss flags are per side, so a miss on one side cannot mark the other side as missed.
        val catalogMissWord = side == DualDictionaryLookupSide.WORD && catalogMiss
        val catalogMissStrong = side == DualDictionaryLookupSide.STRONG && catalogMiss

        // A WORD settle always patches Word Forms. A STRONG settle patches it only under the rule
        // stated above, and only with the trimmed submitted word topic.
        if (side == DualDictionaryLookupSide.WORD) {
            val patch = PendingDictionaryWordTopicPatch(
                wordTopic = effectiveWord,
                wordTargetModuleAbbreviation = foundModuleAbbreviation,
                wordCatalogSearchMiss = catalogMiss,
            )
            dictionaryLookup.completeWordFormsLookup(patch)
            // A late WORD settle without per-module topics also keeps the patch in state.
            if (!isPrimaryActivation && resolvedByModule.isEmpty()) {
                // Secondary WORD settles that came from a single resolved topic also store the
                // patch in state for later consumers.
                stateFlow.update { it.copy(pendingDictionaryWordTopicPatch = patch) }
            }
        } else if (primarySettleShouldPatchWordForms && wordTopic.isNotBlank()) {
            dictionaryLookup.completeWordFormsLookup(
                PendingDictionaryWordTopicPatch(wordTopic.trim()),
            )
        }

        // Only primary activations may force a window face. Secondary settles and picks from a
        // non-primary list leave the faces as they are.
        val targetKind = if (isPrimaryActivation) ensureTargetFace else null

        // Module abbreviations and per-module topic maps are filled only for the settled side. The
        // activationId lets consumers link the fan-out to its tap.
        publishDictionaryTopicsFanOut(
            PendingDictionaryTopicsFanOut(
                wordTopic = effectiveWord,
                strongTopic = effectiveStrong,
                wordTargetModuleAbbreviation = if (side == DualDictionaryLookupSide.WORD) {
                    foundModuleAbbreviation
                } else {
                    ""
                },
                strongTargetModuleAbbreviation = if (side == DualDictionaryLookupSide.STRONG) {
                    foundModuleAbbreviation
                } else {
                    ""
                },
                wordTopicsByModule = if (side == DualDictionaryLookupSide.WORD) resolvedByModule else emptyMap(),
                strongTopicsByModule = if (side == DualDictionaryLookupSide.STRONG) resolvedByModule else emptyMap(),
                wordNeedsCatalogResolve = wordNeedsResolve,
                strongNeedsCatalogResolve = strongNeedsResolve,
                wordCatalogSearchMiss = catalogMissWord,
                strongCatalogSearchMiss = catalogMissStrong,
                applyWordFace = hasWord,
                applyStrongFace = hasStrong,
                ensureTargetFace = targetKind,
                activationId = generation,
                wordKey = wordKey,
                scrollWordLocation = scrollWordLocation,
            ),
        )

        // A null or non-immediate queue clears the pending field. Otherwise the settled side's
        // topic is copied into the pending resolve, so the secondary emit pairs with the resolved
        // value rather than the raw one.
        pendingSecondaryDualResolve = queueSecondary?.takeIf { it.immediate }?.let { pending ->
            // The settled side hands its resolved topic to the queued secondary resolve.
            when (side) {
                DualDictionaryLookupSide.WORD -> {
                    val patchedWord = effectiveWord.ifBlank { pending.wordTopic }
                    pending.copy(wordTopic = patchedWord)
                }
                DualDictionaryLookupSide.STRONG -> {
                    val patchedStrong = effectiveStrong.ifBlank { pending.strongTopic }
                    pending.copy(strongTopic = patchedStrong)
                }
            }
        }
    }

    /**
     * Runs the drain on scope without waiting, so the primary's fan-out is published before the
     * secondary starts its catalog work.
     */
    private fun startBackgroundSecondaryLookup() {
        val pending = pendingSecondaryDualResolve ?: return
        if (!pending.immediate) return
        // The drain checks the pending field again when it runs, so a newer tap or an emit that
        // cleared it in the meantime makes this a no-op.
        scope.launch {
            drainPendingSecondaryDualResolve()
        }
    }

    /**
     * The state holds one pending fan-out at a time. While it is taken, later fan-outs overwrite
     * each other in queuedDictionaryTopicsFanOut.
     */
    private fun publishDictionaryTopicsFanOut(fanOut: PendingDictionaryTopicsFanOut) {
        // The queue field is set from inside the update so that the choice between publishing and
        // queueing follows the slot value the update sees.
        stateFlow.update { state ->
            if (state.pendingDictionaryTopicsFanOut == null) {
                queuedDictionaryTopicsFanOut = null
                state.copy(pendingDictionaryTopicsFanOut = fanOut)
            } else {
                // The state is returned unchanged; the fan-out waits in the controller field until
                // the state slot is empty.
                queuedDictionaryTopicsFanOut = fanOut
                state
            }
        }
    }

    /**
     * Runs the queued secondary side once, as a non-primary settle with no chained queue, no
     * target face and no candidate list.
     */
    private suspend fun drainPendingSecondaryDualResolve() {
        val pending = pendingSecondaryDualResolve ?: return
        if (!pending.immediate) return
        // The field is cleared before settling, so a nested drain from an empty-topic settle finds
        // nothing to run twice.
        pendingSecondaryDualResolve = null
        // The generation stored at queue time is used, so a secondary from an older tap is dropped
        // at emit.
        settleDualLookupSide(
            side = pending.side,
            rawTopic = pending.rawTopic,
            wordTopic = pending.wordTopic,
            strongTopic = pending.strongTopic,
            wordKey = pending.wordKey,
            scrollWordLocation = pending.scrollWordLocation,
            queueSecondary = null,
            ensureTargetFace = null,
            action = pending.lookupAction,
            repeatedTap = pending.repeatedTap,
            generation = pending.generation,
            isPrimaryActivation = false,
            allowCandidateList = false,
        )
    }

    /**
     * Turns the user's choice from a single-side candidate list into that side's fan-out, then
     * lets the queued secondary run.
     */
    fun onDualLookupCandidatePicked(
        moduleAbbreviation: String,
        topic: String,
        request: DictionaryTopicCandidatesRequest,
    ) {
        // Lists built by the combined repeated-tap path carry no fanOutSide and are ignored here.
        val side = request.fanOutSide ?: return
        val resolvedTopic = topic.trim()
        val moduleAbbr = moduleAbbreviation.trim()
        // A blank picked topic does nothing, and the queued secondary is left in place, not
        // started.
        if (resolvedTopic.isEmpty()) return

        // The current generation is read inside the coroutine, so the pick passes the stale check,
        // because it belongs to the newest lookup that is running.
        scope.launch {
            emitDualLookupFanOut(
                side = side,
                resolvedTopic = resolvedTopic,
                foundModuleAbbreviation = moduleAbbr,
                catalogMiss = false,
                wordTopic = request.pairedWordTopic,
                strongTopic = request.pairedStrongTopic,
                wordKey = request.anchorWordKey,
                scrollWordLocation = request.anchorScrollWordLocation,
                queueSecondary = pendingSecondaryDualResolve,
                ensureTargetFace = side.windowKind(),
                generation = dictionaryLookup.dictionaryLookupGeneration,
                isPrimaryActivation = request.isPrimaryActivation,
            )
            // Runs after the emit has copied the picked topic into the pending secondary.
            startBackgroundSecondaryLookup()
        }
    }

    /**
     * Closing a single-side list without a pick still finishes that lookup's chain.
     */
    fun onDualLookupCandidateDismissed(request: DictionaryTopicCandidatesRequest) {
        if (request.fanOutSide == null) return
        // A dismissed word-side list marks Word Forms as a miss. A dismissed lexicon list leaves
        // Word Forms unchanged.
        if (request.fanOutSide == DualDictionaryLookupSide.WORD) {
            dictionaryLookup.completeWordFormsLookup(
                PendingDictionaryWordTopicPatch(
                    wordTopic = "",
                    wordCatalogSearchMiss = true,
                ),
            )
        }
        // The queued secondary still runs, with the unresolved topics it was queued with.
        scope.launch {
            drainPendingSecondaryDualResolve()
        }
    }
}
