package ua.fenvovan.mp.di

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Loads reference data and prepares book descriptors in parallel, returning once both finish. */
public class AppGraphStartupLaunches(
    private val graph: AppGraph,
) {
    public suspend fun launchStartup() {
        // Waits for both launches; if either fails, the other is cancelled and the error is
        // rethrown here.
        coroutineScope {
            launch { graph.bibleReferenceDataRepository.loadReferenceData() }
            launch { graph.ensureBookDescriptorsPrepared() }
        }
    }
}
