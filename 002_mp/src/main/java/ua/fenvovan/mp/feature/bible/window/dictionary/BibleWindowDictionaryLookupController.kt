package ua.fenvovan.mp.feature.bible.window.dictionary

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.bibleWordDictionaryTopicRequest
import ua.fenvovan.mp.domain.bible.content.bibleWordOpenWindowTopics
import ua.fenvovan.mp.domain.bible.content.oppositeDictionaryBalloonAction
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateGroup
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidates
import ua.fenvovan.mp.domain.dictionary.DualDictionaryLookupSide
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.PendingDictionaryWordTopicPatch

/**
 * Dictionary lookup of words tapped in the Bible text: picks the word action, hands the topics to
 * the dual lookup, and keeps the lookup generation and the Word Forms result the other dictionary
 * slices share.
 */
internal class BibleWindowDictionaryLookupController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val dispatcherProvider: DispatcherProvider,
    private val dictionaryRepository: DictionaryRepository?,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    private val dualLookup: BibleWindowDualDictionaryLookupController
        get() = viewModel.dualLookup
    private val dictionaryTopics: BibleWindowDictionaryTopicController
        get() = viewModel.dictionaryTopics
    private val wordActivation
        get() = viewModel.wordActivation

    /** Bumped by every lookup; results of an older generation are dropped. */
    internal var dictionaryLookupGeneration: Long = 0L

    /** Word of the previous dictionary lookup, for repeated-tap handling. */
    internal var previousDictionaryWordKey: BibleWordKey? = null

    /** Word Forms result of the current lookup; completed with null when none is pending. */
    private var wordFormsLookup: CompletableDeferred<PendingDictionaryWordTopicPatch?> = CompletableDeferred(null)

    /** The last word lookup, repeated or switched to the other face on request. */
    private var lastLookup: LastLookup? = null

    private data class LastLookup(
        val wordTopic: String,
        val strongTopic: String,
        val wordKey: BibleWordKey?,
        val scrollWordLocation: BibleScrollWordLocation?,
        val action: BibleWordAction,
    )

    /**
     * One side of a dual lookup as the catalog resolved it: a unique topic, several candidate
     * groups, or a miss.
     */
    data class DualLookupSideResult(
        val resolvedTopic: String,
        val foundModuleAbbreviation: String,
        val multiHitGroups: List<DictionaryTopicCandidateGroup>?,
        val catalogMiss: Boolean,
        val settledSide: DualDictionaryLookupSide? = null,
    ) {
        /** The hits of this side, for merging with the other side. */
        fun candidateHits(): List<DictionaryTopicCandidateHit> = when {
            multiHitGroups != null -> DictionaryTopicCandidates.hitsFromGroups(multiHitGroups)
            !catalogMiss && foundModuleAbbreviation.isNotBlank() ->
                listOf(DictionaryTopicCandidateHit(resolvedTopic, foundModuleAbbreviation))
            else -> emptyList()
        }

        companion object {
            fun miss(): DualLookupSideResult = DualLookupSideResult("", "", null, true)
        }
    }

    /** The other side of a dual lookup, resolved after the primary side settles. */
    data class PendingSecondaryDualResolve(
        val side: DualDictionaryLookupSide,
        val rawTopic: String,
        val wordTopic: String,
        val strongTopic: String,
        val wordKey: BibleWordKey?,
        val scrollWordLocation: BibleScrollWordLocation?,
        val immediate: Boolean,
        val repeatedTap: Boolean,
        val generation: Long,
        val lookupAction: BibleWordAction,
    )

    /** Starts a new Word Forms result; without a word topic it is complete at once. */
    internal fun replaceWordFormsLookupDeferred(pending: Boolean) {
        wordFormsLookup.complete(null)
        wordFormsLookup = if (pending) CompletableDeferred() else CompletableDeferred(null)
    }

    internal fun completeWordFormsLookup(patch: PendingDictionaryWordTopicPatch) {
        wordFormsLookup.complete(patch)
    }

    /**
     * Waits for the Word Forms result, then asks the host to bring the dictionary face forward;
     * a word no dictionary has gets the not-found message instead.
     */
    internal fun awaitWordFormsThenRevealDictionaryFace() {
        val deferred = wordFormsLookup
        scope.launch {
            val patch = deferred.await() ?: return@launch
            val missMessage = lastLookup?.wordTopic.orEmpty().takeIf { patch.wordCatalogSearchMiss }
            stateFlow.update {
                it.copy(
                    pendingDictionaryWordTopicPatch = patch.copy(revealDictionaryFace = true),
                    pendingDictionaryTopicMissMessage = missMessage ?: it.pendingDictionaryTopicMissMessage,
                )
            }
        }
    }

    /**
     * Looks up the activated word when its word action asks for a dictionary. True when a lookup
     * was started.
     */
    internal fun tryActivateWordDictionaryLookup(event: BibleWindowUiEvent.WordActivated): Boolean {
        val actions = syncedSettings.bibleWordActions
        val action = when (event.activationType) {
            BibleContentWordActivationType.TAP,
            BibleContentWordActivationType.DOUBLE_TAP -> actions.actionForHyperlink(event.extraTap)
            BibleContentWordActivationType.HORIZONTAL_RUBBING -> actions.horizontalRub
            BibleContentWordActivationType.CIRCULAR_MOVEMENT -> actions.circling
        }
        if (action == BibleWordAction.NO_ACTION) return false
        val strongNumberWord = event.wordKind == BibleContentWordKind.STRONG_NUMBER ||
            event.wordKind == BibleContentWordKind.INTERLINEAR_STRONG_NUMBER
        val topics = if (strongNumberWord) {
            bibleWordOpenWindowTopics("", event.strongNumberTopic ?: event.wordText, action)
        } else {
            bibleWordOpenWindowTopics(event.wordText, event.attachedStrongNumbers, action)
        } ?: return false
        val repeatedTap = wordActivation.isRepeatedDictionaryTap(event, action, null)
        wordActivation.copyActivatedLookupTextIfConfigured(event, null)
        store.highlight(event)
        previousDictionaryWordKey = event.wordKey
        val lookup = LastLookup(
            wordTopic = topics.wordTopic,
            strongTopic = topics.strongTopic,
            wordKey = event.wordKey,
            scrollWordLocation = event.scrollWordLocation,
            action = action,
        )
        lastLookup = lookup
        if (syncedSettings.hasShownDictionaryWindow || syncedSettings.hasShownLexiconWindow) {
            runLookup(lookup, repeatedTap)
        } else {
            // Without a shown dictionary or lexicon window the found topic opens on its own (in a
            // balloon or a new window, as the host's balloon settings say).
            val request = bibleWordDictionaryTopicRequest(
                topics.wordTopic,
                topics.strongTopic,
                action,
                stateFlow.value.appliedShownFeatures.showStrongNumbers,
            ) ?: return true
            dictionaryTopics.openDictionaryTopics(
                topics = dictionaryTopics.dictionaryLookupTopics(request, repeatedTap),
                preferredWindowKind = request.preferredWindowKind,
                wordKey = event.wordKey,
                scrollWordLocation = event.scrollWordLocation,
                request = request,
                action = action,
                repeatedTap = repeatedTap,
            )
        }
        return true
    }

    internal fun repeatLastDictionaryLookup(event: BibleWindowUiEvent.RepeatLastDictionaryLookup) {
        val lookup = lastLookup ?: return
        runLookup(lookup, repeatedTap = false)
    }

    /** Redoes the last lookup for the face other than [BibleWindowUiEvent.SwitchDictionaryLookupFace.moduleWindowKind]. */
    internal fun switchDictionaryLookupFace(event: BibleWindowUiEvent.SwitchDictionaryLookupFace) {
        val lookup = lastLookup?.copy(action = oppositeDictionaryBalloonAction(event.moduleWindowKind)) ?: return
        if (syncedSettings.hasShownDictionaryWindow || syncedSettings.hasShownLexiconWindow) {
            return runLookup(lookup, repeatedTap = false)
        }
        // Without a shown dictionary or lexicon window the other face opens on its own, as a tap's does.
        val request = bibleWordDictionaryTopicRequest(
            lookup.wordTopic, lookup.strongTopic, lookup.action, stateFlow.value.appliedShownFeatures.showStrongNumbers,
        ) ?: return
        dictionaryTopics.openDictionaryTopics(
            dictionaryTopics.dictionaryLookupTopics(request, false), request.preferredWindowKind,
            lookup.wordKey, lookup.scrollWordLocation, request, lookup.action,
        )
    }

    /** Settles one face whose lookup was deferred by the host. */
    internal fun resolveLazyDictionaryFace(event: BibleWindowUiEvent.ResolveLazyDictionaryFace) {
        val resolve = event.resolve
        val lookup = lastLookup
        val generation = dictionaryLookupGeneration
        scope.launch {
            dualLookup.settleDualLookupSide(
                side = if (resolve.strongFace) DualDictionaryLookupSide.STRONG else DualDictionaryLookupSide.WORD,
                rawTopic = resolve.rawTopic.trim(),
                wordTopic = resolve.wordTopic,
                strongTopic = resolve.strongTopic,
                wordKey = lookup?.wordKey,
                scrollWordLocation = lookup?.scrollWordLocation,
                queueSecondary = null,
                ensureTargetFace = null,
                generation = generation,
                isPrimaryActivation = false,
                allowCandidateList = false,
            )
        }
    }

    /** A topic link tapped inside a dictionary balloon opened from this window. */
    internal fun lookupDictionaryTopicFromHyperlink(event: BibleWindowUiEvent.LookupDictionaryTopicFromHyperlink) {
        dictionaryTopics.openDictionaryTopics(
            topics = listOf(event.topic),
            preferredWindowKind = event.balloonWindowKind,
            wordKey = event.anchorWordKey,
            scrollWordLocation = event.anchorScrollWordLocation,
            htmlHyperlinkLookup = true,
            balloonModuleAbbreviation = event.balloonModuleAbbreviation,
        )
    }

    private fun runLookup(lookup: LastLookup, repeatedTap: Boolean) {
        scope.launch {
            dualLookup.runDualLookupForOpenWindows(
                wordTopic = lookup.wordTopic,
                strongTopic = lookup.strongTopic,
                wordKey = lookup.wordKey,
                scrollWordLocation = lookup.scrollWordLocation,
                action = lookup.action,
                repeatedTap = repeatedTap,
            )
        }
    }
}
