/*
 * Collects the Bible module structure and module repositories, a dispatcher provider and a
 * date-time formatter, plus a zero-argument factory producing a ReadingPlacesViewModel, as the
 * inputs for the reading places feature.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.feature.readingplace.ReadingPlacesViewModel

data class ReadingPlacesFeatureDependencies(
    val moduleStructureRepository: BibleModuleStructureRepository,
    val bibleModuleRepository: BibleModuleRepository,
    val dispatcherProvider: DispatcherProvider,
    val dateTimeFormatter: DateTimeFormatter,
    val viewModel: () -> ReadingPlacesViewModel,
)
