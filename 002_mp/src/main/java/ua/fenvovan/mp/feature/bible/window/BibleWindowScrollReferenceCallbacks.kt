/*
 * Keeps four replaceable reference callbacks behind fixed forwarding methods, so one stable
 * instance can stay in place while handlers are swapped by assignment. Each forwarder reads the
 * slot when it is called, and unassigned slots do nothing.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Stable
import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Stable forwarders for scroll reference callbacks.
 */
@Stable
internal class BibleWindowScrollReferenceCallbacks {
    var onLiveScrollReference: (BibleReference) -> Unit = {}
    var onCurrentReferenceChanged: (BibleReference?) -> Unit = {}
    var onScrollCommitted: (BibleReference?) -> Unit = {}
    var onCommentaryScrollActivity: (BibleReference) -> Unit = {}

    fun onLive(reference: BibleReference) = onLiveScrollReference(reference)

    fun onCurrent(reference: BibleReference?) = onCurrentReferenceChanged(reference)

    fun onCommitted(reference: BibleReference?) = onScrollCommitted(reference)

    fun onCommentaryScroll(reference: BibleReference) = onCommentaryScrollActivity(reference)
}
