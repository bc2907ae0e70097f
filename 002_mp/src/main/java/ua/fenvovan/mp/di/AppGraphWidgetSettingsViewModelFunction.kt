/*
 * Each invoke returns the WidgetSettingsViewModel that AppGraph.createWidgetSettingsViewModel
 * yields for that call.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.widget.WidgetSettingsViewModel

internal class AppGraphWidgetSettingsViewModelFunction(
    private val receiver: AppGraph,
) : () -> WidgetSettingsViewModel {
    override fun invoke(): WidgetSettingsViewModel = receiver.createWidgetSettingsViewModel()
}
