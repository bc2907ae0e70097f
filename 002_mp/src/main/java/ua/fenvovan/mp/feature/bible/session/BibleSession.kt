package ua.fenvovan.mp.feature.bible.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Which Bible window is active, where it reads, and which window receives opened references;
 * shared by the workspace and the Bible windows.
 */
class BibleSession {
    private val mutableState = MutableStateFlow(BibleSessionState())

    val state: StateFlow<BibleSessionState> = mutableState.asStateFlow()

    /** Replaces the whole session, e.g. after a workspace was loaded. */
    fun restore(state: BibleSessionState) {
        mutableState.value = state
    }

    fun onCurrentBibleWindowChanged(windowId: String?) {
        mutableState.update { it.copy(currentBibleWindowId = windowId) }
    }

    /** Only the active window's position becomes the session reference; null keeps the last one. */
    fun onCurrentBiblePositionChanged(windowId: String, reference: BibleReference?) {
        if (reference == null) return
        mutableState.update {
            if (it.currentBibleWindowId != windowId) it else it.copy(currentBibleReference = reference)
        }
    }

    fun onReferenceTargetBibleWindowChanged(windowId: String?) {
        mutableState.update { it.copy(referenceTargetBibleWindowId = windowId) }
    }
}
