package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryTopicActivation
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.shortcut.WorkspaceHorizontalSwipeHandler
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.hasShownCommentaryWindow
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

private fun onBibleContentScalePreview(
    window: WorkspaceWindow,
    contentScaleSourceWindowIdDelegate: MutableState<String?>,
    contentScaleReleaseHoldDelegate: MutableState<Int?>,
    bibleContentScalePreviewPercentageDelegate: MutableState<Int?>,
    percentage: Int?,
) {
    // A non-null preview makes this window the scale source and cancels any pending release hold.
    // A null preview ends the preview but keeps the source and hold.
    if (percentage != null) {
        contentScaleSourceWindowIdDelegate.value = window.id
        contentScaleReleaseHoldDelegate.value = null
    }
    bibleContentScalePreviewPercentageDelegate.value = percentage
}

private fun onBibleContentScaleCommitted(
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
    contentScaleSourceWindowIdDelegate: MutableState<String?>,
    contentScaleReleaseHoldDelegate: MutableState<Int?>,
    percentage: Int,
) {
    contentScaleSourceWindowIdDelegate.value = window.id
    // The hold keeps the normalized value, while the raw percentage is what gets committed in the
    // event.
    contentScaleReleaseHoldDelegate.value = WorkspaceContentScale.normalizedPercentage(percentage)
    onEvent(WorkspaceUiEvent.WorkspaceBibleContentScaleCommitted(window.id, percentage))
}

private fun onStudyContentScalePreview(
    studyContentScalePreviewPercentageDelegate: MutableState<Int?>,
    percentage: Int?,
) {
    studyContentScalePreviewPercentageDelegate.value = percentage
}

private fun onStudyContentScaleCommitted(onEvent: (WorkspaceUiEvent) -> Unit, percentage: Int) {
    onEvent(WorkspaceUiEvent.WorkspaceStudyContentScaleCommitted(percentage))
}

private fun onHorizontalSwipe(
    profilePrefs: ProfilePrefs,
    horizontalSwipeHandler: WorkspaceHorizontalSwipeHandler,
    window: WorkspaceWindow,
    fingerCount: Int,
    direction: HorizontalSwipeDirection,
) {
    val interaction = profilePrefs.bible.interaction
    // Any finger count other than 1, including 3 or more, uses the two-finger actions.
    val action = if (fingerCount == 1) {
        when (direction) {
            HorizontalSwipeDirection.LEFT -> interaction.swipe1LeftAction
            HorizontalSwipeDirection.RIGHT -> interaction.swipe1RightAction
        }
    } else {
        when (direction) {
            HorizontalSwipeDirection.LEFT -> interaction.swipe2LeftAction
            HorizontalSwipeDirection.RIGHT -> interaction.swipe2RightAction
        }
    }
    horizontalSwipeHandler.handle(window.id, action)
}

private fun onFeatureToggled(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    featureId: String,
) {
    onEvent(WorkspaceUiEvent.BibleWindowShownFeatureToggled(window.id, featureId))
}

private fun onFeatureSettingsRequested(
    window: WorkspaceWindow,
    content: WorkspaceWindowContent,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    featureId: String,
) {
    // This assumes Bible content, and any other content type throws ClassCastException. When no
    // settings overlay exists for the feature, nothing happens and the menu stays open.
    WorkspaceOverlay.bibleWindowFeatureSettings(
        featureId = featureId,
        windowId = window.id,
        moduleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
    )?.let { overlay ->
        pushOverlay(overlay)
        // The overflow menu is closed only after an overlay has been pushed.
        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, false))
    }
}

private fun onIgnoredToggle(it: Boolean) {
}

private fun onCopyFeaturesToOthers(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    includingModules: Boolean,
) {
    onEvent(WorkspaceUiEvent.CopyBibleWindowFeaturesToOthers(window.id, includingModules))
}

private fun onShownFeaturesEngaged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    content: WorkspaceWindowContent,
    engaged: Boolean,
) {
    // This assumes Bible content, and any other content type throws ClassCastException.
    onEvent(WorkspaceUiEvent.ModuleBibleShownFeaturesEngaged((content as WorkspaceWindowContent.Bible).moduleAbbreviation, engaged))
}

private fun onButtonOverflowExpandedChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    featuresButtonShown: Boolean,
    overflowMenuLayoutReportDelegate: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    expanded: Boolean,
) {
    // Collapsing closes both the button overflow and the menu. Expanding opens the button overflow
    // when the features button is shown, and otherwise opens the menu directly.
    if (!expanded) {
        onEvent(WorkspaceUiEvent.BibleWindowButtonOverflowExpanded(window.id, false))
        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, false))
    } else if (featuresButtonShown) {
        onEvent(WorkspaceUiEvent.BibleWindowButtonOverflowExpanded(window.id, true))
    } else {
        onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, true))
    }
    // The stored layout report is dropped only if it belongs to this window, so another window's
    // open menu keeps its report.
    if (!expanded) {
        val report = overflowMenuLayoutReportDelegate.value
        if (report?.windowId == window.id) {
            overflowMenuLayoutReportDelegate.value = null
        }
    }
}

private fun onOverflowMenuExpandedChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    overflowMenuLayoutReportDelegate: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    expanded: Boolean,
) {
    onEvent(WorkspaceUiEvent.BibleWindowOverflowMenuExpanded(window.id, expanded))
    if (!expanded) {
        val report = overflowMenuLayoutReportDelegate.value
        if (report?.windowId == window.id) {
            overflowMenuLayoutReportDelegate.value = null
        }
    }
}

private fun onOverflowMenuLayoutReported(
    window: WorkspaceWindow,
    overflowMenuLayoutReportDelegate: MutableState<BibleWindowOverflowMenuLayoutReport?>,
    report: BibleWindowOverflowMenuLayoutReport?,
) {
    // A null report clears only this window's report. A report naming another window is ignored.
    if (report == null) {
        val current = overflowMenuLayoutReportDelegate.value
        if (current?.windowId == window.id) {
            overflowMenuLayoutReportDelegate.value = null
        }
    } else if (report.windowId == window.id) {
        overflowMenuLayoutReportDelegate.value = report
    }
}

private fun onRemarkReferenceActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: RecognizedReference,
) {
    onEvent(WorkspaceUiEvent.RemarkReferenceActivated(window.id, reference))
}

private fun onFootnoteBibleHyperlinkActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    reference: BibleReference,
) {
    // Return history is reset before navigating, so a later restore cannot reopen balloons from
    // the previous context.
    studyBalloonReturnHistory.clearStudyBalloonReturnHistory(
        studyBalloonReturnCanGoBackDelegate,
        studyBalloonReturnWindowIdDelegate,
    )
    onEvent(WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(window.id, reference))
}

private fun onStudyCommentaryRequested(
    profilePrefs: ProfilePrefs,
    windows: List<WorkspaceWindow>,
    maximizedWindowId: String?,
    content: WorkspaceWindowContent,
    onEvent: (WorkspaceUiEvent) -> Unit,
    state: WorkspaceScreenState,
    window: WorkspaceWindow,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    moduleAbbreviation: String?,
    reference: BibleReference,
) {
    studyBalloonReturnHistory.clearStudyBalloonReturnHistory(
        studyBalloonReturnCanGoBackDelegate,
        studyBalloonReturnWindowIdDelegate,
    )
    // Whether commentary opens in a balloon depends on the preference, on whether a commentary
    // window is shown, and on whether a Bible window is maximized.
    if (
        BalloonUsage.shouldOpenCommentaryInBalloon(
            profilePrefs.bible.balloon.openingInBalloonCommentary,
            windows.hasShownCommentaryWindow(),
            windows.isBibleWindowMaximized(maximizedWindowId),
        )
    ) {
        // The cast is reached only on the balloon path, so non-Bible content fails only there.
        val bibleModule = (content as WorkspaceWindowContent.Bible).moduleAbbreviation
        // A null commentary module abbreviation is passed on as an empty string.
        onEvent(
            WorkspaceUiEvent.ShowCommentaryArticleBalloon(
                CommentaryArticleBalloonRequest(
                    moduleAbbreviation ?: "",
                    bibleModule,
                    reference,
                    state.studyContentScalePercentage,
                    window.id,
                ),
            ),
        )
    } else {
        onEvent(WorkspaceUiEvent.CommentaryOpenArticle(moduleAbbreviation ?: "", reference))
    }
}

private fun onDictionaryTopicRequested(
    onEvent: (WorkspaceUiEvent) -> Unit,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    topic: String,
) {
    studyBalloonReturnHistory.clearStudyBalloonReturnHistory(
        studyBalloonReturnCanGoBackDelegate,
        studyBalloonReturnWindowIdDelegate,
    )
    onEvent(WorkspaceUiEvent.OpenDictionaryTopic(topic))
}

