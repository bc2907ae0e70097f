package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.feature.module.selection.ModuleSelectionViewModel

/** View models + optional language-name port for module-selection flows. */
data class ModuleSelectionFeatureDependencies(
  val viewModel: () -> ModuleSelectionViewModel,
  val languageDisplayNameProvider: LanguageDisplayNameProvider?,
  /** Dependencies of the language-grouped modules selection page. */
  val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies,
)
