package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.di.AnnotationsFeatureDependencies
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

/**
 * Creates a reference recognizer that finds Bible references in text
 * for the given display language.
 */
fun annotationsReferenceRecognizer(
    dependencies: AnnotationsFeatureDependencies,
    displayLanguageCode: String,
): suspend (String) -> List<RecognizedReference> = { text ->
    dependencies.recognizeBibleReferences(text, displayLanguageCode)
}
