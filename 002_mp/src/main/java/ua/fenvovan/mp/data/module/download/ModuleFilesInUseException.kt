package ua.fenvovan.mp.data.module.download

/** Thrown when the module files at [paths] are in use. */
private class ModuleFilesInUseException(val paths: List<String>) :
    Exception("Module files in use: $paths")
