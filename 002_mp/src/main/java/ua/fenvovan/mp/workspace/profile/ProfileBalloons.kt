/*
 * Holds one profile's balloon state and prunes it against the current workspace windows.
 * `hostedBy` maps each window id to its content class and keeps an entry only when that class
 * matches the one recorded in `hostContentKinds`. It then returns a copy, leaving
 * `hostContentKinds` itself as it was.
 */
package ua.fenvovan.mp.workspace.profile

import ua.fenvovan.mp.feature.dictionary.DictionaryBalloonOverlayHostId
import ua.fenvovan.mp.feature.bible.window.BibleWindowBalloons
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonStack
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import kotlin.reflect.KClass

/**
 * Balloons one profile owns. Each balloon is scoped to a workspace window id together with the
 * content kind that window had when the balloon was opened.
 */
data class ProfileBalloons(
    val dictionaryArticleBalloonStack: DictionaryArticleBalloonStack = DictionaryArticleBalloonStack(),
    val commentaryArticleBalloonRequests: Map<String, CommentaryArticleBalloonRequest> = emptyMap(),
    val commentaryOverDictionaryWindowIds: Set<String> = emptySet(),
    val bibleWindowBalloons: Map<String, BibleWindowBalloons> = emptyMap(),
    /**
     * The content kind each balloon-bearing workspace window's balloons are hosted by, keyed by
     * window id. A balloon stays live only while its id still hosts the same kind it was opened
     * against. See [hostedBy].
     */
    val hostContentKinds: Map<String, KClass<out WorkspaceWindowContent>> = emptyMap(),
) {
    /**
     * Only three collections are checked, so a value holding nothing but
     * commentary-over-dictionary ids or host kinds still counts as empty.
     */
    val isEmpty: Boolean
        get() = dictionaryArticleBalloonStack.isEmpty() &&
            commentaryArticleBalloonRequests.isEmpty() &&
            bibleWindowBalloons.isEmpty()

    /**
     * The balloons live only if their tracked host—the exact window id PLUS its content kind—is
     * still present, pruning anything whose host vanished or now holds a different kind.
     */
    fun hostedBy(windows: List<WorkspaceWindow>): ProfileBalloons {
        // If two windows share an id, `associate` keeps the class of the later one.
        val currentKind = windows.associate { it.id to it.content::class }
        // The null check matters: an id missing from both the windows and `hostContentKinds` would
        // otherwise pass as null == null. A window "a" recorded as one kind but now showing
        // another is dropped.
        fun hosted(id: String) = currentKind[id] != null && currentKind[id] == hostContentKinds[id]
        val commentary = commentaryArticleBalloonRequests.filterKeys(::hosted)
        // Only dictionary entries without an overlay host and with a still-hosted source window are
        // kept; a commentary-over-dictionary flag is kept only while its commentary balloon remains;
        // Bible balloons are kept only in windows that still show Bible content.
        val dictionaryStack = DictionaryArticleBalloonStack(
            dictionaryArticleBalloonStack.entries.filter {
                DictionaryBalloonOverlayHostId.sourceWindowIdOf(it.sourceWindowId) == null && hosted(it.sourceWindowId)
            },
        )
        // This is built from the already filtered commentary map, so a flag never outlives its
        // commentary balloon.
        val commentaryOverDictionary = commentaryOverDictionaryWindowIds
            .filterTo(mutableSetOf()) { it in commentary }
        // Since `hosted` already requires the recorded kind to equal the current one, this also
        // demands that the recorded kind was Bible.
        val balloons = bibleWindowBalloons.filterKeys {
            hosted(it) && currentKind[it] == WorkspaceWindowContent.Bible::class
        }
        // Entries for vanished windows stay in `hostContentKinds`, because it is not passed to
        // `copy`.
        return copy(
            dictionaryArticleBalloonStack = dictionaryStack,
            commentaryArticleBalloonRequests = commentary,
            commentaryOverDictionaryWindowIds = commentaryOverDictionary,
            bibleWindowBalloons = balloons,
        )
    }
}
