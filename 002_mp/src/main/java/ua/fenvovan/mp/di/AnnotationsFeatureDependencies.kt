/*
 * Bundles the repositories, platform ports, dispatchers and view-model factories that the
 * annotations feature is wired with, so they can be handed over as one value. On construction it
 * also builds one ExportIntoCustomCommentary from the module storage database provider and the
 * versification coordinator.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.data.commentary.export.ExportIntoCustomCommentary
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.UnavailableSqliteDatabaseProvider
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.feature.annotation.AnnotationCollectionsViewModel
import ua.fenvovan.mp.feature.annotation.AnnotationsViewModel

/**
 * The database provider defaults to UnavailableSqliteDatabaseProvider and the language name
 * provider to null. The two view models are passed as factory lambdas rather than instances.
 * Because exportIntoCustomCommentary is declared in the body, it takes no part in equals, hashCode
 * or toString, and copy() builds a fresh exporter from the copied values.
 */
data class AnnotationsFeatureDependencies(
    val annotationCollectionRepository: AnnotationCollectionRepository,
    val fileSystem: FileSystem,
    val zipArchiveCreator: ZipArchiveCreator,
    val versificationCoordinator: VersificationCoordinator,
    val syncApplyGate: SyncApplyGate,
    val dispatcherProvider: DispatcherProvider,
    val moduleDataSource: BibleModuleRepository,
    val moduleStructureRepository: BibleModuleStructureRepository,
    val biblePositionSelection: BiblePositionSelectionFeatureDependencies,
    val dateTimeFormatter: DateTimeFormatter,
    val textShare: TextShare,
    val commentaryRepository: CommentaryRepository,
    val moduleStorageDatabaseProvider: SqliteDatabaseProvider = UnavailableSqliteDatabaseProvider,
    val languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
    val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    val viewModel: () -> AnnotationsViewModel,
    val collectionsViewModel: () -> AnnotationCollectionsViewModel,
) {
    /**
     * currentVersification is read once, here, when the exporter is built. The preparation lambda
     * instead forwards each call to the coordinator when the exporter invokes it.
     */
    val exportIntoCustomCommentary: ExportIntoCustomCommentary =
        ExportIntoCustomCommentary(
            moduleStorageDatabaseProvider,
            versificationCoordinator.currentVersification,
            { ids -> versificationCoordinator.ensureVersificationIdsPrepared(ids) },
        )
}
