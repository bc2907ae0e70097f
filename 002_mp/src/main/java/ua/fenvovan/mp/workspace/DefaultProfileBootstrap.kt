/*
 * Holds a suspending action without arguments whose body is empty, doing nothing.
 */
package ua.fenvovan.mp.workspace

private val defaultProfileBootstrap: suspend () -> Unit = {}
