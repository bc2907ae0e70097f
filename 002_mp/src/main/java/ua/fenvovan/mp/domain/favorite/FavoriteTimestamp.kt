/*
 * Exposes the current UTC time as a formatted timestamp string.
 */
package ua.fenvovan.mp.domain.favorite

import ua.fenvovan.mp.common.time.formatCurrentUtcTimestamp

object FavoriteTimestamp {
    fun now(): String = formatCurrentUtcTimestamp()
}
