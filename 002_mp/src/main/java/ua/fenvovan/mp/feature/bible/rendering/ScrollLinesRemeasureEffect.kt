/*
 * Keeps measured scroll lines in step with layout readiness, content width and text appearance,
 * and re-measures them when these change. A snapshot flow builds the inputs and passes only
 * changed values on. A newer value cancels any run still in progress. Each run compares the inputs
 * with shared state holders (last appearance key, measured width, painted appearance and scale)
 * and may re-measure. A lifecycle decision sets which caches are dropped and whether visible rows
 * are fully recomposed or only touched chapters. On success it publishes a new lines snapshot,
 * restores the scroll anchor on the main dispatcher, then re-reports the on-screen reference.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Inputs arrive as State holders so each emission reads their latest values. The MutableState
 * holders are shared with callers and carry what was last measured, painted and reported across
 * runs.
 */
private suspend fun ScrollLinesRemeasureEffect(
    latestLayoutReady: State<Boolean>,
    latestContentWidthPx: State<Int?>,
    latestSavedContentScalePercentage: State<Int>,
    latestAppearanceStyle: State<AppearanceStyle>,
    latestAppearanceMode: State<AppearanceMode>,
    latestHighlightWordsOfJesus: State<Boolean>,
    scrollController: BibleScrollController,
    scrollLines: BibleScrollLines,
    latestInsertedChapters: State<Set<Int>>,
    lastRemeasuredAppearanceKey: MutableState<AppearanceRemeasureKey?>,
    measuredContentWidthPx: MutableIntState,
    paintedAppearance: MutableState<BibleTextAppearance?>,
    latestAppearance: State<BibleTextAppearance>,
    paintedContentScalePercentage: MutableIntState,
    latestInnerViewportHeightPx: State<Int>,
    scrollPublishInProgress: MutableState<Boolean>,
    onScrollCommitted: (BibleReference) -> Unit,
    scrollExtent: BibleScrollExtent,
    lineFactory: BibleScrollLineFactory,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    latestState: State<BibleWindowState>,
    snapshot: MutableState<BibleScrollLinesSnapshot>,
    chapterRemarkSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceSignatures: MutableState<Map<Int, String>>,
    chapterCrossReferenceRevisions: MutableState<Map<Int, Int>>,
    chapterAnnotationSignatures: MutableState<Map<Int, AnnotationChapterLayoutSignature>>,
    chapterContentSignatures: MutableState<Map<Int, String>>,
    lastAutoScrolledNavigationTarget: MutableState<BibleChapterVerse?>,
    lastReportedScrollReference: MutableState<BibleReference?>,
    lastCommittedScrollReference: MutableState<BibleReference?>,
    latestIsWindowSyncFollower: State<Boolean>,
    latestAutoPositionCancelled: State<Boolean>,
    latestNativeToCurrent: State<(BibleReference) -> BibleReference>,
    insertedChapters: MutableState<Set<Int>>,
    latestCurrentToNative: State<(BibleReference) -> BibleReference>,
    latestSnapshot: State<BibleScrollLinesSnapshot>,
    scrollSyncHub: BibleWindowScrollSyncHub?,
    onLiveScrollReference: (BibleReference) -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    latestIsWindowSyncDriver: State<Boolean>,
) {
                // The block reads several State values, so a change to any of them builds a new
                // RemeasureInputs. The font epoch is part of the appearance key, so a different
                // epoch makes the key differ.
                snapshotFlow {
                    RemeasureInputs(
                        layoutReady = latestLayoutReady.value,
                        contentWidthPx = latestContentWidthPx.value,
                        appearanceKey = AppearanceRemeasureKey(
                            contentScalePercentage = latestSavedContentScalePercentage.value,
                            appearanceStyle = latestAppearanceStyle.value,
                            appearanceMode = latestAppearanceMode.value,
                            highlightWordsOfJesus = latestHighlightWordsOfJesus.value,
                            installedFontEpoch = InstalledFontRevision.epoch,
                        ),
                    )
                }
                    .distinctUntilChanged()
                    .collectLatest { inputs ->
                        if (!inputs.layoutReady) return@collectLatest
                        // Together with the readiness check above, nothing is measured until
                        // layout is ready and a width is known; such emissions are dropped, not
                        // queued.
                        val widthPx = inputs.contentWidthPx ?: return@collectLatest
                        // Captured before the lines change, so the same reference can be
                        // re-reported once the new layout is in place.
                        val scrollOnScreen = scrollController.firstVisibleReference()
                        // Source lines for the re-measure, with placeholder entries added for
                        // inserted chapters; the re-measure itself is still called on the original
                        // lines.
                        val scrollLinesForRemeasure = scrollLines.copy(
                            entries = ensurePlaceholdersForInsertedChapters(
                                entries = scrollLines.entries,
                                insertedChapters = latestInsertedChapters.value,
                            ),
                        )
                        // Taken before re-measuring so the controller can put the same content
                        // back in view after the line heights change.
                        val anchor = scrollController.remeasureAnchor()
                        val contentScalePercentage = inputs.appearanceKey.contentScalePercentage
                        val appearance = latestAppearance.value
                        // On the first run the stored key is null, so the null-safe read yields
                        // null and this is true, just like the appearance check below.
                        val styleChanged = lastRemeasuredAppearanceKey.value
                            ?.appearanceStyle != inputs.appearanceKey.appearanceStyle
                        val appearanceChanged = lastRemeasuredAppearanceKey.value != inputs.appearanceKey
                        // The stored key and width are updated before measuring, so they hold the
                        // requested inputs even if the re-measure later fails.
                        if (appearanceChanged) {
                            lastRemeasuredAppearanceKey.value = inputs.appearanceKey
                        }
                        val widthChanged = measuredContentWidthPx.value != widthPx
                        if (widthChanged) {
                            measuredContentWidthPx.value = widthPx
                        }
                        // Pixel scale is fixed to unchanged here. A scale change counts only when
                        // FeedbackThresholds judges the painted and requested percentages unequal.
                        val appearanceNeedsRepaint = BibleScrollContentPolicy.isTextAppearanceDirty(
                            contentScalePercentageChanged = !FeedbackThresholds.contentScalePercentageEquals(
                                paintedContentScalePercentage.value,
                                contentScalePercentage,
                            ),
                            styleChanged = styleChanged,
                            pixelScaleChanged = false,
                        )
                        // If none of the three holds (for example layout readiness flips back on
                        // with the same width and key), the emission does nothing.
                        if (widthChanged || appearanceChanged || appearanceNeedsRepaint) {
                            // The previous painted appearance is kept for the lifecycle decision
                            // and is passed as the previously settled appearance below.
                            val previousPaintedAppearance = paintedAppearance.value
                            paintedAppearance.value = appearance
                            paintedContentScalePercentage.value = contentScalePercentage
                            // The flag stays raised for the whole re-measure and publish. The
                            // finally block lowers it whether the run completes, fails or is
                            // cancelled by a newer emission.
                            scrollPublishInProgress.value = true
                            try {
                                // The lifecycle result drives four choices below: full row
                                // recomposition, clearing runtime measurement caches, the
                                // re-measure mode, and releasing the previous content generation.
                                val contentLifecycle = BibleScrollContentLifecycle.resolve(
                                    isWindowSyncFollower = latestIsWindowSyncFollower.value,
                                    previousAppearance = previousPaintedAppearance,
                                    currentAppearance = appearance,
                                )
                                // With full recomposition the new appearance is its own baseline;
                                // otherwise the line factory derives a pixel baseline from the
                                // measurer and density.
                                val resolvedBaseline = if (contentLifecycle.recomposeVisibleRows) {
                                    appearance
                                } else {
                                    lineFactory.baselineTextAppearanceLayoutPx(
                                        appearance = appearance,
                                        textMeasurer = textPrepareEngine.textMeasurer,
                                        density = density.density,
                                    )
                                }
                                // Appearance caches are dropped before measuring so the re-measure
                                // does not reuse values built for the old appearance.
                                if (contentLifecycle.recomposeVisibleRows) {
                                    textPrepareEngine.invalidateRuntimeAppearanceCaches()
                                }
                                if (contentLifecycle.clearRuntimeMeasurementCaches) {
                                    lineFactory.clearRuntimeMeasurementCaches()
                                }
                                var remeasuredLines = scrollLines
                                // Any exception thrown inside is caught here. onSuccess is then
                                // skipped, so the snapshot, anchor and reported reference stay
                                // unchanged, but the generation release after it still runs.
                                runCatching {
                                    remeasuredLines = scrollLines.remeasured(
                                        textMeasurer = textPrepareEngine.textMeasurer,
                                        density = density.density,
                                        maxLineWidthPx = widthPx,
                                        textAppearance = appearance,
                                        baselineTextAppearance = resolvedBaseline,
                                        sourceScrollLines = scrollLinesForRemeasure,
                                        paragraphStyles = latestState.value.paragraphStyles,
                                        remeasureMode = contentLifecycle.remeasureMode,
                                        previousSettledAppearance = previousPaintedAppearance,
                                    )
                                    // Full recomposition: every chapter signature is rebuilt from
                                    // the current window state, and visible text is prepared for
                                    // all loaded chapters.
                                    if (contentLifecycle.recomposeVisibleRows) {
                                        chapterRemarkSignatures.value =
                                            BibleScrollChapterLayoutPlanner.remarkSignatures(latestState.value)
                                        chapterCrossReferenceSignatures.value =
                                            BibleScrollChapterLayoutPlanner.crossReferenceSignatures(latestState.value)
                                        // Revisions are derived from the new signatures together
                                        // with the previous revision map.
                                        chapterCrossReferenceRevisions.value =
                                            crossReferenceRevisionsForSignatures(
                                                signatures = chapterCrossReferenceSignatures.value,
                                                previousRevisions = chapterCrossReferenceRevisions.value,
                                            )
                                        chapterAnnotationSignatures.value =
                                            BibleScrollChapterLayoutPlanner.annotationSignatures(latestState.value)
                                        // Cleared so a pending navigation target can trigger an
                                        // auto-scroll again against the new layout.
                                        lastAutoScrolledNavigationTarget.value = null
                                        chapterContentSignatures.value =
                                            BibleScrollChapterLayoutPlanner.chapterContentSignatures(latestState.value)
                                        lineFactory.prepareVisibleTextCache(
                                            chapters = latestState.value.loadedChapters.map { it.reference },
                                            width = widthPx,
                                            appearance = appearance,
                                        )
                                    } else {
                                        // Partial path: fresh content signatures are compared with
                                        // the stored ones to find only the chapters whose content
                                        // changed.
                                        val freshSignatures = BibleScrollChapterLayoutPlanner.chapterContentSignatures(latestState.value)
                                        val affectedChaptersForIgnoredPresentation = bibleChapterReferencesNeedingRecomposition(
                                            oldSignatures = chapterContentSignatures.value,
                                            newSignatures = freshSignatures,
                                            selectionKind = AnnotationSelectionKind.CHAPTER,
                                        )
                                        chapterContentSignatures.value = freshSignatures
                                        // Changed chapters get their visible text recomposed; with
                                        // none, only the prepare buffer is invalidated.
                                        if (affectedChaptersForIgnoredPresentation.isNotEmpty()) {
                                            lineFactory.recomposeVisibleText(
                                                chapters = affectedChaptersForIgnoredPresentation,
                                                width = widthPx,
                                                appearance = appearance,
                                            )
                                        } else {
                                            lineFactory.invalidateTextPrepareBuffer()
                                        }
                                    }
                                }.onSuccess {
                                    // Only the lines of the latest snapshot are replaced; its
                                    // other fields are kept.
                                    snapshot.value = latestSnapshot.value.copy(lines = remeasuredLines)
                                    // Scroll-controller calls run on the main dispatcher. The
                                    // anchor is restored against the new lines before it is
                                    // cleared.
                                    withContext(Dispatchers.Main) {
                                        scrollController.preserveRemeasuredAnchor(
                                            anchor = anchor,
                                            lines = remeasuredLines,
                                            snapshotLines = latestSnapshot.value.lines,
                                        )
                                        scrollController.clearMeasuredAnchor(anchor)
                                    }
                                    // Scroll indicators are hidden when the position was just
                                    // restored from an anchor or all visible rows were rebuilt.
                                    if (anchor != null || contentLifecycle.recomposeVisibleRows) {
                                        withContext(Dispatchers.Main) {
                                            scrollController.snapScrollIndicatorsHidden()
                                        }
                                    }
                                    // With no visible reference captured before the re-measure,
                                    // nothing is re-reported.
                                    scrollOnScreen?.let { reference ->
                                        lastReportedScrollReference.value = reference
                                        // Both stored references keep the native reference;
                                        // conversion to the current form happens only for what is
                                        // published.
                                        lastCommittedScrollReference.value = reference
                                        val currentReference = latestNativeToCurrent.value(reference)
                                        // This is true only on the partial path when the policy
                                        // agrees. It suppresses the sync hub publish alone; the
                                        // live callback and the change event still fire.
                                        val nativeRefresh = !contentLifecycle.recomposeVisibleRows &&
                                            PlainTextIntraChapterRemeasuredRefreshPolicy.shouldPublishCurrentReference(
                                                isWindowSyncFollower = latestIsWindowSyncFollower.value,
                                                currentReference = currentReference,
                                                scrollLines = remeasuredLines,
                                                insertedChapters = insertedChapters.value,
                                            )
                                        onLiveScrollReference(currentReference)
                                        if (!nativeRefresh) {
                                            scrollSyncHub?.publish(currentReference)
                                        }
                                        onEvent(
                                            BibleWindowUiEvent.ScrollReferenceChanged(
                                                reference = currentReference,
                                                insertedChapters = insertedChapters.value,
                                            ),
                                        )
                                    }
                                }
                                // This runs after the catch, so the previous generation is
                                // released on failure as well as success.
                                if (contentLifecycle.releasePreviousContentGeneration) {
                                    textPrepareEngine.evictPreviousContentGeneration(appearance)
                                }
                            } finally {
                                scrollPublishInProgress.value = false
                            }
                        }
                    }
}
