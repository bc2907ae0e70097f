/*
 * Hands annotation text to the dependencies' Bible reference recognizer, with the text first and
 * the display language code second.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.di.AnnotationsFeatureDependencies
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

internal suspend fun recognizeAnnotationReferences(
    dependencies: AnnotationsFeatureDependencies,
    displayLanguageCode: String,
    text: String,
): List<RecognizedReference> =
    dependencies.recognizeBibleReferences(text, displayLanguageCode)
