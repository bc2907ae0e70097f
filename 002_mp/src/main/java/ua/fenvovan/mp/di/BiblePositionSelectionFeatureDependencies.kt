/*
 * Groups the Bible position selection feature's inputs: two repositories, a reference-recognition
 * use case, a versification coordinator and a view model lambda.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionViewModel

/**
 * Unlike the comparison features, every field here must be supplied; none has a default.
 */
data class BiblePositionSelectionFeatureDependencies(
    val moduleStructureRepository: BibleModuleStructureRepository,
    val moduleCatalogRepository: ModuleCatalogRepository,
    val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    val versificationCoordinator: VersificationCoordinator,
    val viewModel: () -> BiblePositionSelectionViewModel,
)
