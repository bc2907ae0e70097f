/*
 * Function wrapper whose invoke returns the RemarksReviewViewModel produced by
 * AppGraph.createRemarksReviewViewModelInstance on each call.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewViewModel

internal class AppGraphRemarksReviewViewModelFunction(
    private val receiver: AppGraph,
) : () -> RemarksReviewViewModel {
    override fun invoke(): RemarksReviewViewModel = receiver.createRemarksReviewViewModelInstance()
}
