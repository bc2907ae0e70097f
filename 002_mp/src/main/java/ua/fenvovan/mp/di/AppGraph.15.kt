// Calls of AppGraph kept out of the desktop build: they call members that no file declares
// (reconcileOpenCollectionsAfterExternalChange, ExportEngineImpl.migrateLog,
// FileModuleShareArchiveCreator.migratePreRelocationShareArchives, BibleModuleRepository.loadCredits),
// migrations and warm-ups of data layouts that appear nowhere in the code. In AppGraph.kt each call
// site holds the rest of its statement.
package ua.fenvovan.mp.di

/*
                if (changedPaths.isNotEmpty()) {
                    // Reconciling open collections runs in a new background task, so the sync
                    // callback returns without waiting for it. It is skipped when nothing changed.
                    backgroundScope.launch {
                        reconcileOpenCollectionsAfterExternalChange()
                    }
                }
        // The export log migration runs in the background. The engine is returned and usable
        // before the migration finishes.
        exportEngine = run {
            val engine = ExportEngineImpl(dependencies.fileSystem, dependencies.cacheFileSystem, dependencies.zipArchiveCreator)
            backgroundScope.launch(dependencies.dispatcherProvider.io) { engine.migrateLog() }
            engine
        }
        ).also { creator ->
            backgroundScope.launch(dependencies.dispatcherProvider.io) {
                creator.migratePreRelocationShareArchives()
            }
        }
                        runCatching { bibleModuleRepository.loadCredits(abbreviation) }
*/
