/*
 * Planning failure carrying only a message, with no cause attached.
 */
package ua.fenvovan.mp.data.module.download

class ModuleDownloadPlanningException(
    message: String,
) : IllegalStateException(message)
