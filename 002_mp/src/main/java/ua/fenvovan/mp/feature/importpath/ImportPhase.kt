/*
 * Stages of the import flow, held in ImportState.phase, which defaults to IDLE.
 */
package ua.fenvovan.mp.feature.importpath

enum class ImportPhase { IDLE, PICKING, PREPARING, CONFIRM, APPLYING, DONE }
