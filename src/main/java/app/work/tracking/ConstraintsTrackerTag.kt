/*
 * Holds the WorkManager-prefixed log tag for constraint tracking.
 */
package app.work.tracking

import androidx.work.Logger

object ConstraintsTrackerTag {
    val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")
}
