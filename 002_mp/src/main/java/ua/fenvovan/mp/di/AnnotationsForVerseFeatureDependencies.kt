/*
 * Bundles what the annotations-for-verse feature needs into one value and builds two shared
 * helpers from it. The caller supplies repositories, the versification coordinator, the sync gate,
 * dispatchers and factories for both view models. Sharing, reference recognition, book
 * abbreviation resolution and module language lookup are optional and fall back to defaults. The
 * loader and the quick-add helper are built once, when the object is created.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.feature.annotation.AnnotationBibleEditorViewModel
import ua.fenvovan.mp.feature.annotation.AnnotationBibleQuickAdd
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseLoader
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseViewModel

/**
 * The view models arrive as factory lambdas rather than instances, so the consumer decides when
 * each one is created.
 */
data class AnnotationsForVerseFeatureDependencies(
    val annotationCollectionRepository: AnnotationCollectionRepository,
    val versificationCoordinator: VersificationCoordinator,
    val syncApplyGate: SyncApplyGate,
    val dispatcherProvider: DispatcherProvider,
    val moduleStructureRepository: BibleModuleStructureRepository,
    val dateTimeFormatter: DateTimeFormatter,
    val textShare: TextShare = NoOpTextShare,
    val recognizeBibleReferences: RecognizeBibleReferencesUseCase? = null,
    val moduleLanguage: suspend (String) -> String = { "" },
    val biblePositionSelection: BiblePositionSelectionFeatureDependencies,
    val forVerseViewModel: () -> AnnotationsForVerseViewModel,
    val bibleEditorViewModel: () -> AnnotationBibleEditorViewModel,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    // This is built in the class body, so it is left out of equals, hashCode and toString, and
    // copy() builds a fresh loader.
    val loader: AnnotationsForVerseLoader = AnnotationsForVerseLoader(
        repository = annotationCollectionRepository,
        moduleStructureRepository = moduleStructureRepository,
        versificationCoordinator = versificationCoordinator,
        dispatcherProvider = dispatcherProvider,
        bookAbbreviationResolver = bookAbbreviationResolver,
    )

    // It uses the same annotation repository instance as the loader above.
    val quickAdd: AnnotationBibleQuickAdd = AnnotationBibleQuickAdd(
        repository = annotationCollectionRepository,
    )
}
