package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.commentary.CommentaryModulesForVerseViewModel

/**
 * Dependencies for the commentary-modules-for-verse feature.
 *
 * Provides a factory for the [CommentaryModulesForVerseViewModel], the nested language-picker
 * dependencies and the [systemLocaleProvider].
 */
public data class CommentaryModulesForVerseFeatureDependencies(
    val moduleCatalogRepository: ModuleCatalogRepository,
    val commentaryRepository: CommentaryRepository,
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val viewModel: () -> CommentaryModulesForVerseViewModel,
)
