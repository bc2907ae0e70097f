/*
 * Formats the current local clock time, to the minute, with US-locale digits.
 */
package ua.fenvovan.mp.domain.profile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun localSnapshotMinuteStamp(): String = SimpleDateFormat("yyyy-MM-dd'T'HH-mm", Locale.US).format(Date())
