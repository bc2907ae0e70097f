/*
 * Suspending predicate that passes only counts above zero; zero and negatives fail.
 */
package ua.fenvovan.mp.common.ui.control

private val positiveCountCheck: suspend (Int) -> Boolean = { it > 0 }
