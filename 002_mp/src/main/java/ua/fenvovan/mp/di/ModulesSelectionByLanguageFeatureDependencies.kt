package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageViewModel

/**
 * View-model lambda + optional language-name port for the language-grouped modules selection
 * page.
 */
data class ModulesSelectionByLanguageFeatureDependencies(
  val viewModel: () -> ModulesSelectionByLanguageViewModel,
  val languageDisplayNameProvider: LanguageDisplayNameProvider?,
)
