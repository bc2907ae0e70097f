/*
 * Exposes the commentary window controller's current shown fragment range as a plain,
 * non-suspending function value that may return null.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange
import ua.fenvovan.mp.workspace.commentary.WorkspaceCommentaryWindowController

internal class CurrentShownFragmentRangeRef(private val receiver: WorkspaceCommentaryWindowController) : () -> CommentaryArticleApplicabilityRange? {
	override fun invoke() = receiver.currentShownFragmentRange()
}
