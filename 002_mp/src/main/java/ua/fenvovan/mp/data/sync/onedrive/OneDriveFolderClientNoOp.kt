/*
 * Holds a suspending lambda that does nothing and returns Unit.
 */
package ua.fenvovan.mp.data.sync.onedrive

internal val oneDriveFolderClientNoOp: suspend () -> Unit = {}
