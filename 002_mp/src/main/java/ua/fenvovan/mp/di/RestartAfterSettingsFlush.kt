/*
 * Triggers an app restart through the given AppRestarter port and performs no settings flush
 * itself.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.AppRestarter

fun restartAfterSettingsFlush(restarter: AppRestarter): Unit = restarter.restart()
