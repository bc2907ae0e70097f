package ua.fenvovan.mp.di

// Releases the read session held for the given Bible module.
suspend fun AppGraph.releaseBibleReadSession(abbreviation: String) =
    bibleModuleRepository.releaseReadSession(abbreviation)
