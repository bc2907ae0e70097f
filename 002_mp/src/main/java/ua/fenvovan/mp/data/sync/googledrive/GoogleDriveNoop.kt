/*
 * Provides a suspend function that does nothing and returns Unit.
 */
package ua.fenvovan.mp.data.sync.googledrive

internal suspend fun noop() = Unit
