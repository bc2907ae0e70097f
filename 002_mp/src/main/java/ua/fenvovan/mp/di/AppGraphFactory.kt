package ua.fenvovan.mp.di

/**
 * Створює [AppGraph] із заданих залежностей.
 */
fun createAppGraph(dependencies: AppDependencies): AppGraph = AppGraph(dependencies)
