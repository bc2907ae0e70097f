/*
 * Adapts AppGraph to a no-argument function; each invoke delegates to the graph's method that
 * creates the commentary-modules-for-verse view model.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.commentary.CommentaryModulesForVerseViewModel

public class AppGraphCommentaryModulesForVerseFactory(
    private val receiver: AppGraph,
) : () -> CommentaryModulesForVerseViewModel {
    override fun invoke(): CommentaryModulesForVerseViewModel =
        receiver.createCommentaryModulesForVerseViewModel()
}
