/*
 * Forwards to recognizeBibleReferences, taking the language code first but passing the text first.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.di.RemarksReviewFeatureDependencies
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

private suspend fun RemarksReviewFeatureDependencies.recognizeReferences(
    displayLanguageCode: String,
    text: String,
): List<RecognizedReference> = recognizeBibleReferences(text, displayLanguageCode)