// Remembers the study balloons opened from the source window so they can be restored on return.
private fun onStudyBalloonSourceChanged(
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    state: WorkspaceScreenState,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    onEvent: (WorkspaceUiEvent) -> Unit,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    sourceWindowId: String,
) {
    // Only balloons opened from this source window are saved. Balloons from other windows are left
    // open.
    val commentary = commentaryArticleBalloonRequest?.takeIf {
        it.sourceWindowId == sourceWindowId
    }
    val dictionary = state.dictionaryArticleBalloonRequest?.takeIf {
        it.sourceWindowId == sourceWindowId
    }
    // If there is nothing to save, any history this window owns is dropped, so a later restore
    // cannot bring back older balloons.
    if (commentary == null && dictionary == null) {
        onStudyBalloonSourceCleared(
            studyBalloonReturnWindowIdDelegate,
            studyBalloonReturnHistory,
            studyBalloonReturnCanGoBackDelegate,
            sourceWindowId,
        )
        return
    }
    // The entry is pushed before the clear events are sent, so it still holds the balloons that
    // are about to close.
    studyBalloonReturnHistory.push(
        StudyBalloonReturnEntry(
            commentary = commentary,
            dictionary = dictionary,
        ),
    )
    studyBalloonReturnCanGoBackDelegate.value = true
    studyBalloonReturnWindowIdDelegate.value = sourceWindowId
    // Only the balloons that were saved are cleared. A balloon from another window stays shown.
    if (commentary != null) {
        onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    }
    if (dictionary != null) {
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    }
}

private fun onStudyBalloonSourceCleared(
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    sourceWindowId: String,
) {
    // History owned by another window is left untouched.
    if (studyBalloonReturnWindowIdDelegate.value == sourceWindowId) {
        studyBalloonReturnHistory.clearStudyBalloonReturnHistory(
            studyBalloonReturnCanGoBackDelegate,
            studyBalloonReturnWindowIdDelegate,
        )
    }
}

/**
 * Restores only for the window that owns the return history. A restore from any other window is
 * ignored, as is a restore on an empty history.
 */
private fun onStudyBalloonRestore(
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    onEvent: (WorkspaceUiEvent) -> Unit,
    dependencies: WorkspaceScreenDependencies,
    studyBalloonReturnWindowIdDelegate: MutableState<String?>,
    studyBalloonReturnCanGoBackDelegate: MutableState<Boolean>,
    sourceWindowId: String,
) {
    if (studyBalloonReturnWindowIdDelegate.value != sourceWindowId) {
        return
    }
    val previous = studyBalloonReturnHistory.pop() ?: return
    studyBalloonReturnCanGoBackDelegate.value = studyBalloonReturnHistory.canGoBack
    // Once the last entry is popped, ownership is released so that no window shows a back option.
    if (!studyBalloonReturnCanGoBackDelegate.value) {
        studyBalloonReturnWindowIdDelegate.value = null
    }
    // The commentary is restored even when the saved entry has none. A null commentary there
    // clears whatever commentary balloon is currently shown.
    onEvent(WorkspaceUiEvent.RestoreCommentaryArticleBalloon(previous.commentary))
    if (previous.dictionary != null) {
        onEvent(WorkspaceUiEvent.RestoreDictionaryArticleBalloon(previous.dictionary))
    } else {
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    }
    // The footnote viewer of the source window is closed so it does not cover the restored
    // balloons.
    dependencies.bibleWindow.viewModelForWindow(sourceWindowId).footnotes.closeFootnoteViewerForNavigation()
}

private fun onBibleWordDictionaryTopicActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    activation: BibleWordDictionaryTopicActivation,
) {
    // A morphology-only activation always shows the morphology balloon, even when a module
    // abbreviation is present.
    if (activation.morphologyOnly) {
        onEvent(
            WorkspaceUiEvent.ShowMorphologyBalloon(
                activation.moduleAbbreviation ?: "",
                activation.topic,
                window.id,
                activation.wordKey,
                activation.scrollWordLocation,
            ),
        )
    } else if (activation.moduleAbbreviation.isNullOrBlank()) {
        // A null or blank module abbreviation falls back to a topic lookup that carries the word
        // context.
        onEvent(
            WorkspaceUiEvent.OpenDictionaryTopic(
                activation.topic,
                sourceWindowId = window.id,
                wordKey = activation.wordKey,
                scrollWordLocation = activation.scrollWordLocation,
                wordTopic = activation.wordTopic,
                strongTopic = activation.strongTopic,
            ),
        )
    } else {
        // Here the abbreviation is known to be non-null and non-blank, so the search runs in that
        // module.
        onEvent(
            WorkspaceUiEvent.DictionaryOpenSearchResult(
                activation.moduleAbbreviation,
                activation.topic,
                window.id,
                activation.wordKey,
                activation.scrollWordLocation,
                wordTopic = activation.wordTopic,
                strongTopic = activation.strongTopic,
            ),
        )
    }
}
