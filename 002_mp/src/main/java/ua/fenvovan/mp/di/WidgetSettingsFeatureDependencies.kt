/*
 * Groups what the widget settings feature needs: a dispatcher provider, a view-model supplier, and
 * a nested position-selection bundle.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.feature.widget.WidgetSettingsViewModel

data class WidgetSettingsFeatureDependencies(
    val dispatcherProvider: DispatcherProvider,
    val viewModel: () -> WidgetSettingsViewModel,
    val biblePositionSelection: BiblePositionSelectionFeatureDependencies,
)
