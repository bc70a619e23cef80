// Stand-in for WorkManager's log-tag helper (the library is not in the build), as
// ConstraintsTrackerTag calls it: "WM-" and at most 20 characters of the tag.
package logging

object WorkLogger {
    fun tagWithPrefix(tag: String): String = "WM-" + tag.take(20)
}
