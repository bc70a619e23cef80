package app.work.tracking

object ConstraintsTrackerTag {
    /**
     * Computed once on first access, so all constraint-tracking log lines share one prefixed tag.
     */
    val TAG: String = WorkLogger.tagWithPrefix("WorkConstraintsTracker")
}

// WorkManager's log-tag helper (the library is not in the build): "WM-" and at most 20 characters of the tag
private object WorkLogger {
    fun tagWithPrefix(tag: String): String = "WM-" + tag.take(20)
}
