/*
 * Builds a suspending recognizer bound to one display language, which passes each text to the
 * feature dependencies' Bible reference recognition.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.di.RemarksReviewFeatureDependencies
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

fun remarksReviewReferenceRecognizer(
    dependencies: RemarksReviewFeatureDependencies,
    displayLanguageCode: String,
): suspend (String) -> List<RecognizedReference> = { text ->
    dependencies.recognizeBibleReferences(text, displayLanguageCode)
}
