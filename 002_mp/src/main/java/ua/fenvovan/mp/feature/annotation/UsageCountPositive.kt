/*
 * Reports whether a usage count is above zero; zero and negative counts give false.
 */
package ua.fenvovan.mp.feature.annotation

private suspend fun usageCountPositive(count: Int) = count > 0
