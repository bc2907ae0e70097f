package ua.fenvovan.mp.di

/**
 * Версія застосунку разом із номером збірки.
 */
const val APP_VERSION: String = "6.0.0 (build 104)"
