package app.work.tracking

import logging.WorkLogger

object ConstraintsTrackerTag {
    /**
     * Computed once on first access, so all constraint-tracking log lines share one prefixed tag.
     */
    val TAG: String = WorkLogger.tagWithPrefix("WorkConstraintsTracker")
}
