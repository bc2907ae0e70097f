/*
 * Exposes the commentary window controller's registerShownFragmentRangeQuery as a function
 * reference, remembered per controller instance so recompositions reuse it.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange
import ua.fenvovan.mp.workspace.commentary.WorkspaceCommentaryWindowController

private val WorkspaceCommentaryWindowController.fragmentRangeQueryRegistrar: (String, () -> CommentaryArticleApplicabilityRange) -> () -> Unit
    @Composable get() = remember(this) { this::registerShownFragmentRangeQuery }
